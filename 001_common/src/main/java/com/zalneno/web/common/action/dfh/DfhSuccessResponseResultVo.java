/*
 * Success response whose head holds "本次请求成功" together with SUCCESS, or with the code the caller
 * passes. Only the no-argument form adds an empty "body" entry.
 */
package com.zalneno.web.common.action.dfh;

import com.zalneno.web.common.Responses;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Controller成功返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DfhSuccessResponseResultVo extends DfhResponseResultVo {

	private static final long serialVersionUID = -2595312604963880006L;

	public DfhSuccessResponseResultVo() {
		setHead("本次请求成功", Responses.SUCCESS);
		setBody("body", "");
	}

	public DfhSuccessResponseResultVo(String statusCode) {
		setHead("本次请求成功", statusCode);
	}
}
