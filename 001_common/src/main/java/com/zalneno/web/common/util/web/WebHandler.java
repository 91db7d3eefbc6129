/*
 * Static servlet helpers that classify requests (Ajax, POST, JSON, multipart), write text or JSON
 * bodies, read parameters, handle URL-encoded cookies, capture a written response body and convert
 * a remote address to IPv4 text and number. getParameterFromRequest serves form parameters
 * directly, but for JSON requests it parses the body once and caches the map as a request
 * attribute, because the input stream can be consumed only once. cookieWrite URL-encodes values
 * with UTF-8 and both cookieRead variants that return values decode them, so they must be used as
 * a pair. getContentAsString chooses between a mock response and Tomcat's internal buffers
 * according to ContainerHandler.
 */
package com.zalneno.web.common.util.web;

import com.zalneno.web.common.Commons;
import com.zalneno.web.common.util.container.ContainerHandler;
import com.zalneno.web.common.util.json.JsonHandler;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.OutputBuffer;
import org.apache.catalina.connector.Response;
import org.apache.catalina.connector.ResponseFacade;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.CharChunk;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

public final class WebHandler {
	private static final Logger LOG = LogManager.getLogger(WebHandler.class);

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * HTTP请求头键：X-Requested-With.
	 */
	private static final String X_REQUESTED_WITH_HEADER_KEY = "X-Requested-With";
	/**
	 * HTTP请求头值：XMLHttpRequest.
	 */
	private static final String X_REQUESTED_WITH_HEADER_VALUE = "XMLHttpRequest";

	/**
	 * HTTP请求头键：Accept.
	 */
	private static final String ACCEPT_KEY = "accept";
	/**
	 * HTTP请求头值：application/json.
	 */
	private static final String ACCEPT_VALUE = "application/json";

	private static final String RESPONSE_JSON_CONTENT_TYPE = "application/json;charset=" + DEFAULT_CHARSET;

	/**
	 * Request attribute key holding the parsed JSON body map, so later lookups in the same request
	 * reuse it instead of rereading the stream.
	 */
	private static final String DEFAULT_REQUEST_JSON_PARAMNAME = "_dc_request_json_parameter_";

	private static final String POST_METHOD = "POST";
	private static final String MULTIPART = "multipart/";

	/**
	 * Serializable holder for an address as dotted IPv4 text and as a number; both fields stay
	 * null when the input is blank or not an IP literal.
	 */
	public static class IPv4Info implements Serializable {
		private static final long serialVersionUID = -2267840901872677009L;

		private String string;
		private Long numeric;

		public IPv4Info() {

		}

		public IPv4Info(String remoteIp) {
			if (StringUtils.isNotBlank(remoteIp)) {
				// 如果是IP则记录,否则置空
				if (InetAddresses.isInetAddress(remoteIp)) {
					InetAddress inetAddress = InetAddresses.forString(remoteIp);
					// 解决IPv6转IPv4
					string = InetAddresses.getCoercedIPv4Address(inetAddress).getHostAddress();
					numeric = numeric(string);
				}
			}
		}

		private Long numeric(String string) {
			String[] ips = string.split("\\.");
			Long result = 0L;
			for (int i = 0; i < 4; i++) {
				// Math.pow yields a double, but 1000^k for k up to 3 is exact, so the long
				// conversion loses nothing.
				result = result + (Double.valueOf(Math.pow(1000, 3 - i))).longValue() * Long.valueOf(ips[i]);
			}
			return result;
		}

		public String getString() {
			return string;
		}

		public void setString(String string) {
			this.string = string;
		}

		public Long getNumeric() {
			return numeric;
		}

		public void setNumeric(Long numeric) {
			this.numeric = numeric;
		}

	}

	/**
	 * 判断是否为Ajax请求.
	 * 
	 * @param request
	 *            {@link HttpServletRequest}
	 * @return true:是，false：否
	 */
	public static boolean isAjaxRequest(HttpServletRequest request) {
		String xRequestedWith = request.getHeader(X_REQUESTED_WITH_HEADER_KEY);
		// Servlet header lookup ignores case, so the lowercase key still finds "Accept".
		String accept = request.getHeader(ACCEPT_KEY);
		// Either header suffices, and both tests are substring matches, so "text/html,
		// application/json" counts as Ajax.
		return (!Strings.isNullOrEmpty(xRequestedWith) && xRequestedWith.indexOf(X_REQUESTED_WITH_HEADER_VALUE) > -1) || (!Strings.isNullOrEmpty(accept) && accept.indexOf(ACCEPT_VALUE) > -1);
	}

	/**
	 * 将result写入页面
	 * 
	 * @param response
	 * @param result
	 * @throws IOException
	 */
	public static void responseWrite(HttpServletRequest request, HttpServletResponse response, String contentType, String result) throws IOException {
		String charsetName = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : DEFAULT_CHARSET;
		response.setCharacterEncoding(charsetName);
		// A content type carrying a charset parameter also sets the response encoding, so for the
		// JSON type UTF-8 replaces the request-derived encoding chosen above.
		response.setContentType(contentType.toString());
		PrintWriter pw = response.getWriter();
		pw.write(result);
		pw.flush();
	}

	/**
	 * 将result写入页面(application/json;charset=UTF-8)
	 *
	 * @param response
	 * @param result
	 * @throws IOException
	 */
	public static void responseWriteJson(HttpServletRequest request, HttpServletResponse response, Object result) throws IOException {
		responseWrite(request, response, RESPONSE_JSON_CONTENT_TYPE, JsonHandler.toJson(result));
	}

	/**
	 * 判断请求方式
	 * 
	 * @param request
	 * @param specialString
	 *            （如post get）
	 * @return
	 */
	public static boolean requestTypeIs(HttpServletRequest request, String specialString) {
		String method = request.getMethod();
		method = method.toLowerCase();
		// Both sides are lowercased, so "post", "POST" and "Post" all match.
		specialString = specialString.toLowerCase();
		return method.equals(specialString);
	}

	/**
	 * 判断请求方式
	 * 
	 * @param request
	 * @return
	 */
	public static boolean requestTypeIsPost(HttpServletRequest request) {
		return requestTypeIs(request, POST_METHOD);
	}

	/**
	 * 判断请求头的内容类型
	 * 
	 * @param request
	 * @param specialString
	 *            （如json）
	 * @return
	 */
	public static boolean requestContentTypeIs(HttpServletRequest request, String specialString) {
		String contentType = request.getContentType();
		if (contentType == null) {
			return false;
		}
		contentType = contentType.toLowerCase();
		specialString = specialString.toLowerCase();
		// Substring test, so "json" matches "application/json;charset=UTF-8" and
		// "application/vnd.api+json"; a missing Content-Type gives false.
		return contentType.indexOf(specialString) >= 0;
	}

	/**
	 * 请求类型为json
	 *
	 * @param request
	 * @return
	 */
	public static boolean requestContentTypeIsJson(HttpServletRequest request) {
		return requestContentTypeIs(request, "json");
	}

	/**
	 * 获取参数
	 * 
	 * @param request
	 * @param parameterName
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static String getParameterFromRequest(HttpServletRequest request, String parameterName) throws IOException {
		if (requestContentTypeIsJson(request)) {
			Map<String, Object> _params = (Map<String, Object>) request.getAttribute(DEFAULT_REQUEST_JSON_PARAMNAME);
			if (_params == null) {
				// json格式数据只能读取一次inputstream，在请求范围内缓存
				InputStream is = request.getInputStream();
				String json = StreamUtils.copyToString(is, Commons.DEFAULT_CHARSET);
				// An empty body returns null without caching anything, so every later call reads
				// the stream again.
				if (Strings.isNullOrEmpty(json))
					return null;
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// The body must be a JSON object; otherwise Jackson throws, and its exception
				// propagates as an IOException. Nested objects and arrays become maps and lists.
				_params = mapper.readValue(json, Map.class);
				request.setAttribute(DEFAULT_REQUEST_JSON_PARAMNAME, _params);
			}
			Object value = _params.get(parameterName);
			if (value != null) {
				// Non-string values come back in toString form, e.g. 42 becomes "42" and true
				// becomes "true"; a missing key or JSON null falls through to null.
				return value.toString();
			}
		} else {
			// Non-JSON requests use the container's query and form parameters.
			return request.getParameter(parameterName);
		}
		return null;
	}

	public static void redirectToUrl(HttpServletResponse response, String url) throws IOException {
		response.sendRedirect(url);
	}

	public static void fowardToUrl(HttpServletRequest request, HttpServletResponse response, String url) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(url);
		// The servlet contract rejects a forward once the response is committed, so call this
		// before writing any output.
		dispatcher.forward(request, response);
	}

	/**
	 * 读取请求中的cookie
	 *
	 * @param cookieName
	 * @param request
	 * @return
	 */
	public static String cookieReadValue(HttpServletRequest request, String cookieName) {
		Cookie cookie = cookieRead(request, cookieName);
		if (cookie != null) {
			String cookieValue = cookie.getValue();
			try {
				// URLDecoder also turns '+' into a space, undoing the encoding applied by
				// cookieWrite.
				return URLDecoder.decode(cookieValue, DEFAULT_CHARSET);
			} catch (UnsupportedEncodingException e) {
				LOG.error(e);
			}
		}
		return null;
	}

	/**
	 * 读取一个请求中所有cookie
	 * 
	 * @param request
	 * @return {@link Map}&lt;String, String&gt;
	 */
	public static Map<String, String> cookieRead(HttpServletRequest request) {
		Map<String, String> result = new HashMap<String, String>();
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();
				try {
					// If decoding fails, the raw value is stored instead.
					cookieValue = URLDecoder.decode(cookieValue, DEFAULT_CHARSET);
				} catch (UnsupportedEncodingException e) {
					LOG.error(e);
				}
				// HashMap keys are unique, so when names repeat the last cookie in the array wins.
				result.put(cookieName, cookieValue);
			}
		}
		return result;
	}

	/**
	 * 读取请求中特定cookie
	 * 
	 * @param request
	 * @param cookieName
	 * @return
	 */
	public static Cookie cookieRead(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();

		if (cookies != null) {

			for (Cookie cookie : cookies) {
				// Case-sensitive exact match returning the first hit; cookieName must be non-null
				// because equals is called on it.
				if (cookieName.equals(cookie.getName())) {
					return cookie;
				}
			}
		}
		return null;
	}

	/**
	 * 创建一个cookie
	 *
	 * @param response
	 * @param cookieName
	 * @param cookieValue
	 */
	public static void cookieWrite(HttpServletResponse response, String cookieName, String cookieValue) {
		// Defaults: neither HttpOnly nor Secure, and max age -1, which makes a session cookie
		// dropped when the browser closes.
		cookieWrite(response, cookieName, cookieValue, false, false, -1);
	}

	/**
	 * 创建一个cookie
	 * 
	 * @param response
	 * @param cookieName
	 * @param cookieValue
	 * @param isHttpOnly
	 * @param isSecurity
	 * @param expiry
	 *            {@link Cookie#setMaxAge(int)}.
	 */
	public static void cookieWrite(HttpServletResponse response, String cookieName, String cookieValue, boolean isHttpOnly, boolean isSecurity, int expiry) {
		try {
			// Encoding lets spaces, semicolons, commas and non-ASCII text fit in a cookie value,
			// e.g. "a b" becomes "a+b".
			cookieValue = URLEncoder.encode(cookieValue, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e);
		}
		Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setHttpOnly(isHttpOnly);
		cookie.setSecure(isSecurity);
		cookie.setMaxAge(expiry);
		// Path "/" makes the cookie apply site-wide; cookieRemove sets the same path so its
		// deletion matches it.
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * 删除特定cookie
	 * 
	 * @param request
	 * @param response
	 * @param cookieName
	 */
	public static void cookieRemove(HttpServletRequest request, HttpServletResponse response, String cookieName) {
		// Browsers send back only name and value, so the deletion cookie carries path "/" and no
		// domain; it clears cookies set that way, as cookieWrite sets them.
		Cookie cookie = cookieRead(request, cookieName);
		if (cookie != null) {
			cookie.setValue("");
			// Max age 0 tells the client to delete the cookie immediately.
			cookie.setMaxAge(0);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	/**
	 * 判断是否是文件上传请求.
	 * 
	 * @param request
	 * @return true：为文件上传请求。
	 *         false：非文件上传请求。
	 */
	public static boolean isFileUpload(HttpServletRequest request) {
		if (!POST_METHOD.equalsIgnoreCase(request.getMethod())) {
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null) {
			return false;
		}
		// Locale.ENGLISH keeps lowercasing independent of the server locale; "multipart/form-data;
		// boundary=..." matches.
		if (contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是文件下载请求.
	 * 
	 * @param response
	 * @return true：为文件下载请求。
	 *         false：非文件下载请求。
	 */
	public static boolean isFileDownload(HttpServletResponse response) {
		String contentType = response.getContentType();
		if (contentType == null) {
			return false;
		}
		// Same prefix test as isFileUpload, applied to the Content-Type already set on the
		// response.
		if (contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取Response中的返回字符串<br>
	 * 针对@ResponseBody的字符串返回<br>
	 * 其他未严格测试
	 * 
	 * @param response
	 * @return
	 */
	public static String getContentAsString(HttpServletResponse response) {
		String result = null;
		try {
			if (ContainerHandler.isSpringTest()) {
				// In Spring tests the response must be a MockHttpServletResponse; any other type
				// makes the cast fail, which is logged and returns null.
				MockHttpServletResponse _response = (MockHttpServletResponse) response;
				result = _response.getContentAsString();
			} else if (ContainerHandler.isTomcat()) {
				// Reads Tomcat's private buffer fields by name; any cast failure or renamed field
				// is logged and null is returned. outputChunk holds the last chunk written out, so
				// once the body was written (e.g. by @ResponseBody) it is that body, decoded with
				// the response's character encoding.
				ResponseFacade _responseFacade = (ResponseFacade) response;
				Field responseField = FieldUtils.getField(ResponseFacade.class, "response", true);
				Response _response = (Response) responseField.get(_responseFacade);
				Field outputBufferField = FieldUtils.getField(Response.class, "outputBuffer", true);
				OutputBuffer outputBuffer = (OutputBuffer) outputBufferField.get(_response);
				Field outputChunkField = FieldUtils.getField(OutputBuffer.class, "outputChunk", true);
				Field outputCharChunkField = FieldUtils.getField(OutputBuffer.class, "outputCharChunk", true);
				ByteChunk outputChunk = (ByteChunk) outputChunkField.get(outputBuffer);
				CharChunk outputCharChunk = (CharChunk) outputCharChunkField.get(outputBuffer);
				if (!outputChunk.isNull()) {
					result = new String(outputChunk.getBuffer(), outputChunk.getStart(), outputChunk.getLength(), response.getCharacterEncoding());
				} else if (!outputCharChunk.isNull()) {
					result = outputCharChunk.toString();
				}
			}
		} catch (Exception e) {
			LOG.error(e);
		}

		// Null when neither container check matches, when nothing was buffered, or after any
		// logged failure.
		return result;
	}

	/**
	 * 获取IP信息
	 *
	 * @param remoteIp
	 * @return
	 */
	public static IPv4Info getIPv4Info(String remoteIp) {
		// Never returns null; an unusable address yields an instance whose fields are both null.
		return new IPv4Info(remoteIp);
	}
}
