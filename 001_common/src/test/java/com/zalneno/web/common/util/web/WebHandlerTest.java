/*
 * Drives WebHandler's static helpers: AJAX detection, parameter lookup in a JSON or form body,
 * method and content-type checks, UTF-8 cookie encoding, upload and download detection, JSON
 * response writing and IPv4 parsing. Each test builds its own request and response, so no state
 * carries between them.
 */
package com.zalneno.web.common.util.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The servlet helpers with spring-test's mock request and response.
 */
public class WebHandlerTest {

	@Test
	public void ajaxRequestsAreRecognisedByHeader() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertFalse(WebHandler.isAjaxRequest(request));
		request.addHeader("X-Requested-With", "XMLHttpRequest");
		assertTrue(WebHandler.isAjaxRequest(request));
		// An Accept header that includes application/json also counts as AJAX, even without
		// X-Requested-With.
		MockHttpServletRequest accept = new MockHttpServletRequest();
		accept.addHeader("Accept", "text/html, application/json");
		assertTrue(WebHandler.isAjaxRequest(accept));
	}

	@Test
	public void jsonBodyIsReadOnceAndCachedPerRequest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setContentType("application/json;charset=UTF-8");
		// The body is UTF-8 bytes with a non-ASCII name, so decoding with the wrong charset would
		// fail the first assertion.
		request.setContent("{\"name\":\"张\",\"count\":2}".getBytes("UTF-8"));
		assertEquals("张", WebHandler.getParameterFromRequest(request, "name"));
		// The JSON number 2 comes back as the string "2", and a key absent from the body gives
		// null.
		assertEquals("2", WebHandler.getParameterFromRequest(request, "count"));
		assertNull(WebHandler.getParameterFromRequest(request, "missing"));

		// A form-encoded request is answered from the ordinary servlet parameters instead.
		MockHttpServletRequest form = new MockHttpServletRequest("POST", "/");
		form.setContentType("application/x-www-form-urlencoded");
		form.addParameter("name", "x");
		assertEquals("x", WebHandler.getParameterFromRequest(form, "name"));
	}

	@Test
	public void requestTypeAndContentType() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		assertFalse(WebHandler.requestContentTypeIsJson(request));
		// Both checks ignore case, so a vendor type ending in "+JSON" counts as JSON and "post"
		// matches POST; with no content type at all the JSON check is false.
		request.setContentType("application/vnd.api+JSON");
		assertTrue(WebHandler.requestTypeIs(request, "post"));
		assertTrue(WebHandler.requestTypeIsPost(request));
		assertFalse(WebHandler.requestTypeIs(request, "get"));
		assertTrue(WebHandler.requestContentTypeIsJson(request));
		assertFalse(WebHandler.requestContentTypeIs(request, "xml"));
	}

	@Test
	public void cookiesAreWrittenUrlEncodedReadDecodedAndRemoved() {
		MockHttpServletResponse written = new MockHttpServletResponse();
		WebHandler.cookieWrite(written, "user", "张 三");
		Cookie cookie = written.getCookie("user");
		// UTF-8 URL encoding turns the space into "+" and each Chinese character into three
		// percent-escaped bytes. Max age -1 means, under the servlet API, that the cookie lasts
		// only for the browser session.
		assertEquals("%E5%BC%A0+%E4%B8%89", cookie.getValue());
		assertEquals("/", cookie.getPath());
		assertEquals(-1, cookie.getMaxAge());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(cookie, new Cookie("other", "1"));
		assertEquals("张 三", WebHandler.cookieReadValue(request, "user"));
		// cookieRead decodes every cookie into a map by name; cookieReadValue gives null for a
		// name the request lacks.
		assertEquals("张 三", WebHandler.cookieRead(request).get("user"));
		assertNull(WebHandler.cookieReadValue(request, "missing"));

		MockHttpServletResponse removed = new MockHttpServletResponse();
		WebHandler.cookieRemove(request, removed, "user");
		// Removing a cookie the request lacks writes nothing, so exactly one cookie is expected:
		// user, with an empty value and max age 0, which tells the browser to delete it.
		WebHandler.cookieRemove(request, removed, "missing");
		assertEquals(1, removed.getCookies().length);
		assertEquals(0, removed.getCookie("user").getMaxAge());
		assertEquals("", removed.getCookie("user").getValue());
	}

	@Test
	public void fileUploadAndDownload() {
		MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/");
		// The multipart/form-data match ignores case, but the method must be POST: the same
		// request sent as PUT is not an upload.
		upload.setContentType("Multipart/form-data; boundary=x");
		assertTrue(WebHandler.isFileUpload(upload));
		upload.setMethod("PUT");
		assertFalse(WebHandler.isFileUpload(upload));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// A response with no content type is not a download; multipart/byteranges is.
		assertFalse(WebHandler.isFileDownload(response));
		response.setContentType("multipart/byteranges");
		assertTrue(WebHandler.isFileDownload(response));
	}

	@Test
	public void responseWriteJsonAndGetContentAsString() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		WebHandler.responseWriteJson(new MockHttpServletRequest(), response, Collections.singletonMap("name", "张"));
		assertEquals("application/json;charset=UTF-8", response.getContentType());
		// getContentAsString is expected to return what was written to the mock response, Chinese
		// text included.
		assertEquals("{\"name\":\"张\"}", WebHandler.getContentAsString(response));
	}

	@Test
	public void ipv4InfoCoercesMappedAddresses() {
		WebHandler.IPv4Info mapped = WebHandler.getIPv4Info("::ffff:192.168.1.20");
		assertEquals("192.168.1.20", mapped.getString());
		assertEquals(Long.valueOf(192168001020L), mapped.getNumeric());
		assertEquals(Long.valueOf(10000000001L), WebHandler.getIPv4Info("10.0.0.1").getNumeric());
		// Unparseable input yields nulls: no string for arbitrary text, no number for a blank.
		assertNull(WebHandler.getIPv4Info("not an ip").getString());
		assertNull(WebHandler.getIPv4Info(" ").getNumeric());
	}
}
