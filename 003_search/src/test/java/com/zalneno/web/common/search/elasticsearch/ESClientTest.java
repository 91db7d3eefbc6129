/*
 * Tests, against the shared in-process node, how loading the search-existing.xml context treats
 * indices that already exist. It adds mapped fields to a bare index and to a configured one,
 * changes the configured index's replica count, and recreates a third index so that its old field
 * and document vanish. A second test checks that closing the context closes the session's client
 * and that closing the session afterwards throws IOException.
 */
package com.zalneno.web.common.search.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class ESClientTest {

	/**
	 * Reads the mapping of type item in the given index and returns its properties map; the index
	 * must already have an item mapping, or getSourceAsMap is called on null.
	 */
	private static Map<?, ?> properties(Client client, String index) throws IOException {
		return (Map<?, ?>) client.admin().indices().prepareGetMappings(index).get().getMappings().get(index).get("item")
				.getSourceAsMap().get("properties");
	}

	@Test
	public void existingIndicesGetNewFieldsAndDynamicSettingsAndDebugOnesAreRecreated() throws Exception {
		Client client = SearchNode.client();
		client.admin().indices().prepareCreate("bare").get();
		client.admin().indices().prepareCreate("evolve")
				.setSettings("{\"index\":{\"number_of_shards\":1,\"number_of_replicas\":0},"
						+ "\"analysis\":{\"analyzer\":{\"low\":{\"tokenizer\":\"keyword\",\"filter\":[\"lowercase\"]}}}}")
				.addMapping("item", "{\"_all\":{\"enabled\":false},\"properties\":{\"a\":{\"type\":\"string\",\"index\":\"not_analyzed\"}}}").get();
		// Indexing document 1 with field z creates the wipe index implicitly, and the refresh
		// makes the document visible to the later get.
		client.prepareIndex("wipe", "item", "1").setSource("{\"z\":\"old\"}").setRefresh(true).get();

		GenericXmlApplicationContext context = SearchNode.context("search-existing.xml");
		try {
			client.admin().cluster().prepareHealth("wipe").setWaitForYellowStatus().get();
			assertTrue(properties(client, "bare").containsKey("d"));
			assertTrue(properties(client, "evolve").containsKey("b"));
			assertTrue(properties(client, "wipe").containsKey("c"));
			assertFalse(properties(client, "wipe").containsKey("z"));
			assertFalse(client.prepareGet("wipe", "item", "1").get().isExists());
			// Polls the replica change on evolve up to 50 times at 100 ms, about five seconds,
			// before the assertion below reads it once more.
			for (int i = 0; i < 50 && !"1".equals(replicas(client)); i++) {
				Thread.sleep(100);
			}
			assertEquals("1", replicas(client));
			assertEquals("1", client.admin().indices().prepareGetSettings("evolve").get()
					.getSetting("evolve", "index.number_of_shards"));
		} finally {
			context.close();
		}
	}

	private static String replicas(Client client) {
		return client.admin().indices().prepareGetSettings("evolve").get().getSetting("evolve", "index.number_of_replicas");
	}

	@Test(expected = IOException.class)
	public void closingASessionTwiceIsRefused() throws Exception {
		GenericXmlApplicationContext context = SearchNode.context("search-existing.xml");
		ESSession session = (ESSession) context.getBean("searchSession");
		context.close();
		assertTrue(session.getClient().isClosed());
		session.close();
	}
}
