package com.indy.connector.httprest.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description of one resource of a web service: its URL, parameters, request, responses and
 * connection settings.
 */
public class WebServiceMetaData {

	public enum ContentType {
		TEXT, JSON, XML, BINARY, FORM, AUTO
	}

	public enum ParameterLocation {
		path, query, header, cookie
	}

	public String baseUrl;
	/** The resource's path, after baseUrl; may hold {name} placeholders for path parameters. */
	public String path;
	public String verb;
	/** "console", "file" or null. */
	public String logReqRes;
	public String connectionTimeout;
	public String readTimeout;

	public String delayBetweenInvocations;
	public String functionalErrorAcceptanceNumber;
	public String functionalErrorRetryNumber;
	public String functionalErrorRetryDelay;
	public String technicalErrorAcceptanceNumber;
	public String technicalErrorRetryNumber;
	public String technicalErrorRetryDelay;

	public Boolean enableCertificateVerification;
	public Boolean enableHostnameVerification;

	public Map<String, String> proxyParams;
	public Map<String, String> securityParams;
	public Map<String, String> keyStoreParams;
	public Map<String, String> trustStoreParams;

	public Map<String, Parameter> parameterByKey = new HashMap<String, Parameter>();
	public RequestMetaData request;
	/**
	 * In the tests an entry is chosen by its code; when no code matches, defaultResponse is used.
	 */
	public List<WebServiceResponseMetaData> responseByKey = new ArrayList<WebServiceResponseMetaData>();
	public WebServiceResponseMetaData defaultResponse;

	private List<String> urlParts;

	/**
	 * A null path adds nothing, so the URL is then baseUrl alone.
	 */
	public String getUrl() {
		return baseUrl + (path == null ? "" : path); //$NON-NLS-1$
	}

	/**
	 * Null until init has run.
	 */
	public List<String> getUrlParts() {
		return urlParts;
	}

	/**
	 * Splits the URL into the text between placeholders and each placeholder, and sets each path
	 * parameter's position to its placeholder's index.
	 */
	public void init() {
		urlParts = new ArrayList<String>();
		String url = getUrl();
		// An empty "{}" also matches. Braces do not nest.
		Matcher matcher = Pattern.compile("\\{([^}]*)\\}").matcher(url); //$NON-NLS-1$
		int start = 0;
		while (matcher.find()) {
			urlParts.add(url.substring(start, matcher.start()));
			Parameter parameter = parameterByKey.get(matcher.group(1));
			if (parameter != null && parameter.location == ParameterLocation.path) {
				// The list size before the placeholder is added is the placeholder's index. A
				// placeholder with no path parameter stays in the list as literal text.
				parameter.urlPosition = urlParts.size();
			}
			urlParts.add(matcher.group());
			start = matcher.end();
		}
		// The tail is always added, even when empty, so k placeholders give 2k+1 parts.
		urlParts.add(url.substring(start));
	}

	public static class Parameter {
		public ParameterLocation location;
		public boolean required;
		public boolean allowEmptyValue;
		public String defaultValue;
		/**
		 * Set only by init, and only for a path parameter with a placeholder. Otherwise it stays
		 * 0, which is a text index.
		 */
		public int urlPosition;
	}

	public static class ContentMetadata {
		public String id;
		public ContentType mediaType;
		/** Sent as the Content-Type header. */
		public String contentType;
	}

	public static class MultipartMetadata {
		public String id;
		public String boundary;
		public String contentType;
		public List<PartMetadata> parts = new ArrayList<PartMetadata>();
	}

	/**
	 * In the tests a part sets either part or multipart and leaves the other null.
	 */
	public static class PartMetadata {
		public String partName;
		public String partFilename;
		public ContentMetadata part;
		public MultipartMetadata multipart;
	}

	public static class RequestMetaData {
		public ContentMetadata content;
		public MultipartMetadata multipart;
	}

	public static class WebServiceResponseMetaData {
		/** The HTTP status code this response is mapped from. */
		public String code;
		public ContentMetadata content;
		public Map<String, String> headers;
		public Map<String, CookieMetadata> cookies = new HashMap<String, CookieMetadata>();
	}

	public static class CookieMetadata {
		public String cookieName;
		/** "value only", or anything else for the whole Set-Cookie value. */
		public String valueFormat;
		public String valueSelectorRegexp;
	}
}
