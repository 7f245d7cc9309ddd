/*
 * Records the deletion of a single note; construction, storage of the note and the resulting
 * notes, XML handling and the support rules all come from AbstractNotesEditAction, and only the
 * text rendering is defined here.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;

public class DeleteNoteAction extends AbstractNotesEditAction {

	public DeleteNoteAction(
			DateTime startTime, 
			Agent actor, 
			BehaviorUtils utils, 
			Note note, 
			List<Note> resultingNotes
	) {
		super(startTime, actor, utils, note, resultingNotes);
	}
	
	public DeleteNoteAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
	}

	@Override
	public String toString() {
		return "Delete Notes: " + getNote().getText();
	}

}
