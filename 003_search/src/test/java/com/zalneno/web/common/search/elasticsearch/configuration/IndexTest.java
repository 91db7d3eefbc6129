/*
 * Builds Index objects from XML strings parsed with dom4j. It checks the settings map, the mapping
 * each field and type element yields, and the MappingType that each type with a class attribute
 * registers in the shared types map, keyed by the class name's hashCode. Helpers wrap field or
 * type fragments in index i and type t and walk the resulting nested maps. refusals lists XML that
 * construction rejects.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class IndexTest {

	public static class Vo {
		public String id;
		public String code;
	}

	/**
	 * Filled during Index construction; JUnit creates a fresh test instance for each test method,
	 * so each test starts with an empty map.
	 */
	private final TIntObjectMap<MappingType> types = new TIntObjectHashMap<MappingType>();

	private Index index(String xml) throws Exception {
		return new Index(DocumentHelper.parseText(xml).getRootElement(), types);
	}

	private Map<?, ?> type(String fields, String attributes) throws Exception {
		return (Map<?, ?>) index("<index name='i'><mappings><type name='t'" + attributes + ">" + fields
				+ "</type></mappings></index>").getMappings().get("t");
	}

	/**
	 * The field fragment must be named f, since the helper reads properties.f of type t.
	 */
	private Map<?, ?> field(String field) throws Exception {
		return (Map<?, ?>) ((Map<?, ?>) type(field, "").get("properties")).get("f");
	}

	/**
	 * Walks nested maps key by key; returns null when only the last key is missing, which the
	 * assertNull checks rely on.
	 */
	private static Object at(Object map, String... keys) {
		for (String key : keys) {
			map = ((Map<?, ?>) map).get(key);
		}
		return map;
	}

	@Test
	public void settingsElements() throws Exception {
		// Settings values come back as strings and array entries are trimmed, so ' a ' becomes a.
		// map nests its children, and the analysis groups become nested maps, empty ones included.
		Map<String, Object> settings = index("<index name='i' debug='TRUE'><settings>"
				+ "<integer name='number_of_shards' value='2'/><double name='ratio' value='0.5'/>"
				+ "<boolean name='blocks' value='true'/><array name='list'><v> a </v><v>b</v></array>"
				+ "<map name='index'><integer name='number_of_replicas' value='0'/></map>"
				+ "<analysis><char_filter><map name='cf'><array name='mappings'><v>x=>y</v></array></map></char_filter>"
				+ "<tokenizer/><filter/><analyzer><map name='low'><array name='filter'><v>lowercase</v></array></map></analyzer>"
				+ "</analysis></settings></index>").getSettings();
		assertEquals("2", settings.get("number_of_shards"));
		assertEquals("0.5", settings.get("ratio"));
		assertEquals("true", settings.get("blocks"));
		assertEquals(Arrays.asList("a", "b"), settings.get("list"));
		assertEquals("0", at(settings, "index", "number_of_replicas"));
		assertEquals(Arrays.asList("x=>y"), at(settings, "analysis", "char_filter", "cf", "mappings"));
		assertEquals(Arrays.asList("lowercase"), at(settings, "analysis", "analyzer", "low", "filter"));
		assertTrue(((Map<?, ?>) at(settings, "analysis", "tokenizer")).isEmpty());
		// debug='TRUE' counts as true, while debug='yes' does not.
		assertTrue(index("<index name='i' debug='TRUE'/>").isDebug());
		assertFalse(index("<index name='i' debug='yes'/>").isDebug());
	}

	@Test
	public void fieldDefaults() throws Exception {
		// A string is not_analyzed unless it names an analyzer or search_analyzer, which forces
		// analyzed even over index='not_analyzed'. index='no' is kept, and a type attribute cannot
		// change the string type.
		assertEquals("not_analyzed", field("<string name='f'/>").get("index"));
		assertEquals("analyzed", field("<string name='f' analyzer='english'/>").get("index"));
		assertEquals("analyzed", field("<string name='f' index='not_analyzed' search_analyzer='english'/>").get("index"));
		assertEquals("no", field("<string name='f' index='no'/>").get("index"));
		assertEquals("string", field("<string name='f' type='long'/>").get("type"));
		for (String kind : new String[] { "integer", "long", "double", "date", "boolean" }) {
			Map<?, ?> field = field("<" + kind + " name='f' store='true'/>");
			assertEquals(kind, field.get("type"));
			assertEquals("not_analyzed", field.get("index"));
			assertEquals("true", field.get("store"));
		}

		// geo_point becomes an object with a point subfield and an address string that takes the
		// analyzer. point is a geo_point that takes geohash from the attribute, with
		// geohash_prefix and lat_lon forced to true.
		Map<?, ?> geo = field("<geo_point name='f' analyzer='english' geohash='false'/>");
		assertEquals("geo_point", at(geo, "properties", "point", "type"));
		assertEquals("false", at(geo, "properties", "point", "geohash"));
		assertEquals("true", at(geo, "properties", "point", "geohash_prefix"));
		assertEquals("true", at(geo, "properties", "point", "lat_lon"));
		assertNull(at(geo, "properties", "point", "analyzer"));
		assertEquals("string", at(geo, "properties", "address", "type"));
		assertEquals("english", at(geo, "properties", "address", "analyzer"));

		// A nested element gets dynamic as the Boolean true, and its children are not mapped.
		Map<?, ?> object = field("<object name='f'><long name='n'/><nested name='m'><string name='ignored'/></nested></object>");
		assertEquals("long", at(object, "properties", "n", "type"));
		assertEquals("nested", at(object, "properties", "m", "type"));
		assertEquals(true, at(object, "properties", "m", "dynamic"));
		assertNull(at(object, "properties", "m", "properties"));
	}

	@Test
	public void typeDefaultsAndRegistration() throws Exception {
		String vo = " class='" + Vo.class.getName() + "'";
		// Type defaults are dynamic false, _all disabled, _source enabled and an id field named
		// id. The object graph maps field names to types, with geo_point expanded to address and a
		// point of lat and lon doubles.
		Map<?, ?> type = type("<string name='code'/><geo_point name='place'/><object name='o'><integer name='n'/></object>", vo);
		assertEquals("false", type.get("dynamic"));
		assertEquals("false", at(type, "_all", "enabled"));
		assertEquals("true", at(type, "_source", "enabled"));
		MappingType mappingType = types.get(Vo.class.getName().hashCode());
		assertEquals("id", mappingType.idName());
		assertEquals("i", mappingType.index());
		assertEquals("t", mappingType.type());
		assertFalse(mappingType.isSnapshot());
		assertFalse(mappingType.isIdAutoGet());
		assertEquals("{code=string, place={address=string, point={lat=double, lon=double}}, o={n=integer}}",
				mappingType.objectGraph().toString());

		// Attributes override each default, and the new registration replaces the previous one
		// under the same class key; id='code' makes id() read the code field.
		type = type("<string name='code'/>", vo + " id='code' dynamic='strict' all='enabled' source='disabled' snapshot='true' idAutoGet='true'");
		assertEquals("strict", type.get("dynamic"));
		assertEquals("true", at(type, "_all", "enabled"));
		assertEquals("false", at(type, "_source", "enabled"));
		mappingType = types.get(Vo.class.getName().hashCode());
		assertTrue(mappingType.isSnapshot() && mappingType.isIdAutoGet());
		Vo example = new Vo();
		example.code = "c1";
		assertEquals("c1", mappingType.id(example));

		// A type without fields yields no mapping but is still registered, with a null object
		// graph.
		assertTrue(index("<index name='i'><mappings><type name='t'" + vo + "/></mappings></index>").getMappings().isEmpty());
		assertNull(types.get(Vo.class.getName().hashCode()).objectGraph());
		// Without a class attribute nothing is registered.
		types.clear();
		type("<string name='code'/>", "");
		assertTrue(types.isEmpty());
	}

	@Test
	public void refusals() throws Exception {
		// Refused in turn: an index without a name, a string settings element, an unknown text
		// field kind and a class that cannot be loaded; either exception type counts.
		String[] refused = { "<index/>", "<index name='i'><settings><string name='s' value='v'/></settings></index>",
				"<index name='i'><mappings><type name='t'><text name='f'/></type></mappings></index>",
				"<index name='i'><mappings><type name='t' class='no.such.Vo'/></mappings></index>" };
		for (String xml : refused) {
			try {
				index(xml);
				fail(xml);
			} catch (IllegalArgumentException | IllegalStateException e) {
				// refused
			}
		}
		try {
			// A MappingType whose id field holds null rejects id() with this exact message.
			new MappingType("i", "t", "id", false, Vo.class.getName(), false, null).id(new Vo());
			fail("a null id");
		} catch (IllegalArgumentException e) {
			assertEquals("id can not be null", e.getMessage());
		}
	}
}
