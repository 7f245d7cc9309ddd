/*
 * Records adding a note to the notebook, passing the note and the notes list after the change to
 * AbstractNotesEditAction, which holds them and handles XML; this class only adds a text summary.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;

public class AddNoteAction extends AbstractNotesEditAction {

    public AddNoteAction(DateTime time,
                         Agent actor,
                         LessonData lessonData,
                         Note note,
                         List<Note> resultingNotes) {
        super(time, actor, lessonData, note, resultingNotes);
    }

    public AddNoteAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
    }

    @Override public String toString() {
        // getNote must return a non-null note, or getText throws NullPointerException.
        return "Add Note: " + getNote().getText();
    }
}
