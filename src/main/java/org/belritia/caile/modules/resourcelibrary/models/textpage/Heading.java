/*
 * Models a heading block of a text page: its numeric level and its whitespace-normalised text.
 * Instances come from the Block factory or from readXml. Block.readXml already uses NAME_PATTERN
 * to send an element here, and readXml matches it again to extract the level. Equality and hashing
 * cover id, level and text.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A heading that is part of the outline. Level 1 heading is above level 2
 * heading is above level 3 heading.
 */
public class Heading extends Block {

	private final int level;
	private final String text;

	protected Heading(final String id, final int level, final String text) {
		super(id);
		// Null text is rejected here, so getText and getIndexableText never return null; the level
		// is stored unchecked, and only readXml limits it to 1 through 6.
		Preconditions.checkNotNull(text);
		this.level = level;
		this.text = text;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Returns the plain text of the heading.
	 */
	public String getText() {
		return text;
	}

	@Override
	public String getIndexableText() {
		return text;
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof Heading)) {
			return false;
		}

		final Heading that = (Heading) o;
		return (this == that)
				|| (Objects.equal(id, that.id) && (level == that.level)
						&& Objects.equal(text, that.text));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, level, text);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("text", text).add("id", id)
				.add("level", level).toString();
	}

	/**
	 * Group 1 captures the single digit, so "h3" gives level 3, while "h7", "h10" and "H1" do not
	 * match.
	 */
	public static final Pattern NAME_PATTERN =
			Pattern.compile("^h([1-6])$");

	static Heading readXml(final XmlReader in, final ResourceLoader loader,
			final String defaultId) throws XMLStreamException {
		final int level;
		final String id;
		final String text;
		final Matcher m = NAME_PATTERN.matcher(in.getName());
		if (m.matches()) {
			level = Integer.parseInt(m.group(1));
			// An element without an id attribute takes the default id supplied by the caller.
			id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultId);
			// Inner whitespace runs collapse to single spaces after trimming, so "  Intro\n   text
			// " becomes "Intro text".
			text = in.readText().trim().replaceAll("\\s+", " ");
		} else {
			throw in.throwException(
					"invalid local name for heading: " + in.getName());
		}
		return new Heading(id, level, text);
	}

}
