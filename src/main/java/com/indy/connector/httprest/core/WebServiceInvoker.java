package com.indy.connector.httprest.core;

/**
 * Sends one exchange to the web service described by the metadata and maps its response.
 */
public interface WebServiceInvoker {

	/**
	 * The signature allows any exception to leave this call.
	 */
	WebServiceExchange.WebServiceResponse handleRequest(WebServiceMetaData metadata, WebServiceExchange exchange) throws Exception;
}
