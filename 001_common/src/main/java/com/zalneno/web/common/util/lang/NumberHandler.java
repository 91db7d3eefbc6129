/*
 * Converts arbitrary objects to Integer, Long or Double through their toString. Null or an empty
 * String yields null, or the given default. The one-argument forms throw on text that cannot be
 * parsed; the defaulted forms log the error and return the default.
 */
package com.zalneno.web.common.util.lang;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NumberHandler {
	private static final Logger LOG = LogManager.getLogger("NumberHandler");

	private NumberHandler() {
	}

	/**
	 * Parses as a double and then truncates. "3.9" gives 3, "-3.9" gives -3 and "1e3" gives 1000.
	 * Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
	 */
	public static Integer toInteger(Object src) {
		if (src != null && !"".equals(src))
			return Double.valueOf(src.toString()).intValue();
		return null;
	}

	/**
	 * Long.valueOf accepts no decimal point, so "3.0" throws NumberFormatException here.
	 */
	public static Long toLong(Object src) {
		if (src != null && !"".equals(src))
			return Long.valueOf(src.toString());
		return null;
	}

	public static Double toDouble(Object src) {
		if (src != null && !"".equals(src))
			return Double.valueOf(src.toString());
		return null;
	}

	/**
	 * Any parse failure is logged and replaced by defaultVal.
	 */
	public static Integer toInteger(Object src, Integer defaultVal) {
		if (src != null && !"".equals(src))
			try {
				return Double.valueOf(src.toString()).intValue();
			} catch (Exception e) {
				LOG.error(e);
				return defaultVal;
			}
		return defaultVal;
	}

	public static Long toLong(Object src, Long defaultVal) {
		if (src != null && !"".equals(src))
			try {
				return Long.valueOf(src.toString());
			} catch (Exception e) {
				LOG.error(e);
				return defaultVal;
			}
		return defaultVal;
	}

	public static Double toDouble(Object src, Double defaultVal) {
		if (src != null && !"".equals(src))
			try {
				return Double.valueOf(src.toString());
			} catch (Exception e) {
				LOG.error(e);
				return defaultVal;
			}
		return defaultVal;
	}
}
