/*
 * Base for actions that record a view of some part of the app, adding a Trigger for what caused
 * the view. The trigger is written by name after the base fields and read back the same way, so
 * subclasses get it persisted as long as their writeXml and XML constructor call super.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public abstract class AbstractViewAction extends AbstractAction {

    /**
     * Stored by constant name, so renaming a constant stops stored XML with the old name from
     * loading.
     */
    public enum Trigger {
        AGENT_CONVO,
        APP_STARTUP,
        MODEL_CHANGE,
        NEW_APP_CONTEXT,
        SELECTION_CHANGE,
        TAB_SWITCH
    }

    protected final Trigger trigger;

    public AbstractViewAction(DateTime startTime,
                              Agent actor,
                              Effectiveness effectiveness,
                              LessonData lessonData,
                              Trigger trigger) {
        // This form passes only a start time and leaves end handling to AbstractAction's
        // four-argument constructor.
        super(startTime, actor, effectiveness, lessonData);
        this.trigger = trigger;
    }

    public AbstractViewAction(DateTime startTime,
                              DateTime endTime,
                              Agent actor,
                              Effectiveness effectiveness,
                              LessonData lessonData,
                              Trigger trigger) {
        super(startTime, endTime, actor, effectiveness, lessonData);
        this.trigger = trigger;
    }

    public AbstractViewAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Trigger.valueOf throws IllegalArgumentException if the stored text matches no constant.
        this.trigger = Trigger.valueOf(in.readStringElement("trigger"));
    }

    public Trigger getTrigger() { return trigger; }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("trigger", trigger.name());
    }
}
