/*
 * Models an unformatted span with no identifier, compared and hashed by its text alone.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * A span of regular text without any formatting.
 */
public class PlainText extends Span {

	protected PlainText(final String text) {
		// A null id keeps plain text out of TextPage's span lookup.
		super(null, text);
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof PlainText)) {
			return false;
		}

		final PlainText that = (PlainText) o;
		// Two plain spans with equal text are equal wherever they occur.
		return (this == that) || Objects.equal(text, that.text);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(text);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("text", text).toString();
	}

}
