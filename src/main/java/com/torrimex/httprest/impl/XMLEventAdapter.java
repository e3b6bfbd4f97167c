/*
 * Collects XML events in arrival order and, when the engine asks for the adapted value, writes
 * them out with a new StAX writer as UTF-8 bytes. Flush and close do nothing, so the events
 * survive close and adapt can be called again, giving the same document each time. Prefix and
 * default-namespace settings are ignored; prefix lookups go to the namespace context only once one
 * has been set.
 */
package com.torrimex.httprest.impl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import com.indy.engine.core.IJsonUtils;

/**
 * Keeps the XML events added to it, and gives them back to the engine written out as an XML
 * document.
 */
public class XMLEventAdapter implements XMLEventWriter, IJsonUtils.Adapter<Object> {
	private final List<XMLEvent> events = new ArrayList<XMLEvent>();
	private NamespaceContext namespaceContext;

	@SuppressWarnings("unchecked")
	@Override
	public <T> T adapt(Class<T> type, Object param) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEventWriter writer = XMLOutputFactory.newFactory().createXMLEventWriter(out, "UTF-8"); //$NON-NLS-1$
		for (XMLEvent event : events) {
			writer.add(event);
		}
		writer.close();
		return (T) out.toByteArray();
	}

	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		events.add(event);
	}

	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String getPrefix(String uri) {
		return namespaceContext == null ? null : namespaceContext.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) {
	}

	@Override
	public void setDefaultNamespace(String uri) {
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) {
		namespaceContext = context;
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}
}
