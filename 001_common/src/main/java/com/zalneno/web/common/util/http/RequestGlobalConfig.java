/*
 * Holds the defaults that each new request copies at construction: timeouts and proxy, protocol
 * version, headers, cookies, body content types and an exception handler. The RequestConfig
 * builder is kept instead of a built config, so setHttpProxy edits it in place and each
 * getGlobalConfig call builds a fresh RequestConfig. Setters ignore null or blank input and return
 * this for chaining.
 */
package com.zalneno.web.common.util.http;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class RequestGlobalConfig {

    private Map<String, String> globalHttpRequestHeaders;
    private CookieStore globalHttpCookies;
    private ProtocolVersion globalHttpVersion;
    /**
     * A builder passed to config() is stored by reference, so the caller's later changes to it
     * show up in requests created afterwards.
     */
    private RequestConfig.Builder globalConfig;
    private ContentType globalHttpRequestBodyType;
    private ContentType globalHttpResponseBodyType;
    private RequestExceptionHandler globalExceptionHandler;

    /**
     * Instances come only from defaultConfig or config, so every field below except the handler is
     * non-null.
     */
    private RequestGlobalConfig() {
    }

    public static RequestGlobalConfig defaultConfig() {
        RequestGlobalConfig rc = new RequestGlobalConfig();
        // Connection-request, connect and socket timeouts are each 10000 milliseconds; HTTP/1.1
        // and JSON for both bodies complete the defaults, with no exception handler.
        rc.globalConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(10000).setConnectTimeout(10000).setSocketTimeout(10000);
        rc.globalHttpVersion = HttpVersion.HTTP_1_1;
        rc.globalHttpRequestHeaders = new LinkedHashMap<String, String>();
        rc.globalHttpCookies = new BasicCookieStore();
        rc.globalHttpRequestBodyType = ContentType.APPLICATION_JSON;
        rc.globalHttpResponseBodyType = ContentType.APPLICATION_JSON;
        return rc;
    }

    public static RequestGlobalConfig config(RequestConfig.Builder globalConfigBuilder) {
        // Starts from the defaults and swaps in only the builder; a null builder keeps the 10000
        // ms timeouts.
        RequestGlobalConfig rc = RequestGlobalConfig.defaultConfig();
        if (globalConfigBuilder != null) {
            rc.globalConfig = globalConfigBuilder;
        }
        return rc;
    }

    public RequestGlobalConfig setHttpProxy(HttpHost proxyHost) {
        if (proxyHost != null) {
            // Sets the proxy on the stored builder, so it applies to requests created after this
            // call but not to those already created.
            this.globalConfig.setProxy(proxyHost);
        }
        return this;
    }

    public RequestGlobalConfig setHttpVersion(ProtocolVersion globalHttpVersion) {
        if (globalHttpVersion != null) {
            this.globalHttpVersion = globalHttpVersion;
        }
        return this;
    }

    public RequestGlobalConfig setHttpRequestBodyType(ContentType globalHttpRequestBodyType) {
        if (globalHttpRequestBodyType != null) {
            this.globalHttpRequestBodyType = globalHttpRequestBodyType;
        }
        return this;
    }

    public RequestGlobalConfig setHttpResponseBodyType(ContentType globalHttpResponseBodyType) {
        if (globalHttpResponseBodyType != null) {
            this.globalHttpResponseBodyType = globalHttpResponseBodyType;
        }
        return this;
    }

    public RequestGlobalConfig setExceptionHandler(RequestExceptionHandler globalExceptionHandler) {
        // A null handler is ignored, so the global handler cannot be cleared here once set; a
        // request can still clear its own copy.
        if (globalExceptionHandler != null) {
            this.globalExceptionHandler = globalExceptionHandler;
        }
        return this;
    }

    public RequestGlobalConfig addHttpRequestHeader(String key, String value) {
        // Same rule as on requests: blank keys and null values are skipped, and a repeated key
        // replaces the earlier value.
        if (StringUtils.isNotBlank(key) && value != null) {
            this.globalHttpRequestHeaders.put(key, value);
        }
        return this;
    }

    public RequestGlobalConfig addHttpRequestHeaders(Map<String, String> globalHttpRequestHeaders) {
        if (MapUtils.isNotEmpty(globalHttpRequestHeaders)) {
            for (Map.Entry<String, String> entry : globalHttpRequestHeaders.entrySet()) {
                this.addHttpRequestHeader(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public RequestGlobalConfig addScityCnHttpCookie(String name, String value) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setPath("/");
            cookie.setDomain(".portal.example");
            this.globalHttpCookies.addCookie(cookie);
        }
        return this;
    }

    public RequestGlobalConfig addHttpCookie(String name, String value, String path, String domain, boolean secure, Date expiryDate) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setPath(path);
            cookie.setDomain(domain);
            cookie.setSecure(secure);
            cookie.setExpiryDate(expiryDate);
            this.globalHttpCookies.addCookie(cookie);
        }
        return this;
    }

    public RequestConfig getGlobalConfig() {
        // Builds a new RequestConfig on each call from the builder's state at that moment.
        return globalConfig.build();
    }

    public ProtocolVersion getGlobalHttpVersion() {
        return globalHttpVersion;
    }

    public Map<String, String> getGlobalHttpRequestHeaders() {
        // Returns the live map; requests copy it, so later global changes do not reach them.
        return globalHttpRequestHeaders;
    }

    public ContentType getGlobalHttpRequestBodyType() {
        return globalHttpRequestBodyType;
    }

    public ContentType getGlobalHttpResponseBodyType() {
        return globalHttpResponseBodyType;
    }

    public RequestExceptionHandler getGlobalExceptionHandler() {
        return globalExceptionHandler;
    }

    public CookieStore getGlobalHttpCookies() {
        // Returns the live store; requests copy its cookies one by one into a store of their own.
        return globalHttpCookies;
    }

}
