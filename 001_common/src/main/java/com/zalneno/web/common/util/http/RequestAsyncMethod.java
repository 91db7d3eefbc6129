/*
 * Wraps one submitted exchange. The constructor hands the request to the async client at once, and
 * the two accessors block on the resulting Future. Failures go to the exception handler when one
 * is set, and null is returned; otherwise they are thrown as RequestException.
 */
package com.zalneno.web.common.util.http;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RequestAsyncMethod {

    private HttpRequestBase request;
    private Future<HttpResponse> response;
    private RequestExceptionHandler exceptionHandler;

    public RequestAsyncMethod(CloseableHttpAsyncClient httpClient, HttpContext httpContext, RequestExceptionHandler exceptionHandler, HttpRequestBase request, FutureCallback<HttpResponse> responseHandler) {
        this.request = request;
        this.exceptionHandler = exceptionHandler;
        // When a callback is given, the client also reports the outcome to it; the Future stays
        // readable either way.
        this.response = httpClient.execute(request, httpContext, responseHandler);
    }

    public HttpResponse response() {
        if (response != null) {
            try {
                // Blocks until the exchange completes; repeated calls read the same Future and
                // return the same response without resending.
                return this.response.get();
            } catch (InterruptedException | ExecutionException e) {
                if (exceptionHandler == null) {
                    throw new RequestException(e);
                }
                exceptionHandler.deal(e, request, null, false);
                return null;
            }
        }
        return null;
    }

    /**
     * The JVM default charset is used only when the entity declares none. A response without an
     * entity has no body and gives null.
     */
    public String responseString() {
        // With a handler set, response() returns null after handling a failure, and this method
        // then returns null too.
        HttpResponse response_ = this.response();
        if (response_ != null) {
            HttpEntity entity = response_.getEntity();
            try {
                return entity == null ? null : EntityUtils.toString(entity, Charset.defaultCharset());
            } catch (Exception e) {
                if (exceptionHandler == null) {
                    throw new RequestException(e);
                }
                boolean neverCloseResponse = false;
                exceptionHandler.deal(e, request, response_, neverCloseResponse);
                try {
                    // With a handler set, the response is closed here after the handler runs, when
                    // it is a closeable response.
                    if (!neverCloseResponse && CloseableHttpResponse.class.isAssignableFrom(response_.getClass())) {
                        ((CloseableHttpResponse) response_).close();
                    }
                } catch (IOException ie) {
                    // ignore
                }
            } finally {
                try {
                    // Without a handler, the response is closed here on success as well as on
                    // failure; with a handler, it is left open on success.
                    if (exceptionHandler == null && CloseableHttpResponse.class.isAssignableFrom(response_.getClass())) {
                        ((CloseableHttpResponse) response_).close();
                    }
                } catch (IOException ie) {
                    // ignore
                }
            }
        }
        return null;
    }

}
