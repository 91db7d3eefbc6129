package com.zalneno.web.common.util.config;

import java.util.Properties;

public class PropertiesHandler {
	private static Properties proerties;

	/**
	 * Only the first non-null properties are kept; later calls are ignored.
	 */
	public static void setProerties(Properties proerties) {
		if(PropertiesHandler.proerties == null) {
			PropertiesHandler.proerties = proerties;
		}
	}
	
	public static String getProperty(String key) {
		if(proerties == null) {
			return null;
		}
		return proerties.getProperty(key);
	}
	
	public static String getProperty(String key, String defaultValue) {
		if(proerties == null) {
			return defaultValue;
		}
		return proerties.getProperty(key, defaultValue);
	}
	
	public static Properties getProperties() {
		return proerties;
	}
}
