package com.indy.connector.httprest.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exchange with the web service: the values the engine hands in, and what comes back.
 */
public class WebServiceExchange {

	/** Parameter values by parameter name. */
	public Map<String, String> params;
	/** Body contents by content or multipart id. */
	public Map<String, Object> request;
	/** Technical errors that were accepted. */
	public List<Exception> exceptions = new ArrayList<Exception>();
	/** Responses received, by response key. */
	public Map<String, WebServiceResponse> responses = new HashMap<String, WebServiceResponse>();

	/**
	 * Exceptions are kept in the order they were accepted, and duplicates are kept too.
	 */
	public void addException(Exception e) {
		exceptions.add(e);
	}

	/**
	 * A second response under the same key replaces the first.
	 */
	public void addResponseExchange(String key, WebServiceResponse response) {
		responses.put(key, response);
	}

	/**
	 * headers and cookies start empty, so they are never null unless a caller sets them so.
	 */
	public static class WebServiceResponse {
		public ResponseInformation respInfos;
		public String rawContent;
		public Object content;
		public Map<String, String> headers = new HashMap<String, String>();
		public Map<String, String> cookies = new HashMap<String, String>();
	}

	public static class ResponseInformation {
		public String statusCode;
		public String reasonPhrase;
		public String protocolVersion;
	}
}
