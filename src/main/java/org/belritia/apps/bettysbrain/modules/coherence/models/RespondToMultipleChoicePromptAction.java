/*
 * Records a user's answer to a multiple-choice prompt. It keeps who showed the prompt, when it was
 * shown, the prompt itself, every choice offered and the one picked. An instance is built either
 * from values or from an XML stream. writeXml emits the base action's data and then the five
 * fields in the same order the reading constructor consumes them, so the two must change together.
 * The action takes part in no support or contradiction relations with other actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RespondToMultipleChoicePromptAction extends AbstractAction {
    private final Agent prompter;
    private final Prompt prompt;
    private final DateTime promptDisplayTime;
    private final ImmutableList<Choice> choices;
    private final Choice choice;

    /**
     * Passes time as both of the first two base-constructor arguments. The prompt display time is
     * kept separately and converted to the UTC ISO chronology, so one instant given in different
     * zones is stored alike.
     */
    public RespondToMultipleChoicePromptAction(DateTime time, Agent actor, BehaviorUtils utils, Agent prompter,
                                               DateTime promptDisplayTime, Prompt prompt, List<Choice> choices,
                                               Choice choice) {
        super(time, time, actor, Effectiveness.NA, utils);
        this.prompter = prompter;
        this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
        this.prompt = prompt;
        // Copying into an ImmutableList keeps later changes to the caller's list from reaching
        // this action, and getChoices can only hand out an unmodifiable list; a null element makes
        // copyOf throw.
        this.choices = ImmutableList.copyOf(choices);
        this.choice = choice;
    }
    
    public RespondToMultipleChoicePromptAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.prompter = Agent.forRole(in.readStringElement("prompter"));
        // Reads back the ISO string that writeXml produced with promptDisplayTime.toString.
        this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
        this.choices = ImmutableList.copyOf(in.readCollectionElement("choices", "choice", Choice.VALUE_READER));
        this.choice = in.readElement("choice", Choice.VALUE_READER);
    }

    @Override
    public String toString() {
        // Dereferences both prompt and choice, so a null in either throws NullPointerException
        // here.
        return "User Responded to a Multiple Choice Prompt\n\tPrompt Text: " + prompt.text + "\n\tResponse: " + choice.text;
    }

    public Agent getPrompter() {
        return prompter;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public DateTime getPromptDisplayTime() {
        return promptDisplayTime;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public Choice getChoice() {
        return choice;
    }

    /**
     * None of the four relation checks looks at its argument, so this action never supports or
     * contradicts another action and is never supported or contradicted by any set.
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
        // The prompter is stored only by its role string and rebuilt with Agent.forRole when the
        // record is read back.
        out.writeElement("prompter", prompter.getRole());
        out.writeElement("prompt-display-time", promptDisplayTime.toString());
        out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
        out.writeCollection(choices, "choices", "choice", Choice.VALUE_WRITER);
        out.writeElement("choice", choice, Choice.VALUE_WRITER);
    }
}
