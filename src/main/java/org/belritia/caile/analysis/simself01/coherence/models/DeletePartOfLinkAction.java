/*
 * Represents deleting one part-of link from a structural map. The link, resulting map and serial
 * number are kept by AbstractStructureLinkEditAction, which also reads them from XML. This class
 * adds a one-line description and treats the deletion as never supported.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;

public class DeletePartOfLinkAction extends AbstractStructureLinkEditAction {
    public DeletePartOfLinkAction(DateTime time, Agent actor,
                                  Effectiveness effectiveness, LessonData lessonData,
                                  PartOfLink link, StructuralMap resultingMap, long resultingMapSerialNumber) {
        super(time, actor, effectiveness, lessonData, link, resultingMap, resultingMapSerialNumber);
    }

    public DeletePartOfLinkAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    /**
     * Puts the link's label in the parentheses, where causal links show a sign.
     */
    public String toString() {
        return "Delete part-of link: " + link.getSource().getName() + 
               " (" + link.getLabel() + ") " + link.getTarget().getName();
    }

    /**
     * Returns false for every input, including an empty set, so no evidence ever counts toward
     * this deletion.
     */
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }
}
