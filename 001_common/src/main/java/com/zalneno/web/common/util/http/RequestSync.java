/*
 * Builds synchronous HTTP GET, POST, PUT and DELETE requests and runs them at once through one
 * client shared by every instance. The verb methods read the inherited `params` and
 * `httpRequestBodyType` at call time, so these must be set before the verb is called. GET and
 * DELETE add the params to the query string, while POST and PUT encode them as a JSON or form
 * body. Each verb passes its request to `wrapMethod`, which records it, sets up the cookie-aware
 * context on first use, and builds a `RequestSyncMethod` whose constructor sends the request.
 */
package com.zalneno.web.common.util.http;

import com.zalneno.web.common.util.json.JsonHandler;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.ssl.SSLContextBuilder;

public class RequestSync extends AbstractRequest<RequestSync> {

	/**
	 * Built once when the class loads and shared by all instances, so connection settings apply to
	 * every request made through this class.
	 */
	private static CloseableHttpClient httpClient;
	
	static {
		SSLContext sslContext = null;
		try {
			// default trust store, certificates are verified
			sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();
			httpClient = HttpClients.custom().setSSLContext(sslContext).build();
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			// If the SSL context cannot be built, the client falls back to the builder's default
			// settings instead of leaving the field null.
			httpClient = HttpClients.custom().build();
		}
	}
	
	protected RequestSync(RequestGlobalConfig globalConfig) {
		super(globalConfig);
	}
	
	private RequestSyncMethod wrapMethod(HttpRequestBase method) {
		setMethod(method);
		// The context is created on the first request and then reused, so cookies set by one
		// response are sent on later requests from the same instance.
		if (httpContext == null) {
			HttpClientContext hcc = HttpClientContext.create();
			hcc.setCookieStore(httpCookies);
			httpContext = hcc;
		}
		// The constructor runs the request right away, so the caller gets back an already-executed
		// call.
		return new RequestSyncMethod(httpClient, httpContext, exceptionHandler, method);
	}
	
	public RequestSyncMethod get(String uri) {
		URI uri_ = URI.create(uri);
		if (MapUtils.isNotEmpty(params)) {
			if (StringUtils.isNotBlank(uri_.getRawQuery())) {
				uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
			} else {
				uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
			}
		}
		uri_ = URI.create(uri);
		HttpGet method = new HttpGet(uri_);
		return wrapMethod(method);
	}
	
	public RequestSyncMethod post(String uri) {
		HttpPost method = new HttpPost(uri);
		if (MapUtils.isNotEmpty(params)) {
			// `httpRequestBodyType` must be non-null whenever params are present.
			String mimeType = httpRequestBodyType.getMimeType();
			HttpEntity entity = null;
			// Only JSON and form-urlencoded produce a body; any other MIME type leaves `entity`
			// null, and the request is sent without one.
			if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
				entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
			} else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
				List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
				// The form encoding uses the charset carried by the configured content type.
				entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
			}
			method.setEntity(entity);
		}
		return wrapMethod(method);
	}
	
	public RequestSyncMethod put(String uri) {
		HttpPut method = new HttpPut(uri);
		if (MapUtils.isNotEmpty(params)) {
			String mimeType = httpRequestBodyType.getMimeType();
			HttpEntity entity = null;
			// Uses the same body encoding rules as `post`.
			if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
				entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
			} else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
				List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
				entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
			}
			method.setEntity(entity);
		}
		return wrapMethod(method);
	}
	
	public RequestSyncMethod delete(String uri) {
		URI uri_ = URI.create(uri);
		// Same query building as get.
		if (MapUtils.isNotEmpty(params)) {
			if (StringUtils.isNotBlank(uri_.getRawQuery())) {
				uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
			} else {
				uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
			}
		}
		uri_ = URI.create(uri);
		HttpDelete method = new HttpDelete(uri);
		return wrapMethod(method);
	}

}
