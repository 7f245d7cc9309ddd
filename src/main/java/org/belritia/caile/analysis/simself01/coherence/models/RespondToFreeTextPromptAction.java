/*
 * Records a user's typed reply to a free-text prompt as an action whose start and end are both the
 * reply time, with effectiveness NA. It keeps the prompting agent, the prompt, its display time
 * and the reply text. writeXml emits prompter, prompt-display-time, prompt and response after the
 * superclass elements, and the reading constructor consumes them in that order. No other action
 * can support or contradict this one, and it supports or contradicts none.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RespondToFreeTextPromptAction extends AbstractAction {
	private final Agent prompter;
	private final Prompt prompt;
	private final DateTime promptDisplayTime;
	private final String response;

	public RespondToFreeTextPromptAction(DateTime time, Agent actor, LessonData lessonData, Agent prompter, DateTime promptDisplayTime, Prompt prompt, String response) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.prompter = prompter;
		// The display time is moved to UTC on the ISO chronology. The instant is unchanged, but
		// the written text then shows a UTC offset.
		this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
		this.prompt = prompt;
		this.response = response;
	}

	public RespondToFreeTextPromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.prompter = Agent.forRole(in.readStringElement("prompter"));
		this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
		this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
		// The response is read last because writeXml writes it last. Adding a field means changing
		// both methods at the same position.
		this.response = in.readStringElement("response");
	}

	@Override
	public String toString() {
		return "User Responded to a Free Text Prompt\n\tPrompt Text: " + prompt.text + "\n\tResponse: " + response;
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
	public String getResponse() {
		return response;
	}
	
	/**
	 * Each of the four coherence methods returns false regardless of its argument, including an
	 * empty set.
	 */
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
		out.writeElement("response", response);
	}

}
