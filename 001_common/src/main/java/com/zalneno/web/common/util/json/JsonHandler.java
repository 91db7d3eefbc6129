/*
 * Converts objects to and from JSON with two engines: the top-level methods use fastjson, and the
 * nested `Jackson` class uses one shared, preconfigured `ObjectMapper`. Both `fromJson` families
 * return a list of `clazz` elements when the text starts with "[" and ends with "]", and a single
 * object otherwise. Empty or null input, or a null class, gives null. Parse errors from fastjson
 * propagate as they are, while the Jackson methods log each failure and rethrow it as
 * `IllegalArgumentException`. `toJsonEquals` compares serialized text, so two objects match only
 * when their output strings are identical.
 */
package com.zalneno.web.common.util.json;

import com.alibaba.fastjson.JSON;
import com.zalneno.web.common.Commons;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

public final class JsonHandler {
	
	private static final Logger LOG = LogManager.getLogger(JsonHandler.class.getSimpleName());
	
	private static final String ARRAY_START_STR = "[";
	private static final String ARRAY_END_STR = "]";
	
	private JsonHandler() {}
	
	public static boolean toJsonEquals(Object expected, Object actual) {
		// This returns false even when both arguments are null.
		if (expected == null || actual == null) {
			return false;
		} else {
			return toJson(expected).equals(toJson(actual));
		}
	}
	
	public static String toJson(Object obj) {
		return toJson(obj, false);
	}

	public static String toJson(Object obj, boolean prettyFormat) {
		if (obj != null) {
			return JSON.toJSONString(obj, prettyFormat);
		} else {
			return null;
		}
	}
	
	public static <T> T fromJson(String json, Class<?> clazz) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		if (clazz == null) {
			return null;
		}
		// Only the literal first and last characters are checked, so " [1]" with a leading space
		// goes to `parseObject`.
		if (json.startsWith(ARRAY_START_STR) && json.endsWith(ARRAY_END_STR)) {
			// The cast to T is unchecked, so a caller expecting a type other than `List` fails
			// where the result is used.
			return (T)JSON.parseArray(json, clazz);
		} else {
			return (T)JSON.parseObject(json, clazz);
		}
	}
	
	public static <T> T fromJson(InputStream jsonInputStream, Class<?> clazz) throws IOException {
		if (jsonInputStream == null) {
			return null;
		}
		if (clazz == null) {
			return null;
		}
		// The whole stream is read with `Commons.DEFAULT_CHARSET`. Spring's `copyToString` leaves
		// the stream open, so the caller must close it.
		String json = StreamUtils.copyToString(jsonInputStream, Commons.DEFAULT_CHARSET);
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		if (clazz == null) {
			return null;
		}
		if (json.startsWith(ARRAY_START_STR) && json.endsWith(ARRAY_END_STR)) {
			return (T)JSON.parseArray(json, clazz);
		} else {
			return (T)JSON.parseObject(json, clazz);
		}
	}
	
	public static final class Jackson {
		
		private Jackson() {}
		
		/**
		 * Unknown properties are ignored, "" reads as a null object, null map values are omitted
		 * on write, and fields without a view are left out when a view is active.
		 */
		private static final ObjectMapper mapper = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
				.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
				.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
		
		/**
		 * The mapper is shared, so changing its configuration affects every method here and every
		 * other caller.
		 */
		public static ObjectMapper getMapper() {
			return mapper;
		}
		
		public static boolean toJsonEquals(Object expected, Object actual) {
			if (expected == null || actual == null) {
				return false;
			} else {
				return toJson(expected).equals(toJson(actual));
			}
		}
		
		public static String toJson(Object obj) {
			return toJson(obj, false, null);
		}
		
		public static String toJson(Object obj, boolean prettyFormat) {
			return toJson(obj, prettyFormat, null);
		}
		
		public static String toJson(Object obj, Class<?> serializationView) {
			return toJson(obj, false, serializationView);
		}

		public static String toJson(Object obj, boolean prettyFormat, Class<?> serializationView) {
			if (obj != null) {
				try {
					// `with` and `withView` return new writers, so pretty printing and views never
					// change the shared mapper.
					ObjectWriter writer = mapper.writer();
					if (prettyFormat) {
						writer = writer.with(SerializationFeature.INDENT_OUTPUT);
					}
					if (serializationView != null) {
						writer = writer.withView(serializationView);
					}
					return writer.writeValueAsString(obj);
				} catch (JsonProcessingException e) {
					LOG.error(e);
					throw new IllegalArgumentException(e);
				}
			} else {
				return null;
			}
		}
		
		public static <T> T fromJson(String json, Class<?> clazz) {
			if (StringUtils.isEmpty(json)) {
				return null;
			}
			if (clazz == null) {
				return null;
			}
			try {
				if (json.startsWith(ARRAY_START_STR) && json.endsWith(ARRAY_END_STR)) {
					// Building `ArrayList<clazz>` makes Jackson bind each element to `clazz`
					// rather than to a generic map.
					JavaType clazzType = mapper.getTypeFactory().constructParametricType(ArrayList.class, clazz);
					return (T)mapper.readValue(json, clazzType);
				} else {
					return (T)mapper.readValue(json, clazz);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw new IllegalArgumentException(e);
			}
		}
		
		public static <T> T fromJson(InputStream jsonInputStream, Class<?> clazz) {
			if (jsonInputStream == null) {
				return null;
			}
			if (clazz == null) {
				return null;
			}
			try {
				// Unlike the string variant, empty stream content is passed to the mapper instead
				// of becoming null.
				String json = StreamUtils.copyToString(jsonInputStream, Commons.DEFAULT_CHARSET);
				try {
					if (json.startsWith(ARRAY_START_STR) && json.endsWith(ARRAY_END_STR)) {
						JavaType clazzType = mapper.getTypeFactory().constructParametricType(ArrayList.class, clazz);
						return (T)mapper.readValue(json, clazzType);
					} else {
						return (T)mapper.readValue(json, clazz);
					}
				} catch (Exception e) {
					LOG.error(e);
					throw new IllegalArgumentException(e);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw new IllegalArgumentException(e);
			}
		}
		
	}

}
