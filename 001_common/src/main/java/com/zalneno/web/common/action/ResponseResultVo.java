/*
 * Base response object that controllers return and Jackson serializes, leaving out null or empty
 * fields. The static factories create success, failure or illegal subtypes, whose constructors
 * preset status and statusCode. Callers then chain setters, each of which returns this, to add
 * msg, data, attach, exception, httpCode or redirectUrl.
 */
package com.zalneno.web.common.action;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Controller返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ResponseResultVo implements Serializable {

	private static final long serialVersionUID = -6027336485292233109L;

	/**
	 * 请求状态、状态码及消息
	 */
	protected boolean status;
	/**
	 * Either a code from Responses preset by a subtype, or a code passed to a factory or to
	 * setStatusCode.
	 */
	protected String statusCode;
	protected String msg;

	/**
	 * 请求响应对象
	 */
	protected Object data;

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

	/**
	 * The factories return the concrete subtype, so a subtype-only helper such as
	 * setMsg(BindingResult) can be called directly on failure().
	 */
	public static SuccessResponseResultVo success() {
		return new SuccessResponseResultVo();
	}

	public static SuccessResponseResultVo success(String statusCode) {
		return new SuccessResponseResultVo(statusCode);
	}

	public static FailResponseResultVo failure() {
		return new FailResponseResultVo();
	}

	public static FailResponseResultVo failure(String statusCode) {
		return new FailResponseResultVo(statusCode);
	}
	
	public static IllegalResponseResultVo illegal() {
		return new IllegalResponseResultVo();
	}
	
	public static IllegalResponseResultVo illegal(String statusCode) {
		return new IllegalResponseResultVo(statusCode);
	}

	public boolean getStatus() {
		return status;
	}

	/**
	 * Protected, unlike the other setters, so outside code cannot flip status; it is fixed by
	 * which subtype was created.
	 */
	protected void setStatus(boolean status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Returns the base type, so chaining past this call loses access to subtype-only methods.
	 */
	public ResponseResultVo setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public Object getData() {
		return data;
	}

	public ResponseResultVo setData(Object data) {
		this.data = data;
		return this;
	}

	public Object getAttach() {
		return attach;
	}

	public ResponseResultVo setAttach(Object attach) {
		this.attach = attach;
		return this;
	}

	public Object getException() {
		return exception;
	}

	public ResponseResultVo setException(Object exception) {
		this.exception = exception;
		return this;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public ResponseResultVo setStatusCode(String statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	public Integer getHttpCode() {
		return httpCode;
	}

	public ResponseResultVo setHttpCode(Integer httpCode) {
		this.httpCode = httpCode;
		return this;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public ResponseResultVo setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}
}
