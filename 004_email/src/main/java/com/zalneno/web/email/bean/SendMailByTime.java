/*
 * Sends a notice mail on a timer. sendByDefiniteTime hands a TimerMsk task to a java.util.Timer
 * starting at the given date, and each run calls send. send loads the notice template and sends
 * its first line as subject and the remaining lines, joined with newlines, as body through manager
 * account "1".
 */
package com.zalneno.web.email.bean;

import com.zalneno.web.email.EMailUtil;
import com.zalneno.web.email.config.EMailConfig;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SendMailByTime {

	public static void main(String[] args){
		long gapTime = 1000*60*1;
		(new SendMailByTime()).sendByDefiniteTime(new Date(), gapTime);
	}
	
	public boolean send() throws Exception{
		String receiver = "receiver@mail.example";
		List<String> template = EMailConfig.getEMailTemplate(EMailConstants.TEMPLATE_NOTICE);
		// The template must hold at least one line; with exactly one line the body is an empty
		// string.
		return EMailUtil.sendEmailByManager("1", Collections.singletonList(receiver), null, template.get(0),
				String.join("\n", template.subList(1, template.size())));
	}
	
	/**
	 * 发送设定在某一时间执行的邮件(执行间隔固定为10小时)
	 * @param date Date 起始时间
	 * @param gapTime long 未使用
	 */
	public void sendByDefiniteTime(Date date, long gapTime){
		TimerTask task = new TimerMsk();
		Timer timer = new Timer();
		// new Timer() starts a non-daemon thread, so the JVM keeps running after main returns and
		// sends every ten hours until the process stops.
		timer.schedule(task, date, 36000000L);
	}
	

}
