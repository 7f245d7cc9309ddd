/*
 * Immutable pair identifying one paragraph of a text page, with XML conversion through XmlWriter
 * and XmlReader. It does not override equals or hashCode, so two locations with the same ids are
 * distinct map keys.
 */
package org.belritia.caile.analysis.simself01.models;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents the location of a block of text within 
 * the paragraphs of a larger page.
 */
public class TextPageLocation {
	/**
	 * Page id shared by all paragraphs of one page; the metadata queries group locations by this
	 * field.
	 */
	public final String textPageId;
	public final String paragraphId;
	
	public TextPageLocation(String textPageId, String paragraphId) {
		this.textPageId = textPageId;
		this.paragraphId = paragraphId;
	}
	
	/**
	 * Writes the two ids as sibling elements; readXml reads them back in this same order.
	 */
	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.writeElement("text-page-id", textPageId);
		out.writeElement("paragraph-id", paragraphId);
	}
	
	/**
	 * Standalone form with its own text-page-location root, which readXml(Reader) expects.
	 */
	public void writeXml(Writer out) throws XMLStreamException {
		XmlWriter xmlOut = new XmlWriter(out, "text-page-location");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	public static TextPageLocation readXml(XmlReader in) throws XMLStreamException {
		String textPageId = in.readElement("text-page-id", XmlReader.STRING_READER);
		String paragraphId = in.readElement("paragraph-id", XmlReader.STRING_READER);
		return new TextPageLocation(textPageId, paragraphId);
	}
	
	public static TextPageLocation readXml(Reader in) throws XMLStreamException {
		XmlReader xmlIn = new XmlReader(in, "text-page-location");
		TextPageLocation textPageLocation = readXml(xmlIn);
		xmlIn.close();
		return textPageLocation;
	}
	
	/**
	 * Adapter used when a location is nested inside another element, as in the metadata sections.
	 */
	public static final XmlWriter.ValueWriter<TextPageLocation> VALUE_WRITER = new XmlWriter.ValueWriter<TextPageLocation>() {
		@Override
		public void writeXml(XmlWriter out, TextPageLocation textPageLocation) throws XMLStreamException {
			textPageLocation.writeXml(out);
		}		
	};
	
	public static final XmlReader.ValueReader<TextPageLocation> VALUE_READER = new XmlReader.ValueReader<TextPageLocation>(){
		@Override
		public TextPageLocation readXml(XmlReader in) throws XMLStreamException {
			return TextPageLocation.readXml(in);
		}
	};
}
