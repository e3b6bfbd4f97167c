/*
 * Runs web service calls, one object at a time, and records statistics by HTTP status class. init
 * prepares the metadata, builds the invoker and registers a json or xml serializer for each
 * request body and part path; handleObject then sends each exchange through that invoker. init
 * must run before handleObject, because the invoker is created there.
 */
package com.torrimex.httprest.impl;

import com.indy.connector.httprest.core.WebServiceExchange;
import com.indy.connector.httprest.core.WebServiceInvoker;
import com.indy.connector.httprest.core.WebServiceMetaData;
import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.common.tools.impl.JavaObjectHandler;
import com.indy.engine.common.tools.impl.JavaRealObjectHandler;

import java.util.HashMap;
import java.util.Map;

public class WebServiceJavaHandler implements JavaRealObjectHandler<WebServiceExchange, WebServiceMetaData> {

	/**
	 * Assigned only in init; handleObject calls it.
	 */
	private WebServiceInvoker webServiceInvoker;
	
	@Override
	public void init(WebServiceMetaData metadata, JavaObjectHandler.InitHandler iHandler) throws Exception {
		metadata.init();
		webServiceInvoker = new WebServiceInvokerImpl(metadata);
		
		Map<String, String> contentPathSerializers = getContentPathSerializers(metadata);
		for (Map.Entry<String, String> contentPathSerializer : contentPathSerializers.entrySet()) {
			// Each path and serializer pair is passed on as an addContentPathSerializer property.
			iHandler.addProperty("addContentPathSerializer", contentPathSerializer.getKey(), contentPathSerializer.getValue());
		}
	}
	
	private Map<String, String> getContentPathSerializers(WebServiceMetaData metadata) {
		Map<String, String> map = new HashMap<String, String>();

		String currentPath = "*/*/requestbody";

		if (metadata.request != null) {

			if (metadata.request.content != null) {
				if (metadata.request.content.mediaType == WebServiceMetaData.ContentType.JSON) {
					map.put(currentPath + "/" + metadata.request.content.id, "json");
				} else if (metadata.request.content.mediaType == WebServiceMetaData.ContentType.XML) {
					map.put(currentPath + "/" + metadata.request.content.id, "xml");
				}
			}

			if (metadata.request.multipart != null) {
				addSerializersFromMultipart(map, metadata.request.multipart, currentPath);
			}
		}
		
		return map;
	}
	
	private void addSerializersFromMultipart(Map<String, String> map, WebServiceMetaData.MultipartMetadata multipartMd, String currentPath) {
		
		currentPath += "/" + multipartMd.id;
		
		for (WebServiceMetaData.PartMetadata partMd : multipartMd.parts) {
			String partPath = currentPath + "/" + partMd.partName;
			
			if (partMd.part != null) {
				if (partMd.part.mediaType == WebServiceMetaData.ContentType.JSON) {
					map.put(partPath + "/" + partMd.part.id, "json");
				} else if (partMd.part.mediaType == WebServiceMetaData.ContentType.XML) {
					map.put(partPath + "/" + partMd.part.id, "xml");
				}
			}
			
			if (partMd.multipart != null) {
				addSerializersFromMultipart(map, partMd.multipart, partPath);
			}
		}
	}

	@Override
	public void handleObject(WebServiceExchange exchange, WebServiceMetaData metadata, OutputStreamTransformer.StatisticHandler sh) throws Exception {
		WebServiceExchange.WebServiceResponse wsre = webServiceInvoker.handleRequest(metadata, exchange);
		// A null response records nothing. A status code that is not numeric makes parseInt throw
		// NumberFormatException.
		if(wsre != null){
			handleStatistics(sh, Integer.parseInt(wsre.respInfos.statusCode));
		}
	}
	
	private void handleStatistics(OutputStreamTransformer.StatisticHandler sh, int statusCode) {
		sh.handle("HTTP_REQUEST_SENT", 1);
		// Any code below 300, including codes below 200, counts as success and 2XX. Codes of 600
		// or more count only as failure.
		if(statusCode < 300){
			sh.handle("HTTP_REQUEST_SUCCESS", 1);
			sh.handle("HTTP_RESPONSE_2XX", 1);
		}
		else {
			sh.handle("HTTP_REQUEST_FAILURE", 1);
			if(statusCode < 400){
				sh.handle("HTTP_RESPONSE_3XX", 1);
			}
			else if(statusCode < 500){
				sh.handle("HTTP_RESPONSE_4XX", 1);
			}
			else if(statusCode < 600){
				sh.handle("HTTP_RESPONSE_5XX", 1);
			}
		}
	}

	public void close() throws Exception {
	}

	public int batchSize() {
		// Each batch holds one object.
		return 1;
	}
}
