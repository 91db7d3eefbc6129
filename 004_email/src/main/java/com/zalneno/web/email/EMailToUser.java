package com.zalneno.web.email;

import com.zalneno.web.email.bean.MailAuthentication;
import com.zalneno.web.email.business.SendEmailBean;
import com.zalneno.web.email.config.EMailConfig;
import com.zalneno.web.email.config.EMailDomain;
import com.zalneno.web.email.config.EMailManager;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * 
 * 类功能描述:    根据ftl模板把逻辑数据包渲染成邮件内容，再进行发送邮件，结合spring容器，<br>
 *                这里是把模板放到了web应用的/WEB-INF/template目录下<br>
 * 
 * 特别说明:      使用这个类方法必须使用Spring框架，由容器加载后才能使用<br>
 *                管理员账户和邮件域名在EMailConfig中配置<br>
 *
 */
@Component
public class EMailToUser implements ApplicationContextAware
{
   
    //模板配置类
    private Configuration cfg;
	
	/**
	 *
	 * @Description: 系统会加载spring容器，这里使用自动加载   <br>
	 * web应用系统可不用管-,- 这里是根据configuration的模板位置<br>
	 * 模板文件都存放于这里（下面设置的位置是你WEB项目的根目录下/WEB-INF/template）<br>
	 * 
	 * @param ac									spring容器
	 * @throws BeansException
	 */
	@Override
	public void setApplicationContext(ApplicationContext ac)throws BeansException 
	{
		// Spring must hand in a web application context; any other context type fails this cast
		// with a ClassCastException, so templates are only reachable inside a servlet container.
		WebApplicationContext wac= (WebApplicationContext) ac;
		cfg= new Configuration();
		// The path is relative to the servlet context root, so a name such as
		// template_declaretoissue.ftl resolves to /WEB-INF/template/template_declaretoissue.ftl.
		cfg.setServletContextForTemplateLoading(wac.getServletContext(),"WEB-INF/template");
		cfg.setDefaultEncoding("utf-8");
		cfg.setOutputEncoding("utf-8");
		cfg.setEncoding(Locale.CHINA, "utf-8");
	}
	
	/**
	 * 
	 * @Description: 根据模板发送邮件 <br>
	 *  使用这个方法，请先把模板放置到对应的目录：WEB-INF/template;<br>
	 * 在逻辑代码中，只要注意：模板文件名是传入的名字前面加：template_ 后面加.ftl<br>
	 * 例如：template_rtemplate_declaretoissue.ftl<br>
	 * 
	 * @param emailType						发送邮件的账户
	 * @param receiver						接收人
	 * @param cc							抄送者
	 * @param bcc							密送
	 * @param title							邮件主题
	 * @param root							逻辑数据包
	 * @param templateName	                             模板名字
	 * @param file							附件路径	
	 * @return								发送是否成功
	 * @throws Exception
	 */
	public boolean sendTemplateEmail(String emailType,List<String> receiver,List<String> cc,
			List<String> bcc,String title, Map<String,Object> root,String templateName,
			List<String>file)throws Exception
	{
		MailAuthentication ma=new MailAuthentication();//验证
		EMailManager manager=EMailConfig.getManagerAccountById(emailType);//管理员
		EMailDomain domain=EMailConfig.getEMailDomain();//域名
		// The domain is appended directly to the manager user name, with nothing inserted between
		// them.
		ma.setStrUser(manager.getUsername()+domain.getDomain());
		ma.setStrPwd(manager.getPassword());
		ma.setAccountType(emailType);
		SendEmailBean send=new SendEmailBean();
		try 
		{
			// The body is rendered before anything is sent, so a template error stops the send and
			// surfaces wrapped in the exception below.
			String content=getContent(root, templateName);
			send.sendMail(ma, receiver, cc, bcc, title, content, file);
			// The method never returns false: it returns true or throws.
			return true;
		} catch (Exception e) 
		{
			throw new Exception("send emailbyManager failed:",e);
		}
	}
	
	/**
	 * 
	 * @Description: 根据ftl模板的名字，获取模板文件（需要注意写法）这里<br>
	 * 的模板存放路径是WEB项目下的：/WEB-INF/template下<br>
	 * 
	 * @param ftlName		模板名字
	 * @return				模板
	 * @throws Exception
	 */
	private Template getTemplate(String ftlName)throws Exception
	{
		//下面根据名字生成模板，这里要注意是根据名字的前后缀进行生成模板
		String name = "template_"+ftlName+".ftl";
		// The name is built before the check, so a null name yields "template_null.ftl", but that
		// name is only used when ftlName is non-empty; for example "declaretoissue" becomes
		// "template_declaretoissue.ftl".
		Template template=null;
		if(ftlName!=null&&!ftlName.isEmpty())
        {
            template = cfg.getTemplate(name,"utf-8");
            template.setEncoding("utf-8");
            template.setOutputEncoding("utf-8");
        }else
        {
        	// A null or empty template name falls back to default.ftl, read with the
        	// configuration's default utf-8 encoding.
        	template=cfg.getTemplate("default.ftl");//默认模板
        }
		return template;
	}
	
	/**
	 * 
	 * @Description: 这个函数是根据逻辑层的数据包和模板转成邮件的内容<br>
	 * 由邮件发送器发出<br>
	 * 
	 * @param root								逻辑代码数据包
	 * @param templateName						模板名字
	 * @return									该模板对应的邮件内容
	 * @throws Exception
	 */
	public String getContent(Map<String,Object> root,String templateName)
			throws Exception
	{
		Template template=getTemplate(templateName);
		StringWriter sw= new StringWriter();
		// With no template, the result is an empty string rather than an exception.
		if(template!=null)
		{
			template.process(root, sw);
		}
		return sw.toString();
	}
}
