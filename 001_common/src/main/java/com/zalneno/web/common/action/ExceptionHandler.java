/*
 * Turns a caught throwable into a failure response. doCatch logs the throwable and creates the
 * handler. doReturn then optionally copies the throwable's message into the exception field and
 * fills a default message if none is set.
 */
package com.zalneno.web.common.action;

import com.zalneno.web.common.Responses;

import org.apache.logging.log4j.Logger;

/**
 * 异常处理
 */
public final class ExceptionHandler {
	/**
	 * A fresh failure response for each handler, so its code starts as FAILURE.
	 */
	private ResponseResultVo rr = ResponseResultVo.failure();
	private Throwable e;

	private ExceptionHandler(Throwable e) {
		this.e = e;
	}

	private ExceptionHandler(Throwable e, Logger log) {
		this.e = e;
		log.error(e);
	}

	public static ExceptionHandler doCatch(Throwable e, Logger log) {
		return new ExceptionHandler(e, log);
	}

	public ResponseResultVo doReturn(boolean isSendExceptionMsg) {
		if (isSendExceptionMsg) {
			rr.setException(e.getMessage());
		}

		if (rr.getMsg() == null) {
			rr.setMsg(Responses.COMMON_FAILURE_MSG);
		}
		return rr;
	}
	
	public ResponseResultVo doReturn() {
		return doReturn(false);
	}
}
