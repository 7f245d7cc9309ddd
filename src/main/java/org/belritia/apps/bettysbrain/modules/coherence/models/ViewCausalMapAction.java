/*
 * Records a student viewing the causal map, along with the map itself and the trigger that led to
 * the view. It extends the view-action base, which receives the trigger and provides the
 * getDuration used by toString. The map is written to and read from XML under "map", after the
 * base data, in the same order on both paths. The action never supports or contradicts other
 * actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Occurs when a student views their current causal map.
 */
public class ViewCausalMapAction extends AbstractViewAction {
    /**
     * Serialized whole under "map", so a stored record holds the full map being viewed.
     */
    private final CausalMap map;

    public ViewCausalMapAction(DateTime startTime, Agent actor, BehaviorUtils utils, CausalMap map, Trigger trigger) {
        // The trigger goes to the view base class together with the start time.
        super(startTime, actor, AbstractAction.Effectiveness.NA, utils, trigger);
        this.map = map;
    }

    public ViewCausalMapAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Read after the base view data, matching writeXml.
        map = in.readElement("map", CausalMap.VALUE_READER);
    }

    public CausalMap getMap() {
        return map;
    }

    @Override
    public String toString() {
        String string = "View Causal Map for ";
        // The formatter is rebuilt on each call. Each suffix attaches to the field just before it
        // and prints only when that field does, and zero fields are left out. So a 90-second view
        // gives "View Causal Map for 1m30s", and a zero duration gives "0s".
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
                .toFormatter();
        string += formatter.print(getDuration().toPeriod());

        return string;
    }

    /**
     * This check and the three below ignore their argument and return false.
     */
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

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Written after super.writeXml so the reading constructor finds it after the base
        // elements.
        out.writeElement("map", map, CausalMap.VALUE_WRITER);
    }
}
