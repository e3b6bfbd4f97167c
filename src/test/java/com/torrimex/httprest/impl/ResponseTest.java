/*
 * Checks how the handler maps responses: it picks the response metadata by status code, or falls
 * back to the default, and keeps only the configured headers and cookies. It also converts bodies
 * by content type, takes everything in AUTO mode and counts statistics by status class.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceExchange.WebServiceResponse;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentType;
import com.indy.connector.httprest.core.WebServiceMetaData.CookieMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.WebServiceResponseMetaData;

class ResponseTest extends HandlerTestSupport {

	static CookieMetadata cookie(String name, String format, String regexp) {
		CookieMetadata cookie = new CookieMetadata();
		cookie.cookieName = name;
		cookie.valueFormat = format;
		cookie.valueSelectorRegexp = regexp;
		return cookie;
	}

	/**
	 * Turns an XML response content back into text through its adapter.
	 */
	static String xml(Object content) throws Exception {
		return new String(((XMLEventAdapter) content).adapt(byte[].class, null), StandardCharsets.UTF_8);
	}

	@Test
	void mapsTheResponseOfItsStatusCodeElseTheDefault() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		WebServiceResponseMetaData created = response("201", ContentType.TEXT);
		created.headers = new HashMap<>(Map.of("x-id", ""));
		// Mapped cookies are stored under "_" plus the key, not the cookie name. "value only"
		// keeps the text before the first ";", any other format keeps everything after "name=",
		// and a regexp keeps the matching part, so "bad", which has no digits, is left out.
		created.cookies.putAll(Map.of("session", cookie("sid", "value only", null), "pref", cookie("pref", "whole", null),
				"token", cookie("tok", "value only", "\\d+"), "bad", cookie("bad", "value only", "\\d+")));
		md.responseByKey.add(response("200", ContentType.TEXT));
		md.responseByKey.add(created);
		responder = (exchange, body) -> send(exchange, 201, "made", "X-Id", "7", "X-Other", "o", "Set-Cookie", "sid=abc; Path=/",
				"Set-Cookie", "pref=dark; Path=/", "Set-Cookie", "tok=123", "Set-Cookie", "bad=xyz");
		WebServiceExchange exchange = exchange(null, null);
		WebServiceResponse response = run(md, exchange);
		// Status 201 selects the "201" metadata over "200", and the TEXT content equals the raw
		// body.
		assertEquals("201 Created HTTP/1.1 made made", String.join(" ", response.respInfos.statusCode, response.respInfos.reasonPhrase,
				response.respInfos.protocolVersion, response.rawContent, (String) response.content));
		// Only the configured header is kept, matched regardless of case: the server's X-Id comes
		// back under x-id, and X-Other is dropped.
		assertEquals(Map.of("x-id", "7"), response.headers);
		assertEquals(Map.of("_session", "abc", "_pref", "dark; Path=/", "_token", "123"), response.cookies);
		// The response is stored under "A" plus the code of the chosen metadata.
		assertEquals("[A201]", exchange.responses.keySet().toString());

		responder = (e, body) -> send(e, 404, "none");
		WebServiceExchange missing = exchange(null, null);
		// 404 has no metadata of its own, so the default is used and stored as "Adefault".
		assertEquals("none", run(md, missing).content);
		assertEquals("[Adefault]", missing.responses.keySet().toString());
	}

	@Test
	void mapsEachContentType() throws Exception {
		Map<ContentType, String> bodies = Map.of(ContentType.JSON, "{\"a\":1,\"b\":[2,3],\"c\":{\"d\":\"x\"}}",
				ContentType.XML, "<r><x>1</x></r>", ContentType.BINARY, "bytes", ContentType.FORM, "a=1&b=2");
		Map<ContentType, Object> contents = new HashMap<>();
		for (ContentType type : List.of(ContentType.JSON, ContentType.XML, ContentType.BINARY, ContentType.FORM)) {
			WebServiceMetaData md = metadata("GET", "/");
			md.defaultResponse = response("default", type);
			responder = (exchange, body) -> send(exchange, 200, bodies.get(type));
			WebServiceResponse response = run(md, exchange(null, null));
			// The raw text is kept for every type but BINARY, whose rawContent is null.
			assertEquals(type == ContentType.BINARY ? null : bodies.get(type), response.rawContent);
			contents.put(type, response.content);
		}
		// JSON becomes XML under a root element, with a list repeating its element once per item:
		// "b":[2,3] gives <b>2</b><b>3</b>.
		assertEquals("<root><a>1</a><b>2</b><b>3</b><c><d>x</d></c></root>", xml(contents.get(ContentType.JSON)));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><x>1</x></r>", xml(contents.get(ContentType.XML)));
		assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), (byte[]) contents.get(ContentType.BINARY));
		assertEquals(Map.of("a", "1", "b", "2"), contents.get(ContentType.FORM));
	}

	@Test
	void autoMappingTakesEveryHeaderAndCookieAndTheContentAsText() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		md.defaultResponse = response("default", ContentType.AUTO);
		responder = (exchange, body) -> send(exchange, 200, "{\"a\":1}", "X-One", "1", "Set-Cookie", "sid=abc; Path=/");
		WebServiceResponse response = run(md, exchange(null, null));
		assertEquals("{\"a\":1}", response.content);
		// AUTO keeps every header, Set-Cookie included, under the names the JDK server sent, and
		// still maps the cookie to its "_" entry, value only.
		assertEquals("1", response.headers.get("X-one"));
		assertEquals("sid=abc; Path=/", response.headers.get("Set-cookie"));
		assertEquals(Map.of("_sid", "abc"), response.cookies);
	}

	@Test
	void countsStatisticsByStatusClass() throws Exception {
		for (int status : new int[] { 300, 404, 503 }) {
			responder = (exchange, body) -> send(exchange, status, "");
			run(metadata("GET", "/"), exchange(null, null));
		}
		// All three statuses, 3XX included, count as failures, and each status class has its own
		// counter.
		assertEquals(Map.of("HTTP_REQUEST_SENT", 3L, "HTTP_REQUEST_FAILURE", 3L, "HTTP_RESPONSE_3XX", 1L, "HTTP_RESPONSE_4XX", 1L,
				"HTTP_RESPONSE_5XX", 1L), stats);
	}
}
