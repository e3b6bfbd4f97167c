// Stand-in for the ETL engine's JSON utilities (the engine can't be had).
package com.indy.engine.core;

import java.io.InputStream;
import java.util.Map;

import javax.xml.stream.XMLEventWriter;

public interface IJsonUtils {

	/** A content the engine hands over, given back in the form asked for. */
	interface Adapter<P> {
		<T> T adapt(Class<T> type, P param) throws Exception;
	}

	/** Reads a JSON document and writes it to the writer as XML events. */
	void jsonStreamToXMLEventWriter(InputStream in, String encoding, XMLEventWriter writer, String outEncoding, Map<String, Object> properties) throws Exception;
}
