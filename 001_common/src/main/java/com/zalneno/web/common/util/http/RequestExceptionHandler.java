/*
 * Receives request failures; the response argument is null when the failure happened before any
 * response arrived.
 */
package com.zalneno.web.common.util.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface RequestExceptionHandler {

    public void deal(Throwable exception, HttpRequestBase request, HttpResponse response, boolean neverCloseResponse);

}
