/*
 * Records a note edit as an action: the note acted on plus the full note list that resulted, built
 * either from live values or from XML. writeXml emits the note and notes elements in the same
 * order the XML constructor reads them. Subclasses only add a description, and every support and
 * contradiction check here answers false, so these actions neither back nor oppose other actions.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public abstract class AbstractNotesEditAction extends AbstractAction {

    private final Note note;
    private final ImmutableList<Note> resultingNotes;

    protected AbstractNotesEditAction(DateTime time, Agent actor, BehaviorUtils utils, Note note,
                                      List<Note> resultingNotes) {
        // The same time is passed twice, so the edit starts and ends at one instant, and
        // effectiveness is fixed at NA.
        super(time, time, actor, Effectiveness.NA, utils);
        this.note = note;
        // copyOf copies the caller's list, so later changes to it do not reach this record, and it
        // throws NullPointerException for a null list or a null element.
        this.resultingNotes = ImmutableList.copyOf(resultingNotes);
    }

    protected AbstractNotesEditAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.note = in.readElement("note", Note.VALUE_READER);
        // The notes wrapper and its note children are read after the base fields and the single
        // note, which matches the order writeXml uses.
        this.resultingNotes = ImmutableList.copyOf(in.readCollectionElement("notes", "note", Note.VALUE_READER));
    }

    public Note getNote() {
        return note;
    }

    public ImmutableList<Note> getResultingNotes() {
        return resultingNotes;
    }

    @Override public boolean supports(AbstractAction action) {
        return false;
    }

    @Override public boolean contradicts(AbstractAction action) {
        return false;
    }

    @Override public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeElement("note", note, Note.VALUE_WRITER);
        out.writeCollection(resultingNotes, "notes", "note", Note.VALUE_WRITER);
    }
}
