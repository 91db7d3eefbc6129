/*
 * Tests the annotation-driven MongoDB mapper end to end against the server from StubServers.
 * start() publishes the chosen port as the stubs.mongo.port property, and both the verifying
 * MongoClient and NoExecutorConfig read it, so they only work after start() has run. DAO proxies
 * write, and the tests check the outcome by querying the nosqltest database directly through that
 * client, polling with await wherever a write may land after the call returns. The last tests call
 * GenericCodec directly on in-memory BSON documents, covering nested fields, interface-typed
 * fields and concurrent first decodes.
 */
package com.zalneno.web.common.db.nosql.mongo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonDocumentWriter;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.zalneno.web.common.api.ResultPageVo;
import com.zalneno.web.common.db.nosql.MapperScannerConfigurer;
import com.zalneno.web.common.db.nosql.NoSQLSessionFactory;
import com.zalneno.web.common.db.nosql.Query;
import com.zalneno.web.common.db.nosql.dao.INoSQLDao;
import com.zalneno.web.common.db.nosql.mongo.annotation.Embedded;
import com.zalneno.web.common.db.nosql.mongo.dao.KindsDao;
import com.zalneno.web.common.db.nosql.mongo.dao.KindsDao.Kinds;
import com.zalneno.web.common.db.nosql.mongo.dao.KindsDao.Part;
import com.zalneno.web.common.db.nosql.mongo.dao.SyncedDao;
import com.zalneno.web.common.db.nosql.mongo.dao.SyncedDao.Synced;
import com.zalneno.web.common.db.nosql.mongo.dao.UserDao;
import com.zalneno.web.common.db.nosql.mongo.dao.UserDao.User;
import com.zalneno.web.stubs.StubServers;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Runs the mapper against mongo-java-server, the MongoDB stand-in, started once on a free port.
 * The XML context (with a task executor) is shared; the Java config one (without) is built per test.
 */
public class MongoDBMapperTest {

	/**
	 * Package that the Java config's scanner searches; all three DAO interfaces used here come
	 * from it.
	 */
	private static final String DAO_PACKAGE = "com.zalneno.web.common.db.nosql.mongo.dao";

	/**
	 * Shared by every test: created in start() and closed in stop() in reverse order.
	 */
	private static MongoServer server;
	private static MongoClient client;
	private static ClassPathXmlApplicationContext context;

	/**
	 * Same session factory and scanner as the XML context, minus the task executor; each context
	 * built from it has DAO proxies that have never been called.
	 */
	@Configuration
	static class NoExecutorConfig {
		@Bean
		public static MongoDBSessionFactoryBean noSqlSessionFactory() {
			MongoDBSessionFactoryBean factory = new MongoDBSessionFactoryBean();
			// The port is the one start() published, so this config only works after start() has
			// run.
			factory.setUrl("mongodb://127.0.0.1:" + System.getProperty("stubs.mongo.port"));
			return factory;
		}

		@Bean
		public static MapperScannerConfigurer mapperScannerConfigurer(NoSQLSessionFactory noSqlSessionFactory) {
			MapperScannerConfigurer configurer = new MapperScannerConfigurer();
			configurer.setBasePackage(DAO_PACKAGE);
			configurer.setNoSqlSessionFactory(noSqlSessionFactory);
			return configurer;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket closes at the end of the try so
		// the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("stubs.mongo.port", String.valueOf(socket.getLocalPort()));
		}
		server = StubServers.startMongo();
		client = new MongoClient(StubServers.HOST, Integer.getInteger("stubs.mongo.port"));
		// "synced" exists before the scan: code_1 lacks the declared unique, extra_1 is undeclared,
		// tag_1 is as declared and score_1 is missing.
		MongoCollection<Document> synced = raw("synced");
		synced.createIndex(Indexes.ascending("code"));
		synced.createIndex(Indexes.ascending("extra"));
		synced.createIndex(Indexes.ascending("tag"), new IndexOptions().sparse(true));
		// The scan in this context finds the indexes just created, which
		// firstUseSyncsIndexesOfExistingCollection then expects to be brought into line with
		// SyncedDao's declarations.
		context = new ClassPathXmlApplicationContext("nosql-context.xml");
	}

	@AfterClass
	public static void stop() {
		// The context closes first, so no DAO is still using the client or the server when they go
		// away.
		context.close();
		client.close();
		server.shutdownNow();
	}

	private static MongoCollection<Document> raw(String collection) {
		// Reads the nosqltest database directly, bypassing the mapper.
		return client.getDatabase("nosqltest").getCollection(collection);
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about five seconds), then asserts once more, so a
	 * condition that never holds fails the test instead of passing silently.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	private static long count(Bson filter) {
		// Counts only the user collection.
		return raw("user").countDocuments(filter);
	}

	/**
	 * Labels each index by name, adding " unique" and " sparse" when set, e.g. "email_1 unique
	 * sparse"; a missing flag counts as false, and the TreeSet makes the comparison independent of
	 * listing order.
	 */
	private static Set<String> indexes(String collection) {
		Set<String> result = new TreeSet<>();
		for (Document index : raw(collection).listIndexes()) {
			result.add(index.getString("name") + (index.getBoolean("unique", false) ? " unique" : "")
					+ (index.getBoolean("sparse", false) ? " sparse" : ""));
		}
		return result;
	}

	@Test
	public void scanRegistersOneProxyPerDao() {
		// Bean names are the interface names with a lower-case first letter; the kinds proxy is
		// checked against MongoDBDao rather than its own interface.
		assertTrue(context.getBean("userDao") instanceof UserDao);
		assertTrue(context.getBean("kindsDao") instanceof MongoDBDao);
		assertTrue(context.getBean("syncedDao") instanceof SyncedDao);
	}

	@Test
	public void blankBasePackageIsRefused() {
		try (AnnotationConfigApplicationContext blank = new AnnotationConfigApplicationContext()) {
			blank.registerBean(MapperScannerConfigurer.class, () -> {
				MapperScannerConfigurer configurer = new MapperScannerConfigurer();
				configurer.setBasePackage(" ");
				return configurer;
			});
			blank.refresh();
			fail();
		} catch (BeanCreationException e) {
			assertTrue(e.getRootCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void insertCreatesCollectionWithIndexesAndWritesIdBack() throws Exception {
		UserDao dao = context.getBean(UserDao.class);
		User ann = new User("ins-ann", 1);
		dao.insert(ann);
		await(() -> count(Filters.eq("name", "ins-ann")) == 1);
		// insert is expected to write the generated id back into ann, and the stored _id is the
		// ObjectId of that string.
		assertEquals(new ObjectId(ann.getId()), raw("user").find(Filters.eq("name", "ins-ann")).first().get("_id"));
		// Null elements in the list and the array are skipped, so together with ann this makes
		// four "ins-" documents.
		dao.insertAll(Arrays.asList(new User("ins-bob", 2), null, new User("ins-cid", 3)));
		dao.insertArray(new User[] { null, new User("ins-dan", 4) });
		await(() -> count(Filters.regex("name", "^ins-")) == 4);
		// These are MongoDB's default index names: field_1 for ascending, field_-1 for descending,
		// field_text for a text index, with keys joined by "_" for a compound index.
		assertEquals(new TreeSet<>(Arrays.asList("_id_", "age_-1", "bio_text", "email_1 unique sparse",
				"name_1_age_-1 unique sparse", "nick_1 sparse")), indexes("user"));
	}

	@Test
	public void deleteById() throws Exception {
		UserDao dao = context.getBean(UserDao.class);
		User[] users = { new User("del-a", 1), new User("del-b", 2), new User("del-c", 3), new User("del-d", 4) };
		dao.insertArray(users);
		Bson deleted = Filters.regex("name", "^del-");
		await(() -> count(deleted) == 4);
		// Deletes are asserted at once, without await, so the test expects each delete to be
		// finished when its call returns.
		dao.delete(users[0]);
		assertEquals(3, count(deleted));
		// The null is ignored: only del-b goes, so the count drops from 3 to 2.
		dao.deleteAll(Arrays.asList(users[1], null));
		assertEquals(2, count(deleted));
		dao.deleteArray(new User[] { users[2], users[3] });
		assertEquals(0, count(deleted));
	}

	@Test
	public void updateSetsFieldsById() throws Exception {
		UserDao dao = context.getBean(UserDao.class);
		User one = new User("upd-one", 1);
		User two = new User("upd-two", 2);
		dao.insertAll(Arrays.asList(one, two));
		await(() -> count(Filters.regex("name", "^upd-")) == 2);
		one.setNick("single");
		dao.update(one);
		// update finds each document by the id that insert wrote back.
		await(() -> count(Filters.eq("nick", "single")) == 1);
		one.setBio("listed");
		two.setBio("listed");
		dao.updateAll(Arrays.asList(one, two));
		await(() -> count(Filters.eq("bio", "listed")) == 2);
		two.setAge(20);
		dao.updateArray(new User[] { two });
		await(() -> count(Filters.eq("age", 20)) == 1);
		Document stored = raw("user").find(Filters.eq("name", "upd-two")).first();
		// Updating kept the original _id.
		assertEquals(new ObjectId(two.getId()), stored.get("_id"));
	}

	@Test
	public void updateOfAListAsFirstCallOnAFreshDao() throws Exception {
		User listed = new User("fresh-upd", 1);
		context.getBean(UserDao.class).insert(listed);
		// The id must already be back on listed, because the fresh DAO updates by it.
		await(() -> listed.getId() != null && count(Filters.eq("name", "fresh-upd")) == 1);
		// A DAO from this new context has never been called, so updateAll of a list is its first
		// call.
		try (AnnotationConfigApplicationContext fresh = new AnnotationConfigApplicationContext(NoExecutorConfig.class)) {
			listed.setNick("fresh");
			fresh.getBean(UserDao.class).updateAll(Arrays.asList(listed));
			await(() -> count(Filters.eq("nick", "fresh")) == 1);
		}
	}

	@Test
	public void selectPagesCountsSortsAndProjects() throws Exception {
		UserDao dao = context.getBean(UserDao.class);
		dao.insertAll(Arrays.asList(new User("sel-c", 102), new User("sel-a", 101), new User("sel-b", 101),
				new User("sel-d", 100)));
		Bson where = Filters.regex("name", "^sel-");
		await(() -> count(where) == 4);
		// ascending keys come first, whatever the order of the calls: d, b, a, c
		ResultPageVo<User> page = dao.select(MongoQuery.select().from(User.class).where(where)
				.limit(2, 2).desc("name").asc("age").done());
		// The order is d, b, a, c, so page 2 of size 2 holds a and c, while totalCount still
		// counts all 4 matches.
		assertEquals(Integer.valueOf(2), page.getCurrentPage());
		assertEquals(Long.valueOf(4), page.getTotalCount());
		assertEquals(Integer.valueOf(2), page.getPageSize());
		assertEquals(Arrays.asList("sel-a", "sel-c"), names(page.getResult()));

		// Page 0 and a null size fall back to page 1 and size 20.
		ResultPageVo<User> defaults = dao.select(MongoQuery.select().from(User.class).where(where).limit(0, null).done());
		assertEquals(Integer.valueOf(1), defaults.getCurrentPage());
		assertEquals(Integer.valueOf(20), defaults.getPageSize());
		assertEquals(4, defaults.getResult().size());

		// Projecting only name leaves the id null and the int age at its default 0; sorting by
		// name gives a, b, c, d.
		List<User> projected = dao.list(MongoQuery.select("name").from(User.class).where(where).asc("name").done());
		assertEquals(Arrays.asList("sel-a", "sel-b", "sel-c", "sel-d"), names(projected));
		assertNull(projected.get(0).getId());
		assertEquals(0, projected.get(0).getAge());
		assertEquals(4, dao.set(MongoQuery.select().from(User.class).where(where).done()).size());
	}

	@Test
	public void selectWithoutTaskExecutor() throws Exception {
		context.getBean(UserDao.class).insertAll(Arrays.asList(new User("noex-a", 1), new User("noex-b", 2)));
		Bson where = Filters.regex("name", "^noex-");
		await(() -> count(where) == 2);
		try (AnnotationConfigApplicationContext fresh = new AnnotationConfigApplicationContext(NoExecutorConfig.class)) {
			// Without an executor the select still pages: sorted by name, page 2 of size 1 is
			// noex-b, and the total is 2.
			ResultPageVo<User> page = fresh.getBean(UserDao.class)
					.select(MongoQuery.select().from(User.class).where(where).limit(2, 1).asc("name").done());
			assertEquals(Long.valueOf(2), page.getTotalCount());
			assertEquals(Arrays.asList("noex-b"), names(page.getResult()));
		}
	}

	/**
	 * Keeps the list order, so the assertions can check sorting.
	 */
	private static List<String> names(List<User> users) {
		String[] names = new String[users.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = users.get(i).getName();
		}
		return Arrays.asList(names);
	}

	@Test
	public void firstUseSyncsIndexesOfExistingCollection() {
		Synced synced = new Synced();
		synced.setCode("c1");
		// Checked without await, so the first use must already have reconciled the indexes: code_1
		// gains unique, extra_1 is dropped, score_1 is created and tag_1 stays. UNIQUE and
		// NOT_NULL both come out sparse.
		context.getBean(SyncedDao.class).insert(synced);
		assertEquals(new TreeSet<>(Arrays.asList("_id_", "code_1 unique sparse", "score_1", "tag_1 sparse")),
				indexes("synced"));
	}

	@Test
	public void proxyIsAMongoDBDao() {
		MongoDBDao dao = (MongoDBDao) context.getBean(UserDao.class);
		NoSQLSessionFactory factory = context.getBean(NoSQLSessionFactory.class);
		// The proxy hands out the factory's own sync and async sessions, the same instances rather
		// than new ones.
		assertSame(factory.getSyncSession(), dao.getSyncClient());
		assertSame(factory.getAsyncSession(), dao.getAsyncClient());
		User user = new User("dao", 1);
		// Inserting a User through the typed collection still fills in its id, which the lookup
		// below relies on.
		dao.getSyncCollection(User.class).insertOne(user);
		// The (Object) cast selects the overload that takes an instance; it resolves to the same
		// collection as the class does.
		MongoCollection<User> byObject = dao.getSyncCollection((Object) user);
		assertEquals("dao", byObject.find(MongoDBId.eq(user.getId())).first().getName());
		assertEquals("user", dao.getAsyncCollection(User.class).getNamespace().getCollectionName());
		assertEquals("user", dao.getAsyncCollection((Object) user).getNamespace().getCollectionName());
	}

	@Test
	public void codecRoundTripsEveryKind() throws Exception {
		Kinds kinds = new Kinds();
		kinds.setI(1);
		kinds.setBoxedI(2);
		kinds.setL(3L);
		kinds.setBoxedL(4L);
		kinds.setD(5.5);
		kinds.setBoxedD(6.5);
		kinds.setB(true);
		kinds.setBoxedB(false);
		kinds.setS("text");
		kinds.setDate(new Date(1234567890L));
		HashMap<String, Object> inner = new HashMap<>();
		inner.put("deep", true);
		HashMap<String, Object> map = new HashMap<>();
		map.put("n", 7);
		map.put("s", "v");
		map.put("inner", inner);
		// a list in a map, and a list in that list
		map.put("lists", Arrays.asList(Arrays.asList("b", "c"), "a"));
		kinds.setMap(map);
		kinds.setList(Arrays.asList("x", "y"));
		kinds.setArray(new String[] { "p", "q" });
		kinds.setInts(new int[] { 8, 9 });
		kinds.setFlags(new boolean[] { true, false });
		kinds.setPart(new Part("plain", 1));
		kinds.setAliased(new Part("alias", 2));
		kinds.setParts(Arrays.asList(new Part("l1", 3), new Part("l2", 4)));
		KindsDao dao = context.getBean(KindsDao.class);
		dao.insert(kinds);
		await(() -> raw("kinds").countDocuments() == 1);
		Document stored = raw("kinds").find().first();
		assertEquals(new ObjectId(kinds.getId()), stored.get("_id"));
		// Aliased fields are stored under the names given in @Embedded, not under the Java field
		// names.
		assertTrue(stored.containsKey("aliasList") && stored.containsKey("aliasPart"));
		Kinds back = dao.select(MongoQuery.select().from(Kinds.class).where(MongoDBId.eq(kinds.getId())).done())
				.getResult().get(0);
		// MapSortField orders map keys, so HashMap iteration order cannot make equal objects
		// differ.
		assertEquals(JSON.toJSONString(kinds, SerializerFeature.MapSortField),
				JSON.toJSONString(back, SerializerFeature.MapSortField));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void refusedArgumentsAndQueries() {
		// The raw INoSQLDao type lets any Object reach insert.
		INoSQLDao dao = context.getBean(UserDao.class);
		// A map and an Integer are refused as arguments; a String gets IllegalStateException
		// instead, because it lacks @Collection.
		for (Object refused : new Object[] { new HashMap<>(), 5 }) {
			try {
				dao.insert(refused);
				fail();
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			dao.insert("no @Collection");
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			// A Query that is not a MongoQuery is refused.
			dao.select(new Query() {});
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// UserDao's wrong method is refused with IllegalArgumentException, even though the
			// query itself is valid.
			context.getBean(UserDao.class).wrong(MongoQuery.select().from(User.class).done());
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			// from() rejects Runnable as an entity type.
			MongoQuery.select().from(Runnable.class);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			((MongoDBDao) dao).getSyncCollection(String.class);
			fail();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Gives the codec declared types it can only handle generically: Object values in a map,
	 * arrays and lists inside lists, and fields typed as an interface. after comes last, so the
	 * tests can see that decoding carried on past anything skipped.
	 */
	public static class Nested implements Serializable {
		@Embedded
		private Map<String, Object> map;
		@Embedded
		private List<String[]> rows;
		@Embedded
		private List<List<String>> lists;
		@Embedded
		private List<Map<String, Object>> maps;
		@Embedded
		private Serializable extra;
		@Embedded
		private List<Serializable> extras;
		private String after;

		public Map<String, Object> getMap() { return map; }
		public void setMap(Map<String, Object> map) { this.map = map; }
		public List<String[]> getRows() { return rows; }
		public void setRows(List<String[]> rows) { this.rows = rows; }
		public List<List<String>> getLists() { return lists; }
		public void setLists(List<List<String>> lists) { this.lists = lists; }
		public List<Map<String, Object>> getMaps() { return maps; }
		public void setMaps(List<Map<String, Object>> maps) { this.maps = maps; }
		public Serializable getExtra() { return extra; }
		public void setExtra(Serializable extra) { this.extra = extra; }
		public List<Serializable> getExtras() { return extras; }
		public void setExtras(List<Serializable> extras) { this.extras = extras; }
		public String getAfter() { return after; }
		public void setAfter(String after) { this.after = after; }
	}

	/**
	 * Encodes into an in-memory BsonDocument; no server is involved.
	 */
	private static BsonDocument encode(GenericCodec<Nested> codec, Nested nested) {
		BsonDocument document = new BsonDocument();
		codec.encode(new BsonDocumentWriter(document), nested, EncoderContext.builder().build());
		return document;
	}

	private static Nested roundTrip(Nested nested) {
		// Each round trip uses a new codec with its own empty map.
		GenericCodec<Nested> codec = new GenericCodec<>(Nested.class, new ConcurrentHashMap<>());
		return codec.decode(new BsonDocumentReader(encode(codec, nested)), DecoderContext.builder().build());
	}

	@Test
	public void mapFieldDecodesDocumentsAsMaps() {
		Nested nested = new Nested();
		nested.setMap(Collections.singletonMap("rows", Arrays.asList(Collections.singletonMap("a", 1))));
		// The list inside the map comes back as Object[], and the document inside that list as a
		// Map.
		Object[] rows = (Object[]) roundTrip(nested).getMap().get("rows");
		assertEquals(Collections.singletonMap("a", 1), rows[0]);
	}

	@Test
	public void nestedArraysKeepTheirElementType() {
		Nested nested = new Nested();
		nested.setRows(Arrays.asList(new String[][] { { "a", "b" } }));
		nested.setLists(Arrays.asList(Arrays.asList("c")));
		Nested back = roundTrip(nested);
		// The cast to String[] would throw if the inner array had been rebuilt as Object[]; the
		// list inside a list must come back equal.
		String[] row = back.getRows().get(0);
		assertArrayEquals(new String[] { "a", "b" }, row);
		assertEquals(nested.getLists(), back.getLists());
	}

	@Test
	public void documentsOfInterfaceElementsAreMapsOrSkipped() {
		Nested nested = new Nested();
		nested.setMaps(Arrays.asList(Collections.singletonMap("m", "v")));
		nested.setExtras(Arrays.asList(new Nested()));
		nested.setAfter("kept");
		Nested back = roundTrip(nested);
		assertEquals(nested.getMaps(), back.getMaps());
		// Maps declared as elements come back as maps, but documents in a List<Serializable> are
		// dropped, leaving an empty list, and after is still read.
		assertTrue(back.getExtras().isEmpty());
		assertEquals("kept", back.getAfter());
	}

	@Test
	public void interfaceFieldDocumentIsSkipped() {
		Nested nested = new Nested();
		nested.setExtra(new Nested());
		nested.setAfter("kept");
		Nested back = roundTrip(nested);
		// A document in a Serializable field decodes to null, and the field after it is still
		// read.
		assertNull(back.getExtra());
		assertEquals("kept", back.getAfter());
	}

	@Test
	public void firstDecodesOnSeveralThreadsReadEveryField() throws Exception {
		Nested nested = new Nested();
		nested.setAfter("last");
		// Encoded once and shared; each decode gets its own reader over it.
		BsonDocument document = encode(new GenericCodec<>(Nested.class, new ConcurrentHashMap<>()), nested);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (int round = 0; round < 200; round++) {
				GenericCodec<Nested> codec = new GenericCodec<>(Nested.class, new ConcurrentHashMap<>());
				CountDownLatch start = new CountDownLatch(1);
				Future<?>[] decodes = new Future<?>[4];
				for (int i = 0; i < decodes.length; i++) {
					decodes[i] = pool.submit(() -> {
						start.await();
						return codec.decode(new BsonDocumentReader(document), DecoderContext.builder().build()).getAfter();
					});
				}
				start.countDown();
				for (Future<?> decode : decodes) {
					assertEquals("last", decode.get());
				}
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
