/*
 * Turns a dom4j element whose children each describe one index into a map of Index objects keyed
 * by index name, in document order. For each index it also builds an int-keyed map of mapping
 * types, hands it to the Index constructor, and stores that same map under the hash code of the
 * index name. The two lookup methods then go through those hash codes instead of the strings. The
 * hash lookup is marked JsonIgnore, so the JSON from toString shows only the named Index entries.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import com.zalneno.web.common.util.json.JsonHandler;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Element;

/**
 * @描述：配置中的indice对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Indices extends LinkedHashMap<String, Index> {

	private static final long serialVersionUID = 3641042134418263742L;

	@JsonIgnore
	private final TIntObjectMap<TIntObjectMap<MappingType>> multiEsTypes;

	@SuppressWarnings("unchecked")
	public Indices(Element indicesNode) {

		multiEsTypes = new TIntObjectHashMap<TIntObjectMap<MappingType>>();
		List<Element> indexNodes = indicesNode.elements();
		TIntObjectMap<MappingType> esTypes = null;
		Index index = null;
		for (Element indexNode : indexNodes) {
			// The inner map is sized to the number of child elements of the index node.
			esTypes = new TIntObjectHashMap<MappingType>(indexNode.elements()
					.size());
			index = new Index(indexNode, esTypes);
			put(index.getName(), index);
			// Keyed by the name's hash code, so a second index with the same name replaces both
			// its map entry and its type map.
			multiEsTypes.put(index.getName().hashCode(), esTypes);
		}
	}

	public MappingType mappingType(String indexName, String className) {

		TIntObjectMap<MappingType> esTypes = multiEsTypes.get(indexName
				.hashCode());
		if (esTypes != null) {
			// Inside an index, types are looked up by the class name's hash code.
			MappingType result = esTypes.get(className.hashCode());
			if (result != null) {
				return result;
			}
		}
		// Reached both when the index is unknown and when it has no type for the class.
		throw new IllegalArgumentException("can not find MappingType for index("
				+ indexName + ") class(" + className + ")");

	}

	public MappingType mappingType(String className) {

		int classNameHC = className.hashCode();
		// Trove hash maps give no fixed iteration order, so if several indices hold the same
		// class, which one wins does not follow the configuration order.
		for (TIntObjectMap<MappingType> esType : multiEsTypes.valueCollection()) {
			if (esType.containsKey(classNameHC)) {
				return esType.get(classNameHC);
			}
		}
		throw new IllegalArgumentException("can not find MappingType for class("
				+ className + ")");

	}

	public TIntObjectMap<TIntObjectMap<MappingType>> multiMappingTypes() {
		return multiEsTypes;
	}

	@Override
	public String toString() {
		return JsonHandler.Jackson.toJson(this, true);
	}
}
