/*
 * Elasticsearch form of Configuration. The constructor parses the nodes and indices children of
 * the search root into Nodes and Indices, then logs them through toString. ESClient.init reads
 * both and afterwards calls release, which drops nodes and calls clear on indices. mappingType
 * passes a class's fully qualified name to Indices.mappingType, so calls made after release run
 * against the cleared indices.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.search.Configuration;
import com.zalneno.web.common.search.elasticsearch.configuration.Indices;
import com.zalneno.web.common.search.elasticsearch.configuration.MappingType;
import com.zalneno.web.common.search.elasticsearch.configuration.Nodes;

import org.dom4j.Element;

public class ESConfiguration extends Configuration {

	private Nodes nodes;
	private Indices indices;

	public ESConfiguration(final Element searchNode) {
		super(searchNode);

		nodes = new Nodes(searchNode.element("nodes"));
		indices = new Indices(searchNode.element("indices"));

		if (log.isInfoEnabled()) {
			log.info(this);
		}
	}

	public Nodes getNodes() {
		return nodes;
	}

	public Indices getIndices() {
		return indices;
	}

	public MappingType mappingType(final Class<?> clazz) {
		return indices.mappingType(clazz.getName());
	}

	public void release() {
		// nodes becomes null, so toString afterwards prints null for it.
		if (nodes != null) {
			nodes.clear();
			nodes = null;
		}

		if (indices != null) {
			if (!indices.isEmpty()) {
				indices.clear();
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("\n").append(nodes).append(",\n").append(indices);
		return sb.toString();
	}
}
