/*
 * Checks the handler's connection settings against the local test server: that requests and
 * responses are logged to a file or to the console as chosen, that bad timeout, proxy and NTLM
 * settings are refused at init, that a proxy challenge is answered with the proxy credentials, and
 * that basic credentials go out at once while NTLM waits for a challenge.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentType;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

class ConnectionTest extends HandlerTestSupport {

	/**
	 * A POST to /log with a TEXT body under content id "body", logged as given: "file", "console"
	 * or null for no logging.
	 */
	static WebServiceMetaData post(String logReqRes) {
		WebServiceMetaData md = metadata("POST", "/log");
		md.logReqRes = logReqRes;
		md.request = new WebServiceMetaData.RequestMetaData();
		md.request.content = content("body", ContentType.TEXT, "text/plain");
		return md;
	}

	@Test
	void logsRawRequestsAndResponsesToTheChosenLogger() throws Exception {
		Path file = Path.of("target/actionCodes.log");
		// The log file can hold output from earlier runs, so only the text past its current size
		// is checked.
		long logged = Files.exists(file) ? Files.size(file) : 0;
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Console logging goes to standard output, so it is captured here and restored in the
		// finally block, or later tests would keep writing into this buffer.
		System.setOut(new PrintStream(console, true));
		responder = (exchange, body) -> send(exchange, 200, "reply " + new String(body), "X-Reply", "r");
		// The console log must keep the request line and two bundle texts, yet neither log may
		// hold this 24000-character body in full, and the unlogged "silent" call must appear in
		// neither.
		String large = "L".repeat(24000);
		try {
			run(post("file"), exchange(null, Map.of("body", "small body")));
			run(post("console"), exchange(null, Map.of("body", large)));
			run(post(null), exchange(null, Map.of("body", "silent")));
		} finally {
			System.setOut(out);
		}
		String fileLog = Files.readString(file).substring((int) logged);
		// The response header is expected as "X-reply" because the JDK server normalizes header
		// names to a capital first letter and lowercase rest.
		for (String expected : List.of("----------REQUEST----------\n" + base + "/log\n\nPOST /log HTTP/1.1\nContent-Type: text/plain\n",
				"\n\nsmall body\n", "----------RESPONSE----------\nHTTP/1.1 200 OK\n", "X-reply: r\n", "reply small body")) {
			assertTrue(fileLog.contains(expected), expected + " in " + fileLog);
		}
		String consoleLog = console.toString();
		assertTrue(consoleLog.contains("POST /log HTTP/1.1\n") && consoleLog.contains(Messages.getString("WebServiceUtils.0"))
				&& consoleLog.contains(Messages.getString("WebServiceUtils.1")), consoleLog);
		assertFalse(consoleLog.contains(large) || fileLog.contains(large) || consoleLog.contains("silent") || fileLog.contains("silent"));
	}

	@Test
	void refusesBadTimeoutProxyAndNtlmSettings() {
		Map<String, WebServiceMetaData> refused = new java.util.LinkedHashMap<>();
		// One metadata for each message key "0" to "7", each broken in one way below.
		for (String key : List.of("0", "1", "2", "3", "4", "5", "6", "7")) {
			refused.put(key, metadata("GET", "/"));
		}
		refused.get("0").connectionTimeout = "soon";
		refused.get("1").readTimeout = "soon";
		refused.get("2").baseUrl = "ftp://127.0.0.1";
		refused.get("2").proxyParams = Map.of("host", "127.0.0.1", "port", "1");
		refused.get("3").proxyParams = Map.of("port", "1");
		refused.get("4").proxyParams = Map.of("host", "127.0.0.1");
		refused.get("5").proxyParams = Map.of("host", "127.0.0.1", "port", "one");
		refused.get("6").securityParams = Map.of("type", "ntlm", "domain", "D");
		refused.get("7").securityParams = Map.of("type", "ntlm", "userName", "u");
		// The expected text is the bundle message for the key, formatted with the URL scheme:
		// "ftp" for key "2", "http" for the others.
		refused.forEach((key, md) -> assertEquals(String.format(Messages.getString("WebServiceInvokerImpl." + key), md.baseUrl.split(":")[0]),
				assertThrows(EngineExceptionI.class, () -> init(md)).getMessage()));
	}

	@Test
	void goesThroughAProxyAndAnswersItsChallenge() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		// The target host is never reached directly: the proxy settings point at the test server,
		// which plays the proxy and so sees the absolute target URL as its request URI.
		md.baseUrl = "http://localhost:9/res";
		md.proxyParams = Map.of("host", "127.0.0.1", "port", String.valueOf(server.getAddress().getPort()), "username", "pu", "password", "pp");
		// A request without credentials gets a 407 Basic challenge, so the handler has to send a
		// second request carrying Proxy-Authorization.
		responder = (exchange, body) -> {
			if (exchange.getRequestHeaders().containsKey("Proxy-Authorization")) {
				send(exchange, 200, "proxied");
			} else {
				send(exchange, 407, "auth", "Proxy-Authenticate", "Basic realm=\"proxy\"");
			}
		};
		assertEquals("proxied", run(md, exchange(null, null)).content);
		assertEquals("http://localhost:9/res/", seen.get(0).getRequestURI().toString());
		assertEquals("Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes()), seen.get(1).getRequestHeaders().getFirst("Proxy-Authorization"));
	}

	@Test
	void authenticatesWithBasicBeforeAnyChallengeAndWithNtlmOnChallenge() throws Exception {
		WebServiceMetaData basic = metadata("GET", "/");
		basic.securityParams = Map.of("type", "basic", "userName", "u", "password", "p");
		run(basic, exchange(null, null));
		// The Authorization header is already on the first request, before the server could ask
		// for it.
		assertEquals("Basic dTpw", seen.get(0).getRequestHeaders().getFirst("Authorization"));

		WebServiceMetaData ntlm = metadata("GET", "/");
		ntlm.securityParams = Map.of("type", "ntlm", "userName", "D\\u", "password", "p", "domain", "D");
		// seen is not cleared between the two halves, so the NTLM exchange starts at index 1 with
		// a 401 NTLM challenge, and index 2 must hold an Authorization header starting with "NTLM
		// ".
		responder = (exchange, body) -> {
			if (exchange.getRequestHeaders().containsKey("Authorization")) {
				send(exchange, 200, "in");
			} else {
				send(exchange, 401, "no", "WWW-Authenticate", "NTLM");
			}
		};
		assertEquals("in", run(ntlm, exchange(null, null)).content);
		assertTrue(seen.get(2).getRequestHeaders().getFirst("Authorization").startsWith("NTLM "));
	}
}
