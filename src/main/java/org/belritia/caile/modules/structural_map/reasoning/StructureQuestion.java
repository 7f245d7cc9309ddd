/*
 * Describes one question about a structural map: does a source entity stand in a given relation,
 * part-of or signal sending, to a target entity. The constructor requires all three fields and
 * they never change afterwards. VALUE_WRITER and VALUE_READER serialize them as source, target and
 * type elements, and a read result goes back through the constructor, so its null checks also
 * apply to parsed input.
 */
package org.belritia.caile.modules.structural_map.reasoning;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public final class StructureQuestion {

  private final Entity source;
  private final Entity target;
  private final Type type;

  public StructureQuestion(Entity source, Entity target, Type type) {
    this.source = Preconditions.checkNotNull(source);
    this.target = Preconditions.checkNotNull(target);
    this.type = Preconditions.checkNotNull(type);
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }

  public Type getType() {
    return type;
  }

  /**
   * Only entity names are shown, which keeps the output short.
   */
  @Override public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("source", source.getName())
        .add("target", target.getName())
        .add("type", type)
        .toString();
  }

  /**
   * StructureReasoner branches on exactly these two values and throws for any other.
   */
  public static enum Type {
    PART_OF,
    SEND_SIGNALS_TO;
  }

  public static final XmlWriter.ValueWriter<StructureQuestion> VALUE_WRITER =
      new XmlWriter.ValueWriter<StructureQuestion>() {
    @Override public void writeXml(XmlWriter out, StructureQuestion o) throws XMLStreamException {
      out.writeElement("source", o.source, Entity.VALUE_WRITER);
      out.writeElement("target", o.target, Entity.VALUE_WRITER);
      out.writeElement("type", o.type);
    }
  };

  public static final XmlReader.ValueReader<StructureQuestion> VALUE_READER =
      new XmlReader.ValueReader<StructureQuestion>() {
    @Override public StructureQuestion readXml(XmlReader in) throws XMLStreamException {
      Entity source = in.readElement("source", Entity.VALUE_READER);
      Entity target = in.readElement("target", Entity.VALUE_READER);
      // The type is read after both entities, matching the order the writer emits.
      Type type = in.readEnumElement(Type.class, "type");
      return new StructureQuestion(source, target, type);
    }
  };
}
