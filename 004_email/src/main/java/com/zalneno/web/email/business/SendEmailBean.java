/*
 * Builds a MIME message from receivers, copies, subject, HTML body and attachment paths, then
 * sends it over SMTP using the server configured for the sender's user name. createMessage and
 * createMessage2 run the same fixed sequence of private steps on the shared mimeMsg and mp fields,
 * differing only in taking one or several To addresses. sendMail builds with createMessage2 and
 * then connects, sends and closes a Transport; createMail only builds, and openSession with
 * getMimeMsg lets a caller send the result. Because message state lives in instance fields, an
 * instance should build one message at a time.
 */
package com.zalneno.web.email.business;

import com.zalneno.web.email.bean.EMail;
import com.zalneno.web.email.bean.MailAuthentication;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailManager;
import com.zalneno.web.email.config.EMailServer;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SendEmailBean {

	private static Logger log = Logger.getLogger(SendEmailBean.class.getName());
	
	final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

	private MimeMessage mimeMsg;

	private MimeMultipart mp;

	/**
	 * Message-ID core set by initMessage; changeDir and setBody embed it in content ids, so both
	 * must run after initMessage.
	 */
	private String messageid = "";

	/**
	 * Read by setFrom for the display name, which is why createMail and sendMail store it before
	 * building.
	 */
	private MailAuthentication auth;

	/**
	 * Overwritten per attachment, so after addFileAffix it holds only the last path.
	 */
	private File file = null;

	/**
	 * Builds the message for one To address without sending it.
	 */
	public void createMail(MailAuthentication authentication, String receiver, List<String> copyTo, List<String> bccTo, 
			String title, String content, List<String> attachs) throws Exception {
		this.auth = authentication;
		createMessage(receiver, copyTo,bccTo, title, content, attachs, authentication.getUserName());
	}

	public Map<String, EMail> sendMail(MailAuthentication authentication, List<String> receivers, List<String> copyTo,List<String> bccTo, 
			String title, String content, List<String> attachs) throws Exception {
		this.auth = authentication;
		createMessage2(receivers, copyTo,bccTo, title, content, attachs, authentication.getUserName());
		send(authentication);
		
		return null;
	}

	/**
	 * 根据邮件的服务器设置生成Properities
	 * @param server
	 * @return
	 * @throws Exception
	 */
	private Properties getProperties(EMailServer server) throws Exception {
		// ssl selects an implicit-SSL socket factory on the SMTP port with no plain fallback, tls
		// selects STARTTLS, and any other value leaves the connection plain.
		if(server == null)
			throw new Exception("server is null");
		Properties props = new Properties();
		
		if(server.isIssmtpauth()){
			props.put("mail.smtp.auth","true");//指定是否需要SMTP验证
		}else{
			props.put("mail.smtp.auth","false");//指定是否需要SMTP验证
		}
		
		props.put("mail.smtp.host", server.getSmtpserver());
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.port",server.getSmtpport()+"");
		if("ssl".equalsIgnoreCase(server.getSecurityprotocol().value())){
			Security.addProvider(new Provider());
			props.put("mail.smtp.socketFactory.class",SSL_FACTORY);
			props.put("mail.smtp.socketFactory.port",server.getSmtpport()+"");
			props.put("mail.smtp.socketFactory.fallback","false");
		}else if("tls".equalsIgnoreCase(server.getSecurityprotocol().value())){
			props.put("mail.smtp.starttls.enable","true");
		}
		return props;
	}

	/**
	 * 建立邮件
	 * @throws Exception 
	 */
	private void initMessage() throws Exception {
		// Created without a Session; saveChanges is called here only so JavaMail generates the
		// Message-ID that the next step trims.
		mimeMsg = new MimeMessage((Session) null);
		mp = new MimeMultipart();
		mimeMsg.saveChanges();
		//使用mimeMsg.getMessageID()的返回结果：<2112145059.1.1380073822836.JavaMail.xxx@xxxx>
		//例子中 messageid 指的是去掉前后 "<" ">" 和后面一段字符串的过程：2112145059.1.1380073822836
		messageid = mimeMsg.getMessageID().substring(1, mimeMsg.getMessageID().indexOf(".JavaMail"));
		mimeMsg.addHeader("X-Mailer", "DC Mail  2.0");
	}
	
	/**
	 * 设置邮件标题
	 * @param mailSubject
	 * @throws Exception 
	 */
	private String setSubject(String mailSubject) throws Exception {
		if(mailSubject == null){
			mailSubject = "";
		}
		// Encodes the subject as a base64 UTF-8 encoded-word so non-ASCII titles survive; a null
		// title becomes an empty subject.
		mimeMsg.setSubject(MimeUtility.encodeText(mailSubject, "utf-8","B"));
		return null;
	}

	/**
	 * 处理网页原文中的图片引用，
	 * 把图片全部存放到附件组内
	 * 让网页原文是可以展示
	 * @param fileList
	 * @param content 网页原文
	 * @return
	 */
	private String changeDir(List<String> fileList, String content) {
		// Each img src is moved into fileList in document order and replaced with a cid reference
		// using its index, e.g. the second image with id 2112145059.1.1380073822836 becomes
		// cid:Part1.2112145059.1.1380073822836, matching the Content-ID setBody gives that index.
		// Jsoup returns a full html document; with no images the input comes back unchanged.
		Document doc = Jsoup.parse(content);
		Elements media = doc.select("img");
		if(media==null||media.size()==0)
			return content;
		for (int i = 0; i < media.size(); i++) {
			Element element = media.get(i);
			String filename = element.attr("src");
			fileList.add(filename);
			element.removeAttr("src");
			element.attr("src", "cid:Part" + i + "." + messageid);
		}
		return doc.html();
	}

	/**
	 * 设置邮件内容(并且可以确定邮件的类型：普通文本、HTML等)
	 * @param mailBody
	 * @throws Exception
	 */
	private void setBody(String mailBody) throws Exception {
		if(mailBody==null){
			mailBody="";
		}
		List<String> fileList = new ArrayList<String>();
		// The plain part gets the original text, markup included, while the HTML part gets the
		// rewritten body with cid references.
		String body = changeDir(fileList, mailBody);
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart plainPart = new MimeBodyPart();
		plainPart.setText(mailBody,"utf-8");
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setContent(body, "text/html;charset=utf-8");
		htmlPart.setHeader("Content-Transfer-Encoding", "base64");
		alternative.addBodyPart(plainPart);
		alternative.addBodyPart(htmlPart);
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(alternative);
		mp.addBodyPart(bodyPart);
		// mp holds one part wrapping the nested alternative; it becomes related once inline images
		// are added, and addFileAffix may later set mixed, the last setSubType deciding the
		// message type.
		mp.setSubType("alternative");
		if (fileList.size() > 0) {
			for (int i = 0; i < fileList.size(); i++) {
				bodyPart = new MimeBodyPart();
				// Each src is treated as a local file path; FileDataSource reads lazily, so a
				// missing file fails only when the message is saved or sent.
				FileDataSource fds = new FileDataSource(new File(fileList.get(i).toString()));
				bodyPart.setDataHandler(new DataHandler(fds));
				bodyPart.setFileName(MimeUtility.encodeText(fds.getName(),"UTF-8","B"));
				// Content-ID carries angle brackets while the cid: URL omits them, which is how
				// the two are matched.
				bodyPart.setContentID("<Part" + i + "." + messageid + ">");
				bodyPart.setDisposition("inline");
				mp.addBodyPart(bodyPart);
			}
			mp.setSubType("related");
		}
	}

	/**
	 * 添加附件
	 * @param list 附件路径列表
	 * @throws Exception
	 */
	private void addFileAffix(List<String> list) throws Exception {
		// 依次处理各个附件
		if (list == null || list.size() == 0)
			return;
		// Paths that are not regular files are logged and skipped, yet mp still becomes mixed even
		// if every path was skipped.
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				BodyPart bp = new MimeBodyPart();
				file = new File(list.get(i));
				if(!file.isFile()){
					log.error("File = " + list.get(i)+" , not file!");
				}else{
					DataSource source = new FileDataSource(file);
					// 添加附件的内容
					bp.setDataHandler(new DataHandler(source));
					// 添加附件的标题
					// 这里很重要，通过下面的Base64编码的转换可以保证你的中文附件标题名在发送时不会变成乱码
					bp.setFileName(MimeUtility.encodeText(source.getName(),"UTF-8","B"));
					bp.setDisposition("attachment");
					mp.addBodyPart(bp);
				}
				
			}
			
			mp.setSubType("mixed");
		}
	}

	/** 
	 * 设置发件人
	 * @param from
	 * @throws Exception
	 */
	private void setFrom(String from) throws Exception {
		if(from == null)
			throw new Exception("addresser is null");
		InternetAddress addresser = new InternetAddress(from);
		String personal = "";
		// The display name is the alias of the manager account whose id equals the account type;
		// with no account type it stays empty.
		String accountType = this.auth.getAccountType();
		if(accountType!=null){
			EMailManager manager = EMailConfig.getManagerAccountById(accountType);
			personal = manager.getAlais();
		}
		addresser.setPersonal(personal,"utf-8");
		mimeMsg.setFrom(addresser);
	}

	/**
	 * 设置收件人
	 * @param receiver 收件人列表
	 * @throws Exception
	 */
	private void setReceiver(List<String> receiver) throws Exception {
		if(receiver==null||receiver.size()==0)
			return;
		InternetAddress[] address = new InternetAddress[receiver.size()];
		for(int i=0;i<receiver.size();i++){
			address[i] = new InternetAddress(receiver.get(i));
		}
		// addRecipients appends, so each address in the list becomes one To entry on the fresh
		// message.
		mimeMsg.addRecipients(Message.RecipientType.TO, address);
	}
	
	/**
	 * 设置收件人
	 * @param receiver
	 * @throws Exception
	 */
	private void setTo(String receiver) throws Exception {
		if(receiver==null)
			return;
		InternetAddress[] address = new InternetAddress[1];
		address[0] = new InternetAddress(receiver);
		mimeMsg.addRecipients(Message.RecipientType.TO, address);		
	}

	/**
	 * 设置抄送人(可以添加多个)
	 * @param copyto
	 * @throws Exception
	 */
	private void setCopyTo(List<String> copyto) throws Exception {
		if(copyto == null|| copyto.size()==0)
			return;
		if(copyto.size()>0){
			InternetAddress[] address = new InternetAddress[copyto.size()];
			for(int i=0;i<copyto.size();i++){
				address[i] = new InternetAddress(copyto.get(i));
			}
			mimeMsg.addRecipients(Message.RecipientType.CC, address);	
		}
	}
	
	/**
	 * 设置密件抄送人(可以添加多个)
	 * @param bcc
	 * @throws Exception
	 */
	private void setBccTo(List<String> bcc) throws Exception {
		if(bcc==null||bcc.size()==0)
			return;
		if(bcc.size()>0){
			InternetAddress[] address = new InternetAddress[bcc.size()];
			for(int i=0;i<bcc.size();i++){
				address[i] =new InternetAddress( bcc.get(i));
			}
			mimeMsg.addRecipients(Message.RecipientType.BCC, address);	
		}
	}
	/**
	 * 保存邮件内容
	 * @throws Exception
	 */
	private void saveContent() throws Exception{
		// 发送日期为当前系统日期
		mimeMsg.setSentDate(new Date());
		mimeMsg.setContent(mp);
		mimeMsg.saveChanges();
	}
	

	public void createMessage(String receivers, List<String> copyTo,List<String> bccTo, 
			String title, String content,List<String> attachs, String from) throws Exception{
		// Order matters: initMessage recreates mimeMsg and mp, setBody must precede addFileAffix
		// so the body is the first part, and saveContent runs last to attach mp and set the sent
		// date. Copy, blind-copy and attachment lists may be null.
		if(receivers==null||from==null)
			throw new Exception("createMessage field : receivers is null and from is null");
		initMessage();
		setFrom(from);
		setSubject(title);
		setBody(content);
		setTo(receivers);
		setCopyTo(copyTo);
		setBccTo(bccTo);
		addFileAffix(attachs);
		saveContent();

	}
	
	public void createMessage2(List<String> receivers, List<String> copyTo,List<String> bccTo, 
			String title, String content,List<String> attachs, String from) throws Exception{
		// Unlike createMessage, an empty receiver list is rejected as well as null.
		if(receivers==null||from==null||receivers.size()==0)
			throw new Exception("createMessage field : receivers is null and from is null");
		initMessage();
		setFrom(from);
		setSubject(title);
		setBody(content);
		setReceiver(receivers);
		setCopyTo(copyTo);
		setBccTo(bccTo);
		addFileAffix(attachs);
		saveContent();

	}
	
	/**
	 * Passes the authentication to the session only when the server requires SMTP auth, then sends
	 * to getAllRecipients, which covers To, Cc and Bcc, and closes the transport even when sending
	 * throws.
	 */
	private void send(MailAuthentication _auth) throws Exception{
		if (log.isDebugEnabled()) {
            log.debug("账户信息="+_auth.getUserName());
        }
		EMailServer server = EMailConfig.getEMailServerByUser(_auth.getUserName());
		Properties props = getProperties(server);
		Transport transport = null;
		MailAuthentication auth = null;
		if(server!=null&&server.isIssmtpauth()){
			//有SMTP验证，则设置当前服务器的用户名密码信息
			auth = _auth;
		}
		// MailAuthentication serves as the Authenticator, consulted only when mail.smtp.auth is
		// true.
		Session session = Session.getInstance(props, auth);
		if (log.isDebugEnabled())
		    session.setDebug(true);// 显示调试信息
				transport = session.getTransport("smtp");
				// With no arguments, connect takes host and port from the properties and
				// credentials from the session's Authenticator.
				transport.connect();
				if (log.isDebugEnabled())
					log.debug("正在发送邮件....");
				// 发送邮件
				try {
					transport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());
				} finally {
					transport.close();
				}
				if (log.isDebugEnabled())
					log.debug("发送邮件成功!");
	}
	
	/**
	 * Same setup as send, without debug output, but returns the connected Transport; the caller
	 * sends with it, typically the message from getMimeMsg, and must close it.
	 */
	public Transport openSession(MailAuthentication _auth) throws Exception{
		if (log.isDebugEnabled()) {
            log.debug("账户信息="+_auth.getUserName());
        }
		EMailServer server = EMailConfig.getEMailServerByUser(_auth.getUserName());
		Properties props = getProperties(server);
		Transport transport = null;
		MailAuthentication auth = null;
		if(server!=null&&server.isIssmtpauth()){
			//有SMTP验证，则设置当前服务器的用户名密码信息
			auth = _auth;
		}
		Session session = Session.getInstance(props, auth);
		transport = session.getTransport("smtp");
		transport.connect();
		log.debug("创建会话成功....");
		return transport;
	}
	
	/**
	 * Returns the last built message, or null before any createMessage call.
	 */
	public  MimeMessage getMimeMsg() {
        return mimeMsg;
    }

}
