/*
 * Loads mail settings from classpath resources under config/ and answers lookups from them. Server
 * and manager entries are unmarshalled with JAXB on first use into static maps, keyed by mail name
 * and by id. The domain, the post-address properties and the template lines are read again on
 * every call. getEMailServerByUser completes a user name that has no "@" with the configured
 * domain, then uses the text after "@" as the lookup key.
 */
package com.zalneno.web.email.config;

import com.zalneno.web.email.bean.EMailConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public class EMailConfig {
	
	private static Logger log = Logger.getLogger(EMailConfig.class.getName());
	/**
	 * Stays null until init assigns a fully built map; volatile means a thread that sees it
	 * non-null also sees its contents.
	 */
	private static volatile HashMap<String, EMailServer> servers = null;
	private static volatile HashMap<String, EMailManager> managers = null;
	
	public static EMailServer getEMailServerByUser(String user) throws Exception {
		if(log.isDebugEnabled())log.debug("getEMailServerByUser============>");
		if(servers == null)
			init();
		// The domain string is appended exactly as read; if the result still lacks "@", the whole
		// string becomes the key below.
		if(!user.contains("@")){
			EMailDomain domain = getEMailDomain();
			user += domain.getDomain();
		}
		
		int idx = user.indexOf("@");
		String mailname = user;
		if(idx > 0){
			mailname = user.substring(idx+1);
		}
		// An unknown host returns null rather than throwing.
		if(servers.containsKey(mailname))
			return servers.get(mailname);
		else
			return null;
	}
	
	public static EMailManager getManagerAccountById(String id) throws Exception {
		if(log.isDebugEnabled())log.debug("getManagerAccountById============>");
		if(managers == null)
			initManager();
		if(managers.containsKey(id))
			return managers.get(id);
		else
			return null;
	}
	
	public static Properties getPostAddress() throws Exception {
		Properties pro = new Properties();
		try(InputStream in = getConfig("post_address.properties")){
			pro.load(in);
		}
		return pro;
	}
	
	public static EMailDomain getEMailDomain() throws Exception {
		if(log.isDebugEnabled())log.debug("get email Domain============>");
		try(InputStream in = getConfig("email_domain.xml")){
			JAXBContext jc = JAXBContext.newInstance(EMailDomain.class);
			Unmarshaller u = jc.createUnmarshaller();
			return (EMailDomain)u.unmarshal(in);
		}catch(Exception e){
			throw new Exception("get the stream from " + "email_domain.xml" + " failed", e);
		}
	}
	
	/**
	 * Resolves the name under config/ through the current thread's context class loader;
	 * getResourceAsStream returns null, not an exception, when the resource is absent.
	 */
	private static InputStream getConfig(String filename) throws Exception {
		InputStream in = null;
		try {
			ClassLoader classloader = Thread.currentThread().getContextClassLoader();
			in = classloader.getResourceAsStream("config/" + filename);
		} catch (Exception ex) {
			throw new Exception("get properties file failed",ex);
		}
		return in;
	}
	
	/**
	 * Rechecks servers inside the lock so concurrent first callers parse the file once. The map is
	 * filled in a local and assigned last, so readers never see it half built. When two entries
	 * share a mail name, the later one wins.
	 */
	private static synchronized void init() throws Exception {
		try {
			if(servers != null)
				return;
			HashMap<String, EMailServer> servers = new HashMap<String, EMailServer>();
			InputStream in = getConfig("email_config.xml");

			JAXBContext jc = JAXBContext.newInstance(EMailServers.class);
			Unmarshaller u = jc.createUnmarshaller();
			EMailServers _servers = (EMailServers)u.unmarshal(in);
			for(EMailServer conf : _servers.getEMailServer()){
				String mailname = conf.getMailname();
				servers.put(mailname, conf);
			}
			EMailConfig.servers = servers;
		} catch(Exception e) {
			throw new Exception("get the stream of " + "email_config.xml" + " failed", e);
		}
	}

	public static List<String> getEMailTemplate(int type) throws Exception {
		InputStreamReader ireader = null;
		BufferedReader bufRead = null;
		List<String> list = new LinkedList<String>();
		String fileName = null;
		// Only the two template constants are accepted; any other type throws before a file is
		// opened.
		if(type == EMailConstants.TEMPLATE_WELCOME) fileName = "template_welcome.txt";
		else if(type == EMailConstants.TEMPLATE_NOTICE) fileName = "template_notice.txt";
		else{
			throw new Exception("can not find access template file");
		}
		try {
			InputStream in = getConfig(fileName);
			// Lines are decoded as UTF-8 and kept in file order without their line terminators.
			ireader=new InputStreamReader(in,"utf-8");
			bufRead = new BufferedReader(ireader);
			String str = null;
			while((str = bufRead.readLine())!=null){
				list.add(str);
			}
			return list;
		}catch(Exception e){
			throw new Exception("read template failed");
		}finally{
			if(ireader != null) ireader.close();
			if(bufRead != null) bufRead.close();
		}	
	}
	
	/**
	 * Follows the same check, build and assign pattern as init, keyed by id, with later duplicates
	 * overwriting earlier ones. Only JAXBException is wrapped; other exceptions pass through
	 * unchanged.
	 */
	private static synchronized void initManager() throws Exception {
		try {
			if(managers != null)
				return;
			HashMap<String, EMailManager> managers = new HashMap<String, EMailManager>();
			InputStream in = getConfig("email_manager.xml");

			JAXBContext jc = JAXBContext.newInstance(EMailManagers.class);
			Unmarshaller u = jc.createUnmarshaller();
			EMailManagers _managers = (EMailManagers)u.unmarshal(in);
			for(EMailManager conf : _managers.getEMailManager()){
				String id = conf.getId();
				managers.put(id, conf);
			}
			EMailConfig.managers = managers;
		} catch(JAXBException e) {
			throw new Exception("get the stream of " + "email_manager.xml" + " failed", e);
		}
	}
}
