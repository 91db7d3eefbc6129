/*
 * STAND-IN, not part of the libraries: starts in-process replacements for the servers the
 * libraries talk to, on 127.0.0.1 only, for local runs and tests.
 *   MongoDB        mongo-java-server (memory backend)      port: -Dstubs.mongo.port (27017)
 *   Elasticsearch  a real Elasticsearch 2.4.6 node          port: -Dstubs.es.port (9300),
 *                                                           cluster: -Dstubs.es.cluster (elasticsearch)
 *   Mail           GreenMail SMTP, IMAP, POP3               ports: -Dstubs.smtp.port (3025),
 *                                                           -Dstubs.imap.port (3143), -Dstubs.pop3.port (3110)
 *                  accounts: -Dstubs.mail.users, "address:login:password" separated by commas
 * main() starts all of them and runs until stopped; tests start what they need through the same methods.
 */
package com.zalneno.web.stubs;

import java.nio.file.Files;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class StubServers {

	public static final String HOST = "127.0.0.1";

	private StubServers() {
	}

	private static int port(String name, int defaultPort) {
		return Integer.getInteger(name, defaultPort);
	}

	public static MongoServer startMongo() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(HOST, port("stubs.mongo.port", 27017));
		return server;
	}

	public static Node startElasticsearch() throws Exception {
		Node node = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
				.put("path.home", Files.createTempDirectory("stub-es").toString())
				.put("cluster.name", System.getProperty("stubs.es.cluster", "elasticsearch"))
				.put("http.enabled", false)
				.put("network.host", HOST)
				.put("transport.tcp.port", port("stubs.es.port", 9300))
				.put("discovery.zen.ping_timeout", "1ms")
				.build()).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		return node;
	}

	public static GreenMail startMail() {
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(port("stubs.smtp.port", 3025), HOST, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(port("stubs.imap.port", 3143), HOST, ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(port("stubs.pop3.port", 3110), HOST, ServerSetup.PROTOCOL_POP3) });
		mail.start();
		for (String user : System.getProperty("stubs.mail.users", "manager@mail.example:manager@mail.example:manager")
				.split(",")) {
			String[] parts = user.split(":");
			mail.setUser(parts[0], parts[1], parts[2]);
		}
		return mail;
	}

	public static void main(String[] args) throws Exception {
		startMongo();
		startElasticsearch();
		startMail();
		System.out.println("stub servers running on " + HOST + "; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
