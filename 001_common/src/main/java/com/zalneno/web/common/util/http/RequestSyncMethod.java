/*
 * Sends one HTTP request as soon as it is constructed and keeps the response for later reading.
 * The two constructors differ only in whether a context, which carries cookies, is passed to the
 * client. When a send fails, the error is wrapped in `RequestException` if there is no handler.
 * Otherwise the handler receives it with a null response, `response` stays null, and both readers
 * return null. `responseString` reads the body a single time.
 */
package com.zalneno.web.common.util.http;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RequestSyncMethod {
	
	private HttpRequestBase request;
	
	private CloseableHttpResponse response;
	
	private RequestExceptionHandler exceptionHandler;
	
	public RequestSyncMethod(CloseableHttpClient httpClient, HttpContext httpContext, 
									RequestExceptionHandler exceptionHandler, HttpRequestBase request) {

		this.request = request;
		this.exceptionHandler = exceptionHandler;
		
		try {
			response = httpClient.execute(request, httpContext);
		} catch (Exception e) {
			if (this.exceptionHandler == null) {
				throw new RequestException(e);
			} else {
				// The response is null here because execution never produced one.
				this.exceptionHandler.deal(e, request, null, false);
			}
		}
	}
	
	public RequestSyncMethod(CloseableHttpClient httpClient, RequestExceptionHandler exceptionHandler, HttpRequestBase request) {
		this.request = request;
		this.exceptionHandler = exceptionHandler;
		
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			if (this.exceptionHandler == null) {
				throw new RequestException(e);
			} else {
				this.exceptionHandler.deal(e, request, null, false);
			}
		}
	}
	
	public HttpResponse response() {
		return response;
	}
	
	public String responseString() {
		// A null response means execution failed and the handler let it pass, so null is returned.
		if (response != null) {
			HttpEntity entity = response.getEntity();
			try {
				// The body is decoded with the JVM default charset, not the charset the response
				// declares. A response without an entity gives null.
				return entity == null ? null : EntityUtils.toString(entity, Charset.defaultCharset());
			} catch (Exception e) {
				if (exceptionHandler == null) {
					throw new RequestException(e);
				} else {
					// Java passes this flag to `deal` by value, so the handler cannot change it,
					// and the response is closed once `deal` returns.
					boolean neverCloseResponse = false;
					exceptionHandler.deal(e, request, response, neverCloseResponse);
					try {
						if (!neverCloseResponse) {
							response.close();
						}
					} catch (IOException e1) {
					}
				}
			} finally {
				try {
					// This block closes the response only when there is no handler. In the handler
					// case, the error branch above does the closing.
					if (exceptionHandler == null) {
						response.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

}
