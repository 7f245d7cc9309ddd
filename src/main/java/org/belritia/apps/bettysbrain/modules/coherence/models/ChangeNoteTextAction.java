/*
 * Records an edit to a note's text, keeping the text before the edit; the new text is taken from
 * the note itself. The old text is written as an "old-note-text" element after the base fields and
 * read back in the same order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ChangeNoteTextAction extends AbstractNotesEditAction
{

	private final String oldNoteText;

	public ChangeNoteTextAction( DateTime time, Agent actor, BehaviorUtils utils, Note note, List<Note> resultingNotes, String oldNoteText )
	{
		super( time, actor, utils, note, resultingNotes );
		this.oldNoteText = oldNoteText;
	}

	public ChangeNoteTextAction(  XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
		// Read only after the base constructor has consumed its own elements, matching the order
		// in writeXml.
		oldNoteText = in.readStringElement( "old-note-text" );
	}

	@Override
	public String toString( )
	{
		// The new text comes from the note at the time of the call, so this reflects the note's
		// current state.
		return "Change Note Text from " + oldNoteText + " to " + getNote().getText();
	}

	public String getOldNoteText( )
	{
		return oldNoteText;
	}

	@Override
	public void writeXml( XmlWriter out ) throws XMLStreamException
	{
		super.writeXml( out );
		out.writeElement( "old-note-text", oldNoteText );
	}
}
