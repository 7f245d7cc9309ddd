/*
 * Holds a library's ordered sections plus id indexes over the sections and over every page in
 * every section, all built once in the constructor. Lookups by an unknown id return null. readXml
 * builds the library from a run of section elements and numbers any section that lacks an id.
 */
package org.belritia.caile.modules.resourcelibrary.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

@Immutable
public class ResourceLibrary {
  private final ImmutableList<Section> sections;
  private final ImmutableMap<String, Section> sectionsById;
  private final ImmutableMap<String, Page> pagesById;

  /**
   * Guava's ImmutableMap.Builder rejects duplicate keys at build(). So two sections sharing an id,
   * or two pages sharing an id anywhere in the library, make construction throw
   * IllegalArgumentException. An empty list fails the check before that.
   */
  private ResourceLibrary(List<Section> sections) {
    Preconditions.checkArgument(!sections.isEmpty(), "a resource library must have at least one section");

    ImmutableMap.Builder<String, Section> sectionsByIdBuilder = ImmutableMap.builder();
    ImmutableMap.Builder<String, Page> pagesByIdBuilder = ImmutableMap.builder();
    for (Section section : sections) {
      sectionsByIdBuilder.put(section.getId(), section);
      for (Page page : section.getPages()) {
        pagesByIdBuilder.put(page.getId(), page);
      }
    }
    sectionsById = sectionsByIdBuilder.build();
    pagesById = pagesByIdBuilder.build();

    // Copied from the map values, which keep insertion order, so sections stay in input order.
    this.sections = ImmutableList.copyOf(sectionsById.values());
  }

  public Section getSection(String id) { return sectionsById.get(id); }
  public ImmutableList<Section> getSections() { return sections; }
  public Page getPage(String id) { return pagesById.get(id); }

  public static ResourceLibrary create(List<Section> sections) {
    return new ResourceLibrary(sections);
  }

  public static ResourceLibrary create(Section... sections) {
    return new ResourceLibrary(Arrays.asList(sections));
  }

  // XML functions
  public static ResourceLibrary readXml(XmlReader in, ResourceLoader loader) throws XMLStreamException {
    List<Section> sections = Lists.newArrayList();
    while (in.hasMoreElements()) {
      in.enterElement("section");
      // Default ids count from one; for example, the third section without an id becomes
      // section-3.
      sections.add(Section.readXml(in, loader, String.format("section-%d", sections.size() + 1)));
      in.exitElement();
    }
    return new ResourceLibrary(sections);
  }

  public static ResourceLibrary readXml(Reader in, ResourceLoader loader) throws XMLStreamException {
    // Wraps the raw reader with resource-library as the root element name, then delegates to the
    // XmlReader overload.
    XmlReader xmlIn = new XmlReader(in, "resource-library");
    ResourceLibrary library = readXml(xmlIn, loader);
    xmlIn.close();
    return library;
  }
}
