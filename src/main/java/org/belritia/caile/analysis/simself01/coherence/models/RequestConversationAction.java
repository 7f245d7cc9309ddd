/*
 * A user's request to talk with an agent, holding only the addressee. All four support and
 * contradiction methods return false, so it neither backs nor conflicts with any other action. The
 * addressee is persisted as its role string and rebuilt with Agent.forRole on reading.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Keeps track of when the user requests a conversation with an Agent.
 */
public class RequestConversationAction extends AbstractAction {
	
	private final Agent addressee;

	
	public RequestConversationAction(DateTime time, Agent actor, LessonData lessonData, Agent addressee) {
		// The same time is passed for both time arguments and effectiveness is NA, so the request
		// is an instant with no effectiveness judgement.
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.addressee = addressee;
	}
	
	
	public RequestConversationAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// The role written by writeXml must be one that Agent.forRole accepts, or the addressee
		// cannot be restored.
		this.addressee = Agent.forRole(in.readStringElement("addressee"));
	}
	
	
	@Override
	public String toString() {
		return "User requested a conversation with " + this.addressee.getRole();
	}
	
	
	public Agent getAddressee() {
		return this.addressee;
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
		// Only the role is saved, which is enough to rebuild the Agent through Agent.forRole.
		out.writeElement("addressee", this.addressee.getRole(), XmlWriter.STRING_WRITER);
	}

}
