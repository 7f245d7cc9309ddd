/*
 * Records clearing the correctness mark from a causal link. The link, the resulting map and its
 * serial number all live in the confidence-edit base class, which also handles the XML form, so
 * this class adds only a readable description.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;

/**
 * Action to clear a link from a confidence level
 *
 */
public class ClearCausalLinkCorrectnessMarkAction extends AbstractCausalLinkConfidenceEditAction {

    public ClearCausalLinkCorrectnessMarkAction(final DateTime time, final Agent actor, final AbstractAction.Effectiveness effectiveness,
                                                final LessonData lessonData,
                                                final CausalLink link,
                                                final CausalMap resultingMap,
                                                final long resultingMapSerialNumber) {
        // Passes every value to the base class unchanged and stores nothing of its own.
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
    }

    public ClearCausalLinkCorrectnessMarkAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        // Reads no extra elements, so this action's XML is exactly the base class's form.
        super(in, lessonData);
    }

    @Override
    public String toString() {
        // For a link from A to B, this yields "Clear Correctness Mark from A (s) B", where s is
        // the link sign's toSignString().
        return "Clear Correctness Mark from " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") "
                + link.getTarget().getName();
    }

}
