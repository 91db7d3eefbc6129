/*
 * Success response whose status is true. Its code is SUCCESS by default, or the code the caller
 * passes.
 */
package com.zalneno.web.common.action;

import com.zalneno.web.common.Responses;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Controller成功返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SuccessResponseResultVo extends ResponseResultVo {

	private static final long serialVersionUID = -2595312604963880006L;

	public SuccessResponseResultVo() {
		status = true;
		statusCode = Responses.SUCCESS;
	}

	public SuccessResponseResultVo(String statusCode) {
		status = true;
		this.statusCode = statusCode;
	}
}
