/*
 * Sends one POST through the handler to the test server from HandlerTestSupport. It then checks
 * the property registered at init, the request line and Content-Type the server received, the
 * response status and body, and the statistics counted.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceExchange.WebServiceResponse;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentType;
import com.indy.connector.httprest.core.WebServiceMetaData.ParameterLocation;

class WebServiceJavaHandlerTest extends HandlerTestSupport {

	@Test
	void postsJsonWithPathAndQueryParameters() throws Exception {
		WebServiceMetaData md = metadata("POST", "/items/{id}");
		md.parameterByKey.put("id", param(ParameterLocation.path));
		md.parameterByKey.put("q", param(ParameterLocation.query));
		md.request = new WebServiceMetaData.RequestMetaData();
		md.request.content = content("body", ContentType.JSON, "application/json");
		// The server replies 201 and echoes the received body, so the assertion below also shows
		// the body was sent unchanged.
		responder = (exchange, body) -> send(exchange, 201, "created " + new String(body));

		// The path value "a 1" must reach the server percent-encoded as a%201, while q becomes a
		// query parameter.
		WebServiceResponse response = run(md, exchange(Map.of("id", "a 1", "q", "x"), Map.of("body", adapter("{\"a\":1}"))));

		assertEquals(Map.of("addContentPathSerializer */*/requestbody/body", "json"), props);
		assertEquals("POST /items/a%201?q=x application/json", seen.get(0).getRequestMethod() + " " + seen.get(0).getRequestURI()
				+ " " + seen.get(0).getRequestHeaders().getFirst("Content-Type"));
		assertEquals("201 created {\"a\":1}", response.respInfos.statusCode + " " + response.content);
		// Exactly these three counters are expected, each at 1, for a single successful 2xx call.
		assertEquals(Map.of("HTTP_REQUEST_SENT", 1L, "HTTP_REQUEST_SUCCESS", 1L, "HTTP_RESPONSE_2XX", 1L), stats);
	}
}
