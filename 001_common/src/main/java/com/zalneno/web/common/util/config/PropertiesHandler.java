/*
 * Holds one process-wide Properties object in a static field and reads keys from it, returning
 * null or the given default until it has been set.
 */
package com.zalneno.web.common.util.config;

import java.util.Properties;

public class PropertiesHandler {
	private static Properties properties;

	/**
	 * Only the first non-null properties are kept; later calls are ignored.
	 */
	public static void setProerties(Properties properties) {
		// A null argument leaves the field unset, so a later call can still install properties.
		if(PropertiesHandler.properties == null) {
			PropertiesHandler.properties = properties;
		}
	}
	
	public static String getProperty(String key) {
		if(properties == null) {
			return null;
		}
		return properties.getProperty(key);
	}
	
	public static String getProperty(String key, String defaultValue) {
		if(properties == null) {
			return defaultValue;
		}
		return properties.getProperty(key, defaultValue);
	}
	
	public static Properties getProperties() {
		return properties;
	}
}
