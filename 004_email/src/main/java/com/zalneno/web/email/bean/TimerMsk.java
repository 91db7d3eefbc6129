/*
 * Timer task that sends the notice mail once per run, catching failures so they do not kill the
 * Timer thread.
 */
package com.zalneno.web.email.bean;

import java.util.TimerTask;

class TimerMsk extends TimerTask{

	@Override
	public void run() {
		try {
			(new SendMailByTime()).send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
