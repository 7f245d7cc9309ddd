/*
 * Records a new concept (entity) in the causal map, together with the map as it stood afterwards
 * and that map's serial number, built either from live values or read from XML. Support and
 * contradiction checks all answer false, so the action is logged but plays no part in that
 * reasoning.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AddEntityAction extends AbstractAction {

    private final Entity entity;
    private final CausalMap resultingMap;
    private final long resultingMapSerialNumber;

    public AddEntityAction(DateTime time, Agent actor, BehaviorUtils utils, Entity entity, CausalMap resultingMap, long resultingMapSerialNumber) {
        // The same time is passed twice, so the action starts and ends at one instant, and its
        // effectiveness is fixed at NA.
        super(time, time, actor, Effectiveness.NA, utils);
        this.entity = entity;
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    public AddEntityAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.entity = in.readElement("entity", Entity.VALUE_READER);
        this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        // These fields are read after the base ones in the order writeXml writes them: entity,
        // resulting map, serial number.
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    public CausalMap getResultingMap() {
        return resultingMap;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "Add concept: " + entity.getName();
    }

    @Override public boolean supports(AbstractAction action) {
        return false;
    }

    @Override public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("entity", entity, Entity.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        // The serial number is written as a long, matching the LONG_READER used when reading it
        // back.
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
