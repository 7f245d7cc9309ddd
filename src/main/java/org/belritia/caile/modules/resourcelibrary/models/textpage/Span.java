package org.belritia.caile.modules.resourcelibrary.models.textpage;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A span of text. Text can be plain text, a link or styled text (e.g. bold or
 * italics).
 */
public abstract class Span {

	/**
	 * Optional identifier -- null for spans without one.
	 */
	protected final String id;

	/**
	 * The text of this span.
	 */
	protected final String text;

	/**
	 * Neither value is checked here. The id is null for plain and styled text.
	 */
	protected Span(@Nullable final String id, final String text) {
		this.id = id;
		this.text = text;
	}

	/**
	 * Returns this span's identifier -- may be null for unidentified spans.
	 */
	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * Produces a span without an identifier, and the text is used exactly as given, with no
	 * trimming.
	 */
	public static PlainText text(final String text) {
		return new PlainText(text);
	}

	/**
	 * A static factory method for {@link Hyperlink}.
	 */
	public static Hyperlink hyperlink(final String text, final String id,
			final String targetPageUrl) {
		// Text comes before id here, while the Hyperlink constructor takes the id first.
		return new Hyperlink(id, text, targetPageUrl);
	}

	/**
	 * A static factory method for {@link StyledText} in
	 * {@link StyledText.Style#BOLD}.
	 */
	public static StyledText bold(final String text) {
		// Styled spans carry no identifier, so these factories only take the text.
		return new StyledText(text, StyledText.Style.BOLD);
	}

	/**
	 * A static factory method for {@link StyledText} in
	 * {@link StyledText.Style#ITALIC}.
	 */
	public static StyledText italic(final String text) {
		return new StyledText(text, StyledText.Style.ITALIC);
	}

	/**
	 * A static factory method for {@link StyledText} in
	 * {@link StyledText.Style#UNDERLINE}.
	 */
	public static StyledText underline(final String text) {
		return new StyledText(text, StyledText.Style.UNDERLINE);
	}

	/**
	 * A static factory method for {@link StyledText} in
	 * {@link StyledText.Style#SUPERSCRIPT}.
	 */
	public static StyledText superscript(final String text) {
		return new StyledText(text, StyledText.Style.SUPERSCRIPT);
	}

	/**
	 * A static factory method for {@link StyledText} in
	 * {@link StyledText.Style#SUBSCRIPT}.
	 */
	public static StyledText subscript(final String text) {
		return new StyledText(text, StyledText.Style.SUBSCRIPT);
	}

	/**
	 * Read next (styled) text span at the current position of the input.
	 */
	static Span readXml(final XmlReader in, final ResourceLoader loader)
			throws XMLStreamException {
		// The cursor must already be inside the span element; the caller enters and exits it
		// around this call.
		final String name = in.getName();
		if (name.equals("link")) {
			// A hyperlink.
		return Hyperlink.readXml(in, loader);
	} else if (name.equals("b")) {
		// A bold span.
		return StyledText.readXml(in, loader, StyledText.Style.BOLD);
	} else if (name.equals("i")) {
		// An italics span.
		return StyledText.readXml(in, loader, StyledText.Style.ITALIC);
	} else if (name.equals("u")) {
		// An underline span.
		return StyledText.readXml(in, loader, StyledText.Style.UNDERLINE);
	} else if (name.equals("sup")) {
		// A superscript span.
		return StyledText.readXml(in, loader, StyledText.Style.SUPERSCRIPT); 
	} else if (name.equals("sub")) {
		// A subscript span.
		return StyledText.readXml(in, loader, StyledText.Style.SUBSCRIPT);
	} else {
		throw in.throwException(
				"unknown span type: " + name);
	}
	}

}
