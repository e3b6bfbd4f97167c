/*
 * Shared base for the handler tests. One local HTTP server per test class records every request
 * and body and answers through a swappable responder. Helpers build metadata, parameters,
 * exchanges and content adapters, and drive the handler's init and handleObject as the engine
 * would. Registrations from init go into props and statistics from handleObject are summed in
 * stats; these maps and the recorded requests are cleared before each test.
 */
package com.torrimex.httprest.impl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceExchange.WebServiceResponse;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentType;
import com.indy.engine.core.IJsonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Drives WebServiceJavaHandler as the engine does, against an HTTP server on 127.0.0.1. */
abstract class HandlerTestSupport {
	interface Responder {
		void respond(HttpExchange exchange, byte[] body) throws Exception;
	}

	static HttpServer server;
	static String base;
	/**
	 * Set by the test thread and read by the server's threads, hence volatile.
	 */
	static volatile Responder responder;
	/** The requests the server received, and their bodies. */
	static final List<HttpExchange> seen = new CopyOnWriteArrayList<>();
	/**
	 * The server's threads add to these lists while tests read them, hence copy-on-write lists.
	 */
	static final List<String> bodies = new CopyOnWriteArrayList<>();
	/** What init registered, as "name key", and the statistics handleObject reported. */
	static final Map<String, String> props = new TreeMap<>();
	static final Map<String, Long> stats = new TreeMap<>();

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				// The body is read in full before the request is recorded, so bodies holds the
				// complete text, decoded as UTF-8.
				byte[] body = exchange.getRequestBody().readAllBytes();
				seen.add(exchange);
				bodies.add(new String(body, StandardCharsets.UTF_8));
				responder.respond(exchange, body);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A cached pool serves each request on its own thread, so a slow responder does not hold
		// back the next request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void reset() {
		seen.clear();
		bodies.clear();
		props.clear();
		stats.clear();
		responder = (exchange, body) -> send(exchange, 200, new String(body, StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String body, String... headers) throws Exception {
		// Extra headers come as name, value pairs: "X-Reply", "r" adds the header X-Reply: r.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// For HttpServer a length of -1 means no body and 0 means chunked, so an empty body such
		// as "" is sent as -1 and the write that follows adds nothing.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Metadata for a call of base + path, its response mapped as TEXT by default. */
	static WebServiceMetaData metadata(String verb, String path) {
		WebServiceMetaData md = new WebServiceMetaData();
		md.verb = verb;
		md.baseUrl = base;
		md.path = path;
		md.defaultResponse = response("default", ContentType.TEXT);
		return md;
	}

	static WebServiceMetaData.WebServiceResponseMetaData response(String code, ContentType type) {
		WebServiceMetaData.WebServiceResponseMetaData response = new WebServiceMetaData.WebServiceResponseMetaData();
		response.code = code;
		response.content = content(null, type, null);
		return response;
	}

	static ContentMetadata content(String id, ContentType type, String contentType) {
		ContentMetadata content = new ContentMetadata();
		content.id = id;
		content.mediaType = type;
		content.contentType = contentType;
		return content;
	}

	static WebServiceMetaData.Parameter param(WebServiceMetaData.ParameterLocation location) {
		WebServiceMetaData.Parameter parameter = new WebServiceMetaData.Parameter();
		parameter.location = location;
		// Parameters are optional and accept empty values unless a test changes them.
		parameter.allowEmptyValue = true;
		return parameter;
	}

	static WebServiceExchange exchange(Map<String, String> params, Map<String, Object> request) {
		WebServiceExchange exchange = new WebServiceExchange();
		// The handler gets its own mutable copy of the parameters; null stays null.
		exchange.params = params == null ? null : new HashMap<>(params);
		exchange.request = request;
		return exchange;
	}

	/** A content handed in by the engine, giving these bytes. */
	static IJsonUtils.Adapter<Object> adapter(String text) {
		return new IJsonUtils.Adapter<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T adapt(Class<T> type, Object param) {
				// The requested type is ignored; the content always comes out as the text's UTF-8
				// bytes.
				return (T) text.getBytes(StandardCharsets.UTF_8);
			}
		};
	}

	static WebServiceJavaHandler init(WebServiceMetaData md) throws Exception {
		WebServiceJavaHandler handler = new WebServiceJavaHandler();
		handler.init(md, (name, key, value) -> props.put(name + " " + key, value));
		return handler;
	}

	/** One exchange through the handler; the response the exchange received, or null. */
	static WebServiceResponse call(WebServiceJavaHandler handler, WebServiceMetaData md, WebServiceExchange exchange) throws Exception {
		// Values reported under the same name are added up across calls until the next reset.
		handler.handleObject(exchange, md, (name, value) -> stats.merge(name, value, Long::sum));
		return exchange.responses.isEmpty() ? null : exchange.responses.values().iterator().next();
	}

	static WebServiceResponse run(WebServiceMetaData md, WebServiceExchange exchange) throws Exception {
		// A new handler on every run, so no state carries over; tests that need shared state call
		// init once and then call repeatedly.
		return call(init(md), md, exchange);
	}
}
