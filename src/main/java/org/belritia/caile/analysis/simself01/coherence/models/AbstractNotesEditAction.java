/*
 * Records a notebook edit as a zero-length action with effectiveness NA, holding the edited note
 * and the full note list after the edit. All four relation predicates return false, so these
 * actions take no part in support or contradiction. Its XML form appends the note and then the
 * resulting notes after the common fields, and the XmlReader constructor reads them back in that
 * order.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An action involving editing notes.  These actions never affect other actions, and cannot
 * be affected by other actions.
 */
public abstract class AbstractNotesEditAction extends AbstractAction {
    private final Note note;
    private final ImmutableList<Note> resultingNotes;

    protected AbstractNotesEditAction(
            DateTime time, Agent actor, LessonData lessonData,
            Note note, List<Note> resultingNotes) {
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.note = note;
        // Copied into an immutable list, so later changes to the caller's list do not reach the
        // action and getResultingNotes can return the field directly.
        this.resultingNotes = ImmutableList.copyOf(resultingNotes);
    }

    protected AbstractNotesEditAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        this.note = in.readElement("note", Note.VALUE_READER);
        // The notes wrapper holds one note element per entry in list order, matching the
        // writeCollection call in writeXml.
        this.resultingNotes =
                ImmutableList.copyOf(in.readCollectionElement("notes", "note", Note.VALUE_READER));
    }

    public Note getNote() {
        return note;
    }

    public ImmutableList<Note> getResultingNotes() {
        return resultingNotes;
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
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // The superclass fields must come first because readXml and the XmlReader constructors
        // consume them before the note elements.
        super.writeXml(out);
        out.writeElement("note", this.note, Note.VALUE_WRITER);
        out.writeCollection(this.resultingNotes, "notes", "note", Note.VALUE_WRITER);
    }
}
