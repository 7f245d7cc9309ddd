package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * View action for looking at a flowline.
 */
public class ViewFlowlineAction extends AbstractViewAction {

    /**
     * The flowline as it was when viewed. It is read back from and written to the "flowline"
     * element.
     */
    private final FLData flowline;

    /** Creates a new view of the specified type.
     *
     * @param startTime when the action started
     * @param actor the agent performing the action
     * @param lessonData the lesson data
     * @param trigger how or why the action was initiated
     * @param flowline the flowline being viewed
     */
    public ViewFlowlineAction(DateTime startTime, Agent actor, LessonData lessonData, Trigger trigger, FLData flowline) {
        // Effectiveness is always NA for a flowline view, whatever the caller passes elsewhere.
        super(startTime, actor, Effectiveness.NA, lessonData, trigger);
        this.flowline = flowline;
    }

    /** Reads a view of the specified type from an XML stream.
     *
     * @param in XmlReader to read from
     * @param lessonData the lesson data
     */
    public ViewFlowlineAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.flowline = in.readElement("flowline", FLData.VALUE_READER);
    }

    /**
     * Returns the same FLData that was written, with no copy made here.
     */
    public FLData getFlowline() {
        return flowline;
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
        // Flowline views never count as evidence for or against any other action.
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
        // No other action is ever taken as support for or opposition to a flowline view, so both
        // checks are constant false regardless of the set passed in.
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
        // The element name must match the "flowline" name read by the XmlReader constructor.
        out.writeElement("flowline", flowline, FLData.VALUE_WRITER);
    }
}
