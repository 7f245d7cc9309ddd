/*
 * Pairs a search hit on a text page with the block that matched, and adds that block's id to the
 * base hit's XML output.
 */
package org.belritia.caile.modules.resourcelibrary.models.textpage;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.util.XmlWriter;

/**
 * Hit found in a text page.
 */
@Immutable
public class TextPageSearchHit extends SearchHit {

	public final Block block;

	public TextPageSearchHit(final TextPage page, final Block block,
			final float score) {
		super(page, score);
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public void writeXml(final XmlWriter o) throws XMLStreamException {
		super.writeXml(o);
		// The base class writes its fields first, then the block element follows with the block's
		// id.
		o.writeElement("block", block.getId());
	}

}
