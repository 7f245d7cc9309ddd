/*
 * Concrete note-adding action: all storage and XML handling come from the notes-edit base, and it
 * adds only the text shown by toString.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;

public class AddNoteAction extends AbstractNotesEditAction {

    public AddNoteAction(DateTime time, Agent actor, BehaviorUtils utils, Note note, List<Note> resultingNotes) {
        super(time, actor, utils, note, resultingNotes);
    }

    public AddNoteAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
    }

    @Override
    public String toString() {
        // Shows the edited note's text, so it needs a non-null note.
        return "Add Note: " + getNote().getText();
    }
}
