/*
 * Response object with a head map for rtnMsg and rtnCode and a body map for payload entries. It
 * also carries attach, exception, httpCode and redirectUrl, and Jackson omits null or empty
 * values. The static factories return success, failure or illegal subtypes whose constructors fill
 * the head. setData writes into the body map rather than into a field of its own.
 */
package com.zalneno.web.common.action.dfh;

import com.zalneno.web.common.util.json.JsonHandler;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DfhResponseResultVo implements Serializable {

	private static final long serialVersionUID = -6027336485292233109L;

	/**
	 * 响应头，含返回消息及返回码
	 */
	protected Map<String, Object> head = new HashMap<>();

	/**
	 * 响应体
	 */
	protected Map<String, Object> body = new HashMap<>();

	/**
	 * 业务扩展对象
	 */
	protected Object attach;

	/**
	 * 异常信息
	 */
	protected Object exception;

	/**
	 * 请求后HTTP状态
	 */
	protected Integer httpCode;

	/**
	 * 重定向地址
	 */
	protected String redirectUrl;

	public Map<String, Object> getHead() {
		return this.head;
	}

	public Map<String, Object> getBody() {
		return this.body;
	}

	/**
	 * Replaces the whole map. A later setHead(rtnMsg, rtnCode) writes into the replacement, so
	 * passing null here makes that call throw NullPointerException.
	 */
	public void setHead(Map<String, Object> head) {
		this.head = head;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	/**
	 * Overwrites both keys on each call, so the last call wins.
	 */
	public DfhResponseResultVo setHead(String rtnMsg, String rtnCode) {
		head.put("rtnMsg", rtnMsg);
		head.put("rtnCode", rtnCode);
		return this;
	}

	/**
	 * Puts one entry into the body; an existing value under the same key is overwritten.
	 */
	public void setBody(String key, Object result) {
		body.put(key, result);
	}

	public static DfhSuccessResponseResultVo success() {
		return new DfhSuccessResponseResultVo();
	}

	public static DfhSuccessResponseResultVo success(String statusCode) {
		return new DfhSuccessResponseResultVo(statusCode);
	}

	public static DfhFailResponseResultVo failure() {
		return new DfhFailResponseResultVo();
	}

	public static DfhFailResponseResultVo failure(String statusCode) {
		return new DfhFailResponseResultVo(statusCode);
	}

	public static DfhIllegalResponseResultVo illegal() {
		return new DfhIllegalResponseResultVo();
	}

	public static DfhIllegalResponseResultVo illegal(String statusCode) {
		return new DfhIllegalResponseResultVo(statusCode);
	}

	public Object getAttach() {
		return attach;
	}

	/**
	 * Stores the value under the key "result" in the body. For example, success().setData(x)
	 * yields body {body: "", result: x}, because the no-argument constructor has already added
	 * "body".
	 */
	public DfhResponseResultVo setData(Object data) {
		this.body.put("result", data);
		return this;
	}

	public DfhResponseResultVo setAttach(Object attach) {
		this.attach = attach;
		return this;
	}

	public Object getException() {
		return exception;
	}

	public DfhResponseResultVo setException(Object exception) {
		this.exception = exception;
		return this;
	}

	public Integer getHttpCode() {
		return httpCode;
	}

	public DfhResponseResultVo setHttpCode(Integer httpCode) {
		this.httpCode = httpCode;
		return this;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public DfhResponseResultVo setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}

	/**
	 * Prints the JSON form of a default failure response.
	 */
	public static void main(String[] args) {
		System.out.println(JsonHandler.toJson(failure()));
	}
}
