/*
 * Records a text query the actor ran, labelled in toString as a science book search. The action's
 * start and end are the same time and its effectiveness is NA. The query is its only extra state.
 * It is written as a "query" element after the superclass elements and read back in the same
 * position. All four coherence checks return false, so the search is never evidence for or against
 * other actions.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SearchScienceResourcesAction extends AbstractAction {
	private final String query;

	public SearchScienceResourcesAction(DateTime time, Agent actor, LessonData lessonData, String query) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.query = query;
	}

	public SearchScienceResourcesAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.query = in.readStringElement("query");
	}

	@Override
	public String toString() {
		return "Science Book Searched for: " + query;
	}

	public String getQuery() {
		return query;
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
		// The string writer here pairs with readStringElement in the reading constructor.
		out.writeElement("query", query, XmlWriter.STRING_WRITER);
	}
}
