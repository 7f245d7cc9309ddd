package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.net.URL;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * An illustration with an optional caption.
 */
public class Figure extends Block {

	private final URL imageUrl;
	/**
	 * Null when the figure has no caption.
	 */
	private final String caption;

	protected Figure(final String id, final URL imageUrl,
			@Nullable final String caption) {
		super(id);
		this.imageUrl = imageUrl;
		this.caption = caption;
	}

	/**
	 * Returns the URL of the image.
	 */
	public URL getImageUrl() {
		return imageUrl;
	}

	/**
	 * Returns plain text describing the figure -- or null if there is no
	 * caption.
	 */
	public String getCaption() {
		return caption;
	}

	@Override
	public String getIndexableText() {
		// Returns null for a figure without a caption, so code that builds an index must handle
		// it.
		return caption;
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof Figure)) {
			return false;
		}

		final Figure that = (Figure) o;
		return (this == that) || (Objects.equal(id, that.id)
				&& Objects.equal(imageUrl, that.imageUrl)
				&& Objects.equal(caption, that.caption));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, imageUrl, caption);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("imageUrl", imageUrl)
				.add("caption", caption)
				.toString();
	}

	/**
	 * Reads a figure from the given cursor: an image element followed by an
	 * optional caption element.
	 */
	static Figure readXml(final XmlReader in,
			final ResourceLoader loader, final String defaultId)
			throws XMLStreamException {
		// Guava's firstNonNull throws if both the attribute and defaultId are null, so callers
		// must always supply a default.
		final String id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultId);
		final URL imageUrl;
		final String caption;
		// The image element must come first. Its src is resolved through the loader rather than
		// used as a literal URL.
		in.enterElement("img");
		imageUrl = loader.getResourceUrl(in.readStringAttribute("src"));
		in.exitElement();
		// A caption is only recognised directly after the image. Trimming and collapsing
		// whitespace turns "  A\n  cat " into "A cat".
		if (in.hasMoreElements() && in.getName().equals("caption")) {
			caption = in.readStringElement("caption")
					.trim().replaceAll("\\s+", " ");
		} else {
			caption = null;
		}
		return new Figure(id, imageUrl, caption);
	}

}
