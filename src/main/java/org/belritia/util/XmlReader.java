/*
 * Wraps a StAX stream reader that must start at an element named rootName, and navigates nested
 * elements by keeping the entered names on a stack; the root itself is never pushed. Callers pair
 * each enterElement with an exitElement, loop over children with hasMoreElements, and finish with
 * close, which requires the stack to be empty. A flag marks a cursor still resting on a
 * just-entered start tag, so the next child test steps off it exactly once. Typed readers combine
 * enter, a ValueReader and exit, and the collection, map and table readers repeat that for each
 * child.
 */
package org.belritia.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.Reader;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class implements an XML reader wrapper that handles elements within
 * elements, and provides convenience methods to read text or attribute
 * contents from specific elements.
 * 
 * {@link #hasMoreContent()} advances through the input document without
 * stepping into the internal elements.
 */
public final class XmlReader implements AutoCloseable {

	private final String rootName;

	private final XMLStreamReader xmlr;

	/**
	 * Names of entered elements below the root, innermost on top; when it is empty, the root is
	 * the open element.
	 */
	private final Stack<String> elementNames;

	/**
	 * True while the cursor still sits on a start tag that was just entered, so hasMoreElements
	 * must advance past it before testing; methods that move into content clear it.
	 */
	private boolean justEntered = false;

	public XmlReader(Reader inputSource, String rootName)
			throws XMLStreamException {
		this.rootName = rootName;
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// The factory does not resolve external entities declared in the input.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		this.xmlr = xif.createXMLStreamReader(inputSource);
		// nextTag skips leading whitespace and comments to the first tag, and require throws
		// XMLStreamException unless it is a start tag named rootName.
		xmlr.nextTag();
		xmlr.require(XMLStreamConstants.START_ELEMENT, null, rootName);
		this.elementNames = new Stack<String>();
		justEntered = true;
	}

	public String currentElementName() {
		return elementNames.isEmpty() ? null : elementNames.peek();
	}

	private boolean isStartElement(String name) throws XMLStreamException {
		return xmlr.isStartElement() && xmlr.getLocalName().equals(name);
	}

	private boolean isEndElement(String name) throws XMLStreamException {
		return xmlr.isEndElement() && xmlr.getLocalName().equals(name);
	}

	public void enterElement() throws XMLStreamException {
		// If the cursor is already on a start tag it stays there; otherwise nextTag moves to the
		// next tag, and require throws if that is an end tag, so entering when no child is left
		// fails.
		if (!xmlr.isStartElement()) {
			xmlr.nextTag();
		}
		xmlr.require(XMLStreamConstants.START_ELEMENT, null, null);
		elementNames.push(xmlr.getLocalName());
		justEntered = true;
	}

	public void enterElement(String name) throws XMLStreamException {
		// A start tag of another name is also passed over: nextTag moves into its content, and
		// require fails unless the next tag there is a start tag named name.
		if (!isStartElement(name)) {
			xmlr.nextTag();
		}
		xmlr.require(XMLStreamConstants.START_ELEMENT, null, name);
		elementNames.push(name);
		justEntered = true;
	}

	/**
	 * Checks if there are more elements between the current location and the
	 * closing tag of the current element. When entering an element, the reader
	 * immediately advances to the first potential element which has to be
	 * checked (this element is cached!), therefore, applications should call
	 * {@link #hasMoreElements()} exactly once before another navigation method is
	 * called in order to avoid losing elements.
	 * 
	 * @return true if there are more elements to be read, false otherwise
	 * @throws XMLStreamException
	 */
	public boolean hasMoreElements() throws XMLStreamException {
		// Right after entering, nextTag lands either on the first child's start tag or on the
		// entered element's own end tag, and the return tells the two apart.
		if (justEntered) {
			xmlr.nextTag();
			justEntered = false;
			return xmlr.isStartElement();
		}
		if (elementNames.empty() && isEndElement(rootName)) {
			return false;
		}
		// On the open element's end tag no child remains; this branch also stops repeated calls
		// from reading past that tag.
		if (!elementNames.empty() && isEndElement(elementNames.peek())) {
			return false;
		}
		// A start tag not yet entered counts as a child without moving the cursor, so calling
		// again does not skip it.
		if (isStartElement()) {
			return true;
		}
		// Here the cursor is usually on the end tag of a child just exited, and nextTag moves to
		// the next sibling or to the parent's end tag.
		xmlr.nextTag();
		return xmlr.isStartElement();
	}

	/**
	 * Checks if there is more content between the current location and the
	 * closing tag of the current element. Sub-elements are <b>not</b>
	 * immediately entered by this method; use method {@link #hasMoreElements()}
	 * instead).
	 * 
	 * This methods ignores whitespace events, i.e. whitespace-only text between
	 * tags is not detected.
	 * 
	 * @return true if there is more content to be read, false otherwise
	 * @throws XMLStreamException
	 */
	public boolean hasMoreContent() throws XMLStreamException {
		return hasMoreContent(true);
	}

	public boolean hasMoreContent(boolean skipSpace)
			throws XMLStreamException {
		justEntered = false;
		String endElementName = elementNames.isEmpty() ? rootName : elementNames
				.peek();
		if (isEndElement(endElementName)) {
			return false;
		}
		// Unlike hasMoreElements, this advances one event of any kind, so afterwards a start tag,
		// text or the end tag may be current; callers inspect it with isStartElement, hasText or
		// getName, and justEntered is cleared so no later call advances twice.
		int eventType = xmlr.next();
		if (skipSpace) {
			while (eventType == XMLStreamConstants.PROCESSING_INSTRUCTION
					|| eventType == XMLStreamConstants.COMMENT
					|| eventType == XMLStreamConstants.SPACE
					|| (eventType == XMLStreamConstants.CHARACTERS && xmlr
							.isWhiteSpace())
					|| (eventType == XMLStreamConstants.CDATA && xmlr
							.isWhiteSpace())) {
				eventType = xmlr.next();
			}
		}
		// Only the open element's end tag ends the content; with skipSpace false, whitespace-only
		// text also counts as content.
		return !isEndElement(endElementName);
	}

	public void exitElement() throws XMLStreamException {
		// The root is closed by close, not here, so exiting with nothing entered throws
		// IllegalStateException.
		Preconditions.checkState(!elementNames.empty(), "element stack is empty");
		String name = elementNames.peek();
		// nextTag is tried only once, so an unread child start tag or non-whitespace text before
		// the end tag makes nextTag or require throw.
		if (!isEndElement(name)) {
			xmlr.nextTag();
			justEntered = false;
		}
		xmlr.require(XMLStreamConstants.END_ELEMENT, null, name);
		elementNames.pop();
	}

	public String readText() throws XMLStreamException {
		StringBuffer text = new StringBuffer();
		// Starts on the current event if it carries text; otherwise it advances one event, for
		// example off the start tag just entered.
		int eventType = xmlr.hasText() ? xmlr.getEventType() : xmlr.next();
		justEntered = false;
		while (true) {
			// Stops on the first start or end tag and leaves the cursor there: inside
			// <a>x<!--c-->y<b/>z</a>, after entering a it returns "xy" and the cursor stays on
			// <b>.
			if (xmlr.isStartElement() ||
					xmlr.isEndElement()) {
				break;
			} else if (eventType == XMLStreamConstants.END_DOCUMENT) {
				throw new XMLStreamException(
						"unexpected end of document when reading text content");
			} else if (eventType == XMLStreamConstants.PROCESSING_INSTRUCTION
					|| eventType == XMLStreamConstants.COMMENT) {
				// skip
			} else if (eventType == XMLStreamConstants.CHARACTERS
					|| eventType == XMLStreamConstants.CDATA
					|| eventType == XMLStreamConstants.SPACE
					|| eventType == XMLStreamConstants.ENTITY_REFERENCE) {
				text.append(xmlr.getText());
			} else {
				throw new XMLStreamException("unexpected event type "
						+ eventType, xmlr.getLocation());
			}
			eventType = xmlr.next();
		}
		return text.toString();
	}

	/**
	 * This method is only useful if the element has very simple content (a
	 * simple value like a string or number).
	 * 
	 * @return the value of the element as string
	 * @throws XMLStreamException
	 */
	private String readStringValue() throws XMLStreamException {
		// getElementText needs the cursor on a start tag and throws if a child element appears; it
		// leaves the cursor on the matching end tag, which exitElement then accepts without
		// advancing.
		justEntered = false;
		return xmlr.getElementText();
	}
	
	/**
	 * This method obtains the string content of the given element and opens
	 * and closes that element automatically. The name of the element must match
	 * {@code name}.
	 * 
	 * @param name the name of the element
	 * @return the content as string
	 * @throws XMLStreamException
	 */
	public String readStringElement(String name) throws XMLStreamException {
		return readElement(name, STRING_READER);
	}

	/**
	 * Integer.parseInt rejects surrounding whitespace, so element text " 5 " throws
	 * NumberFormatException.
	 */
	public int readIntegerElement(String name) throws XMLStreamException {
		return readElement(name, INTEGER_READER).intValue();
	}

	public long readLongElement(String name) throws XMLStreamException {
		return readElement(name, LONG_READER).longValue();
	}

	public float readFloatElement(String name) throws XMLStreamException {
		return readElement(name, FLOAT_READER).floatValue();
	}

	public double readDoubleElement(String name) throws XMLStreamException {
		return readElement(name, DOUBLE_READER).doubleValue();
	}

	public <T extends Enum<T>> T readEnumElement(Class<T> enumType,
			String name) throws XMLStreamException {
		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException
		// otherwise.
		return Enum.valueOf(enumType, readStringElement(name));
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text gives
	 * false.
	 */
	public boolean readBooleanElement(String name) throws XMLStreamException {
		return readElement(name, BOOLEAN_READER).booleanValue();
	}

	public String readStringAttribute(String name) {
		// Valid only while the cursor is on a start tag, so attributes are read right after
		// entering and before any content; a null namespace matches by local name alone, and a
		// missing attribute gives null.
		return xmlr.getAttributeValue(null, name);
	}

	public int readIntegerAttribute(String name) {
		// A missing attribute reaches parseInt as null and throws NumberFormatException.
		return Integer.parseInt(readStringAttribute(name));
	}

	public long readLongAttribute(String name) {
		return Long.parseLong(readStringAttribute(name));
	}

	public float readFloatAttribute(String name) {
		return Float.parseFloat(readStringAttribute(name));
	}

	public double readDoubleAttribute(String name) {
		return Double.parseDouble(readStringAttribute(name));
	}

	public <T extends Enum<T>> T readEnumAttribute(Class<T> enumType,
			String name) {
		return Enum.valueOf(enumType, readStringAttribute(name));
	}

	public boolean readBooleanAttribute(String name) {
		return Boolean.parseBoolean(readStringAttribute(name));
	}

	public String getName() {
		return xmlr.getLocalName();
	}

	public XMLStreamException throwException(String message)
			throws XMLStreamException {
		// Always throws, carrying the parser's current location; the declared return type lets
		// callers write throw in.throwException(...) where a terminating statement is needed.
		throw new XMLStreamException(message, xmlr.getLocation());
	}

	public boolean hasText() {
		return xmlr.hasText();
	}

	public boolean isStartElement() {
		return xmlr.isStartElement();
	}

	public boolean isEndElement() {
		return xmlr.isEndElement();
	}

	@Override
	public void close() throws XMLStreamException {
		Preconditions.checkState(elementNames.isEmpty(),
				"cannot close root node with interior nodes still open");
		// Only one nextTag is tried, so any further element at root level makes require throw; the
		// StAX close does not close the underlying Reader, which is left to the caller to close.
		if (!xmlr.isEndElement() || !xmlr.getLocalName().equals(rootName)) {
			xmlr.nextTag();
		}
		xmlr.require(XMLStreamConstants.END_ELEMENT, null, rootName);
		xmlr.close();
	}

	/**
	 * Reads one value while the cursor is on the start tag of an element that readElement has
	 * entered, and must leave the cursor where exitElement can find that element's end tag.
	 */
	public static interface ValueReader<T> {
		T readXml(XmlReader in) throws XMLStreamException;
	}

	public static final ValueReader<String> STRING_READER = new ValueReader<String>() {
		@Override
		public String readXml(XmlReader in) throws XMLStreamException {
			return in.readStringValue();
		}
	};

	public static final ValueReader<Integer> INTEGER_READER = new ValueReader<Integer>() {
		@Override
		public Integer readXml(XmlReader in) throws XMLStreamException {
			return Integer.parseInt(in.readStringValue());
		}
	};

	public static final ValueReader<Long> LONG_READER = new ValueReader<Long>() {
		@Override
		public Long readXml(XmlReader in) throws XMLStreamException {
			return Long.parseLong(in.readStringValue());
		}
	};

	public static final ValueReader<Float> FLOAT_READER = new ValueReader<Float>() {
		@Override
		public Float readXml(XmlReader in) throws XMLStreamException {
			return Float.parseFloat(in.readStringValue());
		}
	};

	public static final ValueReader<Double> DOUBLE_READER = new ValueReader<Double>() {
		@Override
		public Double readXml(XmlReader in) throws XMLStreamException {
			return Double.parseDouble(in.readStringValue());
		}
	};

	public static <T extends Enum<T>> ValueReader<T> enumValueReader(final Class<T> enumClass) {
		return new ValueReader<T>() {
			@Override
			public T readXml(XmlReader in) throws XMLStreamException {
				return Enum.valueOf(enumClass, in.readStringValue());
			}
		};
	}

	public static final ValueReader<Boolean> BOOLEAN_READER = new ValueReader<Boolean>() {
		@Override
		public Boolean readXml(XmlReader in) throws XMLStreamException {
			return Boolean.parseBoolean(in.readStringValue());
		}
	};

	public static final ValueReader<UUID> UUID_READER = new ValueReader<UUID>() {
		@Override
		public UUID readXml(XmlReader in) throws XMLStreamException {
			return UUID.fromString(in.readStringValue());
		}
	};

	public <T> T readElement(String name, ValueReader<T> valueReader) throws XMLStreamException {
		enterElement(name);
		T value = valueReader.readXml(this);
		exitElement();
		return value;
	}

	/**
	 * Each child must be named elementName or enterElement throws; values are appended to the
	 * given collection in document order, so <list><item>1</item><item>2</item></list> read with
	 * INTEGER_READER adds 1 and then 2.
	 */
	public <T, C extends Collection<T>> C readCollectionElement(
			String name, String elementName, ValueReader<T> elementReader, C elements)
			throws XMLStreamException {
		enterElement(name);
		while (hasMoreElements()) {
			enterElement(elementName);
			elements.add(elementReader.readXml(this));
			exitElement();
		}
		exitElement();
		return elements;
	}

	public <T> Collection<T> readCollectionElement(
			String name, String elementName, ValueReader<T> elementReader)
			throws XMLStreamException {
		return readCollectionElement(name, elementName, elementReader, Lists.<T>newArrayList());
	}

	public <K, V, MAP extends Map<K,V>> MAP readMapElement(
			String name, String elementName,
			String keyName, String valueName,
			ValueReader<K> keyReader, ValueReader<V> valueReader,
			MAP map)
			throws XMLStreamException {
		enterElement(name);
		while (hasMoreElements()) {
			enterElement(elementName);
			// Java evaluates arguments left to right, so each entry must list its key element
			// before its value element; put keeps the last value for a duplicate key.
			map.put(readElement(keyName, keyReader), readElement(valueName, valueReader));
			exitElement();
		}
		exitElement();
		return map;
	}

	public <K, V> Map<K, V> readMapElement(
			String name, String elementName,
			String keyName, String valueName,
			ValueReader<K> keyReader, ValueReader<V> valueReader)
			throws XMLStreamException {
		return readMapElement(name, elementName, keyName, valueName, keyReader, valueReader, Maps.<K,V>newHashMap());
	}

	public <R, C, V, TABLE extends Table<R,C,V> > TABLE readTableElement(
			String name, String elementName,
			String rowName, String columnName, String valueName,
			ValueReader<R> rowKeyReader, ValueReader<C> columnKeyReader, ValueReader<V> valueReader,
			TABLE table)
			throws XMLStreamException {
		enterElement(name);
		while (hasMoreElements()) {
			enterElement(elementName);
			// Row, column and value are read in that order, and a repeated row and column pair
			// replaces the earlier cell value.
			table.put(readElement(rowName, rowKeyReader), readElement(columnName, columnKeyReader),
					readElement(valueName, valueReader));
			exitElement();
		}
		exitElement();
		return table;
	}

	public <R, C, V> Table<R,C,V> readTableElement(
			String name, String elementName,
			String rowName, String columnName, String valueName,
			ValueReader<R> rowKeyReader, ValueReader<C> columnKeyReader, ValueReader<V> valueReader)
			throws XMLStreamException {
		return readTableElement(name, elementName, rowName, columnName, valueName,
				rowKeyReader, columnKeyReader, valueReader,
				HashBasedTable.<R,C,V>create());
	}

}
