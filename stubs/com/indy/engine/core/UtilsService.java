// Stand-in for the ETL engine's utilities service (the engine can't be had). JSON is read with
// jackson-core and written as XML events under one root element: an object's members as elements
// named by their keys, an array's items as repeated elements.
package com.indy.engine.core;

import java.io.InputStreamReader;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class UtilsService {
	private static final XMLEventFactory EVENTS = XMLEventFactory.newFactory();

	public static IJsonUtils getJsonUtils() {
		return (in, encoding, writer, outEncoding, properties) -> {
			boolean document = !Boolean.FALSE.equals(properties.get("ADD_PROCESSING_ENCODING_INSTRUCTION"));
			try (JsonParser parser = new JsonFactory().createParser(new InputStreamReader(in, encoding))) {
				if (document) {
					writer.add(EVENTS.createStartDocument(outEncoding));
				}
				writer.add(EVENTS.createStartElement("", "", "root"));
				if (parser.nextToken() == JsonToken.START_OBJECT) {
					writeMembers(parser, writer);
				} else {
					writeValue(parser, "item", writer);
				}
				writer.add(EVENTS.createEndElement("", "", "root"));
				if (document) {
					writer.add(EVENTS.createEndDocument());
				}
			}
		};
	}

	private static void writeMembers(JsonParser parser, XMLEventWriter writer) throws Exception {
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.currentName();
			parser.nextToken();
			writeValue(parser, name, writer);
		}
	}

	private static void writeValue(JsonParser parser, String name, XMLEventWriter writer) throws Exception {
		if (parser.currentToken() == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				writeValue(parser, name, writer);
			}
			return;
		}
		writer.add(EVENTS.createStartElement("", "", name));
		if (parser.currentToken() == JsonToken.START_OBJECT) {
			writeMembers(parser, writer);
		} else if (parser.currentToken() != JsonToken.VALUE_NULL) {
			writer.add(EVENTS.createCharacters(parser.getText()));
		}
		writer.add(EVENTS.createEndElement("", "", name));
	}
}
