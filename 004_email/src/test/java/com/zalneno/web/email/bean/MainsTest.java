package com.zalneno.web.email.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.zalneno.web.email.MailStub;

public class MainsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		MailStub.start();
	}

	@Test
	public void mailserviceTestSendsToTheUser() throws Exception {
		mailserviceTest.main(new String[0]);
		// Taking get(0) relies on no other test in the JVM sending to this address first, since
		// mailboxes persist.
		MimeMessage message = MailStub.received("user@mail.example").get(0);
		assertEquals("你好", message.getSubject());
	}

	@Test
	public void theTimedTaskSendsTheNoticeTemplate() throws Exception {
		new TimerMsk().run();
		MimeMessage message = MailStub.received("receiver@mail.example").get(0);
		assertEquals("Notice", message.getSubject());
		assertTrue(GreenMailUtil.getBody(message).contains("This is a notice from the manager."));
	}
}
