/*
 * Abstract base holding the id and title shared by every page kind. Its static factories and XML
 * reader hand off to the TextPage and ExternalResourcePage subclasses.
 */
package org.belritia.caile.modules.resourcelibrary.models;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.externalresourcepage.ExternalResourcePage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Block;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

@Immutable
public abstract class Page {
  public final String id;
  public String getId() { return id; }

  public final String title;
  public String getTitle() { return title; }

  protected Page(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public static TextPage text(String id, String title, List<Block> blocks) {
    return TextPage.create(id, title, blocks);
  }

  /**
   * The varargs form wraps the array with Arrays.asList and otherwise behaves like the list
   * overload.
   */
  public static TextPage text(String id, String title, Block... blocks) {
    return TextPage.create(id, title, Arrays.asList(blocks));
  }

  /**
   * The URI string is parsed with URI.create, which throws IllegalArgumentException on malformed
   * input.
   */
  public static ExternalResourcePage externalResource(String id, String title, String description, String resourceUri) {
    return ExternalResourcePage.create(id, title, description, URI.create(resourceUri));
  }

  /**
   * Dispatches on the type attribute, where "text" and "external-resource" select the subclass
   * reader. defaultId is passed on for pages without an id. Any other value ends in the exception
   * from throwException.
   */
  protected static Page readXml(XmlReader in, ResourceLoader loader, String defaultId) throws XMLStreamException {
    String type = in.readStringAttribute("type");
    if (type.equals("text")) {
      return TextPage.readXml(in, loader, defaultId);
    } else if (type.equals("external-resource")) {
      return ExternalResourcePage.readXml(in, loader, defaultId);
    } else {
      throw in.throwException("unknown page type: " + type);
    }
  }
}
