package com.zalneno.web.email.bean;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * A mail account: its user name (the full address), its password and, for a manager account, the
 * manager id (accountType) that names the sender. It answers the mail session's login.
 */
public class MailAuthentication extends Authenticator {

	private String strUser;
	private String strPwd;
	private String accountType;

	public void setStrUser(String strUser) {
		this.strUser = strUser;
	}

	public void setStrPwd(String strPwd) {
		this.strPwd = strPwd;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getUserName() {
		return strUser;
	}

	public String getPassword() {
		return strPwd;
	}

	public String getAccountType() {
		return accountType;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(strUser, strPwd);
	}
}
