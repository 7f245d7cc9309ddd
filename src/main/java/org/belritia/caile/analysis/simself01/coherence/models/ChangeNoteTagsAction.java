/*
 * Records a change to a note's tags by keeping the tag list as it stood before the edit, while the
 * note-edit base class holds the note and the resulting notes. The action is built either directly
 * from live values or from XML. writeXml appends the old tags after the base class's elements, and
 * the XML constructor reads them back after super has read its own, so the two must keep the same
 * order.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Action to change the tags of a note
 *
 */
public class ChangeNoteTagsAction extends AbstractNotesEditAction {

    /**
     * Tags before the change, kept as an immutable copy so later changes to the caller's list do
     * not alter the record.
     */
    private final ImmutableList<String> oldTags;

    public ChangeNoteTagsAction(final DateTime time,
                                final Agent actor,
                                final LessonData lessonData,
                                final Note note,
                                final List<Note> resultingNotes,
                                final List<String> oldTags) {
        super(time, actor, lessonData, note, resultingNotes);
        // Guava's copyOf throws NullPointerException for a null list or a null tag, so every old
        // tag must be non-null.
        this.oldTags = ImmutableList.copyOf(oldTags);
    }

    public ChangeNoteTagsAction(final XmlReader in, final LessonData lessonData) throws XMLStreamException {
        super(in, lessonData);
        // Read only after super has consumed the base elements; the names "old-tags" and "tag"
        // must match writeXml.
        this.oldTags = ImmutableList.copyOf(in.readCollectionElement("old-tags", "tag", XmlReader.STRING_READER));
    }

    @Override
    public String toString() {
        // Prints the stored old tags, then the tags of the note held by the base class.
        return "Change Note Tags from " + this.oldTags.toString() + " to " + getNote().getTags();
    }

    public ImmutableList<String> getOldTags() {
        return this.oldTags;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Written after the base elements, in the layout the XML constructor expects.
        out.writeCollection(this.oldTags, "old-tags", "tag", XmlWriter.STRING_WRITER);
    }
}
