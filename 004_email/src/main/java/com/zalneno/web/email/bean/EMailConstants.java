/*
 * Holds template ids passed to EMailConfig.getEMailTemplate and the mail protocol names that
 * GetFolderBean compares case-insensitively.
 */
package com.zalneno.web.email.bean;

public class EMailConstants {
	
	public static final int TEMPLATE_WELCOME =1;
	public static final int TEMPLATE_NOTICE = 2;
	
	public static final String IMAP = "imap";
	public static final String POP3 = "pop3";
	public static final String POP  = "pop";
}
