/*
 * Detects at class load which runtimes are on the classpath by probing one marker class for each.
 * It stores a per-name flag that the two static checks read.
 */
package com.zalneno.web.common.util.container;

import java.util.HashMap;
import java.util.Map;

/**
 * 检测容器
 *
 */
public final class ContainerHandler {
	private static Map<String, Boolean> containerRecognitionMap = new HashMap<String, Boolean>();
	
	static {
		Map<String, String> containerMap = new HashMap<String, String>();
		containerMap.put("tomcat", "org.apache.catalina.connector.Response");
		containerMap.put("spring-test", "org.springframework.mock.web.MockHttpServletResponse");
		
		for(Map.Entry<String, String> container : containerMap.entrySet()) {
			try {
				// Passing false loads the class without running its static initialisers, so only
				// its presence is tested.
				Class.forName(container.getValue(), false, ContainerHandler.class.getClassLoader());
				containerRecognitionMap.put(container.getKey(), Boolean.TRUE);
			} catch (ClassNotFoundException e) {
				// type not found
				containerRecognitionMap.put(container.getKey(), Boolean.FALSE);
			}
		}
	}
	
	/**
	 * 私有构造器
	 */
	private ContainerHandler() {
		
	}
	
	public static boolean isSpringTest() {
		// The static block always puts both names, so this unboxing finds a value.
		return containerRecognitionMap.get("spring-test").booleanValue();
	}
	
	public static Boolean isTomcat() {
		return containerRecognitionMap.get("tomcat");
	}
	
}
