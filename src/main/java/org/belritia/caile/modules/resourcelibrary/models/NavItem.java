/*
 * Wraps either a page or a search hit, never both, as one navigation entry; the private
 * constructor enforces this for both factories. writeXml emits a page element holding the id, or a
 * search-hit element filled by the hit's own writer. readXml reverses this by resolving ids
 * against a ResourceLibrary. Equality and hashing compare both fields.
 */
package org.belritia.caile.modules.resourcelibrary.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPageSearchHit;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

@Immutable
public class NavItem {
  /**
   * Accepts only a null page with a non-null hit, or a non-null page with a null hit; both null
   * fails checkArgument and both set throws.
   */
  private NavItem(Page page, SearchHit searchHit) {
    if (page == null) {
      Preconditions.checkArgument(searchHit != null);
    } else if (searchHit != null) {
      throw new IllegalArgumentException("must be either a page or a searchHit");
    } else {
      Preconditions.checkArgument(page != null);
    }
    this.page = page;
    this.searchHit = searchHit;
  }

  public boolean isPage() {
    return page != null;
  }

  public boolean isSearchHit() {
    return searchHit != null;
  }

  public static NavItem page(Page page) {
    return new NavItem(page, null);
  }

  public static NavItem searchHit(SearchHit searchHit) {
    return new NavItem(null, searchHit);
  }

  @Nullable public final Page page;
  @Nullable public final SearchHit searchHit;

  // XML functions
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The else branch can only be reached if the constructor's rule were bypassed, which is why it
    // throws an Error.
    if (page != null) {
      out.writeElement("page", page.id);
    } else if (searchHit != null) {
      out.startElement("search-hit");
      searchHit.writeXml(out);
      out.endElement();
    } else {
      throw new Error("invalid object state");
    }
  }

  /**
   * A plain page element is tried first; if that read throws, the input is parsed as a search-hit
   * whose children must come as score, page, block.
   */
  public static NavItem readXml(XmlReader in, ResourceLibrary library) throws XMLStreamException {
    String pageId;
    try {
      pageId = in.readStringElement("page");
    } catch (XMLStreamException exception) {
      in.enterElement("search-hit");
      float score = in.readFloatElement("score");
      pageId = in.readStringElement("page");
      String blockId = in.readStringElement("block");
      in.exitElement();

      // The hit is rebuilt as a TextPageSearchHit, so the page is cast to TextPage and the block
      // is resolved by its id on that page.
      TextPage textPage = (TextPage)library.getPage(pageId);
      if (textPage == null) {
        throw new XMLStreamException("unknown page: " + pageId);
      }
      return NavItem.searchHit(new TextPageSearchHit(textPage, textPage.getBlock(blockId), score));
    }
    // An unknown id becomes an XMLStreamException in both branches instead of a null page, which
    // the constructor would reject.
    Page page = library.getPage(pageId);
    if (page == null) {
      throw new XMLStreamException("unknown page: " + pageId);
    }
    return NavItem.page(page);
  }

  // Object interface
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o == null || !(o instanceof NavItem)) {
      return false;
    }

    NavItem that = (NavItem)o;
    return Objects.equal(this.page, that.page) &&
           Objects.equal(this.searchHit, that.searchHit);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(page, searchHit);
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper s = MoreObjects.toStringHelper(this);
    if (page != null) {
      s.add("page", page);
    } else {
      s.add("searchHit", searchHit);
    }
    return s.toString();
  }

  // static ValueWriter
  public static XmlWriter.ValueWriter<NavItem> VALUE_WRITER = new XmlWriter.ValueWriter<NavItem>() {
    @Override
    public void writeXml(XmlWriter out, NavItem item) throws XMLStreamException {
      item.writeXml(out);
    }
  };
}
