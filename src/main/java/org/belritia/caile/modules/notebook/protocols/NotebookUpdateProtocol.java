/*
 * Defines the events the notebook publishes after it changes state or loads notes. Each
 * BaseUpdateEvent names the command that caused it, stored both as an id and as a resolved event.
 * When read from XML, the id is looked up in a map of events already read, and setTriggerEvent can
 * repeat that lookup later once more events are known. Edit events also carry the whole resulting
 * note list next to the note affected. NotesLoadedEvent extends Event directly and has no trigger.
 * The filter events carry only a filter string, or nothing.
 */
package org.belritia.caile.modules.notebook.protocols;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public final class NotebookUpdateProtocol {
	private NotebookUpdateProtocol() {
	}

	public abstract static class BaseUpdateEvent extends Event {
		/**
		 * The fields are public and non-final so that setTriggerEvent can fill in triggerEvent
		 * after construction.
		 */
		public Activity activity;
		public UUID triggerEventId;
		public NotebookCommandProtocol.BaseCommandEvent triggerEvent;

		protected BaseUpdateEvent(Activity activity,
								  NotebookCommandProtocol.BaseCommandEvent triggerEvent) {
			this.activity = activity;
			// The trigger must be non-null here, because its identifier is read immediately.
			this.triggerEventId = triggerEvent.getIdentifier();
			this.triggerEvent = triggerEvent;
		}

		protected BaseUpdateEvent(UUID identifier, Long publishTime, XmlReader in,
								  Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime);
			triggerEventId = UUID.fromString(in.readStringElement("trigger-event"));
			// Map.get returns null when the trigger has not been read yet. If the id maps to an
			// event that is not a BaseCommandEvent, the cast throws ClassCastException.
			triggerEvent = (NotebookCommandProtocol.BaseCommandEvent) eventMap.get(triggerEventId);
			String activityName = in.readStringElement("activity");
			activity = new Activity(activityName, activityName);
		}

		// Looks the trigger event up again by its id in the given event map.
		public void setTriggerEvent(Map<UUID, Event> eventMap) {
			if (!NotesLoadedEvent.class.isInstance(this))
				triggerEvent = (NotebookCommandProtocol.BaseCommandEvent) eventMap.get(triggerEventId);
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			// Takes the id from triggerEventId, so triggerEvent need not be resolved when writing.
			out.writeElement("trigger-event", triggerEventId.toString());
			out.writeElement("activity", activity.getName());
		}
	}

	public abstract static class BaseUpdateEditEvent extends BaseUpdateEvent {
		/**
		 * Holds the full note list after the change, not only the note that changed.
		 */
		public ImmutableList<Note> resultingNotes;

		protected BaseUpdateEditEvent(Activity activity,
									  NotebookCommandProtocol.BaseCommandEvent triggerEvent,
									  List<Note> resultingNotes) {
			super(activity, triggerEvent);
			this.resultingNotes = ImmutableList.copyOf(resultingNotes);
		}

		protected BaseUpdateEditEvent(UUID identifier, Long publishTime, XmlReader in,
									  Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.resultingNotes = ImmutableList.copyOf(
					in.readCollectionElement("resulting-notes", "note", Note.VALUE_READER)
			);
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);

			// When compact is true, the resulting-notes element is not written, so only the
			// per-event fields follow the base fields.
			if (!compact)
				out.writeCollection(resultingNotes, "resulting-notes", "note", Note.VALUE_WRITER);
		}
	}

	/**
	 * The note is read after resulting-notes, matching writeXml, where super writes the list
	 * before this class writes the note.
	 */
	public static class NoteAddedEvent extends BaseUpdateEditEvent {
		private final Note note;

		public NoteAddedEvent(
				Activity activity,
				NotebookCommandProtocol.BaseCommandEvent triggerEvent,
				Note note,
				List<Note> resultingNotes) {
			super(activity, triggerEvent, resultingNotes);
			this.note = note;
		}

		public NoteAddedEvent(UUID identifier, Long publishTime, XmlReader in,
							  Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.note = in.readElement("note", Note.VALUE_READER);
		}

		public Note getNote() {
			return note;
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note", note, Note.VALUE_WRITER);
		}
	}

	public static class NoteRemovedEvent extends BaseUpdateEditEvent {
		private final Note note;

		public NoteRemovedEvent(
				Activity activity,
				NotebookCommandProtocol.BaseCommandEvent triggerEvent,
				Note note,
				List<Note> resultingNotes) {
			super(activity, triggerEvent, resultingNotes);
			this.note = note;
		}

		public NoteRemovedEvent(UUID identifier, Long publishTime, XmlReader in,
								Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.note = in.readElement("note", Note.VALUE_READER);
		}

		public Note getNote() {
			return note;
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note", note, Note.VALUE_WRITER);
		}
	}

	/**
	 * Keeps the prior text as a plain string next to the note; "old-text" must be read after
	 * "note" because that is the order it is written in.
	 */
	public static class NoteTextUpdatedEvent extends BaseUpdateEditEvent {
		private final Note note;
		private final String oldText;

		public NoteTextUpdatedEvent(
				Activity activity,
				NotebookCommandProtocol.BaseCommandEvent triggerEvent,
				Note note,
				String oldText,
				List<Note> resultingNotes) {
			super(activity, triggerEvent, resultingNotes);
			this.note = note;
			this.oldText = oldText;
		}

		public NoteTextUpdatedEvent(UUID identifier, Long publishTime, XmlReader in,
								Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.note = in.readElement("note", Note.VALUE_READER);
			this.oldText = in.readStringElement("old-text");
		}

		public Note getNote() {
			return note;
		}

		public String getOldText() {
			return oldText;
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note", note, Note.VALUE_WRITER);
			out.writeElement("old-text", oldText);
		}
	}

	public static class NoteTagsUpdatedEvent extends BaseUpdateEditEvent {
		private final Note note;
		private final ImmutableList<String> oldTags;

		public NoteTagsUpdatedEvent(
				Activity activity,
				NotebookCommandProtocol.BaseCommandEvent triggerEvent,
				Note note,
				List<String> oldTags,
				List<Note> resultingNotes) {
			super(activity, triggerEvent, resultingNotes);
			this.note = note;
			// Copied into an immutable list so the caller's list can change without altering the
			// event.
			this.oldTags = ImmutableList.copyOf(oldTags);
		}

		public NoteTagsUpdatedEvent(UUID identifier, Long publishTime, XmlReader in,
									Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.note = in.readElement("note", Note.VALUE_READER);
			this.oldTags = ImmutableList.copyOf(
					in.readCollectionElement("old-tags", "tag", XmlReader.STRING_READER)
			);
		}

		public Note getNote() {
			return note;
		}

		public ImmutableList<String> getOldTags() {
			return oldTags;
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note", note, Note.VALUE_WRITER);
			out.writeCollection(oldTags, "old-tags", "tag", XmlWriter.STRING_WRITER);
		}
	}

	/**
	 * Extends Event directly rather than BaseUpdateEvent, so it has no trigger id and writes the
	 * activity itself. It also writes resultingNotes whatever the compact flag.
	 */
	public static class NotesLoadedEvent extends Event {
		public final Activity activity;
		public ImmutableList<Note> resultingNotes;

		public NotesLoadedEvent(
				Activity activity,
				List<Note> resultingNotes) {
			this.activity = activity;
			this.resultingNotes = ImmutableList.copyOf(resultingNotes);
		}

		public NotesLoadedEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			this.activity = new Activity(activityName, activityName);
			this.resultingNotes = ImmutableList.copyOf(
					in.readCollectionElement("resulting-notes", "note", Note.VALUE_READER)
			);
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			out.writeCollection(resultingNotes, "resulting-notes", "note", Note.VALUE_WRITER);
		}
	}

	/**
	 * Records the filter string applied in response to the triggering command.
	 */
	public static class NotesFilteredEvent extends BaseUpdateEvent {
		public final String filter;

		public NotesFilteredEvent(Activity activity,
								  NotebookCommandProtocol.BaseCommandEvent triggerEvent,
								  String filter) {
			super(activity, triggerEvent);
			this.filter = filter;
		}

		public NotesFilteredEvent(UUID identifier, Long publishTime, XmlReader in,
								  Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
			this.filter = in.readStringElement("filter");
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("filter", filter);
		}
	}

	/**
	 * Has no fields of its own and writes only the trigger id and activity inherited from
	 * BaseUpdateEvent.
	 */
	public static class NotesFilterClearedEvent extends BaseUpdateEvent {
		public NotesFilterClearedEvent(Activity activity,
									   NotebookCommandProtocol.BaseCommandEvent triggerEvent) {
			super(activity, triggerEvent);
		}

		public NotesFilterClearedEvent(UUID identifier, Long publishTime, XmlReader in,
									   Map<UUID, Event> eventMap)
				throws XMLStreamException {
			super(identifier, publishTime, in, eventMap);
		}
	}
}
