/*
 * Records the deletion of one note; the note, the resulting note list and XML reading are handled
 * by AbstractNotesEditAction, and this class adds only a label that carries the deleted note's
 * full text.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;

/**
 * A class to represent deleting a note.
 *
 */
public class DeleteNoteAction extends AbstractNotesEditAction {
    public DeleteNoteAction(DateTime time, Agent actor, LessonData lessonData, Note note, List<Note> resultingNotes) {
        super(time, actor, lessonData, note, resultingNotes);
    }

    public DeleteNoteAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    public String toString() {
        return "Delete Notes: " + getNote().getText();
    }
}
