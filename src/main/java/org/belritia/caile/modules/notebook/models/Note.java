/*
 * Holds one immutable notebook entry: an id, its text, a timestamp kept in UTC and an ordered list
 * of tags. A Builder gathers the id, text and tags, and the timestamp is supplied only when build
 * is called. A builder can start empty, with a fresh random id, or as a copy of an existing note
 * for editing. readXml and writeXml use the same element order: id, text, timestamp, then tags.
 * VALUE_READER and VALUE_WRITER let collections of notes inside events reuse these methods.
 */
package org.belritia.caile.modules.notebook.models;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class Note {
	public static final int MAX_NOTE_LENGTH = 300;
	public static final int MAX_TAG_LENGTH = 20;

	private final UUID id;
	private final String text;
	private final DateTime timestamp;
	private final ImmutableList<String> tags;

	private Note(
			UUID id,
			String text,
			DateTime timestamp,
			List<String> tags) {
		this.id = id;
		this.text = text;
		// toDateTime keeps the instant and changes only the chronology and zone, so a parsed
		// 12:00+02:00 is stored and later written as 10:00Z.
		this.timestamp = timestamp.toDateTime(ISOChronology.getInstanceUTC());
		// The copy means later changes to the builder's mutable list cannot reach a built note.
		this.tags = ImmutableList.copyOf(tags);
	}

	public UUID getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

	public ImmutableList<String> getTags() {
		return tags;
	}

	/**
	 * Equality uses id, text and tags but not the timestamp, so two builds from one builder at
	 * different times compare equal. Tags are compared in order, so [a, b] differs from [b, a].
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Note) {
			final Note that = (Note) o;
			return this == that ||
					(id.equals(that.id) &&
							text.equals(that.text) &&
							tags.equals(that.tags));
		} else {
			return false;
		}
	}

	/**
	 * Must use the same three fields as equals to keep the equals/hashCode contract.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(id, text, tags);
	}

	/**
	 * The fields are package-private and mutable, and each build call reads their current values.
	 */
	public static class Builder {
		UUID id;
		String text;
		List<String> tags;

		private Builder() {
			// Each builder() call gets a new random id; setId can replace it, for example to
			// rebuild a known note.
			id = UUID.randomUUID();
			text = null;
			tags = Lists.newArrayList();
		}

		private Builder(Note source) {
			id = source.id;
			text = source.text;
			// A mutable copy is required because the source's ImmutableList would reject the add
			// and remove calls below.
			tags = Lists.newArrayList(source.getTags());
		}

		public Builder setId(UUID id) {
			this.id = id;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		/**
		 * Duplicates are kept, so adding "x" twice stores it twice.
		 */
		public Builder addTag(String tag) {
			tags.add(tag);
			return this;
		}

		public Builder addTags(Collection<String> tagsToAdd) {
			tags.addAll(tagsToAdd);
			return this;
		}

		/**
		 * List.remove(Object) drops only the first match, so for tags [x, y, x], removing "x"
		 * leaves [y, x].
		 */
		public Builder removeTag(String tag) {
			tags.remove(tag);
			return this;
		}

		/**
		 * removeAll drops every match, so for [x, y, x] it leaves [y].
		 */
		public Builder removeTags(Collection<String> tagsToRemove) {
			tags.removeAll(tagsToRemove);
			return this;
		}

		public Builder clearTags() {
			tags.clear();
			return this;
		}

		public Builder setTags(List<String> newTags) {
			tags.clear();
			tags.addAll(newTags);
			return this;
		}

		/**
		 * The same id is reused on every call, so repeated builds yield notes that are equal but
		 * carry different timestamps.
		 */
		public Note build(DateTime timestamp) {
			return new Note(id, text, timestamp, tags);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(Note source) {
		return new Builder(source);
	}

	public static Note readXml(XmlReader in) throws XMLStreamException {
		// UUID.fromString throws IllegalArgumentException for a malformed id string.
		final UUID id = UUID.fromString(in.readStringElement("id"));
		final String text = in.readStringElement("text");
		// DateTime.parse reads the ISO-8601 form that writeXml produces from timestamp.toString.
		final DateTime timestamp = DateTime.parse(in.readStringElement("timestamp"));
		final List<String> tags = Lists.newArrayList();
		in.readCollectionElement("tags", "tag", XmlReader.STRING_READER, tags);
		return new Note(id, text, timestamp, tags);
	}

	public static Note readXml(Reader in) throws XMLStreamException {
		// Expects a root element named "note", the same root that writeXml(Writer) opens.
		final XmlReader xmlIn = new XmlReader(in, "note");
		final Note note = readXml(xmlIn);
		xmlIn.close();
		return note;
	}

	public static final XmlReader.ValueReader<Note> VALUE_READER =
			new XmlReader.ValueReader<Note>() {
				@Override
				public Note readXml(XmlReader in) throws XMLStreamException {
					return Note.readXml(in);
				}
			};

	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.writeElement("id", id.toString());
		out.writeElement("text", text);
		out.writeElement("timestamp", timestamp.toString());
		out.writeCollection(tags, "tags", "tag", XmlWriter.STRING_WRITER);
	}

	public void writeXml(Writer out) throws XMLStreamException {
		final XmlWriter xmlOut = new XmlWriter(out, "note");
		// The finally block closes the writer even if writing a field throws.
		try {
			writeXml(xmlOut);
		} finally {
			xmlOut.close();
		}
	}

	public static final XmlWriter.ValueWriter<Note> VALUE_WRITER =
			new XmlWriter.ValueWriter<Note>() {
				@Override
				public void writeXml(XmlWriter out, Note note) throws XMLStreamException {
					note.writeXml(out);
				}
			};
}
