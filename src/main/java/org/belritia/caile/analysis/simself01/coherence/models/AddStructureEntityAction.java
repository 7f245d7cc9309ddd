/*
 * Records adding an entity to a structural map, together with the map after the addition and its
 * serial number. writeXml emits entity, resulting map and serial number after the base fields, and
 * the XML constructor reads them back in the same order. All four coherence checks return false,
 * so this action does not take part in support or contradiction reasoning.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AddStructureEntityAction extends AbstractAction {

    private final Entity entity;
    private final StructuralMap resultingMap;
    private final long resultingMapSerialNumber;

    public AddStructureEntityAction(DateTime time,
                                       Agent actor,
                                       LessonData lessonData,
                                       Entity entity,
                                       StructuralMap map,
                                       long resultingMapSerialNumber) {
        // No effectiveness rating applies, and start equals end so the addition is a single
        // instant.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.entity = entity;
        // The parameter map is stored as the resulting map, the structure after the entity was
        // added.
        this.resultingMap = map;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    public AddStructureEntityAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Reads must keep the order entity, resulting-map, serial number used by writeXml.
        this.entity = in.readElement("entity", Entity.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    public StructuralMap getResultingMap() {
        return resultingMap;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override public String toString() {
        // Uses the same "Add concept:" label as the causal entity action, so the text alone does
        // not show which kind of map was edited.
        return "Add concept: " + entity.getName();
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
        return false;
    }

    /**
     * Returns false for every set, including an empty one.
     */
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Field order here must match the XML constructor above.
        out.writeElement("entity", entity, Entity.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, StructuralMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
