/*
 * Runs EMailToUser as a bean in a Spring web context whose MockServletContext has base path
 * webapp, so template files resolve under that directory. The bean is created once for the class.
 * Rendering uses the model {name: Tom}, and sending goes through manager 1 to GreenMail.
 */
package com.zalneno.web.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.icegreen.greenmail.util.GreenMailUtil;

/** EMailToUser as a bean of a web application whose WEB-INF/template holds the templates. */
public class EMailToUserTest {

	private static EMailToUser mailer;

	/**
	 * Shared read-only model; the templates print its name entry.
	 */
	private static final Map<String, Object> ROOT = Collections.<String, Object>singletonMap("name", "Tom");

	@BeforeClass
	public static void startContext() throws Exception {
		MailStub.start();
		GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext("webapp"));
		context.registerBean(EMailToUser.class);
		// refresh must come before getBean, or the context has no beans to return.
		context.refresh();
		mailer = context.getBean(EMailToUser.class);
	}

	@Test
	public void sendTemplateEmailRendersTheTemplateAndSends() throws Exception {
		assertTrue(mailer.sendTemplateEmail("1", Arrays.asList("template@mail.example"), null, null, "welcome", ROOT,
				"welcome", null));
		MimeMessage message = MailStub.received("template@mail.example").get(0);
		assertEquals("welcome", message.getSubject());
		assertTrue(GreenMailUtil.getBody(message).contains("Hello Tom, welcome."));
	}

	@Test
	public void anEmptyTemplateNameRendersTheDefaultAndAMissingOneFails() throws Exception {
		// An empty name and a null name both fall back to the default template; the expected text
		// ends with its newline.
		assertEquals("Default for Tom.\n", mailer.getContent(ROOT, ""));
		assertEquals("Default for Tom.\n", mailer.getContent(ROOT, null));
		try {
			// A missing template file is expected to fail the whole send with the manager-send
			// message, not to send an empty body.
			mailer.sendTemplateEmail("1", Arrays.asList("template@mail.example"), null, null, "x", ROOT, "missing", null);
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertEquals("send emailbyManager failed:", e.getMessage());
		}
	}
}
