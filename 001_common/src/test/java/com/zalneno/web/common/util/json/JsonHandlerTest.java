/*
 * Checks JsonHandler's Fastjson methods and its nested Jackson variant on a small public-field
 * type. The tests cover writing, reading single objects, lists and streams, Jackson views, and
 * toJsonEquals, which compares two objects by their written text.
 */
package com.zalneno.web.common.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.annotation.JsonView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Fastjson and Jackson round trips, views and toJsonEquals.
 */
public class JsonHandlerTest {

	public interface Summary {
	}

	/**
	 * Public fields and a public no-arg constructor let both libraries read and write Item without
	 * accessors; only name is in the Summary view.
	 */
	public static class Item {
		@JsonView(Summary.class)
		public String name;
		public Integer count;

		public Item() {
		}

		Item(String name, Integer count) {
			this.name = name;
			this.count = count;
		}
	}

	@Test
	public void fastjsonRoundTripsObjectsAndArrays() throws Exception {
		String json = JsonHandler.toJson(new Item("a", 1));
		// Fastjson is expected to write the keys alphabetically, while the Jackson test below
		// expects declaration order.
		assertEquals("{\"count\":1,\"name\":\"a\"}", json);
		Item item = JsonHandler.fromJson(json, Item.class);
		assertEquals("a", item.name);
		// The same fromJson name returns a List when given array text.
		List<Item> items = JsonHandler.fromJson("[" + json + "," + json + "]", Item.class);
		assertEquals(2, items.size());
		assertEquals(Integer.valueOf(1), items.get(1).count);
		Item read = JsonHandler.fromJson(new ByteArrayInputStream(json.getBytes("UTF-8")), Item.class);
		assertEquals("a", read.name);
		// Empty text reads as null, and writing null gives null, with no exception in either case.
		assertNull(JsonHandler.fromJson("", Item.class));
		assertNull(JsonHandler.toJson(null));
	}

	@Test
	public void jacksonRoundTripsAndAppliesAView() {
		String json = JsonHandler.Jackson.toJson(new Item("a", 1));
		assertEquals("{\"name\":\"a\",\"count\":1}", json);
		// count, which has no @JsonView, is left out, so fields without a view are excluded when a
		// view is given.
		assertEquals("{\"name\":\"a\"}", JsonHandler.Jackson.toJson(new Item("a", 1), Summary.class));
		// unknown properties are ignored
		Item item = JsonHandler.Jackson.fromJson("{\"name\":\"b\",\"other\":true}", Item.class);
		assertEquals("b", item.name);
		List<Item> items = JsonHandler.Jackson.fromJson("[" + json + "]", Item.class);
		assertEquals("a", items.get(0).name);
		assertEquals("a", JsonHandler.Jackson.<Item> fromJson(new ByteArrayInputStream(json.getBytes()), Item.class).name);
	}

	@Test(expected = IllegalArgumentException.class)
	public void jacksonRejectsMalformedJson() {
		JsonHandler.Jackson.fromJson("{name:", Item.class);
	}

	@Test
	public void toJsonEqualsComparesTheWrittenText() {
		assertTrue(JsonHandler.toJsonEquals(new Item("a", 1), new Item("a", 1)));
		assertFalse(JsonHandler.toJsonEquals(new Item("a", 1), new Item("a", 2)));
		// Two nulls are not reported as equal.
		assertFalse(JsonHandler.toJsonEquals(null, null));
		// Only the written text is compared, so a list and an int array with the same elements
		// count as equal.
		assertTrue(JsonHandler.Jackson.toJsonEquals(Arrays.asList(1, 2), new int[] { 1, 2 }));
		assertFalse(JsonHandler.Jackson.toJsonEquals(new Item("a", 1), null));
	}
}
