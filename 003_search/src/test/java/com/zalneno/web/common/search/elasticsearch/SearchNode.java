package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.stubs.StubServers;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * One in-process Elasticsearch node per test JVM, on a free port, and Spring contexts that declare
 * SessionFactory with a test configuration pointed at it.
 */
final class SearchNode {

	private static Node node;

	private SearchNode() {
	}

	static synchronized Client client() throws Exception {
		if (node == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("stubs.es.port", String.valueOf(socket.getLocalPort()));
			}
			System.setProperty("stubs.es.cluster", "search-test");
			node = StubServers.startElasticsearch();
		}
		return node.client();
	}

	/** A user's Spring context: the SessionFactory bean reads the configuration at its location. */
	static GenericXmlApplicationContext context(String configuration) throws Exception {
		client();
		String xml = StreamUtils.copyToString(new ClassPathResource(configuration).getInputStream(), StandardCharsets.UTF_8)
				.replace("@port@", System.getProperty("stubs.es.port"));
		Path file = Files.createTempFile("search", ".xml");
		file.toFile().deleteOnExit();
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("search.location", file.toUri().toString());
		return new GenericXmlApplicationContext("classpath:search-context.xml");
	}

	static void refresh() throws Exception {
		client().admin().indices().prepareRefresh().get();
	}
}
