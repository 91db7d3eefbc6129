/*
 * Null and emptiness checks for arrays, CharSequences, collections and maps, and a null-or-blank
 * string conversion. ObjectGraph copies selected fields of an object, including nested ones, into
 * a map. Which fields it copies is given by a template map of field names.
 */
package com.zalneno.web.common.util.lang;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.FieldUtils;

public class ObjectHandler {
	/**
	 * Anything other than null, an array, a CharSequence, a Collection or a Map counts as
	 * non-empty, including 0 and whitespace-only text.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (isArray(obj)) {
			return Array.getLength(obj) == 0;
		} else if (isCharSequence(obj)) {
			return ((CharSequence) obj).length() == 0;
		} else if (isCollection(obj)) {
			return ((Collection<?>) obj).isEmpty();
		} else if (isMap(obj)) {
			return ((Map<?, ?>) obj).isEmpty();
		}

		return false;
	}

	public static boolean isCharSequence(Object obj) {
		return obj != null && CharSequence.class.isAssignableFrom(obj.getClass());
	}

	public static boolean isMap(Object obj) {
		return obj != null && Map.class.isAssignableFrom(obj.getClass());
	}

	public static boolean isArray(Object obj) {
		return obj != null && obj.getClass().isArray();
	}

	public static boolean isArrayNotEmpty(Object obj) {
		return isArray(obj) && Array.getLength(obj) != 0;
	}

	public static boolean isCollection(Object obj) {
		return obj != null && Collection.class.isAssignableFrom(obj.getClass());
	}

	public static boolean isCollectionNotEmpty(Object obj) {
		return isCollection(obj) && !((Collection<?>) obj).isEmpty();
	}

	public static boolean isPrimitive(Object obj) {
		return obj != null && obj.getClass().isPrimitive();
	}

	public static boolean isWrapperPrimitive(Object obj) {
		return obj != null && Number.class.isAssignableFrom(obj.getClass());
	}
	
	public static final class ObjectGraph {
		/**
		 * The template's keys are field names. A String value copies the field's value unchanged;
		 * a Map value recurses into the field's object using that map. For {"name":"",
		 * "owner":{"id":""}}, the result is {name, owner:{id}}. Null field values and empty nested
		 * results are left out. Output order follows the template's iteration order.
		 */
		@SuppressWarnings("unchecked")
		public static Map<String, Object> get(Object obj, Map<String, Object> objectGraph) {
			if (obj != null) {
				Map<String, Object> result = new LinkedHashMap<>();
				Class<?> cls = obj.getClass();
				String fieldName = null;
				Class<?> fieldNameType = null;
				Field field = null;
				Object fieldValue = null;
				
				for (Map.Entry<String, Object> entry : objectGraph.entrySet()) {
					fieldName = entry.getKey();
					fieldNameType = entry.getValue().getClass();
					// FieldUtils searches superclasses and interfaces and forces access. It
					// returns null when no field matches, which field.get then turns into an
					// exception that is swallowed below.
					field = FieldUtils.getField(cls, fieldName, true);
					
					try {
						fieldValue = field.get(obj);
						if (fieldValue != null) {
							if (fieldNameType.equals(String.class)) {
								result.put(fieldName, fieldValue);
							} else if (Map.class.isAssignableFrom(fieldNameType)) {
								Map<String, Object> nestGet = get(fieldValue, (Map<String, Object>) entry.getValue());
								if (nestGet != null && !nestGet.isEmpty()) {
									result.put(fieldName, nestGet);
								}
							}
						}
					} catch (Exception e) {
						// fields that are missing or unreadable are skipped
					}
				}
				
				return result;
			}
			
			return null;
		}
	}
	
	public static String toString(Object obj) {
		return toString(obj, null);
	}
	/**
	 * A null object, or one whose toString is blank, gives defaultVal. In the one-argument form
	 * that default is null.
	 */
	public static String toString(Object obj, String defaultVal) {
		if (obj == null) return defaultVal;
		
		String result = obj.toString();
		if (StringUtils.isBlank(result)) {
			return defaultVal;
		}
		
		return result;
	}
}
