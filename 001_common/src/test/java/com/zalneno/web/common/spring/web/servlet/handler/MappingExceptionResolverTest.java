/*
 * Runs MappingExceptionResolver behind a standalone MockMvc whose one controller throws three
 * different exceptions. The resolver gets a single mapping, from IllegalArgumentException to a
 * JSON text holding a status code, message, HTTP code and redirect URL, plus a default error view.
 * Requests marked as ajax, by X-Requested-With or by an Accept of application/json, are expected
 * to get the result as JSON. Plain requests are expected to be forwarded, with the
 * ResponseResultVo in the model under the key exception.
 */
package com.zalneno.web.common.spring.web.servlet.handler;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalneno.web.common.Responses;
import com.zalneno.web.common.action.ResponseResultVo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The resolver inside a DispatcherServlet, with the mappings given as JSON.
 */
public class MappingExceptionResolverTest {

	/**
	 * The three paths throw, in turn, the mapped type, a subclass of it (NumberFormatException
	 * extends IllegalArgumentException) and an unmapped type.
	 */
	@Controller
	public static class ThrowingController {
		@RequestMapping("/mapped")
		public String mapped() {
			throw new IllegalArgumentException("bad id");
		}

		@RequestMapping("/subclass")
		public String subclass() {
			throw new NumberFormatException("not a number");
		}

		@RequestMapping("/unmapped")
		public String unmapped() {
			throw new IllegalStateException("broken");
		}
	}

	private MockMvc mvc;

	@Before
	public void setUp() throws Exception {
		// Keys are exception class names and values are JSON texts read into the result. Here
		// httpCode 400 becomes the response status, and redirectUrl becomes the forward target for
		// plain requests.
		Map<String, String> mappings = new LinkedHashMap<String, String>();
		mappings.put("java.lang.IllegalArgumentException",
				"{\"statusCode\":\"100013\",\"msg\":\"参数有误\",\"httpCode\":400,\"redirectUrl\":\"/error/param\"}");
		MappingExceptionResolver resolver = new MappingExceptionResolver();
		resolver.setExceptionMappings(mappings);
		resolver.setDefaultErrorView("/error/default");
		mvc = MockMvcBuilders.standaloneSetup(new ThrowingController()).setHandlerExceptionResolvers(resolver).build();
	}

	/**
	 * Performs the request, requires the given status and a UTF-8 JSON content type, and parses
	 * the body.
	 */
	private JSONObject ajax(MockHttpServletRequestBuilder request, int httpCode) throws Exception {
		MvcResult result = mvc.perform(request).andExpect(status().is(httpCode))
				.andExpect(content().contentType("application/json;charset=UTF-8")).andReturn();
		return JSON.parseObject(result.getResponse().getContentAsString());
	}

	@Test
	public void ajaxRequestGetsTheMappedResultAsJson() throws Exception {
		// The exception text is the class name in square brackets, then " ->", then the message.
		JSONObject json = ajax(get("/mapped").header("X-Requested-With", "XMLHttpRequest"), 400);
		assertEquals("100013", json.getString("statusCode"));
		assertEquals("参数有误", json.getString("msg"));
		assertEquals("[java.lang.IllegalArgumentException] ->bad id", json.getString("exception"));
	}

	@Test
	public void subclassOfAMappedExceptionMatches() throws Exception {
		// The subclass inherits the parent's mapping, so its code and status are the same, but the
		// exception text names the thrown subclass.
		JSONObject json = ajax(get("/subclass").header("Accept", "application/json"), 400);
		assertEquals("100013", json.getString("statusCode"));
		assertEquals("[java.lang.NumberFormatException] ->not a number", json.getString("exception"));
	}

	@Test
	public void unmappedAjaxRequestGetsTheGenericFailure() throws Exception {
		// With no mapping, the status stays 200 while the body carries the generic failure code
		// and message.
		JSONObject json = ajax(get("/unmapped").header("Accept", "application/json"), 200);
		assertEquals(Responses.FAILURE, json.getString("statusCode"));
		assertEquals(Responses.COMMON_FAILURE_MSG, json.getString("msg"));
		assertEquals("[java.lang.IllegalStateException] ->broken", json.getString("exception"));
	}

	@Test
	public void plainRequestIsForwardedToTheMappedUrl() throws Exception {
		// A plain request gets the mapped status 400 and is forwarded to the redirectUrl, not the
		// default view.
		MvcResult result = mvc.perform(get("/mapped")).andExpect(status().is(400))
				.andExpect(forwardedUrl("/error/param")).andReturn();
		// The model's exception entry holds the ResponseResultVo built from the mapping, so an
		// error page can read its code, HTTP code and message.
		ResponseResultVo vo = (ResponseResultVo) result.getModelAndView().getModel().get("exception");
		assertEquals("100013", vo.getStatusCode());
		assertEquals(Integer.valueOf(400), vo.getHttpCode());
		assertEquals("参数有误", vo.getMsg());
		assertEquals("[java.lang.IllegalArgumentException] ->bad id", vo.getException());
	}

	@Test
	public void unmappedPlainRequestIsForwardedToTheDefaultErrorView() throws Exception {
		// An unmapped plain request goes to the default view and its result records 500 as the
		// HTTP code; this test does not check the response status.
		MvcResult result = mvc.perform(get("/unmapped")).andExpect(forwardedUrl("/error/default")).andReturn();
		ResponseResultVo vo = (ResponseResultVo) result.getModelAndView().getModel().get("exception");
		assertEquals(Responses.FAILURE, vo.getStatusCode());
		assertEquals(Integer.valueOf(500), vo.getHttpCode());
		assertEquals(Responses.COMMON_FAILURE_MSG, vo.getMsg());
	}
}
