/*
 * Records a user's answer to a continue prompt as an action whose start and end are both the
 * response time, with effectiveness NA. It keeps the agent that showed the prompt, the prompt and
 * when it was displayed. The reading constructor takes these elements in the same order writeXml
 * writes them, after the superclass elements. All four coherence checks return false, so the
 * action never takes part in support or contradiction.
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

public class RespondToContinuePromptAction extends AbstractAction {
	private final Agent prompter;
	private final Prompt prompt;
	private final DateTime promptDisplayTime;

	public RespondToContinuePromptAction(DateTime time, Agent actor, LessonData lessonData, Agent prompter, DateTime promptDisplayTime, Prompt prompt) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.prompter = prompter;
		// Converting to ISO chronology in UTC keeps the same instant but makes the string written
		// in writeXml carry a UTC offset, whatever zone the caller's time used.
		this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
		this.prompt = prompt;
	}

	public RespondToContinuePromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The prompter is stored in XML as its role string and rebuilt with Agent.forRole. Reading
		// must stay in step with writeXml: prompter, then prompt-display-time, then prompt.
		this.prompter = Agent.forRole(in.readStringElement("prompter"));
		this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
		this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
	}

	@Override
	public String toString() {
		return "User Responded to a Continue Prompt\n\tPrompt Text: " + prompt.text;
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
	}

}
