/*
 * Immutable model of a named point on a causal map, with a UUID, a center and a singular or plural
 * form, built only through the nested Builder and serialized to and from XML. Public builders take
 * a name and center, and optionally a plurality; a random id and SINGULAR plurality are supplied
 * at build time when none was set. A builder can also copy an existing entity, keeping its id.
 * readXml and writeXml handle the same four elements in the same order, and VALUE_READER and
 * VALUE_WRITER let other models and events nest an entity as an element.
 */
package org.belritia.caile.modules.causalmap.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class Entity implements Comparable<Entity> {
  public enum Plurality { SINGULAR, PLURAL }
  
  private final UUID id;
  private final String name;
  private final Point center;
  private final Plurality plurality;
  
  private Entity(UUID id, String name, Point center, Plurality plurality) {
    this.id = id;
    this.name = name;
    this.center = center;
    this.plurality = plurality;
  }
  
  public UUID getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public Point getCenter() {
    return center;
  }

  public Plurality getPlurality() {
    return plurality;
  }
  
  @Override
  public String toString() {
    return MoreObjects
        .toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("center", center)
        .toString();
  }
  
  /**
   * Sorts by name only, so entities with different ids but the same name compare as 0;
   * String.compareTo is case-sensitive, so "b" sorts after "Z".
   */
  @Override
  public int compareTo(Entity o) {
    return name.compareTo(o.getName());
  }
  
  public static class Builder {
    private UUID id;
    private String name;
    private Point center;
    private Plurality plurality;
    
    public Builder(String name, Point center) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
      Preconditions.checkNotNull(center);
      
      this.name = name;
      this.center = center;
    }
    
    public Builder(String name, Point center, Plurality plurality) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
      Preconditions.checkNotNull(center);
      Preconditions.checkNotNull(plurality);
      
      this.name = name;
      this.center = center;
      this.plurality = plurality;
    }
    
    /**
     * Used only by the copy constructor and readXml to restore a known id. The delegated
     * constructor checks name and center but leaves plurality unset, so a null plurality passed
     * here becomes SINGULAR in build().
     */
    private Builder(UUID id, String name, Point center, Plurality plurality) {
      this(name, center);
      Preconditions.checkNotNull(id);
      this.id = id;
      this.plurality = plurality;
    }
    
    public Builder(Entity e) {
      this(e.id, e.name, e.center, e.plurality);
    }
    
    public Builder setName(String newName) {
      this.name = newName;
      return this;
    }
    
    public Builder setCenter(int x, int y) {
      this.center = new Point(x, y);
      return this;
    }
    
    public Builder setCenter(Point newCenter) {
      this.center = newCenter;
      return this;
    }
    
    public Builder setPlurality(Plurality plurality) {
      this.plurality = plurality;
      return this;
    }
    
    /**
     * The generated id is stored in the builder, so calling build() twice on one builder yields
     * two entities with the same id.
     */
    public Entity build() {
      if(id == null) {
        id = UUID.randomUUID();
      }
      if(plurality == null) {
        plurality = Plurality.SINGULAR;
      }
      
      return new Entity(id, name, center, plurality);
    }
  }
  
  public static Builder builder(String name, Point center) {
    return new Builder(name, center);
  }
  
  public static Builder builder(String name, double x, double y) {
    return new Builder(name, new Point(x, y));
  }
  
  public static Builder builder(Entity e) {
    return new Builder(e);
  }
  
  public static Builder builder(String name, Point center, Plurality plurality) {
    return new Builder(name, center, plurality);
  }
  
  public static Entity readXml(XmlReader in) throws XMLStreamException {
    // Reads id, name, center and plurality in the order writeXml emits them. An unknown plurality
    // name makes Plurality.valueOf throw IllegalArgumentException, and a malformed id makes
    // UUID.fromString throw the same.
    UUID id = UUID.fromString(in.readStringElement("id"));
    String name = in.readStringElement("name");
    Point center = in.readElement("center", Point.VALUE_READER);
    Plurality plurality = Plurality.valueOf(in.readStringElement("plurality"));
    
    return new Builder(id, name, center, plurality).build();
  }
  
  public static Entity readXml(Reader in) throws XMLStreamException {
    // Wraps the raw stream with an entity root element, matching writeXml(Writer); the reader is
    // closed after one entity is read.
    XmlReader xmlIn = new XmlReader(in, "entity");
    Entity entity = readXml(xmlIn);
    xmlIn.close();
    
    return entity;
  }
  
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("id", id.toString());
    out.writeElement("name", name);
    out.writeElement("center", center, Point.VALUE_WRITER);
    out.writeElement("plurality", plurality.name());
  }
  
  public void writeXml(Writer out) throws XMLStreamException {
    XmlWriter xmlOut = new XmlWriter(out, "entity");
    writeXml(xmlOut);
    xmlOut.close();
  }
  
  public static final XmlWriter.ValueWriter<Entity> VALUE_WRITER = new XmlWriter.ValueWriter<Entity>() {
    @Override
    public void writeXml(XmlWriter out, Entity value) throws XMLStreamException {
      value.writeXml(out);      
    }
  };
  
  public static final XmlReader.ValueReader<Entity> VALUE_READER = new XmlReader.ValueReader<Entity>() {
    @Override
    public Entity readXml(XmlReader in) throws XMLStreamException {
      return Entity.readXml(in);
    }    
  };
  
}
