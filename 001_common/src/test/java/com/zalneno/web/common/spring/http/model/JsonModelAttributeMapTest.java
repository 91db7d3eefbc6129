/*
 * Checks that JsonModelAttributeMap turns values held as text or JSON types into typed results and
 * falls back to the given defaults.
 */
package com.zalneno.web.common.spring.http.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Typed reads of the bound attributes, and their defaults.
 */
public class JsonModelAttributeMapTest {

	@Test
	public void typedReadsAndDefaults() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("flag", "true");
		values.put("count", "3.9");
		values.put("id", "12");
		values.put("rate", "0.5");
		values.put("name", "x");
		values.put("empty", "");
		JsonModelAttributeMap map = new JsonModelAttributeMap();
		map.setMap(values);

		assertTrue(map.getBoolean("flag"));
		assertFalse(map.getBoolean("missing"));
		// The fraction of "3.9" is dropped to give 3, and a missing key gives null from the
		// numeric getters and false from getBoolean.
		assertEquals(Integer.valueOf(3), map.getInteger("count"));
		assertEquals(Long.valueOf(12), map.getLong("id"));
		assertEquals(Double.valueOf(0.5), map.getDouble("rate"));
		assertEquals("x", map.getString("name"));
		assertEquals("d", map.getString("empty", "d"));
		// "0.5" cannot be read as a Long, so the default 7 is returned instead of an exception;
		// for getString, an empty value also counts as absent.
		assertEquals(Long.valueOf(7), map.getLong("rate", 7L));
		assertEquals(Double.valueOf(1), map.getDouble("missing", 1d));
		assertNull(map.getInteger("missing"));

		JsonModelAttributeMap unbound = new JsonModelAttributeMap();
		// A map on which setMap was never called returns the defaults rather than failing.
		assertEquals(Integer.valueOf(2), unbound.getInteger("count", 2));
		assertTrue(unbound.getBoolean("flag", true));
	}

	@Test
	public void parsedJsonValuesAreReadAsText() {
		JsonModelAttributeMap map = new JsonModelAttributeMap();
		// Fastjson keeps true as a Boolean and 12 as an Integer, yet getBoolean and getString
		// still read them.
		map.setMap(com.alibaba.fastjson.JSON.parseObject("{\"flag\":true,\"id\":12}"));
		assertTrue(map.getBoolean("flag"));
		assertEquals("12", map.getString("id"));
	}

}
