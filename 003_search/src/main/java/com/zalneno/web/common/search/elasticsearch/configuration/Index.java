/*
 * Parses one index element of an XML configuration, read through dom4j, into the settings and
 * mappings maps that describe the index to Elasticsearch. It also registers a MappingType for each
 * type element that names a class. The constructor requires a name attribute, then passes the
 * settings and mappings children to buildSettings and buildMappings. Both walk the tree
 * recursively and reject unknown element names with IllegalStateException. While the mappings are
 * built, a parallel ordered object graph records each field's kind, and MappingType receives this
 * graph for snapshot types. Jackson serializes only settings and mappings, and leaves them out
 * when they are null or empty.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import gnu.trove.map.TIntObjectMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 
 * <p>
 * {@code index}元素对应的POJO
 * </p>
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Index implements Serializable {

	/**
	 * 序列号
	 */
	private static final long serialVersionUID = -6504941172475553272L;

	/**
	 * 索引名字
	 */
	@JsonIgnore
	private String name;

	/**
	 * 是否开启所有类型的sql打印
	 */
	@JsonIgnore
	private boolean debug;

	/**
	 * 设置项Map构建器
	 */
	private Map<String, Object> settings;

	/**
	 * 映射Map构建器
	 */
	private Map<String, Object> mappings;

	/**
	 * 默认构造函数
	 */
	public Index() {

	}

	/**
	 * 构造函数
	 * 
	 * @param indexNode 索引节点
	 * @param esTypes 映射 对象树形结构
	 */
	public Index(final Element indexNode, final TIntObjectMap<MappingType> esTypes) {
		// A missing name fails construction. The name must be set first because buildMappings
		// reads this field as the index of every MappingType it registers.
		this.name = indexNode.attributeValue("name");
		if (this.name == null) {
			throw new IllegalArgumentException("index`s name can not be null");
		}
		// Boolean.valueOf treats a missing attribute, or any value other than a case-insensitive
		// "true", as false.
		this.debug = Boolean.valueOf(indexNode.attributeValue("debug"));

		// 处理settings子节点
		Element settings = indexNode.element("settings");
		// When the settings or mappings element is absent, the field stays null, and NON_EMPTY
		// inclusion then leaves it out of the JSON.
		if (settings != null) {
			this.settings = buildSettings(settings, new HashMap<String, Object>(settings.elements()
					.size()));
		}

		// 处理mappings子节点
		Element mappings = indexNode.element("mappings");
		if (mappings != null) {
			// The top-level call passes esTypes so that type elements get registered, and passes a
			// null object graph because each type starts its own graph.
			this.mappings = buildMappings(mappings, esTypes,
					new HashMap<String, Object>(mappings.elements().size()), null);
		}
	}

	/**
	 * 创建索引字段映射项
	 * 
	 * @param parent 父节点
	 * @param builder 设置项Map构建器
	 * @return 设置项Map构建器
	 */
	private Map<String, Object> buildSettings(final Element parent,
			final Map<String, Object> builder) {

		// 获取子节点集
		List<Element> childrens = parent.elements();
		// Scalar settings keep the value attribute as a string. For example, <integer
		// name="number_of_shards" value="3"/> puts the string "3", not the number 3, under
		// number_of_shards.
		for (Element children : childrens) {
			switch (children.getName()) {
				case "integer":
				case "double":
				case "boolean":
					builder.put(children.attributeValue("name"), children.attributeValue("value"));
					break;
				// Array items are the trimmed text of each child, whatever the child element is
				// called.
				case "array":
					List<Element> arrays = children.elements();
					List<String> values = new ArrayList<String>(arrays.size());
					for (Element array : arrays) {
						values.add(array.getTextTrim());
					}
					builder.put(children.attributeValue("name"), values);
					break;
				// A map is keyed by its name attribute, while the analysis elements below are
				// keyed by their own element name, so an <analyzer> block nests under "analyzer".
				case "map":
					Map<String, Object> mapBuilder = buildSettings(children,
							new HashMap<String, Object>(children.elements().size()));
					builder.put(children.attributeValue("name"), mapBuilder);
					break;
				case "analysis":
				case "char_filter":
				case "tokenizer":
				case "filter":
				case "analyzer":
					Map<String, Object> analysisBuilder = buildSettings(children,
							new HashMap<String, Object>(children.elements().size()));
					builder.put(children.getName(), analysisBuilder);
					break;
				default:
					throw new IllegalStateException("can not match <" + children.getName() + ">");
			}
		}

		return builder;
	}

	/**
	 * 创建映射项
	 * 
	 * @param parent 父节点
	 * @param esTypes 对象的映射关系
	 * @param builder 映射项Map构建器
	 * @param objectGraph 对象树形结构
	 * @return 映射项Map构建器
	 */
	private Map<String, Object> buildMappings(final Element parent,
			final TIntObjectMap<MappingType> esTypes, final Map<String, Object> builder,
			final Map<String, Object> objectGraph) {

		// 获取子节点集
		List<Element> childrens = parent.elements();

		// attributeName is shared by all field cases, and each case overwrites it before use.
		String attributeName = null;
		for (Element children : childrens) {
			switch (children.getName()) {
				case "type":
					String typeName = null;
					String typeIdName = null;
					String typeClassName = null;
					String typeDynamic = null;
					String typeSnapshot = null;
					String typeIdAutoGet = null;
					String typeAll = null;
					String typeSource = null;
					Map<String, Object> typeBuilder = null;
					Map<String, Object> objectGraphBuilder = null;

					typeName = children.attributeValue("name");
					typeIdName = children.attributeValue("id");
					// Missing attributes take defaults: id becomes "id", dynamic "false", _all
					// disabled and _source enabled. snapshot and idAutoGet become false through
					// Boolean.valueOf below.
					typeIdName = typeIdName == null ? "id" : typeIdName;
					typeClassName = children.attributeValue("class");
					typeDynamic = children.attributeValue("dynamic");
					typeDynamic = typeDynamic == null ? "false" : typeDynamic;
					typeSnapshot = children.attributeValue("snapshot");
					typeIdAutoGet = children.attributeValue("idAutoGet");
					typeAll = children.attributeValue("all");
					typeAll = typeAll == null ? "disabled" : typeAll;
					typeSource = children.attributeValue("source");
					typeSource = typeSource == null ? "enabled" : typeSource;
					List<Element> subChildrens = children.elements();
					// A type with no child fields adds nothing to the mappings and leaves its
					// object graph null, but it can still be registered below.
					if (!subChildrens.isEmpty()) {
						objectGraphBuilder = new LinkedHashMap<String, Object>(children.elements()
								.size());
						// Nested calls pass null esTypes, so a type element that appears below
						// another element is mapped but never registered.
						typeBuilder = buildMappings(children, null,
								new HashMap<String, Object>(children.elements().size()),
								objectGraphBuilder);
						Map<String, Object> type = new HashMap<String, Object>(1);
						type.put("properties", typeBuilder);
						type.put("dynamic", typeDynamic);
						// 设置_all属性，默认为false
						Map<String, Object> _all = new HashMap<String, Object>(1);
						// _all is enabled only for the exact value "enabled", and _source is
						// disabled only for the exact value "disabled"; any other spelling falls
						// back to the default.
						if (typeAll.equals("enabled")) {
							_all.put("enabled", "true");
						} else {
							_all.put("enabled", "false");
						}
						type.put("_all", _all);
						// 设置_source属性，默认为true
						Map<String, Object> _source = new HashMap<String, Object>(1);
						if (typeSource.equals("disabled")) {
							_source.put("enabled", "false");
						} else {
							_source.put("enabled", "true");
						}
						type.put("_source", _source);

						builder.put(typeName, type);
					}

					// typeIdName is never null here because of its default, so registration
					// depends on esTypes and the class attribute. The MappingType is keyed by its
					// own hashCode, and a later type with an equal hash replaces the earlier one.
					if (esTypes != null && typeIdName != null && typeClassName != null) {
						try {
							MappingType esType = new MappingType(name, typeName, typeIdName,
									Boolean.valueOf(typeIdAutoGet), typeClassName,
									Boolean.valueOf(typeSnapshot), objectGraphBuilder);
							esTypes.put(esType.hashCode(), esType);
						} catch (Exception e) {
							// Any exception thrown while building the MappingType is rethrown as
							// IllegalArgumentException.
							throw new IllegalArgumentException(e);
						}

					}
					break;
				case "string":
					// Field cases write to objectGraph, which is null only in the top-level call,
					// so field elements must sit inside a type or object element.
					attributeName = children.attributeValue("name");
					Map<String, Object> stringBuilder = getAttributes(children);
					// mapping type`s default index
					if (!stringBuilder.containsKey("index")) {
						stringBuilder.put("index", "not_analyzed");
					}
					// 设置了分析器就表示该字段是分析的
					if (stringBuilder.containsKey("analyzer")
							|| stringBuilder.containsKey("search_analyzer")) {
						// An analyzer or search_analyzer overrides even an explicit index
						// attribute. For example, index="no" together with an analyzer ends up as
						// analyzed.
						stringBuilder.put("index", "analyzed");
					}
					// type is written last, so a type attribute on the element cannot override it;
					// the numeric, date and boolean cases below do the same.
					stringBuilder.put("type", "string");
					builder.put(attributeName, stringBuilder);
					objectGraph.put(attributeName, "string");
					break;
				case "integer":
					// The integer, long, double, date and boolean cases differ from string only in
					// having no analyzer rule.
					attributeName = children.attributeValue("name");
					Map<String, Object> integerBuilder = getAttributes(children);
					if (!integerBuilder.containsKey("index")) {
						integerBuilder.put("index", "not_analyzed");
					}
					integerBuilder.put("type", "integer");
					builder.put(attributeName, integerBuilder);
					objectGraph.put(attributeName, "integer");
					break;
				case "long":
					attributeName = children.attributeValue("name");
					Map<String, Object> longBuilder = getAttributes(children);
					if (!longBuilder.containsKey("index")) {
						longBuilder.put("index", "not_analyzed");
					}
					longBuilder.put("type", "long");
					builder.put(attributeName, longBuilder);
					objectGraph.put(attributeName, "long");
					break;
				case "double":
					attributeName = children.attributeValue("name");
					Map<String, Object> doubleBuilder = getAttributes(children);
					if (!doubleBuilder.containsKey("index")) {
						doubleBuilder.put("index", "not_analyzed");
					}
					doubleBuilder.put("type", "double");
					builder.put(attributeName, doubleBuilder);
					objectGraph.put(attributeName, "double");
					break;
				case "date":
					attributeName = children.attributeValue("name");
					Map<String, Object> dateBuilder = getAttributes(children);
					if (!dateBuilder.containsKey("index")) {
						dateBuilder.put("index", "not_analyzed");
					}
					dateBuilder.put("type", "date");
					builder.put(attributeName, dateBuilder);
					objectGraph.put(attributeName, "date");
					break;
				case "boolean":
					attributeName = children.attributeValue("name");
					Map<String, Object> booleanBuilder = getAttributes(children);
					if (!booleanBuilder.containsKey("index")) {
						booleanBuilder.put("index", "not_analyzed");
					}
					booleanBuilder.put("type", "boolean");
					builder.put(attributeName, booleanBuilder);
					objectGraph.put(attributeName, "boolean");
					break;
				case "geo_point":
					// A geo_point becomes an object with two subfields. address is a string that
					// carries the analyzer, search_analyzer and boost taken off the element, and
					// point is the geo_point itself.
					attributeName = children.attributeValue("name");
					Map<String, Object> propertiesBuilder = new HashMap<String, Object>(1);
					Map<String, Object> geoPointBuilder = new LinkedHashMap<String, Object>(2);
					Map<String, Object> addressBuilder = new LinkedHashMap<String, Object>(3);
					Map<String, Object> pointBuilder = getAttributes(children);
					// geohash, geohash_prefix and lat_lon default to "true" unless they are given
					// as attributes.
					if (!pointBuilder.containsKey("geohash")) {
						pointBuilder.put("geohash", "true");
					}
					if (!pointBuilder.containsKey("geohash_prefix")) {
						pointBuilder.put("geohash_prefix", "true");
					}
					if (!pointBuilder.containsKey("lat_lon")) {
						pointBuilder.put("lat_lon", "true");
					}
					pointBuilder.put("type", "geo_point");

					addressBuilder.put("type", "string");
					// remove takes these attributes out of the point mapping and returns null when
					// one is absent, so address always has all three keys, possibly with null
					// values.
					addressBuilder.put("analyzer", pointBuilder.remove("analyzer"));
					addressBuilder.put("search_analyzer", pointBuilder.remove("search_analyzer"));
					addressBuilder.put("boost", pointBuilder.remove("boost"));

					geoPointBuilder.put("address", addressBuilder);
					geoPointBuilder.put("point", pointBuilder);
					propertiesBuilder.put("properties", geoPointBuilder);

					builder.put(attributeName, propertiesBuilder);

					// The object graph mirrors that layout, with address as a string and point as
					// a pair of lat and lon doubles.
					Map<String, Object> geoPoint = new LinkedHashMap<String, Object>(2);
					Map<String, Object> point = new LinkedHashMap<String, Object>(2);
					point.put("lat", "double");
					point.put("lon", "double");
					geoPoint.put("address", "string");
					geoPoint.put("point", point);
					objectGraph.put(attributeName, geoPoint);
					break;
				case "object":
					// An object recurses with its own ordered graph, stored under the field name
					// so that snapshots can descend into it.
					attributeName = children.attributeValue("name");
					Map<String, Object> objectGraphNested = new LinkedHashMap<String, Object>(
							children.elements().size());
					Map<String, Object> objectBuilder = buildMappings(children, null, new HashMap<String, Object>(
							children.elements().size()), objectGraphNested);
					Map<String, Object> type = new HashMap<String, Object>(1);
					type.put("properties", objectBuilder);
					builder.put(attributeName, type);
					objectGraph.put(attributeName, objectGraphNested);
					break;
				case "nested":
					// Children of a nested element are not read. The mapping sets dynamic to the
					// boolean true, unlike the string used for types, and the graph records only
					// the marker "nested".
					attributeName = children.attributeValue("name");
					Map<String, Object> nested = new HashMap<String, Object>(1);
					nested.put("type", "nested");
					nested.put("dynamic", true);
					builder.put(attributeName, nested);
					objectGraph.put(attributeName, "nested");
					break;
				default:
					throw new IllegalStateException("can not match <" + children.getName() + ">");
			}
		}

		return builder;
	}

	/**
	 * Copies every attribute as a string except name, which the caller uses as the map key
	 * instead; the result is a new map that the caller then modifies.
	 */
	private Map<String, Object> getAttributes(final Element children) {
		// init an attribute map
		Map<String, Object> attributeMap = new HashMap<String, Object>(children.attributeCount());
		// 获取属性集
		List<Attribute> attributes = children.attributes();
		for (Attribute attribute : attributes) {
			attributeMap.put(attribute.getName(), attribute.getValue());
		}
		attributeMap.remove("name");
		return attributeMap;
	}

	/**
	 * 获取设置项Map
	 * 
	 * @return 设置项Map
	 */
	public Map<String, Object> getSettings() {
		// Returns null when the index element had no settings child.
		return settings;
	}

	/**
	 * 获取索引字段映射项Map
	 * 
	 * @return 映射项Map
	 */
	public Map<String, Object> getMappings() {
		// Returns null when the index element had no mappings child.
		return mappings;
	}

	/**
	 * 获取索引名字
	 * 
	 * @return 索引名字
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取是否开启所有类型的sql打印
	 * 
	 * @return 是否开启所有类型的sql打印
	 */
	public boolean isDebug() {
		return debug;
	}

}
