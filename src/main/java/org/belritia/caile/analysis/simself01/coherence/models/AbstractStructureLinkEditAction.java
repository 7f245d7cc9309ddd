/*
 * Records one edit to a link in a structural map: the link, the map after the edit and that map's
 * serial number, all written to and read from XML. The XML constructor reads the elements in the
 * order writeXml writes them: base fields, resulting map, serial number, then a link-type tag that
 * picks which reader parses the link. This class returns false from supports and contradicts.
 * Support for this action comes from any action in the given set whose supports accepts it, while
 * contradiction is taken only from causal quiz view, explanation or quiz-taken actions.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AbstractStructureLinkEditAction extends AbstractAction {

    /**
     * Holds either a PartOfLink or a SignalLink; writeXml casts to one of these two, so any other
     * Link type would fail with ClassCastException when written.
     */
    protected final Link link;
    protected final StructuralMap resultingMap;
    protected final long resultingMapSerialNumber;

    protected AbstractStructureLinkEditAction(DateTime time,
                                              Agent actor,
                                              Effectiveness effectiveness,
                                              LessonData lessonData,
                                              Link link,
                                              StructuralMap resultingMap,
                                              long resultingMapSerialNumber) {
        // The same time is passed as both start and end, so an edit is recorded as a single
        // instant.
        super(time, time, actor, effectiveness, lessonData);
        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    protected AbstractStructureLinkEditAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // These reads follow the element order writeXml uses, so the two methods must be changed
        // together.
        this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);

        String linkType = in.readStringElement("link-type");
        // Any tag other than "part-of" is parsed as a SignalLink; writeXml only emits "part-of" or
        // "signal", so both tags map back to the class they were written from.
        if (linkType.equals("part-of")) {
            this.link = in.readElement("link", PartOfLink.VALUE_READER);
        } else {
            this.link = in.readElement("link", SignalLink.VALUE_READER);
        }
    }

    public Link getLink() {
        return link;
    }

    /**
     * Returns null unless the link is a PartOfLink, so callers can test the result instead of
     * checking the type themselves.
     */
    public PartOfLink getPartOfLink() {
        if (PartOfLink.class.isInstance(link)) {
            return (PartOfLink)link;
        }
        return null;
    }

    public SignalLink getSignalLink() {
        if (SignalLink.class.isInstance(link)) {
            return (SignalLink)link;
        }
        return null;
    }

    public StructuralMap getResultingMap() {
        return resultingMap;
    }

    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // Asks each action whether it supports this one and stops at the first yes; an empty set
        // gives false.
        for (AbstractAction a : actions) {
            if (a.supports(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for (AbstractAction a : actions) {
                // Only the three quiz-related action types are consulted; any other action is
                // skipped even if its contradicts method would return true.
                if ((a instanceof ViewCausalQuizAction || a instanceof ViewCausalQuizQuestionExplanationAction |
                        a instanceof CausalQuizTakenAction)
                        && a.contradicts(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("resulting-map", resultingMap, StructuralMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
        // The link-type tag is written before the link itself so the XML constructor knows which
        // reader to use for it.
        if (PartOfLink.class.isInstance(link)) {
            out.writeElement("link-type", "part-of");
            out.writeElement("link", (PartOfLink)link, PartOfLink.VALUE_WRITER);
        } else {
            out.writeElement("link-type", "signal");
            out.writeElement("link", (SignalLink)link, SignalLink.VALUE_WRITER);
        }
    }
}
