package com.zalneno.web.email.business;

import com.zalneno.web.email.bean.MailAuthentication;

/**
 * Checks that an account logs in to the mail server of its domain.
 */
public class RegisterAccount {

	/** Throws when the account does not log in with that password. */
	public void registerAccount(String username, String password) throws Exception {
		MailAuthentication account = new MailAuthentication();
		account.setStrUser(username);
		account.setStrPwd(password);
		new GetFolderBean().getFolder(account).getStore().close();
	}
}
