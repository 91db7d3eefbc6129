/*
 * Holds one received message's number, UID, sender address, subject, sent date, size, read flag
 * and text, all set in the constructor and exposed only through getters.
 */
package com.zalneno.web.email.bean;

import java.util.Date;

/**
 * One received message as ReceiveEmailBean hands it out.
 */
public class EMail {

	/**
	 * number is the message's position in its folder, and uid is its UIDFolder or POP3 UID.
	 */
	private int number;
	private String uid;
	private String addresser;
	private String subject;
	private Date sentDate;
	private int size;
	/**
	 * read is the SEEN flag as ReceiveEmailBean reads it, before the content is fetched.
	 */
	private boolean read;
	private String content;

	public EMail(int number, String uid, String addresser, String subject, Date sentDate, int size,
			boolean read, String content) {
		this.number = number;
		this.uid = uid;
		this.addresser = addresser;
		this.subject = subject;
		this.sentDate = sentDate;
		this.size = size;
		this.read = read;
		this.content = content;
	}

	public int getNumber() {
		return number;
	}

	public String getUid() {
		return uid;
	}

	public String getAddresser() {
		return addresser;
	}

	public String getSubject() {
		return subject;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public int getSize() {
		return size;
	}

	public boolean isRead() {
		return read;
	}

	public String getContent() {
		return content;
	}
}
