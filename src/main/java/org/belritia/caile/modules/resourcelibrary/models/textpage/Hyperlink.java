/*
 * Models a span of link text that points at another page by its page identifier. readXml takes the
 * id and target attributes from the current element and normalises its text. Equality and hashing
 * cover id, text and target.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A hyperlink to another page.
 */
public class Hyperlink extends Span {

	/**
	 * The id may be null, since readXml passes whatever the id attribute yields and supplies no
	 * default.
	 */
	public Hyperlink(final String id, final String text,
			final String targetPageId) {
		super(id, text);
		this.targetPageId = targetPageId;
	}

	private final String targetPageId;

	/**
	 * Identifier of the page this link points to.
	 */
	public String getTargetPageId() {
		return targetPageId;
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof Hyperlink)) {
			return false;
		}

		final Hyperlink that = (Hyperlink) o;
		// Unlike PlainText and StyledText, the span id takes part in equality here.
		return (this == that) || (Objects.equal(id, that.id) 
				&& Objects.equal(text, that.text)
				&& Objects.equal(targetPageId, that.targetPageId));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, text, targetPageId);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("text", text).add("id", id)
				.add("targetPageId", targetPageId).toString();
	}

	static Hyperlink readXml(final XmlReader in,
			final ResourceLoader loader)
			throws XMLStreamException {
		final String id;
		final String targetPageId;
		final String text;
		// A link without an id attribute gets a null id, and TextPage then leaves it out of its
		// span lookup.
		id = in.readStringAttribute("id");
		targetPageId = in.readStringAttribute("target");
		// Whitespace is trimmed and collapsed, so " next\n page " becomes "next page".
		text = in.readText().trim().replaceAll("\\s+", " ");
		return new Hyperlink(id, text, targetPageId);
	}

}
