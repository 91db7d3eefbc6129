/*
 * Sends through EMailUtil with manager 1 and inspects what GreenMail delivered: sender,
 * recipients, MIME structure, per-address bodies, the state report and failures. Two tests change
 * the cached server entry or send to invalid addresses and expect failures with fixed message
 * prefixes. Mailboxes persist across tests, so each test uses its own addresses.
 */
package com.zalneno.web.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailServer;

public class SendTest {

	@BeforeClass
	public static void startServer() throws Exception {
		MailStub.start();
	}

	@Test
	public void sendEmailDeliversToCcAndBccWithInlineImageAndAttachment() throws Exception {
		// Small temp files; the image bytes are arbitrary because only the name and disposition
		// are checked.
		File image = MailStub.tempFile("logo.png", new byte[] { 1, 2, 3 });
		File attachment = MailStub.tempFile("report.txt", "the report".getBytes("UTF-8"));
		// The HTML points at the image by its local path, and the sender is expected to embed the
		// file and rewrite the src to a cid: reference.
		String html = "<p>see <img src=\"" + image.getPath() + "\"></p>";

		EMailUtil.sendEmail("1", Arrays.asList("send.to@mail.example"), Arrays.asList("send.cc@mail.example"),
				Arrays.asList("send.bcc@mail.example"), "报告", html, Arrays.asList(attachment.getPath()));

		MimeMessage message = MailStub.received("send.to@mail.example").get(0);
		assertEquals("报告", message.getSubject());
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		assertEquals("manager@mail.example", from.getAddress());
		// The personal name comes from the manager entry's alais.
		assertEquals("Manager", from.getPersonal());
		assertEquals(1, MailStub.received("send.cc@mail.example").size());
		assertEquals(1, MailStub.received("send.bcc@mail.example").size());
		// The Bcc copy is delivered, but no Bcc header may remain in the message.
		assertNull(message.getHeader("Bcc"));

		Multipart parts = (Multipart) message.getContent();
		// Expected layout: part 0 is a multipart/alternative with the HTML as its second body,
		// part 1 is the inline image, and part 2 is the attachment.
		assertEquals(3, parts.getCount());
		Multipart alternative = (Multipart) parts.getBodyPart(0).getContent();
		String htmlBody = (String) alternative.getBodyPart(1).getContent();
		BodyPart inline = parts.getBodyPart(1);
		String cid = inline.getHeader("Content-ID")[0];
		// The Content-ID header wraps the id in angle brackets, so substring strips the first and
		// last characters before it is looked up in the HTML.
		assertTrue(htmlBody.contains("cid:" + cid.substring(1, cid.length() - 1)));
		assertEquals(Part.INLINE, inline.getDisposition());
		assertEquals("logo.png", inline.getFileName());
		BodyPart attached = parts.getBodyPart(2);
		assertEquals(Part.ATTACHMENT, attached.getDisposition());
		assertEquals("report.txt", attached.getFileName());
		assertEquals("the report", GreenMailUtil.getBody(attached));
	}

	@Test
	public void sendEmailByManagerSendsMapBodiesOrOneContentOrNothing() throws Exception {
		// LinkedHashMap keeps insertion order, so the state list can be compared in send order.
		Map<String, String> bodies = new LinkedHashMap<String, String>();
		bodies.put("map.a@mail.example", "body a");
		bodies.put("map.b@mail.example", "body b");
		assertTrue(EMailUtil.sendEmailByManager("1", null, bodies, "map", null));
		// One state entry per address in send order, with the strings compared verbatim.
		assertEquals(Arrays.asList("用户map.a@mail.example发送出去", "用户map.b@mail.example发送出去"),
				EMailUtil.getStates().getStates());
		for (String address : bodies.keySet()) {
			MimeMessage message = MailStub.received(address).get(0);
			// With a map, each address gets a separate message addressed to it alone.
			assertEquals(1, message.getAllRecipients().length);
			assertTrue(GreenMailUtil.getBody(message).contains(bodies.get(address)));
		}

		// A list with one shared content: the map is null, and every listed address gets the same
		// body.
		assertTrue(EMailUtil.sendEmailByManager("1", Arrays.asList("list.a@mail.example", "list.b@mail.example"),
				null, "list", "one body"));
		assertEquals("list", MailStub.received("list.b@mail.example").get(0).getSubject());

		// An empty list with no map sends nothing and returns false instead of throwing.
		assertFalse(EMailUtil.sendEmailByManager("1", Collections.<String>emptyList(), null, "none", null));
	}

	@Test
	public void sendEmailByManagerReportsTheFailingAddress() throws Exception {
		Map<String, String> bodies = Collections.singletonMap("not an address", "body");
		try {
			EMailUtil.sendEmailByManager("1", null, bodies, "bad", null);
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("send emailbyManager failed"));
		}
		// The state list is expected to hold only this call's entry for the invalid address.
		assertEquals(Collections.singletonList("not an address发送异常"), EMailUtil.getStates().getStates());
	}

	@Test
	public void aSendToAnUnreachableSmtpServerThrows() throws Exception {
		EMailServer server = EMailConfig.getEMailServerByUser("manager@mail.example");
		// The cached server entry is shared by all tests, so its port is changed by reflection and
		// restored in finally.
		Field port = EMailServer.class.getDeclaredField("smtpport");
		port.setAccessible(true);
		int smtpPort = server.getSmtpport();
		// The port is bound and then closed by try-with-resources, so nothing listens there during
		// the send.
		try (ServerSocket closed = new ServerSocket(0)) {
			port.setInt(server, closed.getLocalPort());
		}
		try {
			EMailUtil.sendEmailByManager("1", Arrays.asList("down@mail.example"), null, "down", "body");
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertEquals("send emailbyManager failed:", e.getMessage());
		} finally {
			port.setInt(server, smtpPort);
		}
	}
}
