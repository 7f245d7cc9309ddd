package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * View action for looking at one step of a flowline in the miniview.
 */
public class ViewFlowlineStepInMiniviewAction extends AbstractViewAction {

    private final FLData flowline;
    /**
     * A position in flowline.getSteps(). It must be a valid index there, or building the action
     * fails.
     */
    private final int stepIndex;
    /**
     * Derived from flowline and stepIndex rather than stored. It is looked up again on read, so it
     * always reflects the serialized flowline.
     */
    private final Step step;

    /** Creates a new view of the specified type.
     *
     * @param startTime when the action started
     * @param actor the agent performing the action
     * @param lessonData the lesson data
     * @param trigger how or why the action was initiated
     * @param flowline the flowline containing the step
     * @param stepIndex index of the viewed step in the flowline
     */
    public ViewFlowlineStepInMiniviewAction(DateTime startTime, Agent actor, LessonData lessonData, Trigger trigger,
                                            FLData flowline, int stepIndex) {
        super(startTime, actor, Effectiveness.NA, lessonData, trigger);
        this.flowline = flowline;
        this.stepIndex = stepIndex;
        // This throws if stepIndex is outside the step list, for example index 3 on a flowline
        // with 3 steps.
        this.step = flowline.getSteps().get(stepIndex);
    }

    /** Reads a view of the specified type from an XML stream.
     *
     * @param in XmlReader to read from
     * @param lessonData the lesson data
     */
    public ViewFlowlineStepInMiniviewAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.flowline = in.readElement("flowline", FLData.VALUE_READER);
        // step-index is read after flowline, matching the write order in writeXml.
        this.stepIndex = in.readIntegerElement("step-index");
        // The step must be resolved after both flowline and stepIndex are read. An index that fits
        // no step in the stored flowline fails here.
        this.step = flowline.getSteps().get(stepIndex);
    }

    public FLData getFlowline() {
        return flowline;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public Step getStep() {
        return step;
    }

    /** Determines if the action supports the target action.  IOW, if the agent did this action and the target action
     * was in their teachable agent's map, would that support the agent's belief that the target action was
     * appropriate?
     *
     * @param action the target action
     * @return true if action is supported, false otherwise
     */
    @Override
    public boolean supports(AbstractAction action) {
        // Viewing a single step never counts as evidence for or against any other action.
        return false;
    }

    /** Determines if the action contradicts the target action.  IOW, if the agent did this action and the target
     * action was in their teachable agent's map, would that contradict or oppose the agent's belief that the target
     * action was appropriate?
     *
     * @param action the target action
     * @return true if action contradicts the target action, false otherwise
     */
    @Override
    public boolean contradicts(AbstractAction action) {
        return false;
    }

    /** Determines if this action is supported by any of the actions in the arguement list.  That is, if the teachable
     * agent performed any of the actions in the list, would that increase the agent's belief that the action was
     * appropriate?
     *
     * @param actions the actions to look for support in
     * @return true if the action is supported by one or more of the actions in the list, otherwise false
     */
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        // No set of actions ever supports or opposes a step view, so both checks are constant
        // false.
        return false;
    }

    /** Determines if this action is opposed by any of the actions in the arguement list.  That is, if the teachable
     * agent performed any of the actions in the list, would that decrease the agent's belief that the action was
     * appropriate?
     *
     * @param actions the actions to look for opposition in
     * @return true if the action is opposed by one or more of the actions in the list, otherwise false
     */
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    /** Writes this action to an XML stream.
     *
     * @param out XmlWriter to write to
     */
    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Only flowline and step-index are written, in the order the reader expects. The Step
        // itself is rebuilt from them on read.
        out.writeElement("flowline", flowline, FLData.VALUE_WRITER);
        out.writeElement("step-index", stepIndex);

    }
}
