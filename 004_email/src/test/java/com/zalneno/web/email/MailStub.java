package com.zalneno.web.email;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.zalneno.web.stubs.StubServers;

/**
 * Starts GreenMail once per test JVM at free ports and shadows config/email_config.xml with one
 * naming them: mail.example is read over IMAP, pop.example over POP3. Accounts that receive mail
 * are created on delivery with their address as login and password.
 */
public final class MailStub {

	private static GreenMail greenMail;

	public static synchronized GreenMail start() throws Exception {
		if (greenMail != null)
			return greenMail;
		int[] ports = new int[3];
		String[] names = { "stubs.smtp.port", "stubs.imap.port", "stubs.pop3.port" };
		for (int i = 0; i < 3; i++) {
			try (ServerSocket socket = new ServerSocket(0)) {
				ports[i] = socket.getLocalPort();
			}
			System.setProperty(names[i], String.valueOf(ports[i]));
		}
		Path dir = Files.createTempDirectory("email-config");
		Files.createDirectory(dir.resolve("config"));
		String server = "<EMailServer><mailname>%s</mailname><mailtype>%s</mailtype>"
				+ "<securityprotocol>none</securityprotocol><smtpserver>%3$s</smtpserver><smtpport>%4$d</smtpport>"
				+ "<issmtpauth>true</issmtpauth><imapserver>%3$s</imapserver><imapport>%5$d</imapport>"
				+ "<popserver>%3$s</popserver><popport>%6$d</popport></EMailServer>";
		String xml = "<EMailServers>"
				+ String.format(server, "mail.example", "imap", StubServers.HOST, ports[0], ports[1], ports[2])
				+ String.format(server, "pop.example", "pop3", StubServers.HOST, ports[0], ports[1], ports[2])
				+ "</EMailServers>";
		Files.write(dir.resolve("config/email_config.xml"), xml.getBytes(StandardCharsets.UTF_8));
		// EMailConfig reads config/ through the context class loader: this one looks in dir first.
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { dir.toUri().toURL() }, MailStub.class.getClassLoader()) {
					@Override
					public URL getResource(String name) {
						URL url = findResource(name);
						return url != null ? url : super.getResource(name);
					}
				});
		greenMail = StubServers.startMail();
		return greenMail;
	}

	/** The messages delivered to this address's mailbox. */
	public static List<MimeMessage> received(String address) throws Exception {
		List<MimeMessage> list = new ArrayList<MimeMessage>();
		GreenMailUser user = start().getUserManager().getUserByEmail(address);
		for (StoredMessage message : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
			list.add(message.getMimeMessage());
		}
		return list;
	}

	public static File tempFile(String name, byte[] data) throws Exception {
		File file = new File(Files.createTempDirectory("email").toFile(), name);
		Files.write(file.toPath(), data);
		return file;
	}
}
