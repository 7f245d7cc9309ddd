/*
 * Base for actions that show something to the user, adding a Trigger that says what set the view
 * off. The trigger survives the XML round trip as its enum constant name.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public abstract class AbstractViewAction extends AbstractAction {

    protected final Trigger trigger;

    public enum Trigger {
        AGENT_CONVO,
        APP_STARTUP,
        MODEL_CHANGE,
        NEW_APP_CONTEXT,
        SELECTION_CHANGE,
        TAB_SWITCH,
    }

    /**
     * Only a start time is given here; the end time is left to the parent's shorter constructor.
     */
    public AbstractViewAction(DateTime startTime, Agent actor, Effectiveness effectiveness, BehaviorUtils utils, Trigger trigger) {
        super(startTime, actor, effectiveness, utils);
        this.trigger = trigger;
    }

    public AbstractViewAction(DateTime startTime, DateTime endTime, Agent actor, Effectiveness effectiveness,
                              BehaviorUtils utils, Trigger trigger) {
        super(startTime, endTime, actor, effectiveness, utils);
        this.trigger = trigger;
    }

    public AbstractViewAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // valueOf needs the exact constant name that writeXml stores, so renaming a Trigger
        // constant makes saved XML with the old name fail with IllegalArgumentException.
        this.trigger = Trigger.valueOf(in.readStringElement("trigger"));
    }

    public Trigger getTrigger() {
        return trigger;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("trigger", trigger.name());
    }
}
