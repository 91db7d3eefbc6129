/*
 * Runs an embedded Tomcat with one servlet that writes UTF-8 bytes straight to the output stream
 * and then calls getContentAsString on the live response. A plain URL read triggers the request,
 * and the captured text is compared only after Tomcat has stopped.
 */
package com.zalneno.web.common.util.web;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * In a real Tomcat 8.5.6 without spring-test, getContentAsString reads the body that was
 * written out. Runs in its own surefire execution (see pom.xml).
 */
public class WebHandlerTomcatTest {

	/**
	 * Written on Tomcat's request thread and read on the test thread, hence volatile.
	 */
	private static volatile String content;

	@Test
	public void contentIsTheWrittenBodyInTheResponseCharset() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the OS choose; the URL below reads the bound port back from the connector.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "body", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
				response.setContentType("text/plain;charset=UTF-8");
				response.getOutputStream().write("Walden – 瓦尔登湖 (1854)".getBytes("UTF-8"));
				// Flushing commits the bytes before getContentAsString looks at them.
				response.flushBuffer();
				content = WebHandler.getContentAsString(response);
			}
		});
		context.addServletMappingDecoded("/", "body");
		tomcat.start();
		try (InputStream in = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/").openStream()) {
			// Draining to end of stream keeps the test waiting until doGet has returned, so
			// content is set before the assertion.
			while (in.read() >= 0) {
			}
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
		assertEquals("Walden – 瓦尔登湖 (1854)", content);
	}
}
