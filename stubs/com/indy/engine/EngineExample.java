// Example start: plays the ETL engine's part (the engine can't be had) and drives the connector once.
// Arguments: verb, URL, and an optional text body.
package com.indy.engine;

import java.util.HashMap;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.torrimex.httprest.impl.WebServiceJavaHandler;

public class EngineExample {

	public static void main(String[] args) throws Exception {
		WebServiceMetaData metadata = new WebServiceMetaData();
		metadata.verb = args[0];
		metadata.baseUrl = args[1];
		metadata.logReqRes = "console";
		WebServiceExchange exchange = new WebServiceExchange();
		if (args.length > 2) {
			metadata.request = new WebServiceMetaData.RequestMetaData();
			metadata.request.content = new WebServiceMetaData.ContentMetadata();
			metadata.request.content.id = "body";
			metadata.request.content.mediaType = WebServiceMetaData.ContentType.TEXT;
			metadata.request.content.contentType = "text/plain";
			exchange.request = new HashMap<String, Object>();
			exchange.request.put("body", args[2]);
		}
		metadata.defaultResponse = new WebServiceMetaData.WebServiceResponseMetaData();
		metadata.defaultResponse.code = "default";
		metadata.defaultResponse.content = new WebServiceMetaData.ContentMetadata();
		metadata.defaultResponse.content.mediaType = WebServiceMetaData.ContentType.AUTO;

		WebServiceJavaHandler handler = new WebServiceJavaHandler();
		handler.init(metadata, (name, key, value) -> System.out.println("property " + name + " " + key + " = " + value));
		handler.handleObject(exchange, metadata, (name, value) -> System.out.println("statistic " + name + " = " + value));
		for (WebServiceExchange.WebServiceResponse response : exchange.responses.values()) {
			System.out.println("status: " + response.respInfos.statusCode + " " + response.respInfos.reasonPhrase);
			System.out.println("headers: " + response.headers);
			System.out.println("cookies: " + response.cookies);
			System.out.println("content: " + response.content);
		}
		handler.close();
	}
}
