/*
 * A TimerTask whose runs each print the current time of day, formatted by java.sql.Time.
 */
package com.zalneno.web.email.bean;

import java.sql.Time;
import java.util.Date;
import java.util.TimerTask;

public class TimerMask extends TimerTask {

	@Override
	public void run() {
		Time sTime = new Time(new Date().getTime());
		System.out.println("测定Timer  " + sTime);
	}

}
