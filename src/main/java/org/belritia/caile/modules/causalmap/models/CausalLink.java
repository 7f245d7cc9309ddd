/*
 * Models one directed, signed causal relation between two distinct entities, with a display label,
 * a center point and a string annotation map that holds the link confidence. Instances are
 * immutable and are made only through the nested Builder, whose constructors check every argument;
 * build assigns a random UUID when no id was carried over. Reading XML goes through the same
 * Builder, so loaded links pass the same checks as new ones. writeXml and readXml emit and expect
 * the elements id, source, target, label, sign, center and annotations in that fixed order.
 */
package org.belritia.caile.modules.causalmap.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalLink {
  private final UUID id;
  private final Entity source;
  private final Entity target;
  private final String label;
  private final Sign sign;
  private final Point center;

  /**
   * The constructor stores an immutable copy, so later changes to a builder's map never reach the
   * link; keys and values set through the builder never contain "=".
   */
  private final Map<String, String> annotations;

  private CausalLink(UUID id, Entity source, Entity target, String label,
                     Sign sign, Point center, Map<String, String> annotations) {
    this.id = id;
    this.source = source;
    this.target = target;
    this.label = label;
    this.sign = sign;
    this.center = center;
    this.annotations = ImmutableMap.copyOf(annotations);
  }

  public UUID getId() {
    return id;
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }

  public String getLabel() {
    return label;
  }

  public Sign getSign() {
    return sign;
  }

  /**
   * Looks up the string stored under LinkConfidence.PROPERTY_NAME; when setLinkConfidence was
   * never called that lookup yields null, and null is what gets passed to
   * LinkConfidence.fromString.
   */
  public LinkConfidence getLinkConfidence() {
    return LinkConfidence.fromString(annotations.get(LinkConfidence.PROPERTY_NAME));
  }

  /**
   * Polarity of a link, each constant carrying a verb label, singular and plural verb forms and a
   * one-character symbol.
   */
  public enum Sign {
    INCREASE("increases", "increases", "increase", "+"),
    DECREASE("decreases", "decreases", "decrease", "-");

    private String label;
    private String singular;
    private String plural;
    private String sign;
    Sign(String label, String singular, String plural, String sign) {
      this.label = label;
      this.singular = singular;
      this.plural = plural;
      this.sign = sign;
    }
    public String getLabel() {
      return label;
    }
    public String toSingularString() {
      return singular;
    }
    public String toPluralString() {
      return plural;
    }
    public String toSignString() {
      return sign;
    }
    /**
     * With only two constants, any value that is not INCREASE maps to INCREASE.
     */
    public Sign invert() {
      if (this == INCREASE)
        return DECREASE;
      else
        return INCREASE;
    }
    // Should convert toString, label, singular, plural and sign
    // to the enum values
    public static Sign fromString(String string) {
      // Tries each constant in declaration order against five spellings, so "+", "increases" and
      // "INCREASE" all give INCREASE; an unmatched string gives null, and the argument must not be
      // null because equals is called on it.
      for (Sign sign : Sign.values()) {
        if (string.equals(sign.getLabel()) ||
            string.equals(sign.toSingularString()) ||
            string.equals(sign.toPluralString()) ||
            string.equals(sign.toSignString()) ||
            string.equals(sign.toString())) {
          return sign;
        }
      }
      return null;
    }
  }

  public Point getCenter() {
    return center;
  }

  /**
   * Compares entity names rather than ids and ignores id, label, center and annotations, so two
   * separately built links between same-named entities with the same sign match here.
   */
  public boolean hasSameSourceNameTargetNameSignAs(CausalLink otherLink) {
    return (this.getSource().getName().equals(otherLink.getSource().getName())
            && this.getTarget().getName().equals(otherLink.getTarget().getName())
            && this.getSign() == otherLink.getSign());
  }

  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("source", source)
        .add("target", target)
        .add("label", label)
        .add("sign", sign)
        .add("center", center)
        .toString();
  }

  /**
   * The id stays null for new links and is set only through the private constructor used for
   * copying and reading.
   */
  public static class Builder {
    private UUID id;
    private Entity source;
    private Entity target;
    private String label;
    private Sign sign;
    private Point center;
    private Map<String, String> annotations;

    /**
     * Rejects null endpoints, sign or center, an empty label, and endpoints that share an id, so a
     * link can never point from an entity to itself.
     */
    public Builder(Entity source, Entity target, String label, Sign sign, Point center) {
      Preconditions.checkNotNull(source, "source must not be null");
      Preconditions.checkNotNull(target, "target must not be null");
      Preconditions.checkNotNull(sign, "sign must not be null");
      Preconditions.checkNotNull(center, "center must not be null");
      Preconditions.checkArgument(!Strings.isNullOrEmpty(label), "label must not be null or empty");
      Preconditions.checkArgument(!source.getId().equals(target.getId()), "source and target must be different entities");
      this.source = source;
      this.target = target;
      this.label = label;
      this.sign = sign;
      this.center = center;
      this.annotations = Maps.<String, String>newHashMap();
    }
    /**
     * Runs the public checks first, then swaps the empty annotation map for a mutable copy so
     * builder edits never touch the source link's immutable map.
     */
    private Builder(UUID id, Entity source, Entity target, String label, Sign sign, Point center, Map<String, String> annotations) {
      this(source, target, label, sign, center);
      Preconditions.checkNotNull(id, "id must not be null");
      this.id = id;
      this.annotations = Maps.newHashMap(annotations);
    }
    /**
     * Copies every field including the id, so the built link keeps the original identity and can
     * replace it in a CausalMap.
     */
    public Builder(CausalLink l) {
      this(l.id, l.source, l.target, l.label, l.sign, l.center, l.annotations);
    }
    public Builder setLabel(String newLabel) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(newLabel),
                                  "label must not be null or empty");
      this.label = newLabel;
      return this;
    }
    public Builder setSign(Sign newSign) {
      Preconditions.checkNotNull(sign, "sign must not be null");
      this.sign = newSign;
      return this;
    }
    public Builder setCenter(Point newCenter) {
      Preconditions.checkNotNull(newCenter, "center must not be null");
      this.center = newCenter;
      return this;
    }
    /**
     * Stores the confidence in its toString form, overwriting any earlier value.
     */
    public Builder setLinkConfidence(LinkConfidence confidence) {
      // put confidence level into annotations map
      addAnnotation(LinkConfidence.PROPERTY_NAME, confidence.toString());
      return this;
    }
    /**
     * A key or value containing "=" raises IllegalArgumentException; a later put with the same key
     * overwrites the earlier one.
     */
    private Builder addAnnotation(String key, String object) {
      Preconditions.checkArgument(!key.contains("="));
      Preconditions.checkArgument(!object.contains("="));
      this.annotations.put(key, object);
      return this;
    }
    /**
     * The generated id is kept in the builder, so calling build twice yields links with the same
     * id.
     */
    public CausalLink build() {
      if (id == null) {
        id = UUID.randomUUID();
      }
      return new CausalLink(id, source, target, label, sign, center, annotations);
    }
  }
  public static Builder builder(Entity source, Entity target, String label, Sign sign, Point center) {
    return new Builder(source, target, label, sign, center);
  }
  public static Builder builder(Entity source, Entity target, String label, Sign sign, int x, int y) {
    return new Builder(source, target, label, sign, new Point(x, y));
  }
  public static Builder builder(CausalLink l) {
    return new Builder(l);
  }

  /**
   * The sign is written by constant name, e.g. "INCREASE" rather than "+", which readXml turns
   * back with Sign.valueOf.
   */
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("id", id.toString());
    out.writeElement("source", source, Entity.VALUE_WRITER);
    out.writeElement("target", target, Entity.VALUE_WRITER);
    out.writeElement("label", label);
    out.writeElement("sign", sign.name());
    out.writeElement("center", center, Point.VALUE_WRITER);
    out.writeMap(annotations, "annotations", "annotation", "key", "value",
                 XmlWriter.STRING_WRITER, XmlWriter.STRING_WRITER);
  }

  /**
   * Wraps the fields in a "causal-link" root element and closes the XmlWriter when done.
   */
  public void writeXml(Writer out) throws XMLStreamException {
    XmlWriter xmlOut = new XmlWriter(out, "causal-link");
    writeXml(xmlOut);
    xmlOut.close();
  }

  public static CausalLink readXml(XmlReader in) throws XMLStreamException {
    // A malformed id makes UUID.fromString throw IllegalArgumentException before any other element
    // is read.
    UUID id = UUID.fromString(in.readStringElement("id"));
    Entity source = in.readElement("source", Entity.VALUE_READER);
    Entity target = in.readElement("target", Entity.VALUE_READER);
    String label = in.readStringElement("label");
    Sign sign = Sign.valueOf(in.readStringElement("sign"));
    Point center = in.readElement("center", Point.VALUE_READER);
    Map<String,String> annotations = in.readMapElement("annotations", "annotation", "key", "value",
        XmlReader.STRING_READER, XmlReader.STRING_READER);
    // The private Builder re-applies the constructor checks, so stored data with an empty label or
    // identical endpoints is rejected rather than loaded.
    return new Builder(id, source, target, label, sign, center, annotations).build();
  }

  public static CausalLink readXml(Reader in) throws XMLStreamException {
    XmlReader xmlIn = new XmlReader(in, "causal-link");
    CausalLink link = readXml(xmlIn);
    xmlIn.close();
    return link;
  }
  /**
   * Adapters that let XmlWriter and XmlReader handle links as collection elements, as CausalMap
   * does.
   */
  public static final XmlWriter.ValueWriter<CausalLink> VALUE_WRITER = new XmlWriter.ValueWriter<CausalLink>() {
    @Override
    public void writeXml(XmlWriter out, CausalLink link) throws XMLStreamException {
      link.writeXml(out);
    }
  };
  public static final XmlReader.ValueReader<CausalLink> VALUE_READER = new XmlReader.ValueReader<CausalLink>() {
      @Override
      public CausalLink readXml(XmlReader in) throws XMLStreamException {
        return CausalLink.readXml(in);
      }
    };
}
