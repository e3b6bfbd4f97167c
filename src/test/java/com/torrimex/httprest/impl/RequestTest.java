/*
 * Checks how the handler builds requests against the local server: which content serializers init
 * registers, that each HTTP verb arrives, where parameters of each location go and how they are
 * encoded, and which settings are refused before sending. It also checks how single bodies of each
 * type are encoded with their Content-Type, and how nested multipart bodies with repeated and
 * renamed parts are written.
 */
package com.torrimex.httprest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.connector.httprest.core.WebServiceMetaData.ContentType;
import com.indy.connector.httprest.core.WebServiceMetaData.MultipartMetadata;
import com.indy.connector.httprest.core.WebServiceMetaData.Parameter;
import com.indy.connector.httprest.core.WebServiceMetaData.ParameterLocation;
import com.indy.connector.httprest.core.WebServiceMetaData.PartMetadata;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

class RequestTest extends HandlerTestSupport {

	/**
	 * In these tests a part gets either a content or a nested multipart, with the other left null.
	 */
	static PartMetadata part(String name, String filename, WebServiceMetaData.ContentMetadata content, MultipartMetadata multipart) {
		PartMetadata part = new PartMetadata();
		part.partName = name;
		part.partFilename = filename;
		part.part = content;
		part.multipart = multipart;
		return part;
	}

	static MultipartMetadata multipart(String id, String boundary, PartMetadata... parts) {
		MultipartMetadata multipart = new MultipartMetadata();
		multipart.id = id;
		multipart.boundary = boundary;
		// Multiparts default to multipart/form-data; a test can overwrite the field afterwards.
		multipart.contentType = "multipart/form-data";
		multipart.parts.addAll(List.of(parts));
		return multipart;
	}

	@Test
	void initRegistersSerializersOfJsonAndXmlContents() throws Exception {
		WebServiceMetaData md = metadata("POST", "/");
		md.request = new WebServiceMetaData.RequestMetaData();
		md.request.content = content("body", ContentType.XML, null);
		md.request.multipart = multipart("mp", "b",
				part("doc", null, content("d", ContentType.JSON, null), null),
				part("txt", null, content("t", ContentType.TEXT, null), null),
				part("inner", null, null, multipart("nested", "c", part("x", null, content("xc", ContentType.XML, null), null))));
		init(md);
		assertEquals(Map.of("addContentPathSerializer */*/requestbody/body", "xml",
				"addContentPathSerializer */*/requestbody/mp/doc/d", "json",
				"addContentPathSerializer */*/requestbody/mp/inner/nested/x/xc", "xml"), props);
	}

	@Test
	void eachVerbReachesTheServer() throws Exception {
		for (String verb : List.of("GET", "DELETE", "OPTIONS", "HEAD", "PUT", "POST", "PATCH", "TRACE")) {
			run(metadata(verb, "/v"), exchange(null, null));
		}
		// run returns only once its response is in, so the server sees the verbs in the order they
		// were sent.
		assertEquals("[GET, DELETE, OPTIONS, HEAD, PUT, POST, PATCH, TRACE]", seen.stream().map(e -> e.getRequestMethod()).toList().toString());
	}

	@Test
	void parametersGoToPathQueryHeadersAndCookies() throws Exception {
		WebServiceMetaData md = metadata("GET", "/users/{user}/items");
		md.parameterByKey.put("user", param(ParameterLocation.path));
		md.parameterByKey.put("q", param(ParameterLocation.query));
		md.parameterByKey.put("X-Token", param(ParameterLocation.header));
		md.parameterByKey.put("session", param(ParameterLocation.cookie));
		md.parameterByKey.put("page", param(ParameterLocation.query));
		md.parameterByKey.get("page").defaultValue = "1";
		// "page" is not passed, so its default value 1 is expected in the query.
		run(md, exchange(Map.of("user", "jo doe/1", "q", "a b", "X-Token", "t1", "session", "s1"), null));
		// The slash is percent-encoded like the space, so "jo doe/1" stays inside one path
		// segment.
		assertEquals("/users/jo%20doe%2F1/items", seen.get(0).getRequestURI().getRawPath());
		// Query order is not fixed, so the pairs are compared as a set; the space goes out as %20,
		// not +.
		assertEquals(Set.of("q=a%20b", "page=1"), Set.of(seen.get(0).getRequestURI().getRawQuery().split("&")));
		assertEquals("t1", seen.get(0).getRequestHeaders().getFirst("X-Token"));
		// A cookie parameter goes out as a Cookie header of name=value.
		assertEquals("session=s1", seen.get(0).getRequestHeaders().getFirst("Cookie"));
	}

	@Test
	void refusesMissingOrEmptyParametersUnknownVerbsAndTraceBodies() throws Exception {
		WebServiceMetaData md = metadata("GET", "/");
		Parameter required = param(ParameterLocation.query);
		required.required = true;
		md.parameterByKey.put("r", required);
		// A required parameter missing from the map is refused even though empty values are
		// allowed; the message puts the name between two bundle texts.
		assertEquals(Messages.getString("WebServiceInvokerImpl.12") + "r" + Messages.getString("WebServiceInvokerImpl.13"),
				assertThrows(EngineExceptionI.class, () -> run(md, exchange(Map.of(), null))).getMessage());
		// Once empty values are disallowed, an empty string is refused too, with another pair of
		// texts.
		required.allowEmptyValue = false;
		assertEquals(Messages.getString("WebServiceInvokerImpl.14") + "r" + Messages.getString("WebServiceInvokerImpl.15"),
				assertThrows(EngineExceptionI.class, () -> run(md, exchange(Map.of("r", ""), null))).getMessage());
		assertEquals(Messages.getString("WebServiceInvokerImpl.11") + "FETCH",
				assertThrows(EngineExceptionI.class, () -> run(metadata("FETCH", "/"), exchange(null, null))).getMessage());
		WebServiceMetaData trace = metadata("TRACE", "/");
		trace.request = new WebServiceMetaData.RequestMetaData();
		trace.request.content = content("body", ContentType.TEXT, null);
		assertEquals(Messages.getString("WebServiceInvokerImpl.10"),
				assertThrows(EngineExceptionI.class, () -> run(trace, exchange(null, Map.of("body", "x")))).getMessage());
		// None of the refused calls reached the server.
		assertTrue(seen.isEmpty());
	}

	@Test
	void sendsEachBodyTypeWithItsContentType() throws Exception {
		// Each entry is what the engine would hand in for that type: a String for TEXT, an adapter
		// for XML, a byte array for BINARY and a map for FORM.
		Map<ContentType, Object> contents = Map.of(ContentType.TEXT, "plain text \u20ac", ContentType.XML, adapter("<a>1</a>"),
				ContentType.BINARY, new byte[] { 'b', 'i', 'n' }, ContentType.FORM, Map.of("k", "a b&c"));
		for (ContentType type : List.of(ContentType.TEXT, ContentType.XML, ContentType.BINARY, ContentType.FORM)) {
			WebServiceMetaData md = metadata("PUT", "/");
			md.request = new WebServiceMetaData.RequestMetaData();
			md.request.content = content("body", type, "type/" + type);
			run(md, exchange(null, Map.of("body", contents.get(type))));
		}
		// The euro sign arrives as UTF-8, and the form map is URL-encoded with the space as + and
		// the ampersand as %26.
		assertEquals(List.of("plain text \u20ac", "<a>1</a>", "bin", "k=a+b%26c"), bodies);
		assertEquals("[type/TEXT, type/XML, type/BINARY, type/FORM]", seen.stream().map(e -> e.getRequestHeaders().getFirst("Content-Type")).toList().toString());
	}

	@Test
	void sendsMultipartBodies() throws Exception {
		WebServiceMetaData md = metadata("POST", "/");
		md.request = new WebServiceMetaData.RequestMetaData();
		md.request.multipart = multipart("mp", "outer-b",
				part("note", "note.txt", content("t", ContentType.TEXT, "text/plain"), null),
				part("doc", null, content("j", ContentType.JSON, "application/json"), null),
				part("file", "f.bin", content("b", ContentType.BINARY, "application/octet-stream"), null),
				part("inner", null, null, multipart("nested", "inner-b", part("x", null, content("xt", ContentType.TEXT, "text/plain"), null))));
		// Overrides the outer default type, so the request header must carry multipart/mixed with
		// the outer boundary.
		md.request.multipart.contentType = "multipart/mixed";
		md.logReqRes = "console";
		md.readTimeout = "5000";
		// Values nest like the metadata: multipart id, part name, then content id. The "doc" entry
		// also renames its part and sets its file name, and "file" is a list, so it becomes two
		// parts.
		run(md, exchange(null, Map.of("mp", Map.of(
				"note", Map.of("t", "hello"),
				"doc", Map.of("j", adapter("{}"), "partName", "renamed", "partFilename", "d.json"),
				"file", List.of(Map.of("b", "one".getBytes(StandardCharsets.UTF_8)), Map.of("b", "two".getBytes(StandardCharsets.UTF_8))),
				"inner", Map.of("nested", Map.of("x", Map.of("xt", "deep")))))));
		// Transfer-encoding lines are removed first, so the checks do not depend on them.
		String body = bodies.get(0).replace("Content-Transfer-Encoding: binary\r\n", "");
		assertEquals("multipart/mixed; boundary=outer-b", seen.get(0).getRequestHeaders().getFirst("Content-Type"));
		// Repeated parts take the part name with an index suffix, file_0 and file_1, and keep the
		// configured file name; the nested multipart becomes a part of type multipart/form-data
		// with its own boundary, parts and closing line.
		for (String expected : List.of("name=\"note\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n",
				"name=\"renamed\"; filename=\"d.json\"\r\nContent-Type: application/json\r\n\r\n{}\r\n",
				"name=\"file_0\"; filename=\"f.bin\"\r\nContent-Type: application/octet-stream\r\n\r\none\r\n",
				"name=\"file_1\"; filename=\"f.bin\"\r\nContent-Type: application/octet-stream\r\n\r\ntwo\r\n",
				"name=\"inner\"\r\nContent-Type: multipart/form-data; boundary=inner-b\r\n\r\n--inner-b\r\n",
				"name=\"x\"\r\nContent-Type: text/plain\r\n\r\ndeep\r\n--inner-b--")) {
			assertTrue(body.contains(expected), expected + " in " + body);
		}
	}
}
