/*
 * A titled, ordered group of pages with an id index over them, built once in the constructor.
 * readXml reads a title element, then consecutive page elements, and assigns default ids to the
 * section and its pages when none are given.
 */
package org.belritia.caile.modules.resourcelibrary.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

public class Section {
  /**
   * An empty page list fails the check, and duplicate page ids make the map builder throw
   * IllegalArgumentException. pages keeps input order because it is copied from the map values.
   */
  protected Section(String id, String title, List<Page> pages) {
    Preconditions.checkArgument(!pages.isEmpty(), "a section must have at least one page");

    this.id = id;
    this.title = title;

    ImmutableMap.Builder<String, Page> pagesByIdBuilder = ImmutableMap.builder();
    for (Page page : pages) {
      pagesByIdBuilder.put(page.getId(), page);
    }
    this.pagesById = pagesByIdBuilder.build();

    this.pages = ImmutableList.copyOf(pagesById.values());
  }

  private final String id;
    public String getId() { return id; }
  private final String title;
    public String getTitle() { return title; }
  private final ImmutableList<Page> pages;
  private final ImmutableMap<String, Page> pagesById;
    public Page getPage(String id) { return pagesById.get(id); }
    public ImmutableList<Page> getPages() { return pages; }

  public static Section create(String id, String title, List<Page> pages) {
    return new Section(id, title, pages);
  }

  public static Section create(String id, String title, Page... pages) {
    return new Section(id, title, Arrays.asList(pages));
  }

  protected static Section readXml(XmlReader in, ResourceLoader loader, String defaultSectionId) throws XMLStreamException {
    // The default id is used when the attribute read gives null.
    String id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultSectionId);
    String title = in.readStringElement("title");
    List<Page> pages = Lists.newArrayList();

    // Reading stops at the first sibling that is not a page. Default page ids join the section id
    // with a count from one, for example section-2-page-3.
    while (in.hasMoreElements() && in.getName().equals("page")) {
      in.enterElement("page");
      pages.add(Page.readXml(in, loader, String.format("%s-page-%d", id, pages.size() + 1)));
      in.exitElement();
    }
    return new Section(id, title, pages);
  }
}
