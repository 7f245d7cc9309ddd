/*
 * Records the user's reply to a continue prompt, keeping the prompting agent, the time the prompt
 * was shown and the prompt. The display time is converted to UTC at construction, written as its
 * ISO string and parsed back on read. The prompter round-trips through its role string. Elements
 * go prompter, prompt-display-time, prompt after the base fields, in the same order both ways, and
 * the action has no support or contradiction relations.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RespondToContinuePromptAction extends AbstractAction {

    // fields

    private final Agent prompter;
    private final Prompt prompt;
    private final DateTime promptDisplayTime;

    // constructors

    public RespondToContinuePromptAction(DateTime timeStamp, Agent actor, BehaviorUtils utils, Agent prompter,
                                         DateTime promptDisplayTime, Prompt prompt) {
        // Effectiveness is fixed at NA; the reply time stamp fills both time arguments, apart from
        // promptDisplayTime.
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        this.prompter = prompter;
        // Fixing the zone to UTC means equal instants are written as equal strings, whatever zone
        // the caller's time used.
        this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
        this.prompt = prompt;
    }

    public RespondToContinuePromptAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Turns the role string back into an agent, the reverse of writeXml's getRole.
        this.prompter = Agent.forRole(in.readStringElement("prompter"));
        this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    // public methods

    @Override
    public String toString() {
        // Shows only the prompt text; the prompter and the display time appear only in XML and the
        // getters.
        return "User Responded to a Continue Prompt"
                + "\n\tPrompt Text: " + prompt.text;
    }

    public Agent getPrompter() { return prompter; }

    public Prompt getPrompt() { return prompt; }

    public DateTime getPromptDisplayTime() { return promptDisplayTime; }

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
        out.writeElement("prompter", prompter.getRole());
        out.writeElement("prompt-display-time", promptDisplayTime.toString());
        out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
}
