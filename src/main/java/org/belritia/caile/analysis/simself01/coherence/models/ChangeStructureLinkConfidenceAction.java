/*
 * Records a change of confidence level on a structural-map link, which is either a part-of link or
 * a signal link, together with the map after the change and that map's serial number. It never
 * supports or contradicts another action itself. It counts as supported when any action in a given
 * set supports it. It counts as contradicted only when a causal quiz view or a quiz explanation
 * view contradicts it. Its XML form is the base elements, then the map, serial number, old and new
 * confidence, a link-type tag and the link.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Action to change the confidence level of a structural map link
 *
 */
public class ChangeStructureLinkConfidenceAction extends AbstractAction {

    /**
     * Must be a PartOfLink or a SignalLink, because writeXml casts every non-PartOfLink to
     * SignalLink.
     */
    private final Link link;
    private final StructuralMap resultingMap;
    /**
     * Serial number that goes with resultingMap, stored alongside it.
     */
    private final long resultingMapSerialNumber;
    private final LinkConfidence oldConfidence;
    private final LinkConfidence newConfidence;

    public ChangeStructureLinkConfidenceAction(DateTime time,
                                               final Agent actor, final Effectiveness effectiveness, final LessonData lessonData,
                                               final Link link,
                                               final StructuralMap resultingMap,
                                               final long resultingMapSerialNumber,
                                               final LinkConfidence oldConfidence,
                                               final LinkConfidence newConfidence) {

        // The same time is passed for both of the base constructor's first two arguments.
        super(time, time, actor, effectiveness, lessonData);

        this.link = link;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
        this.oldConfidence = oldConfidence;
        this.newConfidence = newConfidence;

    }

    public ChangeStructureLinkConfidenceAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // The read order must match writeXml. The link comes last because its reader depends on
        // the link-type element just before it.
        this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readLongElement("resulting-map-serial-number");
        this.oldConfidence  = in.readEnumElement(LinkConfidence.class, "old-confidence");
        this.newConfidence  = in.readEnumElement(LinkConfidence.class, "new-confidence");
        final String linkType = in.readStringElement("link-type");
        // "part-of" selects the PartOfLink reader; every other tag, for example "signal", falls
        // through to the SignalLink reader.
        if ( linkType.equals("part-of") ) {
            this.link = in.readElement("link", PartOfLink.VALUE_READER);
        } else {
            this.link = in.readElement("link", SignalLink.VALUE_READER);
        }
    }

    public Link getLink() { return this.link; }

    public StructuralMap getResultingMap() {
        return this.resultingMap;
    }

    public LinkConfidence getOldConfidence() {
        return this.oldConfidence;
    }

    public LinkConfidence getNewConfidence() {
        return this.newConfidence;
    }

    @Override
    public boolean supports(AbstractAction action) {
        // With false here, this action never adds support to any other action's isSupportedBy that
        // asks each member in turn.
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override
    public boolean isSupportedBy(final Set<AbstractAction> actions) {
        for ( AbstractAction a : actions ) {
            // Returns on the first action that supports this one; an empty set gives false.
            if ( a.supports(this) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        for ( AbstractAction a : actions ) {
            // Only these two action types are asked, so a contradiction claimed by any other type
            // is ignored.
            if ( ViewCausalQuizAction.class.isInstance(a) || ViewCausalQuizQuestionExplanationAction.class.isInstance(a) ) {
                if ( a.contradicts(this) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(final XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("resulting-map", this.resultingMap, StructuralMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", this.resultingMapSerialNumber);
        // Enum names are written, and the XML constructor reads them back with readEnumElement.
        out.writeElement("old-confidence", this.oldConfidence.name());
        out.writeElement("new-confidence", this.newConfidence.name());
        // The runtime type picks the tag; any link that is not a PartOfLink is tagged "signal" and
        // cast to SignalLink.
        if ( PartOfLink.class.isInstance(link) ) {
            out.writeElement("link-type", "part-of");
            out.writeElement("link", (PartOfLink) this.link, PartOfLink.VALUE_WRITER);
        } else {
            out.writeElement("link-type", "signal");
            out.writeElement("link", (SignalLink) this.link, SignalLink.VALUE_WRITER);
        }
    }

}
