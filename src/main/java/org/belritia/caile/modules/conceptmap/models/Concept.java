package org.belritia.caile.modules.conceptmap.models;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.nullToEmpty;

import com.google.common.base.MoreObjects;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;
import org.belritia.util.XmlWriter.ValueWriter;

/** Represents an entity in the concept map.
 *
 * Note: there are corner cases relating to checking for equality of a superclass and
 * a subclass. This is described at {@link http://www.artima.com/lejava/articles/equality.html}:
 * This is discussed in depth at {@url http://www.artima.com/lejava/articles/equality.html};
 * basically, if you let someone override equals in a superclass, unless that superclass
 * is final, you cannot prevent inadvertently breaking symmetry or transitivity for
 * some inputs. To prevent that problem, rather than checking that the classes of the
 * two objects are equal, we only require that their "canEqual" methods return true:
 * in other words, instances of Concept can equal any instances of Concept or
 * its subclasses, while instances of subclasses can only equal other instances
 * which are instances of the same subclass.
 */
@Immutable
public class Concept {
    /**
     * Each concept is either singular or plural.
     */
    public enum Plurality { SINGULAR, PLURAL }
    
    private final UUID id;
    private final String name;
    private final Plurality plurality;
    private final Point center;
    
    /**
     * Rejects a null id, center or plurality, and a name that is null, empty or only whitespace. A
     * name that passes is stored as given, without trimming.
     */
    protected Concept(UUID id, String name, Point center, Plurality plurality) {
        checkNotNull(id);
        checkArgument(!nullToEmpty(name).trim().isEmpty(), "name is null or empty");
        checkNotNull(center);
        checkNotNull(plurality);
        this.id = id;
        this.name = name;
        this.center = center;
        this.plurality = plurality;
    }
    
    public static Concept create(UUID id, String name, Plurality plurality, Point center) {
        return new Concept(id, name, center, plurality);
    }
    
    /**
     * Each call draws a fresh random id. Two concepts built from the same arguments therefore have
     * different ids, yet they are equal, because equality looks only at the name.
     */
    public static Concept create(String name, Plurality plurality, int centerX, int centerY) {
        return create(UUID.randomUUID(), name, plurality, Point.create(centerX, centerY));
    }
    /**
     * Places the concept at the origin (0, 0).
     */
    public static Concept create(String name, Plurality plurality) {
        return create(name, plurality, 0, 0);
    }

    public static Concept create(String name) {
        return create(name, Plurality.SINGULAR);
    }
    
    public static Concept create(String name, Point center) {
        return create(UUID.randomUUID(), name, Plurality.SINGULAR, center);
    }
    
    public UUID getId() { return id; }
    public String getName() { return name; }
    public Plurality getPlurality() { return plurality; }
    public Point getCenter() { return center; }
    
    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale, so the hash does not
     * vary with where the code runs.
     */
    @Override
    public int hashCode() {
        // Given that equality of entity only depends on the name (ignoring case),
        // that's all we need to consider in the hashCode
        return name.toLowerCase(Locale.ROOT).hashCode();
    }
    
    /**
     * Id, plurality and center are ignored, so "Water" equals "water". canEqual is asked of the
     * other object, which keeps the comparison symmetric when a subclass narrows canEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Concept)) {
            return false;
        }
        Concept that = (Concept)obj;
        return that.canEqual(this) && name.equalsIgnoreCase(that.name);
    }
    
    /** See notes above for why this method exists.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Concept;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("plurality", plurality)
                .add("center", center)
                .add("id", id)
                .toString();
    }
    
    /**
     * Keeps the id, name and plurality and returns a new instance; this one is unchanged.
     */
    public Concept withCenter(Point center) {
        return create(id, name, plurality, center);
    }
    
    public Concept withCenter(int x, int y) {
        return withCenter(Point.create(x,  y));
    }

    /**
     * The new name goes through the same non-blank check as the constructor.
     */
    public Concept withName(String name) {
        return create(id, name, plurality, center);
    }
    
    /**
     * readXml reads the same four elements in this order, so keep the two methods in step.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("id", id.toString());
        out.writeElement("name", name);
        out.writeElement("center", center, Point.VALUE_WRITER);
        out.writeElement("plurality", plurality);
    }
    /**
     * A malformed id makes UUID.fromString throw IllegalArgumentException. A blank name fails the
     * constructor check.
     */
    public static Concept readXml(XmlReader in) throws XMLStreamException {
        UUID id = UUID.fromString(in.readStringElement("id"));
        String name = in.readStringElement("name");
        Point center = in.readElement("center", Point.VALUE_READER);
        Plurality plurality = in.readEnumElement(Plurality.class, "plurality");
        
        return create(id, name, plurality, center);
    }

    public static final ValueWriter<Concept> VALUE_WRITER = (out, e) -> e.writeXml(out);
}
