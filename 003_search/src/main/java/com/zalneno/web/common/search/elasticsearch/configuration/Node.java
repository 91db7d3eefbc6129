/*
 * Holds one host and port pair read from an element's attributes. The port stays a string, and a
 * missing attribute leaves its field null, which NON_EMPTY then drops from the JSON.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import com.zalneno.web.common.util.json.JsonHandler;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * @描述：配置中的节点对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Node implements Serializable{
	private static final long serialVersionUID = -2815260799995056344L;

	private String host;
	private String port;

	public Node(Element nodeNode) {
		this.host = nodeNode.attributeValue("host");
		this.port = nodeNode.attributeValue("port");
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	@Override
	public String toString() {
		return JsonHandler.Jackson.toJson(this, true);
	}
}
