/*
 * Holds a text-page id and a paragraph id as final strings and serialises them to and from XML.
 * writeXml(XmlWriter) emits text-page-id and then paragraph-id, and readXml(XmlReader) reads them
 * back in that same order. The Reader and Writer overloads add a "text-page-location" root element
 * and close their wrapper. VALUE_WRITER and VALUE_READER expose the XmlWriter and XmlReader
 * methods as the library's ValueWriter and ValueReader types.
 */
package org.belritia.apps.bettysbrain.models;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class TextPageLocation {
	public final String textPageId;
	public final String paragraphId;
	
	public TextPageLocation(String textPageId, String paragraphId) {
		this.textPageId = textPageId;
		this.paragraphId = paragraphId;
	}
	
	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.writeElement("text-page-id", textPageId);
		out.writeElement("paragraph-id", paragraphId);
	}

	public void writeXml(Writer out) throws XMLStreamException {
		XmlWriter xmlOut = new XmlWriter(out, "text-page-location");
		writeXml(xmlOut);
		xmlOut.close();
	}

	/**
	 * The tag names and their order must stay in step with writeXml, or reading a written location
	 * fails.
	 */
	public static TextPageLocation readXml(XmlReader in) throws XMLStreamException {
		String textPageId = in.readElement("text-page-id", XmlReader.STRING_READER);
		String paragraphId = in.readElement("paragraph-id", XmlReader.STRING_READER);
		return new TextPageLocation(textPageId, paragraphId);
	}

	public static TextPageLocation readXml(Reader in) throws XMLStreamException {
		XmlReader xmlIn = new XmlReader(in, "text-page-location");
		TextPageLocation textPageLocation = readXml(xmlIn);
		// The wrapper is closed only after the whole value has been read.
		xmlIn.close();
		return textPageLocation;
	}
	
	/**
	 * Delegates to the instance method, so the element layout is defined in one place only.
	 */
	public static final XmlWriter.ValueWriter<TextPageLocation> VALUE_WRITER = new XmlWriter.ValueWriter<TextPageLocation>() {
		@Override
		public void writeXml(XmlWriter out, TextPageLocation textPageLocation) throws XMLStreamException {
			textPageLocation.writeXml(out);
		}
	};
	
	public static final XmlReader.ValueReader<TextPageLocation> VALUE_READER = new XmlReader.ValueReader<TextPageLocation>() {
		@Override
		public TextPageLocation readXml(XmlReader in) throws XMLStreamException {
			return TextPageLocation.readXml(in);
		}
	};
}
