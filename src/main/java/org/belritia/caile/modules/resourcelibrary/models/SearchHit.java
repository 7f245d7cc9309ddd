/*
 * Base for search results that carry the matched page and its score, ordered for ranking and
 * writable to XML.
 */
package org.belritia.caile.modules.resourcelibrary.models;

import com.google.common.collect.ComparisonChain;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlWriter;

@Immutable
public abstract class SearchHit implements Comparable<SearchHit> {
  protected SearchHit(Page page, float score) {
    this.page = page;
    this.score = score;
  }

  public final Page page;
  public Page getPage() { return page; }

  public final float score;
  public float getScore() { return score; }

  @Override
  public int compareTo(SearchHit that) {
    // The score arguments are swapped, so hits sort by score descending and then by page title
    // ascending. A 0.9 hit comes before a 0.5 hit, and equal scores fall back to title order.
    return ComparisonChain.start()
        .compare(that.score, this.score)
        .compare(this.page.getTitle(), that.page.getTitle())
        .result();
  }

  /**
   * Overrides must call this so that score and page are written, the elements NavItem.readXml
   * reads back first.
   */
  @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("score", score);
    out.writeElement("page", page.getId());
  }

  public static final XmlWriter.ValueWriter<SearchHit> VALUE_WRITER = new XmlWriter.ValueWriter<SearchHit>() {
    @Override
    public void writeXml(XmlWriter out, SearchHit o) throws XMLStreamException {
      o.writeXml(out);
    }
  };
}
