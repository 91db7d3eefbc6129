/*
 * Illegal-request response whose head holds "非法请求" together with ILLEGAL, or with the code the
 * caller passes.
 */
package com.zalneno.web.common.action.dfh;

import com.zalneno.web.common.Responses;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Controller非法返回对象
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DfhIllegalResponseResultVo extends DfhResponseResultVo {

	private static final long serialVersionUID = 3766920813491662222L;

	public DfhIllegalResponseResultVo() {
		setHead("非法请求", Responses.ILLEGAL);
	}

	public DfhIllegalResponseResultVo(String statusCode) {
		setHead("非法请求", statusCode);
	}
}
