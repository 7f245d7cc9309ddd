/*
 * Records an edit of a note's text by keeping the text from before the edit, while the note-edit
 * base class holds the note and the resulting notes. XML round-trips as the base class's elements
 * followed by one "old-note-text" element, which the reading constructor takes only after super
 * has read its part.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Action to change the text of a note
 *
 */
public class ChangeNoteTextAction extends AbstractNotesEditAction {

    /**
     * Text before the edit, stored as given.
     */
    private final String oldNoteText;

    public ChangeNoteTextAction(final DateTime time,
                                final Agent actor,
                                final LessonData lessonData,
                                final Note note,
                                final List<Note> resultingNotes,
                                final String oldNoteText) {
        super(time, actor, lessonData, note, resultingNotes);
        this.oldNoteText = oldNoteText;
    }

    public ChangeNoteTextAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Must follow super so the reader is positioned after the base elements.
        this.oldNoteText = in.readStringElement("old-note-text");
    }

    @Override
    public String toString() {
        // Prints the stored old text, then the text of the note held by the base class.
        return "Change Note Text from " + this.oldNoteText + " to " + getNote().getText();
    }

    public String getOldNoteText() {
        return this.oldNoteText;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("old-note-text", this.oldNoteText);
    }
}
