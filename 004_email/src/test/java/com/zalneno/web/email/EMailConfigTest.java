/*
 * Checks EMailConfig's lookups against the server file that MailStub writes and the manager,
 * domain, address and template resources on the test class path. The lookups are server by user
 * address, manager account by id, domain, post addresses, and templates by number. The second test
 * clears the cached servers and managers and hides every resource from the context class loader.
 * It then checks that both lookups throw and expects the next calls to load normally once the
 * loader is restored, so a failed load must not be cached as empty.
 */
package com.zalneno.web.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailManager;
import com.zalneno.web.email.config.EMailServer;
import com.zalneno.web.email.config.MailType;
import com.zalneno.web.email.config.SSLType;

public class EMailConfigTest {

	@BeforeClass
	public static void shadowConfig() throws Exception {
		MailStub.start();
	}

	@Test
	public void findsServersManagersAddressesAndTemplates() throws Exception {
		EMailServer server = EMailConfig.getEMailServerByUser("someone@mail.example");
		assertEquals("mail.example", server.getMailname());
		assertEquals(MailType.IMAP, server.getMailtype());
		assertEquals(SSLType.NONE, server.getSecurityprotocol());
		assertEquals(Integer.getInteger("stubs.smtp.port").intValue(), server.getSmtpport());
		assertSame(server, EMailConfig.getEMailServerByUser("someone"));
		assertEquals(MailType.POP_3, EMailConfig.getEMailServerByUser("someone@pop.example").getMailtype());
		// An unknown domain gives null rather than an exception.
		assertNull(EMailConfig.getEMailServerByUser("someone@elsewhere.example"));

		EMailManager manager = EMailConfig.getManagerAccountById("1");
		assertEquals("manager", manager.getUsername());
		assertEquals("manager", manager.getPassword());
		assertNull(EMailConfig.getManagerAccountById("2"));
		assertEquals("@mail.example", EMailConfig.getEMailDomain().getDomain());
		assertEquals("manager@mail.example", EMailConfig.getPostAddress().getProperty("manager"));

		assertEquals(Arrays.asList("Welcome", "Welcome, your mail account is ready."), EMailConfig.getEMailTemplate(1));
		assertEquals("Notice", EMailConfig.getEMailTemplate(2).get(0));
		try {
			// There is no template 3, so the lookup must throw with exactly this message.
			EMailConfig.getEMailTemplate(3);
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertEquals("can not find access template file", e.getMessage());
		}
	}

	@Test
	public void aFailedFirstLoadIsReadAgainOnTheNextCall() throws Exception {
		for (String name : new String[] { "servers", "managers" }) {
			Field cache = EMailConfig.class.getDeclaredField(name);
			cache.setAccessible(true);
			// The cache fields are static, so the target passed to set is null.
			cache.set(null, null);
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// Delegates to the previous loader except getResource, which returns null for every name,
		// so each config file looks absent.
		thread.setContextClassLoader(new ClassLoader(loader) {
			@Override
			public URL getResource(String name) {
				return null;
			}
		});
		try {
			for (Callable<?> call : Arrays.<Callable<?>>asList(() -> EMailConfig.getEMailServerByUser("someone@mail.example"),
					() -> EMailConfig.getManagerAccountById("1"))) {
				try {
					call.call();
					throw new AssertionError("no exception");
				} catch (Exception expected) {
				}
			}
		} finally {
			// Restored in finally because later tests in the same JVM depend on MailStub's loader.
			thread.setContextClassLoader(loader);
		}
		assertEquals("mail.example", EMailConfig.getEMailServerByUser("someone@mail.example").getMailname());
		assertEquals("manager", EMailConfig.getManagerAccountById("1").getUsername());
	}
}
