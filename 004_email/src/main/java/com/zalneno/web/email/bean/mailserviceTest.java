/*
 * Manual entry point that sends one test message through EMailUtil.sendEmail for account "1" to a
 * single receiver with subject and body "你好", printing any exception's stack trace instead of
 * propagating it.
 */
package com.zalneno.web.email.bean;

import com.zalneno.web.email.EMailUtil;

import java.util.ArrayList;
import java.util.List;

public class mailserviceTest {
	public static void main(String[] args){
		try {
			List<String> receivers = new ArrayList<String>();
			receivers.add("user@mail.example");
			List<String> attachs = new ArrayList<String>();
			attachs.add("C:/1.jpg");
			EMailUtil.sendEmail("1", receivers, null, null, "你好", "你好", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
