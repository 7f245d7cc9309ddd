/*
 * SignalLink models a directed link from one Entity to another, with a center Point and a
 * LinkConfidence. Instances come only from Builder, which assigns a random UUID when none is given
 * and picks the label wording from the source's plurality. writeXml and readXml mirror each other
 * element by element (id, source, target, center, annotations), and readXml rebuilds the link
 * through the private Builder constructor. The Writer and Reader overloads wrap the stream with a
 * "signal-link" root element, and VALUE_WRITER and VALUE_READER let other XML code nest links.
 */
package org.belritia.caile.modules.structural_map.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A link between two entities, indicating that the source entity sends signals to the target entity.
 *
 * Instances are created through the {@link Builder}.
 */
public class SignalLink extends Link {
    /**
     * Matches the "confidence" key literal used in the annotations map by writeXml and readXml.
     */
    public static final String LINK_CONFIDENCE_PROPERTY_NAME = "confidence";

    private SignalLink(UUID id, Entity source, Entity target, String label, Point center, LinkConfidence confidence) {
        super(id, source, target, label, confidence, center);
    }

    /**
     * These casts hold because the only constructor accepts Entity and Point values.
     */
    @Override
    public Entity getSource() { return (Entity) super.getSource(); }
    @Override
    public Entity getTarget() { return (Entity) super.getTarget(); }
    @Override
    public Point getCenter() { return (Point) super.getCenter(); }

    @Override
    public String getTypeString() {
        return "sends signals to";
    }

    /**
     * Equality is by identity, so two links with the same id are unequal unless they are the same
     * object; the identity hash code keeps hashCode consistent with that.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof SignalLink;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("id", getId().toString());
        out.writeElement("source", getSource(), Entity.VALUE_WRITER);
        out.writeElement("target", getTarget(), Entity.VALUE_WRITER);
        out.writeElement("center", getCenter(), Point.VALUE_WRITER);
        // Confidence is stored as its text in a one-entry map, and readXml converts it back
        // through PartOfLink.readLinkConfidence.
        ImmutableMap<String, String> annotations = ImmutableMap.of("confidence", getLinkConfidence().getText());
        out.writeMap(annotations, "annotations", "annotation", "key", "value", XmlWriter.STRING_WRITER, XmlWriter.STRING_WRITER);
    }

    /**
     * Writes the root element, then the fields, then closes the XmlWriter; the close is reached
     * only when writing does not throw.
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "signal-link");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static SignalLink readXml(XmlReader in) throws XMLStreamException {
        // Elements must be read in exactly the order writeXml emits them.
        UUID id = UUID.fromString(in.readStringElement("id"));
        Entity source = in.readElement("source", Entity.VALUE_READER);
        Entity target = in.readElement("target", Entity.VALUE_READER);
        Point center = in.readElement("center", Point.VALUE_READER);
        Map<String, String> annotations = in.readMapElement(
            "annotations", "annotation", "key", "value",
            XmlReader.STRING_READER, XmlReader.STRING_READER
        );
        // If no "confidence" annotation is present, annotations.get yields null and that null is
        // what gets passed on.
        LinkConfidence confidence = PartOfLink.readLinkConfidence(annotations.get("confidence"));

        // The id and confidence read from the XML are kept, but the label is recomputed from the
        // source's plurality rather than read.
        return new Builder(id, source, target, center, confidence).build();
    }

    public static SignalLink readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "signal-link");
        SignalLink link = readXml(xmlIn);
        xmlIn.close();
        return link;
    }

    public static final XmlWriter.ValueWriter<SignalLink> VALUE_WRITER = new XmlWriter.ValueWriter<SignalLink>() {
        @Override
        public void writeXml(XmlWriter out, SignalLink link) throws XMLStreamException {
            link.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<SignalLink> VALUE_READER = new XmlReader.ValueReader<SignalLink>() {
        @Override
        public SignalLink readXml(XmlReader in) throws XMLStreamException {
            return SignalLink.readXml(in);
        }
    };

    public static class Builder {
        private UUID id;
        private Entity source;
        private Entity target;
        private Point center;
        private LinkConfidence confidence;

        /**
         * id stays null until build() and confidence defaults to UNCHECKED; source and target
         * cannot be changed after this.
         */
        public Builder(Entity source, Entity target, Point center) {
            Preconditions.checkNotNull(source, "source must not be null");
            Preconditions.checkNotNull(target, "target must not be null");
            Preconditions.checkNotNull(center, "center must not be null");

            this.source = source;
            this.target = target;
            this.center = center;
            this.confidence = LinkConfidence.UNCHECKED;
        }

        private Builder(UUID id, Entity source, Entity target, Point center, LinkConfidence confidence) {
            // Delegating first runs the null checks on source, target and center before id and
            // confidence are checked.
            this(source, target, center);
            Preconditions.checkNotNull(id, "id must not be null");
            Preconditions.checkNotNull(confidence, "confidence must not be null");

            this.id = id;
            this.confidence = confidence;
        }

        /**
         * Keeps the original id, so a rebuilt link shares that id but is a new object and, under
         * identity equals, is not equal to the original.
         */
        public Builder(SignalLink link) {
            this(link.getId(), link.getSource(), link.getTarget(), link.getCenter(), link.getLinkConfidence());
        }

        public Builder setCenter(Point newCenter) {
            Preconditions.checkNotNull(newCenter, "center must not be null");
            this.center = newCenter;
            return this;
        }

        public Builder setLinkConfidence(LinkConfidence confidence) {
            Preconditions.checkNotNull(confidence, "confidence must not be null");

            this.confidence = confidence;
            return this;
        }

        public SignalLink build() {
            // The id is generated on the first build, so repeated build() calls on one builder
            // reuse the same id.
            if (id == null) {
                id = UUID.randomUUID();
            }
            String label = "sends signals to";

            // For example, a plural source produces "send signals to", while getTypeString always
            // returns the singular form.
            if (source.getPlurality() == Concept.Plurality.PLURAL) {
                label = "send signals to";
            }

            return new SignalLink(id, source, target, label, center, confidence);
        }
    }

    /**
     * Wraps the x and y coordinates in a new Point before the Builder's null checks run.
     */
    public static Builder builder(Entity source, Entity target, int x, int y) {
        return new Builder(source, target, new Point(x, y));
    }

    public static Builder builder(Entity source, Entity target, Point center) {
        return new Builder(source, target, center);
    }

    public static Builder builder(SignalLink link) {
        return new Builder(link);
    }
}
