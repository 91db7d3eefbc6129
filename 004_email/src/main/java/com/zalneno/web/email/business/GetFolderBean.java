/*
 * Opens the INBOX of a mail account over POP3 or IMAP, taking host, port and protocol from the
 * server configured for the account's user name. getFolder builds session properties keyed by the
 * configured mail type, adds SSL socket settings unless the security protocol is "none", connects
 * a store and returns its INBOX without opening it, so the caller must open the folder. The
 * connected store is kept in a field, so an instance serves one connection at a time, and
 * getMailType reports the type of the last call.
 */
package com.zalneno.web.email.business;

import com.zalneno.web.email.bean.EMailConstants;
import com.zalneno.web.email.bean.MailAuthentication;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailServer;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.util.MailSSLSocketFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.log4j.Logger;

public class GetFolderBean {
	
	private final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	
	private static Logger log = Logger.getLogger(GetFolderBean.class.getName());

	private String mailType = null;

	private Store store = null;
	
	private IMAPStore iStore = null;

	public String getMailType() {
		return mailType;
	}
	
	/**
	 * 获取默认文件夹
	 * The folder's store stays connected: the caller closes folder.getStore().
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public Folder getFolder(MailAuthentication account) throws Exception {
		Properties props = new Properties(); 
		EMailServer server = EMailConfig.getEMailServerByUser(account.getUserName());
		mailType = server.getMailtype().value();
		MailSSLSocketFactory sf = null;
		Session session = null;
		URLName urln = null;
		sf = new MailSSLSocketFactory();
		sf.setTrustAllHosts(false); 
		// Property names come from the lower-cased type, e.g. "IMAP" gives
		// mail.imap.starttls.enable; STARTTLS and the socket factory are set even when the
		// security protocol is none.
		props.setProperty("mail." + mailType.toLowerCase() + ".starttls.enable", "true");
		props.put("mail." + mailType.toLowerCase() + ".ssl.socketFactory", sf);
		if(!"none".equalsIgnoreCase(server.getSecurityprotocol().value())){
			// Security.addProvider does nothing when the provider is already installed, so
			// repeated calls register it once.
			Security.addProvider(new Provider());
			props.setProperty("mail." + mailType.toLowerCase() + ".socketFactory.class",SSL_FACTORY);
			props.setProperty("mail." + mailType.toLowerCase() + ".socketFactory.fallback","false");
			// Any type other than pop3 or pop is treated as IMAP; this test must match the one in
			// the connect branch so ports and host agree.
			if(mailType.equalsIgnoreCase(EMailConstants.POP3) || mailType.equalsIgnoreCase(EMailConstants.POP)){
				props.setProperty("mail." + mailType.toLowerCase() + ".port",server.getPopport() + "");
				props.setProperty("mail." + mailType.toLowerCase() + ".socketFactory.port",server.getPopport() + "");// 设置ssl端口
			}else{
				props.setProperty("mail." + mailType.toLowerCase() + ".port",server.getImapport() + "");
				props.setProperty("mail." + mailType.toLowerCase() + ".socketFactory.port",server.getImapport() + "");// 设置ssl端口
			}
		}
		session = Session.getInstance(props,null);
		if (log.isDebugEnabled())
			session.setDebug(true);// 显示调试信息
		
		try {
			if(mailType.equalsIgnoreCase(EMailConstants.POP3) || mailType.equalsIgnoreCase(EMailConstants.POP)){
				urln = new URLName(mailType, server.getPopserver(), server.getPopport(), null, account.getUserName(), account.getPassword()); 
				store = session.getStore(urln);
				store.connect();
				return store.getFolder("INBOX");//inbox=收件箱
			}else{
				urln = new URLName(mailType, server.getImapserver(), server.getImapport(), null, account.getUserName(), account.getPassword()); 
				// The cast holds only when the session resolves the type to an IMAP store.
				iStore = (IMAPStore) session.getStore(urln);
				iStore.connect();
				return iStore.getFolder("INBOX");
			}
		}catch(Exception e){
			// Closes whichever store the failing branch may have connected, then throws a generic
			// exception without attaching the original cause.
			if (mailType.equalsIgnoreCase(EMailConstants.POP3) || mailType.equalsIgnoreCase(EMailConstants.POP)) {
				if (store != null && store.isConnected()) {
					store.close();
				}
			} else {
				if (iStore != null && iStore.isConnected()) {
					iStore.close();
				}
			}
			throw new Exception("connect email server failed");
		}
	}
}
