/*
 * Records a user answering a prompt by posing a causal question. It keeps the prompt, the agent
 * that prompted, the time the prompt was shown and the question given. All four support and
 * contradiction methods return false, so it takes no part in coherence checks. XML reading and
 * writing use the same element order: prompter role, display time, prompt, then question.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RespondToCausalQuestionPromptAction extends AbstractAction {
	private final Prompt prompt;
	private final Agent prompter;
	private final DateTime promptDisplayTime;
	private final CausalQuestion question;

	
	public RespondToCausalQuestionPromptAction(DateTime time, Agent actor, LessonData lessonData, Agent prompter, 
			DateTime promptDisplayTime, Prompt prompt, CausalQuestion question) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.prompter = prompter;
		// The display time is converted to the UTC ISO chronology, so the string that writeXml
		// saves is always in UTC, whatever zone the caller used.
		this.promptDisplayTime = promptDisplayTime.toDateTime(ISOChronology.getInstanceUTC());
		this.prompt = prompt;
		this.question = question;
	}
	
	
	public RespondToCausalQuestionPromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.prompter = Agent.forRole(in.readStringElement("prompter"));
		// The time is parsed from the ISO text that writeXml produced through DateTime.toString.
		this.promptDisplayTime = DateTime.parse(in.readStringElement("prompt-display-time"));
		this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
		this.question = in.readElement("question", CausalQuestion.VALUE_READER);
	}
	
	
	@Override
	public String toString() {
		// This is a multi-line summary: the prompt's text and, as the response, the question's
		// string form.
		return "User Responded to a Causal Question Prompt\n\tPrompt Text: " + 
				this.prompt.text +
				"\n\tResponse: " +
				this.question.getQuestionString();
	}
	
	
	public Prompt getPrompt() {
		return this.prompt;
	}
	
	
	public CausalQuestion getQuestion() {
		return this.question;
	}
	
	
	public Agent getPrompter() {
		return this.prompter;
	}
	
	
	public DateTime getPromptDisplayTime() {
		return this.promptDisplayTime;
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
		// The prompter is stored by role and turned back into an Agent with Agent.forRole on
		// reading.
		out.writeElement("prompter", this.prompter.getRole());
		out.writeElement("prompt-display-time", this.promptDisplayTime.toString());
		out.writeElement("prompt", this.prompt, Prompt.VALUE_WRITER);
		out.writeElement("question", this.question, CausalQuestion.VALUE_WRITER);
	}

}
