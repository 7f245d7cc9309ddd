/*
 * Records adding an entity to a causal map, together with the map after the addition and its
 * serial number. writeXml emits entity, resulting map and serial number after the base fields, and
 * the XML constructor reads them back in that order. All four coherence checks return false, so
 * the action neither backs nor opposes others and is never judged by them.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AddCausalEntityAction extends AbstractAction {

    private final Entity entity;
    private final CausalMap resultingMap;
    private final long resultingMapSerialNumber;

    public AddCausalEntityAction(DateTime time,
                                       Agent actor,
                                       LessonData lessonData,
                                       Entity entity,
                                       CausalMap resultingMap,
                                       long resultingMapSerialNumber) {
        // Adding an entity carries no effectiveness rating, and start equals end so it is an
        // instant.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.entity = entity;
        this.resultingMap = resultingMap;
        // The serial number is stored as given; nothing here checks it against the map.
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    public AddCausalEntityAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Reads must keep the order entity, resulting-map, serial number used by writeXml.
        this.entity = in.readElement("entity", Entity.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    public CausalMap getResultingMap() {
        return resultingMap;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override public String toString() {
        // Calls getName on the entity, so a null entity throws NullPointerException here.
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
     * Unlike link edits, entity additions are not checked against quiz evidence.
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
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
