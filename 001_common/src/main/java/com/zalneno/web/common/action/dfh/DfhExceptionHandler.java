/*
 * Same flow as the plain exception handler, but it builds the head and body style of response.
 * doCatch logs the throwable, and doReturn optionally copies the throwable's message into the
 * exception field. If the head is missing, doReturn fills it with the shared failure message and
 * the FAILURE code.
 */
package com.zalneno.web.common.action.dfh;

import com.zalneno.web.common.Responses;

import org.apache.logging.log4j.Logger;

/**
 * 异常处理
 */
public final class DfhExceptionHandler {
	/**
	 * Created by the no-argument failure factory, so the head already holds "本次请求失败" and FAILURE.
	 */
	private DfhResponseResultVo rr = DfhResponseResultVo.failure();
	private Throwable e;

	private DfhExceptionHandler(Throwable e) {
		this.e = e;
	}

	private DfhExceptionHandler(Throwable e, Logger log) {
		this.e = e;
		log.error(e);
	}

	public static DfhExceptionHandler doCatch(Throwable e, Logger log) {
		return new DfhExceptionHandler(e, log);
	}

	public DfhResponseResultVo doReturn(boolean isSendExceptionMsg) {
		if (isSendExceptionMsg) {
			// A null message leaves exception null, and NON_EMPTY then omits it from the JSON.
			rr.setException(e.getMessage());
		}

		if (rr.getHead() == null) {
			rr.setHead(Responses.COMMON_FAILURE_MSG, Responses.FAILURE);
		}
		return rr;
	}
	
	public DfhResponseResultVo doReturn() {
		return doReturn(false);
	}
}
