/*
 * A page that points to an external resource by URI and adds a description to the inherited id and
 * title. Equality, hashing and toString all cover the same four fields. readXml builds one from
 * title, description and url child elements.
 */
package org.belritia.caile.modules.resourcelibrary.models.externalresourcepage;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.net.URI;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

public class ExternalResourcePage extends Page {
  public ExternalResourcePage(String id, String title, String description, URI resourceUri) {
    super(id, title);
    this.description = description;
    this.resourceUri = resourceUri;
  }

  private final String description;
    public String getDescription() { return description; }
  private final URI resourceUri;
    public URI getResourceUri() { return resourceUri; }

  // Object interface
  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof ExternalResourcePage)) {
      return false;
    }
    ExternalResourcePage that = (ExternalResourcePage)o;

    // The identity check short-circuits; otherwise all four fields must be equal, the same fields
    // hashCode combines.
    return this == that ||
        Objects.equal(this.id, that.id) &&
        Objects.equal(this.title, that.title) &&
        Objects.equal(this.description, that.description) &&
        Objects.equal(this.resourceUri, that.resourceUri);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id, title, description, resourceUri);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("title", title)
        .add("description", description)
        .add("resourceUri", resourceUri)
        .toString();
  }

  public static ExternalResourcePage create(String id, String title, String description, URI resourceUri) {
    return new ExternalResourcePage(id, title, description, resourceUri);
  }

  // XML functions
  public static ExternalResourcePage readXml(XmlReader in, ResourceLoader loader, String defaultId)
      throws XMLStreamException {
    // The id attribute falls back to the default passed down through Page.readXml. The child
    // elements must come in the order title, description, url.
    String id = MoreObjects.firstNonNull(in.readStringAttribute("id"), defaultId);
    String title = in.readStringElement("title");
    String description = in.readStringElement("description");
    // URI.create throws IllegalArgumentException, not XMLStreamException, when the url text is not
    // a valid URI.
    URI resourceUri = URI.create(in.readStringElement("url"));

    return new ExternalResourcePage(id, title, description, resourceUri);
  }
}
