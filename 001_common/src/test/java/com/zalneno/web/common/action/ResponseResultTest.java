/*
 * Checks ResponseResultVo and DfhResponseResultVo as they are written to JSON, and the two
 * exception handlers that turn a caught exception into a failure result. The Dfh result keeps a
 * head map with rtnCode and rtnMsg plus a body map, while the plain result has flat status, code,
 * msg, data and attach fields. setMsg on both types accepts a Spring BindingResult and joins its
 * messages.
 */
package com.zalneno.web.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalneno.web.common.Responses;
import com.zalneno.web.common.action.dfh.DfhExceptionHandler;
import com.zalneno.web.common.action.dfh.DfhResponseResultVo;
import com.zalneno.web.common.util.json.JsonHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

/**
 * The plain and Dfh results, written as JSON, and the two exception handlers.
 */
public class ResponseResultTest {
	private static final Logger LOG = LogManager.getLogger(ResponseResultTest.class);

	/**
	 * Adds one global error per message to a throwaway target, in argument order, so each test
	 * controls exactly which messages setMsg joins; with no arguments the result has no errors.
	 */
	static BindingResult errors(String... messages) {
		BindingResult result = new BeanPropertyBindingResult(new Object(), "form");
		for (String message : messages) {
			result.reject("invalid", message);
		}
		return result;
	}

	@Test
	public void successWithChainedSettersIsWrittenAsJson() {
		// Each setter returns the same object. The expected text lists its keys alphabetically, so
		// this check depends on the key order the writer uses.
		ResponseResultVo result = ResponseResultVo.success().setMsg("done").setData(Arrays.asList(1, 2)).setAttach("x");
		assertEquals("{\"attach\":\"x\",\"data\":[1,2],\"msg\":\"done\",\"status\":true,\"statusCode\":\"000000\"}",
				JsonHandler.toJson(result));
	}

	@Test
	public void eachFactoryFixesStatusAndDefaultCode() {
		// When a code is passed, success keeps a true status and illegal reports that code, while
		// failure and illegal both stay false.
		assertFalse(ResponseResultVo.failure().getStatus());
		assertEquals(Responses.FAILURE, ResponseResultVo.failure().getStatusCode());
		assertFalse(ResponseResultVo.illegal().getStatus());
		assertEquals(Responses.ILLEGAL, ResponseResultVo.illegal().getStatusCode());
		assertTrue(ResponseResultVo.success(Responses.DO_HAS_CRED).getStatus());
		assertFalse(ResponseResultVo.failure(Responses.DO_HAS_CRED).getStatus());
		assertFalse(ResponseResultVo.illegal(Responses.DO_HAS_CRED).getStatus());
		assertEquals(Responses.DO_HAS_CRED, ResponseResultVo.illegal(Responses.DO_HAS_CRED).getStatusCode());
	}

	@Test
	public void bookingFailuresHaveTheirOwnCodes() {
		// The two DO_APPOINT_ constants must produce different codes; this check fails if they are
		// ever given the same value.
		assertNotEquals(ResponseResultVo.failure(Responses.DO_APPOINT_TICKET_LACK).getStatusCode(),
				ResponseResultVo.failure(Responses.DO_APPOINT_EXIST_EXCEPTION_PERSON).getStatusCode());
	}

	@Test
	public void failureJoinsValidationMessages() {
		// Messages are joined with a comma and a space, in the order they were rejected.
		assertEquals("a, b", ResponseResultVo.failure().setMsg(errors("a", "b")).getMsg());
		// no errors: an empty message, which Jackson's NON_EMPTY leaves out
		assertEquals("{\"status\":false,\"statusCode\":\"999999\"}",
				JsonHandler.Jackson.toJson(ResponseResultVo.failure().setMsg(errors())));
	}

	@Test
	public void dfhResultsFillHeadAndBody() {
		// The result is written with Fastjson and parsed back, so the checks cover the serialized
		// maps. setData puts its value under body.result, beside a body.body key that holds an
		// empty string.
		JSONObject json = JSON.parseObject(JsonHandler.toJson(DfhResponseResultVo.success().setData("rows")));
		assertEquals("本次请求成功", json.getJSONObject("head").getString("rtnMsg"));
		assertEquals(Responses.SUCCESS, json.getJSONObject("head").getString("rtnCode"));
		assertEquals("rows", json.getJSONObject("body").getString("result"));
		assertEquals("", json.getJSONObject("body").getString("body"));

		// illegal with a code reports that code as rtnCode but keeps its default message.
		assertEquals("非法请求", DfhResponseResultVo.illegal("100011").getHead().get("rtnMsg"));
		assertEquals("100011", DfhResponseResultVo.illegal("100011").getHead().get("rtnCode"));
		assertTrue(DfhResponseResultVo.success("100011").getBody().isEmpty());
	}

	@Test
	public void dfhFailureTakesJoinedMessagesAndFailureCode() {
		// Unlike illegal, failure with a code still reports Responses.FAILURE as rtnCode.
		DfhResponseResultVo result = DfhResponseResultVo.failure("100011").setMsg(errors("a", "b"));
		assertEquals("a, b", result.getHead().get("rtnMsg"));
		assertEquals(Responses.FAILURE, result.getHead().get("rtnCode"));
	}

	@Test
	public void dfhMainPrintsTheFailureJson() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally. That lets main's
		// printed JSON be parsed, and later tests keep the real stream even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			DfhResponseResultVo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		JSONObject json = JSON.parseObject(buffer.toString("UTF-8"));
		assertEquals("本次请求失败", json.getJSONObject("head").getString("rtnMsg"));
		assertEquals(Responses.FAILURE, json.getJSONObject("head").getString("rtnCode"));
	}

	@Test
	public void exceptionHandlersReturnFailureWithTheTextOnlyWhenAsked() {
		Exception e = new IllegalStateException("boom");
		// doReturn(true) copies the exception message into the exception field, while msg stays
		// the common failure text; doReturn() and doReturn(false) leave that field null.
		ResponseResultVo sent = ExceptionHandler.doCatch(e, LOG).doReturn(true);
		assertFalse(sent.getStatus());
		assertEquals(Responses.FAILURE, sent.getStatusCode());
		assertEquals(Responses.COMMON_FAILURE_MSG, sent.getMsg());
		assertEquals("boom", sent.getException());
		assertNull(ExceptionHandler.doCatch(e, LOG).doReturn().getException());

		DfhResponseResultVo dfh = DfhExceptionHandler.doCatch(e, LOG).doReturn(true);
		assertEquals(Responses.FAILURE, dfh.getHead().get("rtnCode"));
		assertEquals("boom", dfh.getException());
		assertNull(DfhExceptionHandler.doCatch(e, LOG).doReturn(false).getException());
	}
}
