/*
 * Records a change to a note's tags, storing only the tags before the change; the tags after it
 * are read from the note itself. The old tags are persisted as an "old-tags" collection of "tag"
 * elements, written after the base fields and read back in the same order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ChangeNoteTagsAction extends AbstractNotesEditAction
{
	private final ImmutableList<String> oldTags;

	public ChangeNoteTagsAction( DateTime time, Agent actor, BehaviorUtils utils, Note note, List<Note> resultingNotes,
			List<String> oldTags )
	{
		super( time, actor, utils, note, resultingNotes );
		// Takes an immutable snapshot, so later changes to the caller's list do not alter the
		// record. Guava's copyOf throws on a null element.
		this.oldTags = ImmutableList.copyOf( oldTags );
	}

	public ChangeNoteTagsAction(  XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
		oldTags = ImmutableList.copyOf( in.readCollectionElement( "old-tags", "tag", XmlReader.STRING_READER ) );
	}

	@Override
	public String toString( )
	{
		// The "to" side is read from the note's current tags, not from a stored value.
		return "Change Note Tags from " + oldTags.toString() + " to " + getNote().getTags();
	}

	public ImmutableList<String> getOldTags( )
	{
		return oldTags;
	}

	@Override
	public void writeXml( XmlWriter out ) throws XMLStreamException
	{
		super.writeXml( out );
		out.writeCollection( oldTags, "old-tags", "tag", XmlWriter.STRING_WRITER );
	}
}
