/*
 * Marks one INBOX message DELETED, chosen by number or by UID, inside ReceiveEmailBean.inFolder
 * opened READ_WRITE, whose close expunges it.
 */
package com.zalneno.web.email.business;

import com.zalneno.web.email.bean.MailAuthentication;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;

/**
 * Removes a message from the account's INBOX for good.
 */
public class DeleteEmailBean {

	public void expungeMessage(MailAuthentication auth, int number) throws Exception {
		new ReceiveEmailBean(auth).inFolder(Folder.READ_WRITE, folder -> {
			folder.getMessage(number).setFlag(Flags.Flag.DELETED, true);
			return null;
		});
	}

	/**
	 * Scans every message, comparing UIDs. With no match the exception propagates, but only after
	 * inFolder has closed the folder and the store.
	 */
	public void expungeMessageByUID(MailAuthentication auth, String uid) throws Exception {
		new ReceiveEmailBean(auth).inFolder(Folder.READ_WRITE, folder -> {
			for (Message message : folder.getMessages()) {
				if (ReceiveEmailBean.getUID(folder, message).equals(uid)) {
					message.setFlag(Flags.Flag.DELETED, true);
					return null;
				}
			}
			throw new Exception("no message with uid " + uid);
		});
	}
}
