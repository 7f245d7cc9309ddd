package org.belritia.caile.modules.resourcelibrary.models.textpage;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A block is a logical part of a text page. For example, a heading or a
 * paragraph are both {@link Block}s. Each {@link Block} is reachable by ID.
 */
public abstract class Block {

	/**
	 * Never null: the constructor substitutes a random UUID when no identifier is given.
	 */
	protected final String id;

	protected Block(@Nullable final String id) {
		if (id == null) {
			this.id = UUID.randomUUID().toString();
		} else {
			this.id = id;
		}
	}

	/**
	 * Returns the identifier of this block. The identifier is either
	 * explicitly specified or was generated as a UUID before.
	 */
	@Nonnull
	public String getId() {
		return id;
	}

	/**
	 * Returns the free text contained in this block.
	 */
	public abstract String getIndexableText();

	/**
	 * Factories pass the id through, so a null id gives a fresh random UUID on every call. Two
	 * such blocks never compare equal, because equality includes the id.
	 */
	public static Heading heading(final String id, final int level,
			final String text) {
		return new Heading(id, level, text);
	}

	public static Paragraph paragraph(final String id, final List<Span> spans) {
		return new Paragraph(id, spans);
	}

	public static Paragraph paragraph(final String id,
			final Span... spans) {
		return new Paragraph(id, Arrays.asList(spans));
	}

	public static Figure figure(final String id, final URL imageUrl,
			@Nullable final String caption) {
		return new Figure(id, imageUrl, caption);
	}

	/**
	 * Reads next block at the current position of the input. Assigns the given
	 * default identifier if the block itself does not have one.
	 */
	static Block readXml(final XmlReader in, final ResourceLoader loader,
			final String defaultId) throws XMLStreamException {
		// Headings are matched by pattern (h1 to h6) before the fixed names are tried; any other
		// element name fails the read.
		if (Heading.NAME_PATTERN.matcher(in.getName()).matches()) {
			return Heading.readXml(in, loader, defaultId);
		} else if (in.getName().equals("p")) {
			return Paragraph.readXml(in, loader, defaultId);
		} else if (in.getName().equals("figure")) {
			return Figure.readXml(in, loader, defaultId);
		} else {
			throw in.throwException("unknown block type: " + in.getName());
		}
	}

}
