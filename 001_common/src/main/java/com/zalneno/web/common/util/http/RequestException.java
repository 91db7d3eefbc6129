package com.zalneno.web.common.util.http;

/**
 * A request failure, thrown when no RequestExceptionHandler is set.
 */
public class RequestException extends RuntimeException {

	private static final long serialVersionUID = 2795404378427154283L;

	public RequestException(Throwable cause) {
		super(cause);
	}
}
