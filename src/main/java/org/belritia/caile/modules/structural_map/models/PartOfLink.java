/*
 * PartOfLink is an immutable "part of" link between two Entity objects, placed at a center Point
 * and carrying a LinkConfidence. Builder supplies defaults (a random id and UNCHECKED confidence)
 * and derives the label from the source's plurality at build() time, so the label is never stored
 * in XML. writeXml emits the id, inline copies of source and target, the center, and an
 * annotations map whose only key is the confidence text. readXml reads these back in that order,
 * maps the text through readLinkConfidence and rebuilds the link with the private Builder
 * constructor.
 */
package org.belritia.caile.modules.structural_map.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.LinkConfidence;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class PartOfLink extends Link
{
	private PartOfLink(UUID id, Entity source, Entity target, String label, Point center,
			LinkConfidence confidence)
	{
		// The superclass takes confidence before center, the reverse of this constructor's
		// parameter order.
		super(id, source, target, label, confidence, center);
	}

	/**
	 * The casts in both endpoint getters hold because the only constructor takes Entity source and
	 * target.
	 */
	@Override
	public Entity getSource()
	{
		return (Entity)super.getSource();
	}

	@Override
	public Entity getTarget()
	{
		return (Entity)super.getTarget();
	}

	// We can trust getCenter() to return our Point subclass
	// because our only constructor accepts nothing else.
	@Override
	public Point getCenter()
	{
		return (Point)super.getCenter();
	}

	@Override
	public String getTypeString()
	{
		return "part of";
	}

	/**
	 * Identity equality means two links with the same id and endpoints are still different objects
	 * for equals and hashing.
	 */
	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj;
	}

	@Override
	protected boolean canEqual(Object other)
	{
		return other instanceof PartOfLink;
	}

	public static final String LINK_CONFIDENCE_PROPERTY_NAME = "confidence";

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("id", getId().toString());
		out.writeElement("source", getSource(), Entity.VALUE_WRITER);
		out.writeElement("target", getTarget(), Entity.VALUE_WRITER);
		out.writeElement("center", getCenter(), Point.VALUE_WRITER);
		// Confidence travels as an annotation rather than as its own element, and only its text is
		// written, so readLinkConfidence decides what value it becomes on reading.
		ImmutableMap<String, String> annotations = ImmutableMap.of(
				LINK_CONFIDENCE_PROPERTY_NAME, getLinkConfidence().getText());
		out.writeMap(annotations, "annotations", "annotation", "key", "value",
				XmlWriter.STRING_WRITER, XmlWriter.STRING_WRITER);
	}

	public void writeXml(Writer out) throws XMLStreamException
	{
		XmlWriter xmlOut = new XmlWriter(out, "partof-link");
		writeXml(xmlOut);
		xmlOut.close();
	}

	// Maps the confidence text read from an XML file to a confidence value.
	static LinkConfidence readLinkConfidence(String string)
	{
		// No confidence recorded: treat the link as not yet checked.
		if (string == null)
		{
			return LinkConfidence.UNCHECKED;
		}
		LinkConfidence conf = LinkConfidence.fromText(string);
		// A plain "correct" is read as "Correct; No Evidence".
		if (conf == LinkConfidence.CORRECT)
		{
			conf = LinkConfidence.CORRECT_NO_EVIDENCE;
		}
		return conf;
	}

	public static PartOfLink readXml(XmlReader in) throws XMLStreamException
	{
		UUID id = UUID.fromString(in.readStringElement("id"));
		// Source and target are read as fresh Entity instances, which under identity equality
		// never equal the entities held in an existing EntityGroup.
		// EntityGroup.containsLinkByNames, which compares names, still matches them.
		Entity source = in.readElement("source", Entity.VALUE_READER);
		Entity target = in.readElement("target", Entity.VALUE_READER);
		Point center = in.readElement("center", Point.VALUE_READER);
		Map<String, String> annotations = in.readMapElement(
				"annotations", "annotation", "key", "value",
				XmlReader.STRING_READER, XmlReader.STRING_READER);
		// The literal key matches LINK_CONFIDENCE_PROPERTY_NAME. A missing annotation gives null,
		// which readLinkConfidence turns into UNCHECKED.
		LinkConfidence confidence = readLinkConfidence(annotations.get("confidence"));
		return new Builder(id, source, target, center, confidence).build();
	}

	public static PartOfLink readXml(Reader in) throws XMLStreamException
	{
		XmlReader xmlIn = new XmlReader(in, "partof-link");
		PartOfLink link = readXml(xmlIn);
		xmlIn.close();
		return link;
	}

	public static final XmlWriter.ValueWriter<PartOfLink> VALUE_WRITER = new XmlWriter.ValueWriter<PartOfLink>() {
		@Override
		public void writeXml(XmlWriter out, PartOfLink link) throws XMLStreamException
		{
			link.writeXml(out);
		}
	};

	public static final XmlReader.ValueReader<PartOfLink> VALUE_READER = new XmlReader.ValueReader<PartOfLink>() {
		@Override
		public PartOfLink readXml(XmlReader in) throws XMLStreamException
		{
			return PartOfLink.readXml(in);
		}
	};

	public static class Builder
	{
		private UUID id;
		private Entity source;
		private Entity target;
		private Point center;
		private LinkConfidence confidence;

		public Builder(Entity source, Entity target, Point center)
		{
			Preconditions.checkNotNull(source, "source must not be null");
			Preconditions.checkNotNull(target, "target must not be null");
			Preconditions.checkNotNull(center, "center must not be null");
			this.source = source;
			this.target = target;
			this.center = center;
			// The default confidence is unchecked.
			this.confidence = LinkConfidence.UNCHECKED;
		}

		/**
		 * Used by readXml and the copy constructor to keep an existing id and confidence. It first
		 * reruns the public constructor's null checks on the endpoints and center.
		 */
		private Builder(UUID id, Entity source, Entity target, Point center,
				LinkConfidence confidence)
		{
			this(source, target, center);
			Preconditions.checkNotNull(id, "id must not be null");
			Preconditions.checkNotNull(confidence, "confidence must not be null");
			this.id = id;
			this.confidence = confidence;
		}

		public Builder(PartOfLink l)
		{
			this(l.getId(), l.getSource(), l.getTarget(), l.getCenter(), l.getLinkConfidence());
		}

		/**
		 * Unlike Entity.Builder, the setters here reject null, so build() always sees a non-null
		 * source, target, center and confidence.
		 */
		public Builder setCenter(Point newCenter)
		{
			Preconditions.checkNotNull(newCenter, "center must not be null");
			center = newCenter;
			return this;
		}

		public Builder setLinkConfidence(LinkConfidence confidence)
		{
			Preconditions.checkNotNull(confidence, "confidence must not be null");
			this.confidence = confidence;
			return this;
		}

		public PartOfLink build()
		{
			if (id == null)
			{
				id = UUID.randomUUID();
			}
			// The verb agrees with the source. A source whose plurality is PLURAL, such as an
			// entity named "wheels", gives "are a part of"; any other plurality gives "is a part
			// of". As in Entity.Builder, the generated id stays in the builder, so a second
			// build() reuses it.
			String label = "is a part of";
			if (source.getPlurality() == Concept.Plurality.PLURAL)
			{
				label = "are a part of";
			}
			return new PartOfLink(id, source, target, label, center, confidence);
		}
	}

	/**
	 * The int coordinates widen to double for Point's constructor.
	 */
	public static Builder builder(Entity source, Entity target, int x, int y)
	{
		return new Builder(source, target, new Point(x, y));
	}

	public static Builder builder(Entity source, Entity target, Point center)
	{
		return new Builder(source, target, center);
	}

	public static Builder builder(PartOfLink link)
	{
		return new Builder(link);
	}
}
