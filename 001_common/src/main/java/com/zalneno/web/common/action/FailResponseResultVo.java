/*
 * Failure response whose status is false. Its code is FAILURE unless the caller passes one. It
 * adds a helper that turns Spring validation errors into a single message.
 */
package com.zalneno.web.common.action;

import com.zalneno.web.common.Responses;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;

/**
 * Controller失败返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FailResponseResultVo extends ResponseResultVo {

	private static final long serialVersionUID = 7008899892109540855L;

	public FailResponseResultVo() {
		status = false;
		statusCode = Responses.FAILURE;
	}

	public FailResponseResultVo(String statusCode) {
		status = false;
		this.statusCode = statusCode;
	}

	/**
	 * Joins the default message of every error, in order, with ", " and stores the result as msg.
	 * For example, errors "name empty" and "age invalid" give "name empty, age invalid". No errors
	 * gives an empty string, which NON_EMPTY keeps out of the JSON.
	 */
	public ResponseResultVo setMsg(BindingResult error) {
		List<String> errorMsgs = new ArrayList<String>();
		for (ObjectError oe : error.getAllErrors()) {
			errorMsgs.add(oe.getDefaultMessage());
		}
		StringBuilder sb = new StringBuilder();
		Joiner.on(", ").appendTo(sb, errorMsgs.iterator());
		return setMsg(sb.toString());
	}
}
