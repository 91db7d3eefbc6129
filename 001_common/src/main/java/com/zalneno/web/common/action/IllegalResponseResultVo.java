/*
 * Illegal-request response whose status is false. Its code is ILLEGAL by default, or the code the
 * caller passes; only that default differs from the failure type.
 */
package com.zalneno.web.common.action;

import com.zalneno.web.common.Responses;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Controller非法返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class IllegalResponseResultVo extends ResponseResultVo {

	private static final long serialVersionUID = 3766920813491662222L;

	public IllegalResponseResultVo() {
		status = false;
		statusCode = Responses.ILLEGAL;
	}

	public IllegalResponseResultVo(String statusCode) {
		status = false;
		this.statusCode = statusCode;
	}
}
