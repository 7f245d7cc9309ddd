/*
 * Records the user's answer to a causal-question prompt. It keeps who prompted, when the prompt
 * was shown, the prompt itself and the causal question given in response. The display time is
 * converted to UTC with the ISO chronology at construction and written as its string form, which
 * the reading constructor parses back with DateTime.parse. Elements are written and read in the
 * order prompter, prompt-display-time, prompt, question, after the base fields. The action has no
 * support or contradiction relations.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RespondToCausalQuestionPromptAction extends AbstractAction {

    // fields

    private final Prompt prompt;

    private final Agent prompter;

    private final DateTime promptDisplayTime;

    private final CausalQuestion question;

    // constructors

    public RespondToCausalQuestionPromptAction(DateTime timeStamp, Agent actor, BehaviorUtils utils, Agent prompter,
                                               DateTime promptDisplayTime, Prompt prompt, CausalQuestion question) {
        // Effectiveness is fixed at NA; the response time stamp is separate from
        // promptDisplayTime.
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        this.prompter = prompter;
        // Converting to UTC means the same instant is stored, and later written, in one zone
        // whatever zone the caller's time used.
        this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
        this.prompt = prompt;
        this.question = question;
    }

    public RespondToCausalQuestionPromptAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.prompter = Agent.forRole(in.readStringElement("prompter"));
        // Parses the ISO string that writeXml produces from promptDisplayTime.toString().
        this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
        this.question = in.readElement("question", CausalQuestion.VALUE_READER);
    }

    // public methods

    @Override
    public String toString() {
        return "User Responded to a Causal Question Prompt"
                + "\n\tPrompt Text: " + prompt.text
                + "\n\tResponse: " + question.getQuestionString();
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public CausalQuestion getQuestion() {
        return question;
    }

    public Agent getPrompter() {
        return prompter;
    }

    public DateTime getPromptDisplayTime() {
        return promptDisplayTime;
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

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // The prompter is stored by role only; reading rebuilds it with Agent.forRole.
        out.writeElement("prompter", prompter.getRole());
        out.writeElement("prompt-display-time", promptDisplayTime.toString());
        out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
        out.writeElement("question", question, CausalQuestion.VALUE_WRITER);
    }
}
