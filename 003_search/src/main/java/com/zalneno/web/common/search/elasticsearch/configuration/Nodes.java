/*
 * Reads one named group of nodes: each child element becomes a Node, and the list is stored under
 * the element's name attribute. The map therefore starts with a single entry, which nodes()
 * returns.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import com.zalneno.web.common.util.json.JsonHandler;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * @描述：配置中的节点集合对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Nodes extends HashMap<String, List<Node>> {

	private static final long serialVersionUID = 8618580505782523619L;

	public Nodes(Element nodesNode) {
		// Initial capacity 1 because the constructor puts exactly one entry.
		super(1);
		List<Element> nodeNodes = nodesNode.elements();
		List<Node> nodes = new ArrayList<Node>(nodeNodes.size());
		for (Element nodeNode : nodeNodes) {
			nodes.add(new Node(nodeNode));
		}
		put(nodesNode.attributeValue("name"), nodes);
	}

	public Map.Entry<String, List<Node>> nodes() {
		// This works because the constructor put one entry; on an emptied map next() would throw
		// NoSuchElementException.
		return entrySet().iterator().next();
	}

	@Override
	public String toString() {
		return JsonHandler.Jackson.toJson(this, true);
	}

}
