/*
 * Streams a document through StAX. The constructor opens the document and the root element, each
 * write call appends nested elements inside it, and close ends the document. The typed
 * writeElement overloads turn primitives and enums into their string forms and funnel into the
 * String overload. writeCollection and writeMap wrap each item, or each key and value, in its own
 * element and hand its content to a ValueWriter. Starts and ends must balance, since endElement
 * closes whichever element is innermost.
 */
package org.belritia.util;

import java.io.Writer;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class implements an XML writer wrapper, the write-side mirror of
 * {@link XmlReader}: whatever it writes, XmlReader reads back.
 * 
 * No whitespace is written, since the reader takes element text untrimmed.
 */
public final class XmlWriter implements AutoCloseable {

	private final XMLStreamWriter xmlw;

	/**
	 * The root opened here stays open until close, so the caller's startElement and endElement
	 * calls must pair up inside it.
	 */
	public XmlWriter(Writer out, String rootName) throws XMLStreamException {
		this.xmlw = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		xmlw.writeStartDocument();
		xmlw.writeStartElement(rootName);
	}

	public void startElement(String name) throws XMLStreamException {
		xmlw.writeStartElement(name);
	}

	public void endElement() throws XMLStreamException {
		xmlw.writeEndElement();
	}

	/**
	 * Must follow {@link #startElement(String)} before any content.
	 */
	public void writeAttribute(String name, String value) throws XMLStreamException {
		xmlw.writeAttribute(name, value);
	}

	public void writeText(String text) throws XMLStreamException {
		xmlw.writeCharacters(text);
	}

	public void writeElement(String name, String value) throws XMLStreamException {
		startElement(name);
		// The stream writer escapes text, so a value holding < or & comes out as character
		// entities.
		writeText(value);
		endElement();
	}

	public void writeElement(String name, int value) throws XMLStreamException {
		writeElement(name, Integer.toString(value));
	}

	public void writeElement(String name, long value) throws XMLStreamException {
		writeElement(name, Long.toString(value));
	}

	public void writeElement(String name, float value) throws XMLStreamException {
		// Float.toString gives forms such as 1.5 or 1.0E10, which Float.parseFloat reads back to
		// the same value.
		writeElement(name, Float.toString(value));
	}

	public void writeElement(String name, double value) throws XMLStreamException {
		writeElement(name, Double.toString(value));
	}

	public void writeElement(String name, boolean value) throws XMLStreamException {
		writeElement(name, Boolean.toString(value));
	}

	public void writeElement(String name, Enum<?> value) throws XMLStreamException {
		// The enum's name() is stored, not its toString(), so the text matches what Enum.valueOf
		// expects.
		writeElement(name, value.name());
	}

	public <T> void writeElement(String name, T value, ValueWriter<? super T> valueWriter)
			throws XMLStreamException {
		startElement(name);
		valueWriter.writeXml(this, value);
		endElement();
	}

	public <T> void writeCollection(Iterable<? extends T> items, String name, String elementName,
			ValueWriter<? super T> elementWriter) throws XMLStreamException {
		startElement(name);
		for (T item : items) {
			writeElement(elementName, item, elementWriter);
		}
		endElement();
	}

	public <K, V> void writeMap(Map<K, V> map, String name, String entryName,
			String keyName, String valueName,
			ValueWriter<? super K> keyWriter, ValueWriter<? super V> valueWriter)
			throws XMLStreamException {
		startElement(name);
		// Each entry becomes one entry element holding the key element and then the value element,
		// in the map's own iteration order. With names entries, entry, k and v, the map {a=1}
		// gives <entries><entry><k>a</k><v>1</v></entry></entries>.
		for (Map.Entry<K, V> entry : map.entrySet()) {
			startElement(entryName);
			writeElement(keyName, entry.getKey(), keyWriter);
			writeElement(valueName, entry.getValue(), valueWriter);
			endElement();
		}
		endElement();
	}

	/**
	 * Ends every open element and the root. The underlying Writer is flushed
	 * but stays open; the caller still owns it.
	 */
	@Override
	public void close() throws XMLStreamException {
		xmlw.writeEndDocument();
		xmlw.flush();
		xmlw.close();
	}

	/**
	 * Writes the content of the element just started, before endElement runs.
	 */
	public static interface ValueWriter<T> {
		void writeXml(XmlWriter out, T value) throws XMLStreamException;
	}

	public static final ValueWriter<String> STRING_WRITER = new ValueWriter<String>() {
		@Override
		public void writeXml(XmlWriter out, String value) throws XMLStreamException {
			out.writeText(value);
		}
	};

	public static final ValueWriter<UUID> UUID_WRITER = new ValueWriter<UUID>() {
		@Override
		public void writeXml(XmlWriter out, UUID value) throws XMLStreamException {
			out.writeText(value.toString());
		}
	};

}
