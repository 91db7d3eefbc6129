package com.zalneno.web.email.business;

import com.zalneno.web.email.bean.EMail;
import com.zalneno.web.email.bean.MailAuthentication;
import com.sun.mail.pop3.POP3Folder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;
import javax.mail.search.SizeTerm;
import javax.mail.search.SubjectTerm;

/**
 * Reads the INBOX of one account, found through GetFolderBean, over IMAP or POP3. Each call opens
 * the folder and closes it and its store again.
 */
public class ReceiveEmailBean {

	interface FolderTask<T> {
		T run(Folder folder) throws Exception;
	}

	private MailAuthentication auth;

	public ReceiveEmailBean(MailAuthentication auth) {
		this.auth = auth;
	}

	/** Runs the task on the opened INBOX; a folder opened READ_WRITE is expunged on closing. */
	<T> T inFolder(int mode, FolderTask<T> task) throws Exception {
		Folder folder = new GetFolderBean().getFolder(auth);
		try {
			folder.open(mode);
			try {
				return task.run(folder);
			} finally {
				folder.close(mode == Folder.READ_WRITE);
			}
		} finally {
			folder.getStore().close();
		}
	}

	public int getAllEMailsCount() throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> folder.getMessageCount());
	}

	public int getUnreadEMailsCount() throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> folder.getUnreadMessageCount());
	}

	public List<EMail> getAllEMails() throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> toEMails(folder, folder.getMessages()));
	}

	public List<EMail> getUnreaedEMails() throws Exception {
		return inFolder(Folder.READ_ONLY,
				folder -> toEMails(folder, folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))));
	}

	public EMail getPerMail(int number) throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> toEMail(folder, folder.getMessage(number)));
	}

	/** Messages numbered from to to, both included. */
	public List<EMail> getEMailByIndex(int from, int to) throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> toEMails(folder, folder.getMessages(from, to)));
	}

	/**
	 * The messages that match every factor given. A null or empty text, a size of 0 and a null
	 * date are no factor; isread is "true" or "false".
	 */
	public List<EMail> getFactorEmails(String isread, String addresser, String subject, String content,
			int minSize, int maxSize, Date mindate, Date maxdate) throws Exception {
		List<SearchTerm> terms = new ArrayList<SearchTerm>();
		if (isread != null && !isread.isEmpty())
			terms.add(new FlagTerm(new Flags(Flags.Flag.SEEN), Boolean.parseBoolean(isread)));
		if (addresser != null && !addresser.isEmpty())
			terms.add(new FromStringTerm(addresser));
		if (subject != null && !subject.isEmpty())
			terms.add(new SubjectTerm(subject));
		if (content != null && !content.isEmpty())
			terms.add(new BodyTerm(content));
		if (minSize > 0)
			terms.add(new SizeTerm(ComparisonTerm.GE, minSize));
		if (maxSize > 0)
			terms.add(new SizeTerm(ComparisonTerm.LE, maxSize));
		if (mindate != null)
			terms.add(new SentDateTerm(ComparisonTerm.GE, mindate));
		if (maxdate != null)
			terms.add(new SentDateTerm(ComparisonTerm.LE, maxdate));
		if (terms.isEmpty())
			return getAllEMails();
		SearchTerm term = new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
		return inFolder(Folder.READ_ONLY, folder -> toEMails(folder, folder.search(term)));
	}

	public List<EMail> getEMailByUID(List<String> uids) throws Exception {
		return inFolder(Folder.READ_ONLY, folder -> {
			List<EMail> list = new ArrayList<EMail>();
			for (Message message : folder.getMessages()) {
				if (uids.contains(getUID(folder, message)))
					list.add(toEMail(folder, message));
			}
			return list;
		});
	}

	/** The message's UID in its folder: IMAP's number or POP3's UIDL. */
	static String getUID(Folder folder, Message message) throws Exception {
		if (folder instanceof UIDFolder)
			return String.valueOf(((UIDFolder) folder).getUID(message));
		return ((POP3Folder) folder).getUID(message);
	}

	private static List<EMail> toEMails(Folder folder, Message[] messages) throws Exception {
		List<EMail> list = new ArrayList<EMail>();
		for (Message message : messages) {
			list.add(toEMail(folder, message));
		}
		return list;
	}

	private static EMail toEMail(Folder folder, Message message) throws Exception {
		// The flag is read before the content, since fetching the content may mark it read.
		boolean read = message.isSet(Flags.Flag.SEEN);
		Address[] from = message.getFrom();
		String addresser = from == null || from.length == 0 ? null : ((InternetAddress) from[0]).getAddress();
		return new EMail(message.getMessageNumber(), getUID(folder, message), addresser, message.getSubject(),
				message.getSentDate(), message.getSize(), read, getText(message));
	}

	/** The first text part, depth first: the plain text of the messages SendEmailBean builds. */
	private static String getText(Part part) throws Exception {
		if (part.isMimeType("text/*"))
			return (String) part.getContent();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = getText(multipart.getBodyPart(i));
				if (text != null)
					return text;
			}
		}
		return null;
	}
}
