/*
 * Records adding a link to a structural map; state, XML handling and coherence checks all come
 * from AbstractStructureLinkEditAction, and this class adds constructors and a readable summary.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;

public class AddStructureLinkAction extends AbstractStructureLinkEditAction {

    public AddStructureLinkAction(DateTime time,
                               Agent actor,
                               Effectiveness effectiveness,
                               LessonData lessonData,
                               Link link,
                               StructuralMap resultingMap,
                               long resultingMapSerialNumber) {
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
    }

    public AddStructureLinkAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    @Override public String toString() {
        // Shows source, label and target, for example "Add structure link: A (part of) B" for a
        // link labelled "part of"; the endpoints must be non-null.
        return "Add structure link: " + link.getSource().getName() +
                " (" + link.getLabel() + ") " + link.getTarget().getName();
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // Only delegates, so support follows the parent rule: true when any given action's
        // supports accepts this one.
        return super.isSupportedBy(actions);
   }
}
