/*
 * Wraps a string-keyed map of request values and reads single entries as Boolean, Integer, Long,
 * Double or String. Each read falls back to a caller-given default when the map, the key or the
 * value is missing. Numeric reads pass the stored value and the default to NumberHandler.
 */
package com.zalneno.web.common.spring.http.model;

import com.zalneno.web.common.util.lang.NumberHandler;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Controller方法参数
 * 主要作用是识别前端传递的@ModelAttribute属性参数, 并按类型读取其中的值.
 * 区别于ModelMap类
 */
public class JsonModelAttributeMap {
	private Map<String, Object> map;
	
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public static class PriorInnerMap extends HashMap<String,Object> {
		private static final long serialVersionUID = 5617158766578008438L;

		/**
		 * Copies every entry into target with put, so any key already in target is overwritten by
		 * this map's value.
		 */
		public void mergeTo(Map<String, Object> target) {
			for(Map.Entry<? extends String, ? extends Object> entry : this.entrySet()) {
				target.put(entry.getKey(), entry.getValue());
			}
		}

	}
	
	public Map<String, Object> getMap() {
		return this.map;
	}
	public void setMap(Map<String, Object> map) {
		this.map = map;
	}
	
	public Boolean getBoolean(String key, Boolean defaultVal) {
		if(map != null && key != null) {
			// A missing key or a null value gives null here and falls through to the default; any
			// other object becomes its toString text.
			String value = Objects.toString(map.get(key), null);
			if(value != null) {
				try {
					// Only "true" in any letter case yields TRUE; for example "yes" or "1" yields
					// FALSE, not the default.
					return Boolean.valueOf(value);
				} catch(Exception e) {
					return defaultVal;
				}
			}
		}
		
		return defaultVal;
	}
	
	public Boolean getBoolean(String key) {
		return getBoolean(key, Boolean.FALSE);
	}
	
	public Integer getInteger(String key, Integer defaultVal) {
		if(map != null && key != null) {
			return NumberHandler.toInteger(map.get(key), defaultVal);
		}
		
		return defaultVal;
	}
	
	public Integer getInteger(String key) {
		return getInteger(key, null);
	}
	
	public Long getLong(String key, Long defaultVal) {
		if(map != null && key != null) {
			return NumberHandler.toLong(map.get(key), defaultVal);
		}
		
		return defaultVal;
	}
	
	public Long getLong(String key) {
		return getLong(key, null);
	}
	
	public Double getDouble(String key, Double defaultVal) {
		if(map != null && key != null) {
			return NumberHandler.toDouble(map.get(key), defaultVal);
		}
		
		return defaultVal;
	}
	
	public Double getDouble(String key) {
		return getDouble(key, null);
	}
	
	/**
	 * Empty strings are treated as missing and yield the default value.
	 */
	public String getString(String key, String defaultVal) {
		if(map != null && key != null) {
			// A non-string value is turned into text, so 5 becomes "5"; an empty result counts as
			// missing and yields the default.
			String result = Strings.emptyToNull(Objects.toString(map.get(key), null));
			if(result != null) {
				return result;
			}
		}
		
		return defaultVal;
	}
	
	public String getString(String key) {
		return getString(key, null);
	}
	
}
