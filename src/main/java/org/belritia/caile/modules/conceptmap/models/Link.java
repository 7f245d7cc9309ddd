package org.belritia.caile.modules.conceptmap.models;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;
import org.belritia.util.XmlWriter.ValueWriter;

/** Represents a link in the concept map.
 *
 * Note: there are corner cases relating to checking for equality of a superclass and
 * a subclass. This is described at {@link http://www.artima.com/lejava/articles/equality.html}.
 * This is discussed in depth at {@url http://www.artima.com/lejava/articles/equality.html};
 * basically, if you let someone override equals in a superclass, unless that superclass
 * is final, you cannot prevent inadvertently breaking symmetry or transitivity for
 * some inputs. To prevent that problem, rather than checking that the classes of the
 * two objects are equal, we only require that their "canEqual" methods return true:
 * in other words, instances of Link can equal any instances of Link or
 * its subclasses, while instances of subclasses can only equal other instances
 * which are instances of the same subclass.
 */
@Immutable
public class Link {
    private final UUID id;
    private final Concept source;
    private final Concept target;
    private final String label;
    private final LinkConfidence confidence;
    private final Point center;
    
    /**
     * Every field is required. The label may be empty but not null. Source and target must differ
     * under Concept.equals, meaning their names must differ ignoring case, even when their ids
     * differ.
     */
    protected Link(UUID id,
            Concept source, Concept target,
            String label,
            LinkConfidence confidence,
            Point center) {
        checkNotNull(id, "id must not be null");
        checkNotNull(source, "source must not be null");
        checkNotNull(target, "target must not be null");
        checkNotNull(label, "label must not be null");
        checkNotNull(confidence, "confidence must not be null");
        checkNotNull(center, "center must not be null");
        checkArgument(!source.equals(target), "source and target must be different concepts");
        this.id = id;
        this.source = source;
        this.target = target;
        this.label = label;
        this.confidence = confidence;
        this.center = center;
    }
    
    public static Link create(UUID id,
            Concept source, Concept target,
            String label,
            LinkConfidence confidence,
            Point center) {
        return new Link(id, source, target, label, confidence, center);
    }
    
    /**
     * Gets a new random id and UNCHECKED confidence.
     */
    public static Link create(Concept source, Concept target, String label, Point center) {
        return create(UUID.randomUUID(), source, target, label, LinkConfidence.UNCHECKED, center);
    }
    
    /**
     * Empty label, centered at the origin.
     */
    public static Link create(Concept source, Concept target) {
        return create(source, target, "", Point.create(0.0, 0.0));
    }
    
    public UUID getId() { return id; }
    public Concept getSource() { return source; }
    public Concept getTarget() { return target; }
    public String getLabel() { return label; }
    public LinkConfidence getLinkConfidence() { return confidence; }
    public Point getCenter() { return center; }
    public String getTypeString() { return ""; }
    public boolean isDirected() { return true; }
    
    /**
     * Uses only the endpoints, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(source, target);
    }
    
    /**
     * Links with equal source and target are equal whatever their ids, labels or confidence.
     * Direction matters, so A->B is not equal to B->A. Several distinct links between one pair are
     * therefore equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Link)) {
            return false;
        }
        Link that = (Link)obj;
        return that.canEqual(this) && source.equals(that.source) && target.equals(that.target);
    }
    
    /** See notes above for why this method exists.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Link;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("source", source)
                .add("target", target)
                .add("label", label)
                .add("confidence", confidence.name())
                .add("center", center)
                .toString();
    }

    /**
     * Keeps id, endpoints, confidence and center and returns a new instance.
     */
    public Link withLabel(String newLabel) {
        return create(id, source, target, newLabel, confidence, center);
    }
    
    public Link withCenter(Point newCenter) {
        return create(id, source, target, label, confidence, newCenter);
    }
    
    /**
     * Writes full copies of both endpoint concepts, not just their ids.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("id", id.toString());
        out.writeElement("source", source, Concept.VALUE_WRITER);
        out.writeElement("target", target, Concept.VALUE_WRITER);
        out.writeElement("label", label);
        out.writeElement("confidence", confidence);
        out.writeElement("center", center, Point.VALUE_WRITER);
    }
    public static final ValueWriter<Link> VALUE_WRITER = (out, obj) -> obj.writeXml(out);
    /**
     * Calls the constructor directly, so the null and distinct-endpoint checks also apply to data
     * read back in.
     */
    public static Link readXml(XmlReader in) throws XMLStreamException {
        UUID id = UUID.fromString(in.readStringElement("id"));
        Concept source = in.readElement("source", Concept::readXml);
        Concept target = in.readElement("target", Concept::readXml);
        String label = in.readStringElement("label");
        LinkConfidence confidence = in.readEnumElement(LinkConfidence.class, "confidence");
        Point center = in.readElement("center", Point.VALUE_READER);
        return new Link(id, source, target, label, confidence, center);
    }
}
