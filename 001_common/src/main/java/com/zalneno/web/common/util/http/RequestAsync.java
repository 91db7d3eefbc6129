/*
 * Sends HTTP requests through one asynchronous client, which is built and started once when the
 * class loads and is shared by all instances. GET and DELETE append the collected parameters to
 * the URI's query string. POST and PUT encode them as a JSON or form body, depending on the
 * request body MIME type. Every method then goes through wrapMethod, which applies the common
 * settings and a cookie-carrying context and passes the request to RequestAsyncMethod, which
 * submits it at once. The overloads without a callback return that handle for blocking reads;
 * those with a callback return nothing and leave the result to the callback.
 */
package com.zalneno.web.common.util.http;

import com.zalneno.web.common.util.json.JsonHandler;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public final class RequestAsync extends AbstractRequest<RequestAsync> {

    /**
     * Shared by every instance and thread; it is started once in the static block below, before
     * any request can be executed on it.
     */
    private static CloseableHttpAsyncClient httpClient;

    static {
        SSLContext sslContext = null;
        try {
            sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(null, new TrustStrategy() {
                        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // defer to the default trust managers for certificate validation
                            return false;
                        }
                    })
                    .build();
            httpClient = HttpAsyncClients.custom().setSSLContext(sslContext).build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            // If the SSL context cannot be built, the client falls back to the library's default
            // SSL setup, so the class still loads.
            httpClient = HttpAsyncClients.custom().build();
        }
        // Starting the client here, once, lets every instance use it without checking whether it
        // is running.
        httpClient.start();
    }

    protected RequestAsync(RequestGlobalConfig globalConfig) {
        super(globalConfig);
    }

    /**
     * The context is created on the first call and kept in the field, so later requests from this
     * instance share it and this instance's cookie store.
     */
    private RequestAsyncMethod wrapMethod(HttpRequestBase method, FutureCallback<HttpResponse> responseHandler) {
        setMethod(method);
        if (httpContext == null) {
            HttpClientContext hcc = HttpClientContext.create();
            hcc.setCookieStore(httpCookies);
            httpContext = hcc;
        }
        // The handle's constructor submits the request, so it is already in flight when this
        // returns.
        return new RequestAsyncMethod(httpClient, httpContext, exceptionHandler, method, responseHandler);
    }

    public RequestAsyncMethod get(String uri) {
        URI uri_ = URI.create(uri);
        // Params are encoded on every call and never cleared, so reusing one instance for several
        // calls sends the same params each time.
        if (MapUtils.isNotEmpty(params)) {
            if (StringUtils.isNotBlank(uri_.getRawQuery())) {
                uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
            } else {
                uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
            }
        }
        uri_ = URI.create(uri);

        HttpGet method = new HttpGet(uri);
        return wrapMethod(method, null);
    }

    public RequestAsyncMethod post(String uri) {
        HttpPost method = new HttpPost(uri);
        if (MapUtils.isNotEmpty(params)) {
            // A JSON type gets the params serialized as one JSON string, and a form type gets them
            // URL-encoded in the body type's charset; any other MIME type leaves the entity null,
            // so no body is sent.
            String mimeType = httpRequestBodyType.getMimeType();
            HttpEntity entity = null;
            if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
                entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
            } else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
                entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
            }
            method.setEntity(entity);
        }
        return wrapMethod(method, null);
    }

    /**
     * Builds its body exactly as post does, from the same params and body type.
     */
    public RequestAsyncMethod put(String uri) {
        HttpPut method = new HttpPut(uri);
        if (MapUtils.isNotEmpty(params)) {
            String mimeType = httpRequestBodyType.getMimeType();
            HttpEntity entity = null;
            if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
                entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
            } else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
                entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
            }
            method.setEntity(entity);
        }
        return wrapMethod(method, null);
    }

    /**
     * Parameters go into the query string as in get, since no body is built for DELETE.
     */
    public RequestAsyncMethod delete(String uri) {
        URI uri_ = URI.create(uri);
        if (MapUtils.isNotEmpty(params)) {
            if (StringUtils.isNotBlank(uri_.getRawQuery())) {
                uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
            } else {
                uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
            }
        }
        uri_ = URI.create(uri);

        HttpDelete method = new HttpDelete(uri);
        return wrapMethod(method, null);
    }

    /**
     * Builds the URI as get(String) does, but the returned handle is dropped: the request still
     * runs, and only the callback sees its outcome.
     */
    public void get(String uri, FutureCallback<HttpResponse> responseHandler) {
        URI uri_ = URI.create(uri);
        if (MapUtils.isNotEmpty(params)) {
            if (StringUtils.isNotBlank(uri_.getRawQuery())) {
                uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
            } else {
                uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
            }
        }
        uri_ = URI.create(uri);

        HttpGet method = new HttpGet(uri);
        wrapMethod(method, responseHandler);
    }

    public void post(String uri, FutureCallback<HttpResponse> responseHandler) {
        HttpPost method = new HttpPost(uri);
        if (MapUtils.isNotEmpty(params)) {
            String mimeType = httpRequestBodyType.getMimeType();
            HttpEntity entity = null;
            if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
                entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
            } else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
                entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
            }
            method.setEntity(entity);
        }
        wrapMethod(method, responseHandler);
    }

    public void put(String uri, FutureCallback<HttpResponse> responseHandler) {
        HttpPut method = new HttpPut(uri);
        if (MapUtils.isNotEmpty(params)) {
            String mimeType = httpRequestBodyType.getMimeType();
            HttpEntity entity = null;
            if (StringUtils.equals(mimeType, ContentType.APPLICATION_JSON.getMimeType())) {
                entity = new NStringEntity(JsonHandler.toJson(params), httpRequestBodyType);
            } else if (StringUtils.equals(mimeType, ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                List<NameValuePair> parameters = RequestUtil.transformRequestParamToList(params);
                entity = new UrlEncodedFormEntity(parameters, httpRequestBodyType.getCharset());
            }
            method.setEntity(entity);
        }
        wrapMethod(method, responseHandler);
    }

    /**
     * Query-string parameters as in delete(String); the result goes only to the callback.
     */
    public void delete(String uri, FutureCallback<HttpResponse> responseHandler) {
        URI uri_ = URI.create(uri);
        if (MapUtils.isNotEmpty(params)) {
            if (StringUtils.isNotBlank(uri_.getRawQuery())) {
                uri = uri + "&" + RequestUtil.transformRequestParamToString(params);
            } else {
                uri = uri + "?" + RequestUtil.transformRequestParamToString(params);
            }
        }
        uri_ = URI.create(uri);

        HttpDelete method = new HttpDelete(uri);
        wrapMethod(method, responseHandler);
    }

}
