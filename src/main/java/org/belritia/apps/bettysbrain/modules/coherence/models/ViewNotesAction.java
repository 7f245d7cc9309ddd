/*
 * Records the user viewing their notes as a view action that keeps an immutable snapshot of those
 * notes, prints as a duration label and round-trips through XML. It never supports or contradicts
 * another action, and no set of actions supports or contradicts it. The XML layout is the
 * superclass fields followed by a "notes" collection of "note" elements, and the reading
 * constructor must consume them in that order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * User is viewing their notes.
 */
public class ViewNotesAction extends AbstractViewAction {

  //
  // INSTANCE VARIABLES
  //

  private final ImmutableList<Note> notes;

  //
  // CONSTRUCTION
  //

  public ViewNotesAction(DateTime startTime,
                         Agent actor,
                         BehaviorUtils utils,
                         List<Note> notes,
                         AbstractViewAction.Trigger trigger) {
    // Effectiveness is fixed to NA, and no end time is given to the superclass here.
    super(startTime, actor, AbstractAction.Effectiveness.NA, utils, trigger);
    // The copy keeps later changes to the caller's list out of this action; Guava's copyOf rejects
    // a null list or null elements.
    this.notes = ImmutableList.copyOf(notes);
  }

  public ViewNotesAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    // The element names must match those used in writeXml, or saved actions will not load back.
    this.notes = ImmutableList.copyOf(in.readCollectionElement("notes",
                                                               "note",
                                                               Note.VALUE_READER));
  }

  //
  // INSTANCE METHODS
  //

  @Override
  public String toString() {
    String string = "View Notes for ";
    // Zero fields are omitted and milliseconds are dropped, so a 65-second duration prints as
    // "1m5s".
    PeriodFormatter formatter = new PeriodFormatterBuilder()
                                    .appendDays()
                                    .appendSuffix("d")
                                    .appendHours()
                                    .appendSuffix("h")
                                    .appendMinutes()
                                    .appendSuffix("m")
                                    .appendSeconds()
                                    .appendSuffix("s")
                                    .toFormatter();
    string += formatter.print(getDuration().toPeriod());

    return string;
  }

  /**
   * @return the notes of this ViewNotesAction
   */
  public ImmutableList<Note> getNotes() {
    return notes;
  }

  @Override
  public boolean supports(AbstractAction action) {
    // The notes are never compared with the other action, so every action is treated as unrelated.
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
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The superclass fields go first because the XmlReader constructor calls super(in, utils)
    // before reading the notes.
    super.writeXml(out);
    out.writeCollection(this.notes, "notes", "note", Note.VALUE_WRITER);
  }
}
