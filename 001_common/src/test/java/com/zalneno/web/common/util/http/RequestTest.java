/*
 * Runs the Request builder against an in-process JDK HttpServer on a random loopback port. The
 * /echo context replies with JSON describing what it received (method, raw query, several headers
 * and the body), so each test checks what Request actually sent; /empty replies 204 with no body.
 * Tests start from sync() or async(), add params, headers or cookies, then call get, post, put or
 * delete and read responseString, or pass a FutureCallback. A handler set with setExceptionHanlder
 * receives failures that would otherwise surface as RequestException.
 */
package com.zalneno.web.common.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync and async requests against a local echo server.
 */
public class RequestTest {

	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[4096];
				// The whole body is read before replying, even when it spans several reads; read
				// returns -1 at the end, which stops the loop.
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			Map<String, Object> echo = new LinkedHashMap<String, Object>();
			echo.put("method", exchange.getRequestMethod());
			echo.put("query", exchange.getRequestURI().getRawQuery());
			echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
			echo.put("accept", exchange.getRequestHeaders().getFirst("Accept"));
			echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
			echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
			echo.put("body", body.toString("UTF-8"));
			// The Content-Length sent is the exact byte count of the UTF-8 JSON.
			byte[] out = JSON.toJSONString(echo).getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			// A length of -1 tells HttpServer that no body follows, which matches status 204.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Binds a free port and closes it on return, so the URL points at a port with no listener and
	 * the connection is refused.
	 */
	private static String refusedUrl() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void syncGetAppendsParamsAndSendsHeadersAndCookies() {
		// The int array {3, 4} gives two id pairs, and the params are joined to the existing a=1
		// with & instead of a second question mark.
		JSONObject echo = JSON.parseObject(Request.sync().addHttpRequestParam("b", 2).addHttpRequestParam("id", new int[] { 3, 4 })
				.addHttpRequestHeader("X-Token", "t1").addHttpCookie("sid", "abc", "/", "127.0.0.1", false, null)
				.get(url + "?a=1").responseString());
		assertEquals("GET", echo.getString("method"));
		assertEquals("a=1&b=2&id=3&id=4", echo.getString("query"));
		// Accept is expected to default to UTF-8 JSON although the test sets none; the cookie is
		// sent only as name=value, without its path or domain.
		assertEquals("application/json; charset=UTF-8", echo.getString("accept"));
		assertEquals("t1", echo.getString("token"));
		assertEquals("sid=abc", echo.getString("cookie"));
	}

	@Test
	public void emptyArrayParamAddsNothing() {
		// An empty array adds no pair, and the echoed query is an empty string.
		JSONObject echo = JSON.parseObject(Request.sync().addHttpRequestParam("id", new int[0]).delete(url).responseString());
		assertEquals("DELETE", echo.getString("method"));
		assertEquals("", echo.getString("query"));
	}

	@Test
	public void syncDeleteStartsTheQuery() {
		JSONObject echo = JSON.parseObject(Request.sync().addHttpRequestParam("b", 2).delete(url).responseString());
		assertEquals("DELETE", echo.getString("method"));
		assertEquals("b=2", echo.getString("query"));
	}

	@Test
	public void syncPostSendsJsonAndPutSendsAForm() {
		// By default POST sends the params as a JSON object body with a UTF-8 JSON content type.
		JSONObject post = JSON.parseObject(Request.sync().addHttpRequestParam("name", "x").post(url).responseString());
		assertEquals("POST", post.getString("method"));
		assertEquals("application/json; charset=UTF-8", post.getString("contentType"));
		assertEquals("{\"name\":\"x\"}", post.getString("body"));

		// With a form body type, values are URL-encoded (a space becomes +), an array gives one
		// pair per element, and null elements are skipped.
		JSONObject put = JSON.parseObject(Request.sync().setHttpRequestBodyType(ContentType.APPLICATION_FORM_URLENCODED)
				.addHttpRequestParam("name", "x y").addHttpRequestParam("id", new Integer[] { 1, null, 2 }).put(url).responseString());
		assertEquals("PUT", put.getString("method"));
		assertTrue(put.getString("contentType").startsWith("application/x-www-form-urlencoded"));
		assertEquals("name=x+y&id=1&id=2", put.getString("body"));
	}

	@Test
	public void asyncRequestsReturnTheResponse() throws Exception {
		JSONObject get = JSON.parseObject(Request.async().addHttpRequestParam("b", 2).addHttpRequestHeader("X-Token", "t2")
				.get(url + "?a=1").responseString());
		assertEquals("a=1&b=2", get.getString("query"));
		assertEquals("t2", get.getString("token"));

		JSONObject put = JSON.parseObject(Request.async().setHttpRequestBodyType(ContentType.APPLICATION_FORM_URLENCODED)
				.addHttpRequestParam("name", "x").put(url).responseString());
		assertEquals("name=x", put.getString("body"));
		assertEquals("DELETE", JSON.parseObject(Request.async().delete(url).responseString()).getString("method"));
	}

	@Test
	public void queryParamsAreEncodedAndNoContentHasNoBody() {
		JSONObject echo = JSON.parseObject(Request.sync().addHttpRequestParam("q", "salt&pepper").addHttpRequestParam("r", "black coffee")
				.get(url).responseString());
		// An & inside a value is percent-encoded so that it cannot split the pair.
		assertEquals("q=salt%26pepper&r=black+coffee", echo.getString("query"));
		// A 204 with no entity gives a null responseString in both modes.
		assertNull(Request.sync().delete(url.replace("/echo", "/empty")).responseString());
		assertNull(Request.async().delete(url.replace("/echo", "/empty")).responseString());
	}

	/**
	 * Stores in holder[0] a callback that completes the future with the parsed body, fails it on
	 * error or on a parse failure, and cancels it on cancel. The test passes that callback to
	 * Request and waits on the returned future.
	 */
	private static CompletableFuture<JSONObject> callback(CompletableFuture<JSONObject> future, FutureCallback<HttpResponse>[] holder) {
		holder[0] = new FutureCallback<HttpResponse>() {
			public void completed(HttpResponse response) {
				try {
					future.complete(JSON.parseObject(EntityUtils.toString(response.getEntity())));
				} catch (Exception e) {
					future.completeExceptionally(e);
				}
			}

			public void failed(Exception e) {
				future.completeExceptionally(e);
			}

			public void cancelled() {
				future.cancel(false);
			}
		};
		return future;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void asyncCallbacksReceiveTheResponse() throws Exception {
		// Java cannot create a generic array directly, so a raw array is used under the unchecked
		// suppression.
		FutureCallback<HttpResponse>[] cb = new FutureCallback[1];
		CompletableFuture<JSONObject> post = callback(new CompletableFuture<JSONObject>(), cb);
		Request.async().addHttpRequestParam("name", "x").post(url, cb[0]);
		// Each wait lasts at most 10 seconds, so a callback that never runs fails the test instead
		// of hanging it.
		assertEquals("{\"name\":\"x\"}", post.get(10, TimeUnit.SECONDS).getString("body"));

		CompletableFuture<JSONObject> get = callback(new CompletableFuture<JSONObject>(), cb);
		Request.async().addHttpRequestParam("b", 2).get(url, cb[0]);
		assertEquals("b=2", get.get(10, TimeUnit.SECONDS).getString("query"));

		CompletableFuture<JSONObject> put = callback(new CompletableFuture<JSONObject>(), cb);
		Request.async().put(url, cb[0]);
		assertEquals("PUT", put.get(10, TimeUnit.SECONDS).getString("method"));

		CompletableFuture<JSONObject> delete = callback(new CompletableFuture<JSONObject>(), cb);
		Request.async().delete(url, cb[0]);
		assertEquals("DELETE", delete.get(10, TimeUnit.SECONDS).getString("method"));
	}

	@Test
	public void refusedConnectionThrowsWithoutAHandlerAndReachesTheHandler() throws Exception {
		String refused = refusedUrl();
		// Without a handler, both modes throw RequestException for a refused connection; the async
		// one throws when the response is read.
		try {
			Request.sync().get(refused);
			throw new AssertionError("no RequestException");
		} catch (RequestException expected) {
		}
		try {
			Request.async().get(refused).responseString();
			throw new AssertionError("no RequestException");
		} catch (RequestException expected) {
		}

		final Throwable[] dealt = new Throwable[2];
		// The handler stores the first exception in slot 0 and any later one in slot 1, and it
		// expects no response for a refused connection.
		RequestExceptionHandler handler = (Throwable exception, HttpRequestBase request, HttpResponse response, boolean neverClose) -> {
			dealt[dealt[0] == null ? 0 : 1] = exception;
			assertNull(response);
		};
		assertNull(Request.sync().setExceptionHanlder(handler).get(refused).responseString());
		assertNull(Request.async().setExceptionHanlder(handler).get(refused).responseString());
		// The sync path passes on the raw ConnectException, while the async path passes the
		// ExecutionException that comes from waiting on a future.
		assertTrue(dealt[0] instanceof java.net.ConnectException);
		assertTrue(dealt[1] instanceof java.util.concurrent.ExecutionException);
	}
}
