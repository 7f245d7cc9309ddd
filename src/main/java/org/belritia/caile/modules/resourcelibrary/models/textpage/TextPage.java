package org.belritia.caile.modules.resourcelibrary.models.textpage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

/**
 * A page of text made up of a sequence of {@link Block}s.
 */
public class TextPage extends Page {

	private final ImmutableList<Block> blocks;

	// Auxiliary data structures.
	private final ImmutableMap<String, Block> blocksById;
	private final ImmutableMap<String, Span> spansById;

	/**
	 * Construct through create or readXml.
	 */
	private TextPage(final String id, final String title,
			final List<Block> blocks) {
		super(id, title);
		// A page needs at least one block. Reading a page element that contains no blocks fails
		// here with IllegalArgumentException.
		Preconditions.checkArgument(!blocks.isEmpty(),
				"a text page must have at least one block");
		this.blocks = ImmutableList.copyOf(blocks);

		// Collect identified blocks and spans.
		final ImmutableMap.Builder<String, Block> blocksByIdBuilder =
				ImmutableMap.builder();
		final ImmutableMap.Builder<String, Span> spansByIdBuilder =
				ImmutableMap.builder();
		// Within each map, a repeated id makes build() throw IllegalArgumentException, for example
		// when two blocks both have the id "intro".
		for (Block block : blocks) {
			if (block.getId() != null) {
				blocksByIdBuilder.put(block.getId(), block);
			}
			// Only paragraph spans are indexed, since headings and figures hold no spans.
			if (block instanceof Paragraph) {
				for (Span span : ((Paragraph) block).getSpans()) {
					if (span.getId() != null) {
						spansByIdBuilder.put(span.getId(), span);
					}
				}
			}
		}
		blocksById = blocksByIdBuilder.build();
		spansById = spansByIdBuilder.build();
	}

	/**
	 * Returns the list of {@link Block}s that make up the document, in the
	 * sequence found in the document.
	 */
	public ImmutableList<Block> getBlocks() {
		return blocks;
	}

	/**
	 * Returns the {@link Block} with the given identifier or null if there is
	 * no such block.
	 */
	public Block getBlock(String id) {
		return blocksById.get(id);
	}

	/**
	 * Returns the {@link Span} with the given identifier or null if there is no
	 * such span.
	 */
	public Span getSpan(String id) {
		return spansById.get(id);
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof TextPage)) {
			return false;
		}

		final TextPage that = (TextPage) o;
		return (this == that)
				|| (Objects.equal(id, that.id) && Objects.equal(title, that.title)
						&& Objects.equal(blocks, that.blocks));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id, title, blocks);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id).add("title", title)
				.add("blocks", blocks).toString();
	}

	public static TextPage create(String id, String title,
			List<Block> blocks) {
		return new TextPage(id, title, blocks);
	}

	public static TextPage readXml(final XmlReader in, final ResourceLoader
			loader, final String defaultId) throws XMLStreamException {
		final String id;
		final String title;
		final List<Block> blocks;
		id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultId);
		// The title element must come before the blocks.
		title = in.readStringElement("title");
		blocks = Lists.newArrayList();
		while (in.hasMoreElements()) {
			in.enterElement();
			// Default ids are 1-based by position, so the third block of page "intro" gets
			// "intro-block-3". An explicit id elsewhere that matches such a value fails
			// construction as a duplicate.
			blocks.add(Block.readXml(in, loader,
					String.format("%s-block-%d", id, blocks.size() + 1)));
			in.exitElement();
		}
		return new TextPage(id, title, blocks);
	}

}
