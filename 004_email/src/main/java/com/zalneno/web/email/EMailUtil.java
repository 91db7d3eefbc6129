/*
 * Static entry points for mail work, each building a fresh MailAuthentication and handing it to
 * one business bean: SendEmailBean for sending, ReceiveEmailBean for reading and counting,
 * DeleteEmailBean for expunging, RegisterAccount for creating accounts. The sending methods log in
 * as a manager account looked up in EMailConfig by emailType. The reading and deleting methods use
 * the username and password the caller passes. Nothing is kept between calls except the static ms,
 * which sendEmailByManager replaces on each run and getStates exposes. Most failures are rethrown
 * as a plain Exception wrapping the cause, with a short message naming the operation.
 */
package com.zalneno.web.email;

import com.zalneno.web.email.bean.EMail;
import com.zalneno.web.email.bean.EMailState;
import com.zalneno.web.email.bean.MailAuthentication;
import com.zalneno.web.email.business.DeleteEmailBean;
import com.zalneno.web.email.business.ReceiveEmailBean;
import com.zalneno.web.email.business.RegisterAccount;
import com.zalneno.web.email.business.SendEmailBean;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailDomain;
import com.zalneno.web.email.config.EMailManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * 类功能描述:   邮件工具类,管理员对普通用户的操作<br>
 * 特别说明:     下列所有函数的参数都必须传递，管理员密码和邮箱账户名，都可以在类EMailConfig配置文件中更改<br>
 * 邮件域名在类EMailConfig中更改，使用所有的方法，只需看情况传参数<br>
 *
 */
public class EMailUtil 
{
	/**
	 * @Fields ms 邮件发送状态信息
	 */
	private static EMailState ms;
	
	
	/**
	 * 返回邮件的状态信息
	 * @return the EMailState object
	 */
	public static EMailState getStates()
	{
		// Holds null until sendEmailByManager has run once, and afterwards only reflects the most
		// recent run of that method.
		return ms;
	}
	
	/**
	 * 注册账户（需要跟邮箱服务器密码match）<br>
	 * 
	 * @param username	用户名
	 * @param password	密码
	 * @return			是否注册成功
	 */
	public static boolean registerAccount(String username, String password)throws Exception
	{
		// Success is reported only by returning normally; any failure inside RegisterAccount comes
		// back as a wrapped exception, so this method never returns false.
		RegisterAccount register= new RegisterAccount();
		try{
			register.registerAccount(username, password);
		}catch(Exception e){
			throw new Exception("register account failed:", e);
		}
		return true;
	}
	
	/**
	 * @Description: 管理员给不同的用户群发邮件<br>
	 * 
	 * @param emailType			邮箱管理员id
	 * @param receiver			接收者集合
	 * @param cc				抄送集合
	 * @param bcc				密（秘）送集合
	 * @param title				标题
	 * @param content			邮件正文
	 * @param file				附件集合
	 * @return 					发送器返回的邮件映射
	 * @throws Exception
	 */
	public static Map<String, EMail> sendEmail(String emailType, 
			List<String> receiver,List<String> cc,List<String> bcc,String title,
			String content,List<String> file)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		EMailManager manager=EMailConfig.getManagerAccountById(emailType);//管理员
		EMailDomain domain=EMailConfig.getEMailDomain();//域名
		// The login is the configured manager username followed directly by the configured domain
		// string, with nothing inserted between them, so the domain value must carry its own
		// separator.
		ma.setStrUser(manager.getUsername()+domain.getDomain());
		ma.setStrPwd(manager.getPassword());
		ma.setAccountType(emailType);
		SendEmailBean send=new SendEmailBean();
		// Returned exactly as SendEmailBean.sendMail produced it; this method neither inspects nor
		// fills it.
		Map<String, EMail> map = null;
		try
		{
			map = send.sendMail(ma, receiver, cc, bcc, title, content, file);
		}catch(Exception e){
			throw new Exception("send emailbyManager failed:",e);
		}
		return map;
	}
	
	
	/**
	 * 只组装管理员的验证信息，不发送邮件，始终返回true<br>
	 */
	public static boolean sendTemplateEmail(String emailType, 
			List<String> receiver,List<String> cc,List<String> bcc,String title,
			Map<String,Object> root,String templateName,List<String> file)
			throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		EMailManager manager=EMailConfig.getManagerAccountById(emailType);//管理员
		EMailDomain domain=EMailConfig.getEMailDomain();//域名
		ma.setStrUser(manager.getUsername()+domain.getDomain());
		ma.setStrPwd(manager.getPassword());
		ma.setAccountType(emailType);
		
		
		return true;
	}
	/**
	 * 管理员给不同的用户群发邮件<br>
	 * 
	 * @param emailType			邮箱的账户种类
	 * @param receiver			接收者的集合
	 * @param map		  		map集合 key:用户邮箱-（value）邮件正文
	 *                    		如果使用这map集合 receiver就不需要提供数据
	 * @param title				标题   
	 * @param content			正文 如果使用map集合 content就不需要提供数据
	 * @return					是否所有的邮件都发送出去（因为这里邮件的数量可以大于1）
	 */
	public static boolean sendEmailByManager(String emailType, 
			List<String> receiver, Map<String,String> map,String title,String content)
					throws Exception
	{
		// A new state object is created on every call, so getStates shows only this run's progress
		// and drops the state of any earlier run.
		ms=new EMailState();
		MailAuthentication ma=new MailAuthentication();//验证
		EMailManager manager=EMailConfig.getManagerAccountById(emailType);//管理员
		EMailDomain domain=EMailConfig.getEMailDomain();//域名
		ma.setStrUser(manager.getUsername()+domain.getDomain());
		ma.setStrPwd(manager.getPassword());
		ma.setAccountType(emailType);
		SendEmailBean send=new SendEmailBean();
		Transport ts=null;
		boolean flag=true;//默认发送成功
		try {
			//判断哪个发送集合存在值得时候才进行新建连接
            if((map!=null&&!map.isEmpty()))
            {
            	// A single transport is opened and reused for every map entry, instead of one
            	// connection per message; the finally block below closes it.
            	try {
            		ts=send.openSession(ma);	
            	}catch(Exception e){
            		throw new Exception("open the session with the email server failed:",e);
            	}
            	
				// Each key is a recipient address and its value is that recipient's own body, so
				// every recipient gets a separate message sharing one title and no cc, bcc or
				// attachments.
				Set<String> set=map.keySet();
				//从集合中取值 一个一个的进行发送
				Iterator<String> it=set.iterator();
				while(it.hasNext())
				{
					String useremail=it.next();
					try{
						// createMail leaves the built message inside send, where the next lines
						// read it back. Its recipients come from that message, so only useremail
						// is addressed.
						send.createMail(ma, useremail, null, null, title, map.get(useremail), null);
						MimeMessage mm=send.getMimeMsg();
						
						ts.sendMessage(send.getMimeMsg(), mm.getAllRecipients());
		                StringBuffer sb=new StringBuffer();
		                sb.append("用户").append(useremail).append("发送出去");
		                ms.setState(sb.toString());
					}catch(Exception e){
						// The first failing entry stops the loop. For example, with entries a, b,
						// c where b fails, a is sent, the state records b's error, the exception
						// is thrown, and c is never attempted.
						flag=false;
						StringBuffer sb=new StringBuffer();
		                sb.append(useremail).append("发送异常");
		                ms.setState(sb.toString());
		                throw new Exception("send emailbyManager failed:",e);
					}
				}
              
            }else if(receiver!=null&&receiver.size()>0&&content!=null)
            {
            	try{
            		// The receiver branch is reached only when the map is null or empty and
            		// content is not null. sendMail sends one message to the whole list and
            		// manages its own connection, so ts stays null here.
            		send.sendMail(ma, receiver, null, null, title, content, null);
            		flag=true;
            	}catch(Exception e){
            		flag=false;
            		throw new Exception("send emailbyManager failed:",e);
            	}
            }else
            {
            	// With neither a usable map nor receivers plus content, nothing is sent and false
            	// is returned without an exception.
            	flag= false;
            }
            
		}finally 
		{
			try{
				// Only a connected transport is closed. A failed close is thrown only after a
				// successful send, so it never replaces the send's exception.
				if(ts!=null&&ts.isConnected())
				{
					ts.close();
				}
			}catch (MessagingException e) {
				if(flag) throw new Exception("close the session with the email setver failed:",e);
			}
		}
		// True only when every attempted send succeeded; any failure has already left through an
		// exception, so false here means only that there was nothing to send.
		return flag;
	}
	
	
	/**
	 * Opens a mailbox session with the caller's own credentials rather than a configured manager
	 * account, and returns the total message count it reports.
	 */
	public static int getAllEMailCount(String username,String password)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        ReceiveEmailBean re=null;
        int count=0;
		try {
			re=new ReceiveEmailBean(ma);
			count=re.getAllEMailsCount();
		}catch (Exception e) {
			throw new Exception("get email amount failed:",e);
		}
		return count;
	}
	/**
	 * 获取未读邮件数量 <br>
	 * 
	 * @param username	邮箱用户名
	 * @param password	邮箱密码
	 * @return				未读邮件数量
	 * @throws Exception
	 */
	public static int getUnReadEMailCount(String username,String password)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        ReceiveEmailBean re=null;
        int count=0;
		try {
			re=new ReceiveEmailBean(ma);
			count=re.getUnreadEMailsCount();
		} catch (Exception e) {
			throw new Exception("get unread email amount failed:",e);
		}
		return count;
		
	}
	
	/**
	 * 获取所有邮件，及其属性，用作列表等<br>
	 *  
	 * @return				邮件实体集合
	 * @throws Exception
	 */
	public static List<EMail> getAllEMail(String username,String password)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        ReceiveEmailBean re=null;
		List<EMail> list=new ArrayList<EMail>();
		try {
			re=new ReceiveEmailBean(ma);
			list=re.getAllEMails();
		} catch (Exception e) {
			throw new Exception("get all email entity failed:",e);
		}		
		return list;
	}
	
	/**
	 * 获取未读邮件，及其内容，属性  
	 * 
	 * @return				邮件实体集合
	 * @throws Exception
	 */
	public static List<EMail> getUnReadEMails(String username,String password)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
		ReceiveEmailBean re=null;
		List<EMail> list=new ArrayList<EMail>();
		try {
			re=new ReceiveEmailBean(ma);
			list=re.getUnreaedEMails();
		} catch (Exception e) {
			throw new Exception("get unread email entity failed:",e);
		}		
		return list;
	}
	
	/**
	 * 获取指定序号的邮件 <br>
	 * 
	 * @param number		第几封邮件，初次状态：登陆为1的邮件,这里说用的序列号
	 * @return				返回第number封邮件实体
	 */
	public static EMail getEMail(String username,String password,int number)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        ReceiveEmailBean re=null;
        EMail mail=null;
		try {
			re=new ReceiveEmailBean(ma);
			mail=re.getPerMail(number);
		} catch (Exception e) {
			throw new Exception("get singnal email entity failed:",e);
		}	
		return mail;
	}
	
	/**
	 * 获取num1到num2之间的邮件 
     * 
	 * @param num1			起始序号
	 * @param num2			终止序号
	 * @return				返回序列号在num1到num2之间的邮件实体集合
	 */
	public static List<EMail> getEMails(String username,String password,int num1,int num2)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        ReceiveEmailBean re=null;
        List<EMail> list=null;
		try {
			re=new ReceiveEmailBean(ma);
			list=re.getEMailByIndex(num1, num2);
		}catch (Exception e) {
			throw new Exception("get a round of emails failed:",e);
		}		
		return list;
	}
	
	/**
	 * 因子查询邮件，可以一个因子或几个因子进行查询<br>
	 * 
	 * @param username 		邮箱用户名
	 * @param password 		邮箱密码
	 * @param param 		条件的因子
	 * @return 				返回邮件实体集合	
	 */
	public static List<EMail> queryEMails(String username,String password,Map<String,Object> param)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        List<EMail> list=new ArrayList<EMail>();
		try  {
			ReceiveEmailBean re=new ReceiveEmailBean(ma);
			// A null or empty filter map falls back to getAllEMail, which builds its own
			// ReceiveEmailBean. Its errors are still wrapped again as a search failure because the
			// call sits inside this try.
			if(param==null||param.isEmpty())
			{
				return EMailUtil.getAllEMail(username, password);
			}else{
				String isread=(String) param.get("ISREAD");
				String addresser=(String) param.get("ADDRESSER");
				String subject=(String) param.get("SUBJECT");
				String content=(String) param.get("CONTENT");
				String min=(String) param.get("MINSIZE");
				String max=(String) param.get("MAXSIZE");
				
				// A size bound that is absent or an empty string stays 0. For example, MINSIZE
				// "1024" with no MAXSIZE gives minSize 1024 and maxSize 0.
				int minSize=0;
				int maxSize=0;
				
				if(min!=null&&!min.equalsIgnoreCase(""))
				{
					// A value that is not a decimal integer throws NumberFormatException, which
					// the catch below wraps as a search failure.
					minSize=Integer.parseInt(min);
				}
				if(max!=null&&!max.equalsIgnoreCase(""))
				{
					maxSize=Integer.parseInt(max);
				}
				
				// Date bounds must be stored as java.util.Date objects, not strings; any other
				// type fails the cast and is wrapped by the catch.
				Date mindate=(Date)param.get("MINDATE");
				Date maxdate=(Date)param.get("MAXDATE");
				
				// Every factor, even a null one, is passed through unchanged, and ReceiveEmailBean
				// decides how a null or zero factor is applied.
				list=re.getFactorEmails
						(isread, addresser, subject, 
								content, minSize, maxSize, 
								mindate, maxdate);
			}
		}catch (Exception e) {
			throw new Exception("search emails failed:",e);
		}		
		
		return list;
	}
	
	
	/**
	 * 根据序号，物理删除邮件<br>
	 * 
	 * @param number		第number封邮件，初次状态：登陆为1的邮件,这里说用的序列号
	 * @return				是否删除邮件成功
	 */
	public static boolean deleteMail(String username,String password,int number)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        DeleteEmailBean de=new DeleteEmailBean();
		try {
			// The number is the message sequence number described above; returning true only means
			// expungeMessage finished without throwing.
			de.expungeMessage(ma, number);
		} catch (Exception e) {
			throw new Exception("delete email by number failed:",e);
		}
		return true;
	}
	
	/**
	 * 根据文件UID，查询邮件实体！
	 * @param uids UID集合
	 * @return     邮件实体集合
	 */
	public static List<EMail> getEMailByUID(String username,String password,List<String>uids)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        // Unlike the other read methods, this one has no try block, so any exception from building
        // the bean or looking up the UIDs reaches the caller unwrapped.
        ReceiveEmailBean re=new ReceiveEmailBean(ma);
        return re.getEMailByUID(uids);
	}
	
	/**
	 * 删除以id为邮件的名字，删除邮件，这里完全物理删除，无法恢复 <br> 
	 * 
	 * @param id			邮件ID
	 * @return				是否删除邮件成功
	 */
	public static boolean deleteMailById(String username,String password,String id)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		ma.setStrUser(username);
        ma.setStrPwd(password);
        DeleteEmailBean de=new DeleteEmailBean();
		try {
			// The id is passed as a UID. Any failure, including a UID that matches no message,
			// comes back as the wrapped exception below rather than as false.
			de.expungeMessageByUID(ma, id);
		} catch (Exception e) {
			throw new Exception("delete email by id failed maybe the id not exists:",e);
		}
		return true;
	}
	
}
