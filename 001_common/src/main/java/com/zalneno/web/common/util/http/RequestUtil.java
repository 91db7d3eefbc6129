/*
 * Flattens a parameter map either into name-value pairs for form bodies or into an encoded query
 * string. Array values expand into one pair per non-null element, all under the same key. A null
 * map value throws `NullPointerException` at `getClass`. Non-array values, including collections,
 * use `toString`.
 */
package com.zalneno.web.common.util.http;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.google.common.net.UrlEscapers;

public final class RequestUtil {
	
	private RequestUtil() {}
	
	public static List<NameValuePair> transformRequestParamToList(Map<String, Object> params) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		String key = null;
		Object value = null;
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			// The value must be non-null. Example: {id=[2,null,3]} gives the pairs id=2 and id=3.
			if (value.getClass().isArray()) {
				int valueSize = Array.getLength(value);
				Object valueEach = null;
				for (int i = 0; i < valueSize; i++) {
					valueEach = Array.get(value, i);
					if (valueEach != null) {
						parameters.add(new BasicNameValuePair(key, valueEach.toString()));
					}
				}
			} else {
				// A `List` is not an array, so {id=[2, 3]} as a list yields the single pair
				// id="[2, 3]".
				parameters.add(new BasicNameValuePair(key, value.toString()));
			}
		}
		return parameters;
	}
	
	/**
	 * Example: {a=1, id=[2,3]} gives "a=1&id=2&id=3". Keys and values are form-urlencoded in UTF-8,
	 * and map values must not be null.
	 */
	public static String transformRequestParamToString(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
		Map.Entry<String, Object> entry = null;
		String key = null;
		Object value = null;
		while (it.hasNext()) {
			entry = it.next();
			// The form escaper turns a space into "+" and percent-encodes reserved characters.
			key = UrlEscapers.urlFormParameterEscaper().escape(entry.getKey());
			value = entry.getValue();
			if (value.getClass().isArray()) {
				int valueSize = Array.getLength(value);
				Object valueEach = null;
				// The loop stops one element short so that the last element can be appended
				// without a trailing "&".
				for (int i = 0; i < valueSize - 1; i++) {
					valueEach = Array.get(value, i);
					if (valueEach != null) {
						sb.append(key).append("=").append(UrlEscapers.urlFormParameterEscaper().escape(valueEach.toString())).append("&");
					}
				}
				// The size check avoids `Array.get(value, -1)` for an empty array.
				valueEach = valueSize > 0 ? Array.get(value, valueSize - 1) : null;
				if (valueEach != null) {
					sb.append(key).append("=").append(UrlEscapers.urlFormParameterEscaper().escape(valueEach.toString()));
				}
			} else {
				sb.append(key).append("=").append(UrlEscapers.urlFormParameterEscaper().escape(value.toString()));
			}
			// Separates entries. The last entry gets no trailing "&".
			if (it.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}
	
}
