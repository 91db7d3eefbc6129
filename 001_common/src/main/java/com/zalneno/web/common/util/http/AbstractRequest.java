/*
 * Holds the per-request settings that the concrete request types share: request config, protocol
 * version, headers, cookies, body content types, an optional exception handler and parameters. The
 * constructor seeds every field from a global config, and the fluent setters then change only this
 * instance. A subclass builds an Apache HttpClient method from the collected parameters and calls
 * setMethod to stamp config, version and headers onto it.
 */
package com.zalneno.web.common.util.http;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

/**
 * T is the concrete subclass itself, so each setter can return it for chaining; the unchecked (T)
 * this cast is correct only when a subclass names itself as T, as RequestAsync does.
 */
public abstract class AbstractRequest<T extends AbstractRequest<?>> {

    protected RequestConfig config;
    protected ProtocolVersion httpVersion;
    protected Map<String, String> httpRequestHeaders = new LinkedHashMap<>();
    protected CookieStore httpCookies = new BasicCookieStore();

    protected ContentType httpRequestBodyType;
    protected ContentType httpResponseBodyType;
    protected HttpContext httpContext;

    protected RequestExceptionHandler exceptionHandler;

    protected final Map<String, Object> params = new LinkedHashMap<String, Object>();

    protected AbstractRequest(RequestGlobalConfig globalConfig) {
        config = globalConfig.getGlobalConfig();
        httpVersion = globalConfig.getGlobalHttpVersion();
        // The global headers are copied into this instance's own map, so adding headers here
        // leaves the global map unchanged.
        httpRequestHeaders.putAll(globalConfig.getGlobalHttpRequestHeaders());
        httpRequestBodyType = globalConfig.getGlobalHttpRequestBodyType();
        httpResponseBodyType = globalConfig.getGlobalHttpResponseBodyType();
        exceptionHandler = globalConfig.getGlobalExceptionHandler();
        // Cookies go one by one into this request's own store, so cookies later added to it stay
        // out of the global store.
        List<Cookie> cookies = globalConfig.getGlobalHttpCookies().getCookies();
        for (Cookie cookie : cookies) {
            httpCookies.addCookie(cookie);
        }
    }

    public T setConfig(RequestConfig config) {
        if (config != null) {
            this.config = config;
        }
        return (T) this;
    }

    public T setHttpVersion(ProtocolVersion httpVersion) {
        if (httpVersion != null) {
            this.httpVersion = httpVersion;
        }
        return (T) this;
    }

    /**
     * Replaces the whole map, global headers included; null or empty input leaves no headers, and
     * unlike the add methods, blank keys and null values are not filtered out.
     */
    public T setHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
        this.httpRequestHeaders = new LinkedHashMap<String, String>();
        if (httpRequestHeaders != null && MapUtils.isNotEmpty(httpRequestHeaders)) {
            this.httpRequestHeaders.putAll(httpRequestHeaders);
        }
        return (T) this;
    }

    public T addHttpRequestHeader(String key, String value) {
        // A blank key or null value is ignored silently; adding "X-A" twice keeps the last value
        // in its first position.
        if (StringUtils.isNotBlank(key) && value != null) {
            httpRequestHeaders.put(key, value);
        }
        return (T) this;
    }

    public T addHttpRequestHeaders(Map<String, String> httpRequestHeaders) {
        if (MapUtils.isNotEmpty(httpRequestHeaders)) {
            for (Map.Entry<String, String> entry : httpRequestHeaders.entrySet()) {
                addHttpRequestHeader(entry.getKey(), entry.getValue());
            }
        }
        return (T) this;
    }

    public T addHttpRequestParam(String key, Object value) {
        // Pairs with a blank key or a null value are skipped; a repeated key overwrites the
        // earlier value.
        if (StringUtils.isNotBlank(key) && value != null) {
            params.put(key, value);
        }
        return (T) this;
    }

    public T addHttpRequestParams(Map<String, Object> httpRequestParams) {
        if (MapUtils.isNotEmpty(httpRequestParams)) {
            for (Map.Entry<String, Object> entry : httpRequestParams.entrySet()) {
                addHttpRequestParam(entry.getKey(), entry.getValue());
            }
        }
        return (T) this;
    }

    public T addScityCnHttpCookie(String name, String value) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setPath("/");
            cookie.setDomain(".portal.example");
            httpCookies.addCookie(cookie);
        }
        return (T) this;
    }

    /**
     * Path, domain and expiry date are used as given and may be null; only a blank name or value
     * stops the cookie being added.
     */
    public T addHttpCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setPath(path);
            cookie.setDomain(domain);
            cookie.setSecure(secure);
            cookie.setExpiryDate(expiryDate);
            httpCookies.addCookie(cookie);
        }
        return (T) this;
    }

    public T setHttpRequestBodyType(ContentType httpRequestBodyType) {
        if (httpRequestBodyType != null) {
            this.httpRequestBodyType = httpRequestBodyType;
        }
        return (T) this;
    }

    public T setHttpResponseBodyType(ContentType httpResponseBodyType) {
        if (httpResponseBodyType != null) {
            this.httpResponseBodyType = httpResponseBodyType;
        }
        return (T) this;
    }

    /**
     * Unlike the other setters, null is accepted and clears the handler, so failures are then
     * thrown as RequestException.
     */
    public T setExceptionHanlder(RequestExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        return (T) this;
    }

    /**
     * When a context is set here, wrapMethod uses it as given and does not attach this request's
     * cookie store to it.
     */
    public T setLocalContext(HttpContext localContext) {
        this.httpContext = localContext;
        return (T) this;
    }

    public CookieStore getCookieStore() {
        return this.httpCookies;
    }

    protected void setMethod(HttpRequestBase request) {
        request.setConfig(config);
        request.setProtocolVersion(httpVersion);
        // Accept and Content-Type are set before the custom headers, so a custom header of the
        // same name replaces them; the default JSON type gives "application/json; charset=UTF-8".
        request.setHeader("Accept", httpResponseBodyType.toString());
        if (request instanceof HttpPost || request instanceof HttpPut) {
            request.setHeader("Content-Type", httpRequestBodyType.toString());
        }
        for (Map.Entry<String, String> header : httpRequestHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
    }

}
