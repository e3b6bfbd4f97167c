/*
 * Checks the retry, acceptance and pacing settings on a handler reused across calls, so accepted
 * errors stay counted from one call to the next. The results are checked through the number of
 * requests the server saw and the time taken.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

class PolicyTest extends HandlerTestSupport {

	@Test
	void functionalErrorsAreRetriedThenAcceptedThenThrown() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		md.functionalErrorRetryNumber = "2";
		md.functionalErrorRetryDelay = "100";
		md.functionalErrorAcceptanceNumber = "1";
		md.technicalErrorRetryNumber = "1";
		md.technicalErrorAcceptanceNumber = "1";
		WebServiceJavaHandler handler = init(md);
		responder = (exchange, body) -> send(exchange, 500, "down");
		long start = System.currentTimeMillis();
		// Two retries of 100 ms give three requests and at least 200 ms; all three get a 500, and
		// the one accepted functional error lets that response come back.
		assertEquals("500", call(handler, md, exchange(null, null)).respInfos.statusCode);
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertEquals(3, seen.size());
		// The acceptance is now used up, so three more failing requests end in an exception naming
		// the status line.
		assertEquals(Messages.getString("WebServiceInvokerImpl.9") + "HTTP/1.1 500 Internal Server Error",
				assertThrows(EngineExceptionI.class, () -> call(handler, md, exchange(null, null))).getMessage());
		assertEquals(6, seen.size());

		AtomicInteger calls = new AtomicInteger();
		// Only the first request fails, so one retry succeeds: two more requests, eight in all.
		responder = (exchange, body) -> send(exchange, calls.incrementAndGet() == 1 ? 503 : 200, "up");
		assertEquals("up", call(handler, md, exchange(null, null)).content);
		assertEquals(8, seen.size());
	}

	@Test
	void technicalErrorsAreRetriedThenAcceptedThenThrown() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		md.readTimeout = "100";
		md.connectionTimeout = "1000";
		md.technicalErrorRetryNumber = "1";
		md.technicalErrorRetryDelay = "100";
		md.technicalErrorAcceptanceNumber = "1";
		WebServiceJavaHandler handler = init(md);
		// The 400 ms sleep outlasts the 100 ms read timeout, so every request times out.
		responder = (exchange, body) -> {
			Thread.sleep(400);
			send(exchange, 200, "late");
		};
		WebServiceExchange accepted = exchange(null, null);
		// One retry gives two requests; the accepted timeout is kept in the exchange's exceptions,
		// no response is recorded and no statistic is reported.
		assertNull(call(handler, md, accepted));
		assertInstanceOf(SocketTimeoutException.class, accepted.exceptions.get(0));
		assertEquals(Map.of(), stats);
		assertEquals(2, seen.size());
		// With the acceptance used up, the timeout itself is thrown after two more requests.
		assertThrows(SocketTimeoutException.class, () -> call(handler, md, exchange(null, null)));
		assertEquals(4, seen.size());
	}

	@Test
	void delayBetweenInvocationsWaitsBeforeEachCallButTheFirst() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		md.delayBetweenInvocations = "1000";
		WebServiceJavaHandler handler = init(md);
		long start = System.currentTimeMillis();
		call(handler, md, exchange(null, null));
		long first = System.currentTimeMillis();
		call(handler, md, exchange(null, null));
		// The first call is not delayed; the second waits at least 1000 ms after the first has
		// returned.
		assertTrue(first - start < 1000);
		assertTrue(System.currentTimeMillis() - first >= 1000);
	}
}
