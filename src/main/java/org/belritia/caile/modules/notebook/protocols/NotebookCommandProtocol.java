/*
 * Defines the command events that ask the notebook to add, update or delete a note, or to set or
 * clear a filter. Each event records the Activity it targets and the Agent that asked. Every event
 * has two constructors: one used when publishing, and one that rebuilds the event from XML using
 * the identifier and publish time already read from the enclosing envelope. When read back, base
 * fields (requestor, activity) come first, then subclass fields, in the same order writeXml emits
 * them, because each subclass calls super before adding its own elements.
 */
package org.belritia.caile.modules.notebook.protocols;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public final class NotebookCommandProtocol {
	private NotebookCommandProtocol() {
	}

	public abstract static class BaseCommandEvent extends Event {
		public final Activity activity;
		public final Agent requester;

		protected BaseCommandEvent(Activity activity, Agent requester) {
			this.activity = activity;
			this.requester = requester;
		}

		/**
		 * The elements must be read in the order BaseCommandEvent.writeXml wrote them: requestor,
		 * then activity.
		 */
		protected BaseCommandEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime);
			// The element tag is spelled "requestor" on both the read and write sides; both must
			// change together.
			this.requester = Agent.forRole(in.readStringElement("requestor"));
			final String activityName = in.readStringElement("activity");
			// Only the activity name is written, so it is used for both constructor arguments when
			// the Activity is rebuilt.
			this.activity = new Activity(activityName, activityName);
		}

		public Activity getActivity() {
			return activity;
		}

		public Agent getRequester() {
			return requester;
		}

		@Override
		public void writeXml(XmlWriter out, final boolean compact)
				throws XMLStreamException {
			// super writes the base Event's own data before the command fields are appended.
			super.writeXml(out, compact);
			out.writeElement("requestor", requester.getRole());
			out.writeElement("activity", activity.getName());
		}
	}

	/**
	 * Carries only the text and tags for a new note; no note id travels with the command.
	 */
	public static class AddNoteEvent extends BaseCommandEvent {
		public final String text;
		public final ImmutableList<String> tags;

		public AddNoteEvent(
				Activity activity,
				Agent requester,
				String text,
				List<String> tags) {
			super(activity, requester);
			this.text = text;
			// Copied into an immutable list so the caller's list can change afterward without
			// altering the event.
			this.tags = ImmutableList.copyOf(tags);
		}

		public AddNoteEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime, in);
			this.text = in.readStringElement("text");
			// Uses the overload of readCollectionElement that returns the list, unlike
			// Note.readXml, which fills a list it passes in.
			this.tags = ImmutableList.copyOf(
					in.readCollectionElement("tags", "tag", XmlReader.STRING_READER)
			);
		}

		public String getText() {
			return text;
		}

		public ImmutableList<String> getTags() {
			return tags;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("text", text);
			out.writeCollection(tags, "tags", "tag", XmlWriter.STRING_WRITER);
		}
	}

	/**
	 * Names the target note by noteId and carries the replacement text and tags, under their own
	 * "new-" element names.
	 */
	public static class UpdateNoteEvent extends BaseCommandEvent {
		public final UUID noteId;
		public final String newText;
		public final ImmutableList<String> newTags;

		public UpdateNoteEvent(
				Activity activity,
				Agent requester,
				UUID noteId,
				String newText,
				List<String> newTags) {
			super(activity, requester);
			this.noteId = noteId;
			this.newText = newText;
			this.newTags = ImmutableList.copyOf(newTags);
		}

		public UpdateNoteEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime, in);
			// A malformed "note-id" value makes UUID.fromString throw IllegalArgumentException,
			// which aborts reading the event.
			this.noteId = UUID.fromString(in.readStringElement("note-id"));
			this.newText = in.readStringElement("new-text");
			this.newTags = ImmutableList.copyOf(
					in.readCollectionElement("new-tags", "tag", XmlReader.STRING_READER)
			);
		}

		public UUID getNoteId() {
			return noteId;
		}

		public String getNewText() {
			return newText;
		}

		public ImmutableList<String> getNewTags() {
			return newTags;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note-id", noteId.toString());
			out.writeElement("new-text", newText);
			out.writeCollection(newTags, "new-tags", "tag", XmlWriter.STRING_WRITER);
		}
	}

	public static class DeleteNoteEvent extends BaseCommandEvent {
		public final UUID noteId;

		public DeleteNoteEvent(Activity activity, Agent requester, UUID noteId) {
			super(activity, requester);
			this.noteId = noteId;
		}

		public DeleteNoteEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime, in);
			this.noteId = UUID.fromString(in.readStringElement("note-id"));
		}

		public UUID getNoteId() {
			return noteId;
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("note-id", noteId.toString());
		}
	}

	/**
	 * The filter string is reachable only through the public field, since no getter is defined.
	 */
	public static class FilterNotesEvent extends BaseCommandEvent {
		public final String filter;

		public FilterNotesEvent(Activity activity, Agent requester, String filter) {
			super(activity, requester);
			this.filter = filter;
		}

		public FilterNotesEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime, in);
			this.filter = in.readStringElement("filter");
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact)
				throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("filter", filter);
		}
	}

	/**
	 * Has no fields of its own, so it inherits writeXml from BaseCommandEvent and writes only the
	 * requestor and activity.
	 */
	public static class ClearNotesFilterEvent extends BaseCommandEvent {
		public ClearNotesFilterEvent(Activity activity, Agent requester) {
			super(activity, requester);
		}

		public ClearNotesFilterEvent(UUID identifier, Long publishTime, XmlReader in)
				throws XMLStreamException {
			super(identifier, publishTime, in);
		}
	}
}
