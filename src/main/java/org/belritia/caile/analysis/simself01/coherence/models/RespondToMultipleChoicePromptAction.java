/*
 * Records a user's pick from a multiple-choice prompt as an action whose start and end are both
 * the pick time, with effectiveness NA. Besides the prompting agent, the prompt and its display
 * time, it keeps every choice offered and the one chosen. XML order after the superclass elements
 * is prompter, prompt-display-time, prompt, a "choices" container of "choice" entries, and then a
 * separate top-level "choice" for the selection. Both constructors and writeXml follow that order.
 * All four coherence checks return false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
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

	public RespondToMultipleChoicePromptAction(DateTime time, Agent actor, LessonData lessonData, Agent prompter, DateTime promptDisplayTime, Prompt prompt, List<Choice> choices, Choice choice) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.prompter = prompter;
		this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
		this.prompt = prompt;
		// Guava's copyOf makes an immutable snapshot, so later edits to the caller's list do not
		// reach this action. It throws NullPointerException if the list or any element is null.
		this.choices = ImmutableList.copyOf(choices);
		this.choice = choice;
	}

	public RespondToMultipleChoicePromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.prompter = Agent.forRole(in.readStringElement("prompter"));
		this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
		this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
		// The offered choices are read as a collection before the selected choice, which mirrors
		// the two writes at the end of writeXml.
		this.choices = ImmutableList.copyOf(in.readCollectionElement("choices", "choice", Choice.VALUE_READER));
		this.choice = in.readElement("choice", Choice.VALUE_READER);
	}

	@Override
	public String toString() {
		// The response shown is the chosen choice's text. A null choice makes this throw
		// NullPointerException.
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
	/**
	 * The list returned is the immutable copy, so mutating calls on it throw
	 * UnsupportedOperationException.
	 */
	public List<Choice> getChoices() {
		return choices;
	}
	public Choice getChoice() {
		return choice;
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

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("prompter", prompter.getRole());
		out.writeElement("prompt-display-time", promptDisplayTime.toString());
		out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
		out.writeCollection(choices, "choices", "choice", Choice.VALUE_WRITER);
		out.writeElement("choice", choice, Choice.VALUE_WRITER);
	}

}
