/*
 * Models a span with one formatting style from a fixed set. Span.readXml picks the style from the
 * element name and calls readXml here, which normalises the text.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A span of styled text, e.g. italics.
 */
public class StyledText extends Span {

	/**
	 * Set once at construction; every value comes from the Style enum.
	 */
	public final Style style;

	public enum Style {

		BOLD, ITALIC, UNDERLINE, SUPERSCRIPT, SUBSCRIPT

	}

	protected StyledText(final String text, final Style style) {
		// Styled spans never carry an id, so TextPage never indexes them.
		super(null, text);
		this.style = style;
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof StyledText)) {
			return false;
		}

		final StyledText that = (StyledText) o;
		// The id is always null here, so text and style alone decide equality.
		return (this == that) || (Objects.equal(text, that.text) && (style == that.style));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(text, style);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("text", text)
				.add("style", style).toString();
	}

	static StyledText readXml(final XmlReader in, final ResourceLoader loader,
			final Style style) throws XMLStreamException {
		// Trimmed and collapsed, so " very\n bold " becomes "very bold".
		final String text = in.readText().trim().replaceAll("\\s+", " ");
		return new StyledText(text, style);
	}

}
