/*
 * Failure response expressed through the head map. The no-argument constructor sets rtnCode to
 * FAILURE and adds an empty "body" entry. The constructor that takes a code sets only the head. A
 * helper turns Spring validation errors into rtnMsg.
 */
package com.zalneno.web.common.action.dfh;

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
public class DfhFailResponseResultVo extends DfhResponseResultVo {

	private static final long serialVersionUID = 7008899892109540855L;

	public DfhFailResponseResultVo() {
		setHead("本次请求失败", Responses.FAILURE);
		// Only the no-argument constructor adds this entry; the constructor that takes a code
		// leaves the body map empty.
		setBody("body", "");
	}

	public DfhFailResponseResultVo(String statusCode) {
		setHead("本次请求失败", statusCode);
	}

	/**
	 * Joins each error's default message with ", " into rtnMsg and resets rtnCode to FAILURE. This
	 * replaces any code given at construction. For example, errors "a" and "b" give the head
	 * {rtnMsg: "a, b", rtnCode: "999999"}.
	 */
	public DfhResponseResultVo setMsg(BindingResult error) {
		List<String> errorMsgs = new ArrayList<String>();
		for (ObjectError oe : error.getAllErrors()) {
			errorMsgs.add(oe.getDefaultMessage());
		}
		StringBuilder sb = new StringBuilder();
		Joiner.on(", ").appendTo(sb, errorMsgs.iterator());
		return setHead(sb.toString(), Responses.FAILURE);
	}
}
