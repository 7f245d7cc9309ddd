/*
 * Models a paragraph block as an immutable, ordered list of spans. readXml walks the element's
 * mixed content, turning text runs into plain spans and child elements into spans through
 * Span.readXml. It then trims only the outer edges of the paragraph. getIndexableText joins all
 * span text for indexing.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A paragraph of text made up of plain, styled and linked spans.
 */
public class Paragraph extends Block {

	private final ImmutableList<Span> spans;

	protected Paragraph(final String id, final List<Span> spans) {
		super(id);
		Preconditions.checkNotNull(spans);
		// The copy keeps later changes to the caller's list out of this paragraph.
		this.spans = ImmutableList.copyOf(spans);
	}

	/**
	 * Returns the list of text spans found in this paragraph.
	 */
	public ImmutableList<Span> getSpans() {
		return spans;
	}

	@Override
	public String getIndexableText() {
		// Span texts are joined with no separator, so the spans "see " and "here" give "see here".
		final StringBuilder s = new StringBuilder();
		for (Span span : spans) {
			s.append(span.text);
		}
		return s.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof Paragraph)) {
			return false;
		}

		final Paragraph that = (Paragraph) o;
		return (this == that)
				|| (Objects.equal(id, that.id) && Objects.equal(spans, that.spans));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, spans);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id).add("spans", spans)
				.toString();
	}

	static Paragraph readXml(final XmlReader in, final ResourceLoader loader,
			final String defaultId) throws XMLStreamException {
		final String id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultId);
		final LinkedList<Span> spans = Lists.newLinkedList();
		// Each pass may read one text run, then one child element, until the paragraph's content
		// ends.
		while (in.hasMoreContent()) {
			// Read plain text (optional).
			if (in.hasText()) {
				final String text = in.readText();
				if (!text.isEmpty()) {
					// Whitespace is collapsed but not trimmed, so a space before or after an
					// inline element survives, e.g. "a\n  " before a bold span becomes "a ".
					spans.add(Span.text(text.replaceAll("\\s+", " ")));
				}
			}
			// Read non-plain-text (optional).
			if (in.isStartElement()) {
				// Entering and exiting around Span.readXml keeps the cursor positioned after the
				// child element for the next pass.
				in.enterElement();
				spans.add(Span.readXml(in, loader));
				in.exitElement();
			}
		}
		// Trim text of opening and closing plain text.
		if (!spans.isEmpty() && spans.getFirst() instanceof PlainText) {
			// Spans are immutable, so the first plain span is replaced by a copy without leading
			// whitespace; a single plain span is trimmed at both ends by this step and the next.
			spans.addFirst(Span.text(spans.removeFirst().getText().replaceFirst("^\\s+", "")));
		}
		if (!spans.isEmpty() && spans.getLast() instanceof PlainText) {
			spans.addLast(Span.text(spans.removeLast().getText().replaceFirst("\\s+$", "")));
		}
		return new Paragraph(id, spans);
	}

}
