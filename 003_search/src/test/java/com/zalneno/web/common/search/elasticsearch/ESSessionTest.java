/*
 * Exercises ESSession through the search.xml context: inserts, selects, updates and deletes, each
 * synchronous and asynchronous, then the ESQuery2 operand builders, geo radius search, raw
 * Elasticsearch requests and the deprecated ESQuery1. All tests share one session, opened in open,
 * which seeds four shops l1 to l4 whose owner name is forced to lister. select and the query tests
 * filter on that name, so shops that other tests insert, owned by owner plus rank, never enter the
 * expected counts. Calls without the trailing true flag are checked through eventually.
 */
package com.zalneno.web.common.search.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalneno.web.common.api.ResultPageVo;
import com.zalneno.web.common.search.elasticsearch.ESQuery2.Equal;
import com.zalneno.web.common.search.elasticsearch.ESQuery2.Like;

import com.zalneno.web.common.search.elasticsearch.ESQuery2.Oper;
import com.zalneno.web.common.search.elasticsearch.ESQuery2.Select.From.Where.CustomWhere.Begin;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.index.mapper.MapperParsingException;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class ESSessionTest {

	public static class Point {
		public Double lat;
		public Double lon;
	}

	public static class Location {
		public String address;
		public Point point;
	}

	public static class Owner {
		public String name;
		public Integer age;
	}

	public static class Tag {
		public String label;
	}

	public static class Shop {
		public String id;
		public String name;
		public String code;
		public Integer rank;
		public Long visits;
		public Double price;
		public Date opened;
		public Boolean open;
		public Location location;
		public Owner owner;
		public List<Tag> tags;
	}

	public static class Note {
		public String id;
		public String text;
		public String secret;
		public Owner owner;
	}

	public static class Item {
		public String id;
		public String a;
	}

	/**
	 * Static, so one context and session serve every test in the class; close shuts them down
	 * after the last test.
	 */
	private static GenericXmlApplicationContext context;
	private static ESSession session;

	@BeforeClass
	public static void open() throws Exception {
		context = SearchNode.context("search.xml");
		session = (ESSession) context.getBean("searchSession");
		SearchNode.client().admin().cluster().prepareHealth("shops").setWaitForYellowStatus().get();
		// Seed data uses codes cafe, bar, null and cafe, ranks 1 to 4, and tags red, blue, red and
		// green. l1 and l4 share one point, l2 lies about 1.5 km from it, and l3 is far away.
		listed(shop("l1", "Coffee house", "cafe", 1, 31.23, 121.47, "red"));
		listed(shop("l2", "Coffee bar", "bar", 2, 31.24, 121.48, "blue"));
		listed(shop("l3", "Tea house", null, 3, 39.9, 116.4, "red"));
		listed(shop("l4", "Noodle house", "cafe", 4, 31.23, 121.47, "green"));
		// Refreshing makes the seeded documents searchable before any test queries them.
		SearchNode.refresh();
	}

	/**
	 * Overwrites the owner name that shop sets to owner plus rank, so only these seeded shops
	 * match the lister filter.
	 */
	private static void listed(Shop shop) {
		shop.owner.name = "lister";
		session.insert(shop, true);
	}

	@AfterClass
	public static void close() {
		context.close();
	}

	/**
	 * Derives the other fields from rank. For rank 2: visits 2000, price 3.0, opened 1500000000002
	 * ms, open true because the rank is even, owner owner2 aged 22, and address name plus street.
	 */
	private static Shop shop(String id, String name, String code, int rank, double lat, double lon, String tag) {
		Shop shop = new Shop();
		shop.id = id;
		shop.name = name;
		shop.code = code;
		shop.rank = rank;
		shop.visits = rank * 1000L;
		shop.price = rank * 1.5;
		shop.opened = new Date(1500000000000L + rank);
		shop.open = rank % 2 == 0;
		shop.location = new Location();
		shop.location.address = name + " street";
		shop.location.point = new Point();
		shop.location.point.lat = lat;
		shop.location.point.lon = lon;
		shop.owner = new Owner();
		shop.owner.name = "owner" + rank;
		shop.owner.age = 20 + rank;
		Tag label = new Tag();
		label.label = tag;
		shop.tags = Collections.singletonList(label);
		return shop;
	}

	/**
	 * Looks a shop up through an example that carries only the id; returns null when no document
	 * has that id.
	 */
	private static Shop byId(String id) {
		Shop example = new Shop();
		example.id = id;
		return session.selectOne(example);
	}

	/**
	 * Calls check up to 100 times with 100 ms sleeps, about ten seconds, and stops at the first
	 * true; it then asserts one last call with what as the failure message.
	 */
	private static void eventually(String what, java.util.concurrent.Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 100 && !check.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, check.call());
	}

	@Test
	public void sessionFactoryConnectsAndCreatesTheIndex() throws Exception {
		assertFalse(session.getClient().isClosed());
		Map<String, Object> mapping = SearchNode.client().admin().indices().prepareGetMappings("shops").get()
				.getMappings().get("shops").get("shop").getSourceAsMap();
		// Reads the created index back: type shop has dynamic false and an english analyzer on
		// name, the same index also holds a note type, and it has one shard.
		assertEquals("false", String.valueOf(mapping.get("dynamic")));
		assertEquals("english", ((Map<?, ?>) ((Map<?, ?>) mapping.get("properties")).get("name")).get("analyzer"));
		assertTrue(SearchNode.client().admin().indices().prepareGetMappings("shops").get()
				.getMappings().get("shops").containsKey("note"));
		assertEquals("1", SearchNode.client().admin().indices().prepareGetSettings("shops").get()
				.getSetting("shops", "index.number_of_shards"));
	}

	@Test
	public void insertAndSelectOne() throws Exception {
		session.insert(shop("s1", "Coffee house", "c1", 1, 31.23, 121.47, "red"), true);
		Shop found = byId("s1");
		assertEquals("Coffee house", found.name);
		assertEquals("s1", found.id);
		assertEquals(Double.valueOf(121.47), found.location.point.lon);
		// Age 21 is 20 plus rank 1, so nested objects survive the round trip.
		assertEquals(Integer.valueOf(21), found.owner.age);
		assertEquals("red", found.tags.get(0).label);
		Shop example = new Shop();
		example.id = "s1";
		assertEquals("owner1", ((Map<?, ?>) session.selectOneAsMap(example).get("owner")).get("name"));
		assertEquals("s1", session.selectOneAsMap(example).get("id"));
		assertNull(byId("none"));
		// Latitude 91 is outside the valid range, and the synchronous insert passes the
		// MapperParsingException on to the caller.
		assertThrows(MapperParsingException.class, () -> session.insert(shop("s3", "Pole", "c3", 3, 91, 0, "red"), true));

		session.insert(shop("s2", "Tea house", "c2", 2, 31.23, 121.47, "red"));
		eventually("asynchronous insert", () -> byId("s2") != null);
	}

	@Test
	public void insertGeneratesIdAndIndexesOnlyTheSnapshotGraph() throws Exception {
		Note note = new Note();
		note.text = "remember";
		note.secret = "hidden";
		note.owner = new Owner();
		note.owner.name = "ann";
		note.owner.age = 40;
		session.insert(note, true);
		// Insert writes the generated id back into the note, which the next select then uses as
		// its example.
		assertNotNull(note.id);
		Map<String, Object> stored = session.selectOneAsMap(note);
		assertEquals("remember", stored.get("text"));
		// secret and owner.age were both set but are absent from the stored map, so only part of
		// the object graph was indexed.
		assertFalse(stored.containsKey("secret"));
		assertEquals(Collections.singletonMap("name", "ann"), stored.get("owner"));
	}

	@Test
	public void updateKeepsFieldsAbsentFromTheDocument() throws Exception {
		Note note = new Note();
		note.text = "first";
		note.owner = new Owner();
		note.owner.name = "bob";
		session.insert(note, true);
		Note change = new Note();
		change.id = note.id;
		change.text = "second";
		// change has a null owner, yet the select below still finds owner bob, so the update left
		// fields missing from the change untouched.
		session.update(change, true);
		Note found = session.selectOne(change);
		assertEquals("second", found.text);
		assertEquals("bob", found.owner.name);
		change.id = "none";
		// Updating an id that has no document throws DocumentMissingException from the synchronous
		// call.
		assertThrows(DocumentMissingException.class, () -> session.update(change, true));
		// The id is restored before the asynchronous update because the eventually lambda reads
		// change.id.
		change.id = note.id;

		change.text = "third";
		session.update(change);
		eventually("asynchronous update", () -> "third".equals(session.selectOne(change).text));
	}

	@Test
	public void delete() throws Exception {
		session.insert(shop("d1", "Gone", "g", 4, 0, 0, "x"), true);
		session.insert(shop("d2", "Gone", "g", 4, 0, 0, "x"), true);
		session.delete(byId("d1"), true);
		assertNull(byId("d1"));
		// Opens and closes a second context from the same configuration, which leaves its session
		// with a closed client. A delete through that session throws NoNodeAvailableException,
		// while the shared session keeps working.
		GenericXmlApplicationContext stopped = SearchNode.context("search.xml");
		ESSession closed = (ESSession) stopped.getBean("searchSession");
		stopped.close();
		assertThrows(NoNodeAvailableException.class, () -> closed.delete(byId("d2"), true));
		session.delete(byId("d2"));
		eventually("asynchronous delete", () -> byId("d2") == null);
	}

	/**
	 * Formats a page as the total count, a colon and the ids in order; the total counts all
	 * matches, so a one-row page can read 2: l1.
	 */
	private static String ids(ResultPageVo<Shop> page) {
		StringBuilder ids = new StringBuilder();
		for (Shop shop : page.getResult()) {
			ids.append(shop.id).append(' ');
		}
		return page.getTotalCount() + ": " + ids.toString().trim();
	}

	/**
	 * Merges the lister owner filter with each given operand, sorts by rank ascending and formats
	 * the page; the results below show that merged operands must all hold.
	 */
	private static String select(Oper... opers) {
		Begin begin = ESQuery2.select().from(Shop.class).where().begin().merge(Equal.as("lister", "owner.name"));
		for (Oper oper : opers) {
			begin.merge(oper);
		}
		return ids(session.selectList(begin.end().asc("rank").done()));
	}

	@Test
	public void selectListPagesMatchingRows() {
		// Worked example: code cafe or bar, with coffee in the name, leaves l1 and l2, total 2.
		// Descending rank orders them l2, l1, and limit(2, 1), read back as page 2 of size 1,
		// returns l1.
		ESQuery2 query = ESQuery2.select().from(Shop.class).where().begin()
				.merge(Equal.as("lister", "owner.name"))
				.merge(Equal.as("cafe", "code").or(Equal.as("bar", "code")))
				.merge(Like.as("coffee", "name"))
				.end().limit(2, 1).desc("rank").done();
		ResultPageVo<Shop> page = session.selectList(query);
		assertEquals("2: l1", ids(page));
		assertEquals(Integer.valueOf(2), page.getCurrentPage());
		assertEquals(Integer.valueOf(1), page.getPageSize());
		assertEquals("Coffee house", page.getResult().get(0).name);
		ResultPageVo<Map<String, Object>> maps = session.selectListAsMap(query);
		assertEquals("l1", maps.getResult().get(0).get("id"));
		assertEquals(Long.valueOf(2), maps.getTotalCount());
		// Selecting only name leaves code null in the returned shop.
		ResultPageVo<Shop> names = session.selectList(ESQuery2.select("name").from(Shop.class)
				.where(QueryBuilders.termQuery("code", "bar")).done());
		assertEquals("1: l2", ids(names));
		assertEquals("Coffee bar", names.getResult().get(0).name);
		assertNull(names.getResult().get(0).code);
	}

	@Test
	public void equalOperands() {
		// asNot cafe removes l1 and l4, and rank 2 to 3 keeps l2 and l3.
		assertEquals("2: l2 l3", select(Equal.asNot("cafe", "code"), Equal.as("rank").gte(2).lte(3)));
		assertEquals("1: l3", select(Equal.asNull("code")));
		assertEquals("3: l1 l2 l4", select(Equal.asNotNull("code")));
		assertEquals("2: l1 l2", select(Equal.as("rank")._lt(3)));
		assertEquals("2: l3 l4", select(Equal.as("rank").gt(2).lt(10)));
		assertEquals("2: l2 l3", select(Equal.asNot(Arrays.asList(1, 4), "rank")));
		assertEquals("1: l4", select(Equal.as("cafe", "code").and(Equal.as(4, "rank"))));
		assertEquals("2: l1 l4", select(Equal.as("cafe", "code").not(Equal.as("bar", "code"))));
		assertEquals("3: l1 l3 l4", select(Like.as("house", "name", "code")));
		assertEquals("1: l2", select(Like.as("coffee", "name").and(Like.as("bar", "code"))));
		assertEquals("2: l1 l4", select(Like.as("house", "name").not(Like.as("tea", "name"))));
		// A null value adds no condition, so all four match. Inside or it also drops out, leaving
		// only bar, and a blank string inside not is dropped the same way.
		assertEquals("4: l1 l2 l3 l4", select(Equal.as((String) null, "code")));
		assertEquals("1: l2", select(Equal.as("bar", "code").or(Equal.as((String) null, "code"))));
		assertEquals("2: l1 l4", select(Equal.as("cafe", "code").not(Equal.as(" ", "code"))));
		// merge with the path tags matches the nested tags.label field; the red tags belong to l1
		// and l3.
		String nested = ids(session.selectList(ESQuery2.select().from(Shop.class).where().begin()
				.merge(Equal.as("lister", "owner.name")).merge("tags", Equal.as("red", "tags.label")).end().asc("rank").done()));
		assertEquals("2: l1 l3", nested);
	}

	@Test
	public void geoRadiusFiltersAndSortsByDistance() {
		// The 5 km radius around a point next to l2 excludes l3. Although rank ascending is
		// requested, the order l2 l1 l4 follows distance, and l1 and l4, sharing one point, come
		// in rank order.
		ResultPageVo<Shop> page = session.selectList(ESQuery2.select().from(Shop.class).where().begin()
				.merge(Equal.as("lister", "owner.name"))
				.merge(Equal.as("location.point", 31.2401, 121.4801).radius(5, DistanceUnit.KILOMETERS))
				.end().asc("rank").done());
		assertEquals("3: l2 l1 l4", ids(page));
	}

	@Test
	public void rawAndDeprecatedQueriesAndRequestsPassThrough() {
		assertEquals("1: l2", ids(session.selectList(ESQuery2.select().from(Shop.class)
				.where(QueryBuilders.termQuery("code", "bar")).done())));
		// Owner lister and name like house match l1, l3 and l4, total 3; page(1, 2) returns the
		// first two by rank.
		@SuppressWarnings("deprecation")
		ESQuery1 old = ESQuery1.select().all().from(Shop.class).where().equal("owner.name", "lister").and()
				.like("name", "house").limit().page(1, 2).orderBy().asc("rank").done();
		assertEquals("3: l1 l3", ids(session.selectList(old)));
		// The result, l2 and l3, shows that the owner filter holds while code bar and rank 3 act
		// as alternatives.
		@SuppressWarnings("deprecation")
		ESQuery1 either = ESQuery1.select().all().from(Shop.class).where().equal("owner.name", "lister").and()
				.equal("code", "bar").or().equal("rank", 3).limit().page(1, 9).orderBy().asc("rank").done();
		assertEquals("2: l2 l3", ids(session.selectList(either)));

		// A raw scrolling request of size 3 over the four lister shops returns 3 hits with total
		// 4, and the scroll call returns the remaining one.
		SearchResponse first = session.selectList(new SearchRequest("shops").types("shop").scroll("1m")
				.source(new SearchSourceBuilder().query(QueryBuilders.termQuery("owner.name", "lister")).size(3)));
		assertEquals(4, first.getHits().getTotalHits());
		assertEquals(3, first.getHits().hits().length);
		SearchResponse next = session.selectList(new SearchScrollRequest(first.getScrollId()).scroll("1m"));
		assertEquals(1, next.getHits().hits().length);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aClassThatNoTypeMapsIsRefused() {
		// String maps to no configured type, so the session refuses it with
		// IllegalArgumentException.
		session.selectOne("text");
	}
}
