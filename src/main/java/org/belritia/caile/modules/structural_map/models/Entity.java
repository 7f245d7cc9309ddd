/*
 * Entity is an immutable structural-map concept with a name, a center Point and a plurality. It is
 * created only through its nested Builder and compared by object identity. The static builder
 * factories and readXml all pass through Builder, whose build() fills in a random id and SINGULAR
 * plurality when none was given. XML reading and writing handle the child elements id, name,
 * center and plurality in the same order. The Reader/Writer overloads wrap them in an "entity"
 * root element.
 */
package org.belritia.caile.modules.structural_map.models;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class Entity extends Concept
{
	private Entity(UUID id, String name, Point center, Plurality plurality)
	{
		super(id, name, center, plurality);
	}

	// We can trust getCenter() to return our Point subclass
	// because our only constructor accepts nothing else.
	@Override
	public Point getCenter()
	{
		return (Point)super.getCenter();
	}

	/**
	 * Identity hashing matches equals below, so two entities with the same id and fields are still
	 * distinct keys. EntityGroup.containsMember relies on this and matches only the same instance.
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
		return other instanceof Entity;
	}

	public static class Builder
	{
		private UUID id;
		private String name;
		private Point center;
		private Plurality plurality;

		/**
		 * Only the constructors validate name and center; the setters below do no such checks, so
		 * a null or empty value set there reaches the Entity constructor as is.
		 */
		public Builder(String name, Point center)
		{
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			Preconditions.checkNotNull(center);
			this.name = name;
			this.center = center;
		}

		public Builder(String name, Point center, Plurality plurality)
		{
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			Preconditions.checkNotNull(center);
			Preconditions.checkNotNull(plurality);
			this.name = name;
			this.center = center;
			this.plurality = plurality;
		}

		/**
		 * Keeps an existing id, so copies and entities read from XML keep their id value.
		 * Plurality may still be null here and is defaulted in build().
		 */
		private Builder(UUID id, String name, Point center, Plurality plurality)
		{
			this(name, center);
			Preconditions.checkNotNull(id);
			this.id = id;
			this.plurality = plurality;
		}

		public Builder(Entity e)
		{
			this(e.getId(), e.getName(), e.getCenter(), e.getPlurality());
		}

		public Builder setName(String newName)
		{
			name = newName;
			return this;
		}

		public Builder setCenter(int x, int y)
		{
			center = new Point(x, y);
			return this;
		}

		public Builder setCenter(Point newCenter)
		{
			center = newCenter;
			return this;
		}

		public Builder setPlurality(Plurality plurality)
		{
			this.plurality = plurality;
			return this;
		}

		public Entity build()
		{
			// build() stores the generated id in the builder, so calling it twice yields two
			// entities with the same id that still differ under equals.
			if (id == null)
			{
				id = UUID.randomUUID();
			}
			if (plurality == null)
			{
				plurality = Plurality.SINGULAR;
			}
			return new Entity(id, name, center, plurality);
		}
	}

	public static Builder builder(String name, Point center)
	{
		return new Builder(name, center);
	}

	public static Builder builder(String name, double x, double y)
	{
		return new Builder(name, new Point(x, y));
	}

	public static Builder builder(Entity e)
	{
		return new Builder(e);
	}

	public static Builder builder(String name, Point center, Plurality plurality)
	{
		return new Builder(name, center, plurality);
	}

	public static Entity readXml(XmlReader in) throws XMLStreamException
	{
		// Elements must appear in the order writeXml emits them. An unknown plurality name makes
		// Plurality.valueOf throw IllegalArgumentException, and a malformed id makes
		// UUID.fromString throw as well.
		UUID id = UUID.fromString(in.readStringElement("id"));
		String name = in.readStringElement("name");
		Point center = in.readElement("center", Point.VALUE_READER);
		Plurality plurality = Plurality.valueOf(in.readStringElement("plurality"));
		return new Builder(id, name, center, plurality).build();
	}

	public static Entity readXml(Reader in) throws XMLStreamException
	{
		// The reader expects an "entity" root element, matching the one writeXml(Writer) creates.
		XmlReader xmlIn = new XmlReader(in, "entity");
		Entity entity = readXml(xmlIn);
		xmlIn.close();
		return entity;
	}

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("id", getId().toString());
		out.writeElement("name", getName());
		out.writeElement("center", getCenter(), Point.VALUE_WRITER);
		out.writeElement("plurality", getPlurality());
	}

	public void writeXml(Writer out) throws XMLStreamException
	{
		XmlWriter xmlOut = new XmlWriter(out, "entity");
		writeXml(xmlOut);
		xmlOut.close();
	}

	public static final XmlWriter.ValueWriter<Entity> VALUE_WRITER = new XmlWriter.ValueWriter<Entity>() {
		@Override
		public void writeXml(XmlWriter out, Entity entity) throws XMLStreamException
		{
			entity.writeXml(out);
		}
	};

	public static final XmlReader.ValueReader<Entity> VALUE_READER = new XmlReader.ValueReader<Entity>() {
		@Override
		public Entity readXml(XmlReader in) throws XMLStreamException
		{
			return Entity.readXml(in);
		}
	};
}
