package com.torrimex.httprest.impl;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class WebServiceUtils {

	/**
	 * Transforms a {@link HttpRequest} object as a human-readable string to
	 * log an operation.
	 * For a wrapped request, the body is replaced by a notice if its size is
	 * 24000 bytes or more.
	 * 
	 * @param requestBase
	 *            The request to transform
	 * @return A human-readable string
	 * @throws java.io.IOException
	 */
	protected static String requestToRawHttp(HttpRequest requestBase) throws IOException {
		String requestBody = "";
		String url = "";

		// A plain enclosing request is logged with its whole body and an empty URL line; only
		// wrapped requests get the size limit and URL.
		if (requestBase instanceof HttpEntityEnclosingRequestBase) {
			if (((HttpEntityEnclosingRequestBase) requestBase).getEntity() != null) {
				// Reading a non-repeatable entity consumes its stream, so the request may no
				// longer be sendable afterwards.
				requestBody = EntityUtils.toString(((HttpEntityEnclosingRequestBase) requestBase).getEntity());
			}
		} else if (requestBase instanceof HttpRequestWrapper) {
			HttpRequest request = ((HttpRequestWrapper) requestBase).getOriginal();
			if (request instanceof HttpUriRequest) {
				url = ((HttpUriRequest) request).getURI().toString();
			}

			if (request instanceof HttpEntityEnclosingRequestBase) {
				if (((HttpEntityEnclosingRequestBase) request).getEntity() != null) {
					// An unknown length (-1) passes this check, so a chunked body of any size is
					// read in full.
					if (((HttpEntityEnclosingRequestBase) request).getEntity().getContentLength() < 24000) {
						requestBody = EntityUtils.toString(((HttpEntityEnclosingRequestBase) request).getEntity()) + "\n";
					} else {
						requestBody = Messages.getString("WebServiceUtils.0"); //$NON-NLS-1$
					}
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("----------REQUEST----------\n"); //$NON-NLS-1$
		sb.append(url).append("\n\n"); //$NON-NLS-1$
		sb.append(requestBase.getRequestLine()).append("\n"); //$NON-NLS-1$
		for (Header header : requestBase.getAllHeaders()) {
			sb.append(header.toString()).append("\n"); //$NON-NLS-1$
		}
		sb.append("\n").append(requestBody); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Transforms a {@link HttpResponse} object as a human-readable string to
	 * log an operation.
	 * The response body is not logged; a notice is appended if its size is
	 * 24000 bytes or more.
	 * 
	 * @param resp
	 *            The response to transform
	 * @return A human-readable string
	 * @throws java.io.IOException
	 * @throws ParseException
	 */
	protected static String responseToRawHttp(HttpResponse resp) throws ParseException, IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("----------RESPONSE----------\n"); //$NON-NLS-1$
		sb.append(resp.getStatusLine().toString() + "\n"); //$NON-NLS-1$

		for (Header header : resp.getAllHeaders()) {
			sb.append(header.toString() + "\n"); //$NON-NLS-1$
		}

		// A length of -1 (unknown) is below the threshold, so no notice is added for streamed
		// responses.
		if (resp.getEntity() != null && resp.getEntity().getContentLength() >= 24000L) {
			sb.append(Messages.getString("WebServiceUtils.1")); //$NON-NLS-1$
		}

		return sb.toString();
	}
}
