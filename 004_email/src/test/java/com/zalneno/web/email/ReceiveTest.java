/*
 * Sends mail through manager 1 to GreenMail, then reads it back through EMailUtil with the address
 * as both login and password, matching how MailStub's accounts are created. GreenMail starts once
 * per JVM and its mailboxes persist across tests, so each test uses its own user name and counts
 * start from zero. Tests that loop over READERS run the same assertions over IMAP and then POP3.
 */
package com.zalneno.web.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalneno.web.email.bean.EMail;
import com.zalneno.web.email.bean.MailAuthentication;
import com.zalneno.web.email.business.GetFolderBean;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailServer;
import com.zalneno.web.email.config.SSLType;

/** Reading, searching and deleting: mail.example is read over IMAP, pop.example over POP3. */
public class ReceiveTest {

	private static final String[] READERS = { "@mail.example", "@pop.example" };

	@BeforeClass
	public static void startServer() throws Exception {
		MailStub.start();
	}

	/**
	 * The body is "body of " plus the subject, so reads can check content against the subject.
	 */
	private static void send(String to, String... subjects) throws Exception {
		for (String subject : subjects) {
			EMailUtil.sendEmail("1", Arrays.asList(to), null, null, subject, "body of " + subject, null);
		}
	}

	private static List<String> subjects(List<EMail> mails) {
		List<String> subjects = new ArrayList<String>();
		for (EMail mail : mails) {
			subjects.add(mail.getSubject());
		}
		return subjects;
	}

	/**
	 * Only the prefix of the message is compared, so text appended after it does not matter.
	 */
	private static void assertFails(String message, Callable<?> call) {
		try {
			call.call();
			// AssertionError is an Error, not an Exception, so the catch below does not swallow it
			// and a call that succeeds still fails the test.
			throw new AssertionError("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void readsCountsRangesAndUidsOverImapAndPop3() throws Exception {
		for (String domain : READERS) {
			String user = "reader" + domain;
			send(user, "first", "second", "third");
			assertEquals(3, EMailUtil.getAllEMailCount(user, user));
			// Message numbers are 1-based: 2 is the second message sent.
			EMail second = EMailUtil.getEMail(user, user, 2);
			assertEquals(2, second.getNumber());
			assertEquals("second", second.getSubject());
			assertEquals("body of second", second.getContent());
			assertEquals("manager@mail.example", second.getAddresser());
			assertTrue(second.getSize() > 0);
			// The range 2 to 3 includes both ends, giving the second and third messages.
			assertEquals(Arrays.asList("second", "third"), subjects(EMailUtil.getEMails(user, user, 2, 3)));
			List<EMail> all = EMailUtil.getAllEMail(user, user);
			assertEquals(Arrays.asList("first", "second", "third"), subjects(all));
			assertEquals(subjects(all), subjects(EMailUtil.queryEMails(user, user, null)));
			// A null map and an empty map both mean no filter, so the result equals getAllEMail.
			assertEquals(subjects(all), subjects(EMailUtil.queryEMails(user, user, new HashMap<String, Object>())));
			// UID "0" matches no message and is skipped rather than failing, so only the third
			// message comes back.
			assertEquals(Arrays.asList("third"),
					subjects(EMailUtil.getEMailByUID(user, user, Arrays.asList(all.get(2).getUid(), "0"))));
		}
	}

	@Test
	public void tellsReadFromUnreadOverImap() throws Exception {
		String user = "unread@mail.example";
		send(user, "first", "second");
		// Both messages start unread. Fetching message 1 marks it seen, so the count drops to 1,
		// although the returned EMail reports the flag as it was before the fetch.
		assertEquals(2, EMailUtil.getUnReadEMailCount(user, user));
		assertFalse(EMailUtil.getEMail(user, user, 1).isRead());
		assertEquals(1, EMailUtil.getUnReadEMailCount(user, user));
		assertEquals(Arrays.asList("first"), subjects(EMailUtil.queryEMails(user, user,
				Collections.<String, Object>singletonMap("ISREAD", "true"))));
		// Only the second message is still unread. Listing it reports it unread, yet the later
		// getEMail shows it read, so the listing itself marks it seen.
		List<EMail> unread = EMailUtil.getUnReadEMails(user, user);
		assertEquals(Arrays.asList("second"), subjects(unread));
		assertFalse(unread.get(0).isRead());
		assertTrue(EMailUtil.getEMail(user, user, 2).isRead());
	}

	@Test
	public void queryEMailsMatchesEveryFactorGiven() throws Exception {
		String user = "query@mail.example";
		EMailUtil.sendEmail("1", Arrays.asList(user), null, null, "alpha", "apple", null);
		// 6000 bytes put the gamma message above the 5000 size limits used below, while alpha and
		// beta stay under them.
		byte[] big = new byte[6000];
		Arrays.fill(big, (byte) 'x');
		EMailUtil.sendEmail("1", Arrays.asList(user), null, null, "beta", "banana", null);
		EMailUtil.sendEmail("1", Arrays.asList(user), null, null, "gamma", "banana",
				Arrays.asList(MailStub.tempFile("big.txt", big).getPath()));
		Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
		// Each row is a key, its value, and the expected subjects joined by commas. Blank or null
		// values impose no condition, and MAXDATE of yesterday excludes every message because all
		// were sent today.
		Object[][] cases = {
				{ "SUBJECT", "alpha", "alpha" },
				{ "CONTENT", "banana", "beta,gamma" },
				{ "ADDRESSER", "manager@mail.example", "alpha,beta,gamma" },
				{ "ADDRESSER", "other@mail.example", "" },
				{ "MINSIZE", "5000", "gamma" },
				{ "MAXSIZE", "5000", "alpha,beta" },
				{ "MINSIZE", "", "alpha,beta,gamma" },
				{ "MINDATE", yesterday, "alpha,beta,gamma" },
				{ "MAXDATE", yesterday, "" },
				{ "SUBJECT", null, "alpha,beta,gamma" } };
		for (Object[] c : cases) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put((String) c[0], c[1]);
			assertEquals(c[0] + "=" + c[1], c[2], String.join(",", subjects(EMailUtil.queryEMails(user, user, param))));
		}
		// Given factors are combined with AND: banana content matches beta and gamma, and MAXSIZE
		// 5000 leaves only beta.
		Map<String, Object> both = new HashMap<String, Object>();
		both.put("CONTENT", "banana");
		both.put("MAXSIZE", "5000");
		assertEquals(Arrays.asList("beta"), subjects(EMailUtil.queryEMails(user, user, both)));
		// A size that is not a number makes the search throw instead of being ignored.
		assertFails("search emails failed", () -> EMailUtil.queryEMails(user, user,
				Collections.<String, Object>singletonMap("MINSIZE", "big")));
	}

	@Test
	public void deletesByNumberAndByUidOverImapAndPop3() throws Exception {
		for (String domain : READERS) {
			String user = "delete" + domain;
			send(user, "a", "b", "c");
			// After message 1 is removed the rest are renumbered, and b and c remain.
			assertTrue(EMailUtil.deleteMail(user, user, 1));
			List<EMail> left = EMailUtil.getAllEMail(user, user);
			assertEquals(Arrays.asList("b", "c"), subjects(left));
			// Deletes c by the UID read after the first delete, leaving only b.
			assertTrue(EMailUtil.deleteMailById(user, user, left.get(1).getUid()));
			assertEquals(Arrays.asList("b"), subjects(EMailUtil.getAllEMail(user, user)));
			// An unknown UID throws rather than returning false.
			assertFails("delete email by id failed", () -> EMailUtil.deleteMailById(user, user, "0"));
		}
	}

	@Test
	public void getFolderLeavesItsStoreConnectedOverImapAndPop3() throws Exception {
		for (String domain : READERS) {
			MailAuthentication account = new MailAuthentication();
			account.setStrUser("folder" + domain);
			account.setStrPwd("folder" + domain);
			send(account.getUserName(), "a");
			// getFolder leaves the store open, so the caller must close it, as done below.
			Folder folder = new GetFolderBean().getFolder(account);
			assertTrue(folder.getStore().isConnected());
			folder.getStore().close();
		}
	}

	@Test
	public void anSslPop3AccountConnectsToThePop3Port() throws Exception {
		// The EMailServer instance is the cached one shared with every other test, so its fields
		// are changed by reflection and restored in finally.
		EMailServer server = EMailConfig.getEMailServerByUser("ssl@pop.example");
		Field security = EMailServer.class.getDeclaredField("securityprotocol");
		Field port = EMailServer.class.getDeclaredField("popport");
		security.setAccessible(true);
		port.setAccessible(true);
		int popPort = server.getPopport();
		try (ServerSocket pop = new ServerSocket(0)) {
			// Runs accept on another thread because the test thread is blocked in the mail call. A
			// single accepted connection shows that the POP3 port from the config was dialled.
			FutureTask<Boolean> accepted = new FutureTask<Boolean>(() -> {
				pop.accept().close();
				return true;
			});
			new Thread(accepted).start();
			security.set(server, SSLType.SSL);
			port.setInt(server, pop.getLocalPort());
			// The plain socket closes without an SSL handshake, so the read fails; the accept
			// still proves the SSL branch used popport.
			assertFails("get email amount failed", () -> EMailUtil.getAllEMailCount("ssl@pop.example", "ssl"));
			// Five seconds bounds the wait if the connection never arrives.
			assertTrue(accepted.get(5, TimeUnit.SECONDS));
		} finally {
			security.set(server, SSLType.NONE);
			port.setInt(server, popPort);
		}
	}

	@Test
	public void registerAccountChecksThePasswordWithTheServer() throws Exception {
		// Registration returns true for the right password, and the same wrong password fails both
		// registration and reading.
		assertTrue(EMailUtil.registerAccount("manager@mail.example", "manager"));
		assertFails("register account failed", () -> EMailUtil.registerAccount("manager@mail.example", "wrong"));
		assertFails("get email amount failed", () -> EMailUtil.getAllEMailCount("manager@mail.example", "wrong"));
	}
}
