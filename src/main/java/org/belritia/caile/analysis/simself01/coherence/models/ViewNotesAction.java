/*
 * Records a learner viewing their notes as one action in the coherence analysis, keeping an
 * immutable snapshot of the notes shown. One constructor builds it from live session data and the
 * other rebuilds it from XML. writeXml emits the superclass fields first and then the notes
 * collection, the same order in which the XML constructor reads them back. Because all four
 * relation checks return false, the action never supports or contradicts any other action.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewNotesAction extends AbstractViewAction {
	private final ImmutableList<Note> notes;
	
	public ViewNotesAction(DateTime startTime, Agent actor, LessonData lessonData, List<Note> notes, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		// Guava's copyOf takes a snapshot, so later changes to the caller's list do not reach this
		// action; it throws if the list or any element is null.
		this.notes = ImmutableList.copyOf(notes);
	}
	
	public ViewNotesAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		// This must run after super(in, ...) has consumed the base fields, because the reader
		// moves forward through the elements in order.
		this.notes = ImmutableList.copyOf(in.readCollectionElement("notes", "note", Note.VALUE_READER));
	}
	
	public String toString() {
		String string = "View Notes for ";
		// Joda prints a zero field only when every field is zero, so a period of 1 hour 30 minutes
		// prints as 1h30m and an empty period prints as 0s.
		PeriodFormatter formatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").appendHours().appendSuffix("h").appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		return string;	}

	public ImmutableList<Note> getNotes() {
		return notes;
	}

	/**
	 * Viewing notes takes part in no support or contradiction relation, so this and the three
	 * checks below ignore their argument.
	 */
	@Override
	public boolean supports(AbstractAction otherAction) {
		return false;
	}
	
	@Override
	public boolean contradicts(AbstractAction otherAction) {
		return false;
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public boolean isContradictedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		// This has to stay after super.writeXml so that the element order matches what the XML
		// constructor reads.
		out.writeCollection(this.notes, "notes", "note", Note.VALUE_WRITER);
	}
}
