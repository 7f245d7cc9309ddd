/*
 * EntityGroup is an immutable, named and colored set of Entity members, held twice: by id for
 * membership and by name for name-based checks of concepts and links. All changes go through
 * Builder, which keeps its two HashMaps in step on every add, remove and update. build() copies
 * both into ImmutableMaps, so later builder edits never reach a group already built. readXml and
 * writeXml round-trip id, name, color channels and members in one fixed order, with members
 * handled by Entity's value reader and writer.
 */
package org.belritia.caile.modules.structural_map.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class EntityGroup
{
	private final UUID id;
	private final String name;
	private final Color color;
	/**
	 * Keyed by entity id. membersByName holds one entity per name, so when members share a name
	 * only one of them is indexed.
	 */
	private final ImmutableMap<UUID, Entity> members;
	private final ImmutableMap<String, Entity> membersByName;

	private EntityGroup(UUID id, String name, Color color, Map<UUID, Entity> members,
			Map<String, Entity> membersByName)
	{
		this.id = id;
		this.name = name;
		this.color = color;
		this.members = ImmutableMap.copyOf(members);
		this.membersByName = ImmutableMap.copyOf(membersByName);
	}

	public UUID getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Color getColor()
	{
		return color;
	}

	public Collection<Entity> getMembers()
	{
		return members.values();
	}

	/**
	 * containsValue uses Entity.equals, which is identity, so only the very instance added
	 * matches; an equal-looking entity read back from XML does not.
	 */
	public boolean containsMember(Entity e)
	{
		return members.containsValue(e);
	}

	/**
	 * Matches on name alone, so any Concept, not only an Entity, that has a member's name counts.
	 */
	public boolean containsMemberByName(Concept e)
	{
		return membersByName.containsKey(e.getName());
	}

	public boolean containsLinkByNames(Link l)
	{
		return containsMemberByName(l.getSource())
				&& containsMemberByName(l.getTarget());
	}

	/**
	 * Members are left out of the string form; only id, name and color appear.
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("id", id)
				.add("name", name)
				.add("color", color)
				.toString();
	}

	public static class Builder
	{
		private UUID id;
		private String name;
		private Color color;
		private HashMap<UUID, Entity> members;
		private HashMap<String, Entity> membersByName;

		public Builder(String name, Color color)
		{
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			Preconditions.checkNotNull(color);
			this.name = name;
			this.color = color;
			members = new HashMap<>();
			membersByName = new HashMap<>();
		}

		/**
		 * Rebuilds the name index from the id map; with duplicate names, whichever entity the
		 * HashMap visits last is the one indexed.
		 */
		private Builder(UUID id, String name, Color color, Map<UUID, Entity> members)
		{
			this(name, color);
			Preconditions.checkNotNull(id);
			Preconditions.checkNotNull(members);
			this.id = id;
			this.members.putAll(members);
			for (Entity e : members.values())
			{
				membersByName.put(e.getName(), e);
			}
		}

		public Builder(EntityGroup g)
		{
			this(g.id, g.name, g.color, g.members);
		}

		public Builder setName(String newName)
		{
			Preconditions.checkArgument(!Strings.isNullOrEmpty(newName));
			name = newName;
			return this;
		}

		public Builder setColor(Color newColor)
		{
			Preconditions.checkNotNull(newColor);
			color = newColor;
			return this;
		}

		/**
		 * An id already present is left alone, so re-adding a changed entity with the same id
		 * keeps the old one; updateMember is the path that replaces it.
		 */
		public Builder addMember(Entity e)
		{
			Preconditions.checkNotNull(e);
			if (!members.containsKey(e.getId()))
			{
				members.put(e.getId(), e);
				membersByName.put(e.getName(), e);
			}
			return this;
		}

		/**
		 * Removing by id and then reindexing keeps the name index pointing at a remaining member.
		 * For example, with A and B both named "wheel", removing A drops the "wheel" entry and the
		 * loop re-adds it for B.
		 */
		public Builder removeMember(Entity e)
		{
			Preconditions.checkNotNull(e);
			members.remove(e.getId());
			reindexName(e.getName());
			return this;
		}

		/**
		 * If several remaining members share the name, the last one visited wins; if none do, the
		 * name stays removed.
		 */
		private void reindexName(String memberName)
		{
			membersByName.remove(memberName);
			for (Entity m : members.values())
			{
				if (Objects.equals(m.getName(), memberName))
				{
					membersByName.put(memberName, m);
				}
			}
		}

		/**
		 * Both entities must share an id; if that id was not yet present, this adds newMember.
		 * Reindexing the old name before putting the new one handles renames: the old name falls
		 * back to another member or disappears, and the new name points at newMember.
		 */
		public Builder updateMember(Entity oldMember, Entity newMember)
		{
			Preconditions.checkNotNull(oldMember);
			Preconditions.checkNotNull(newMember);
			Preconditions.checkArgument(oldMember.getId().equals(newMember.getId()));
			members.put(oldMember.getId(), newMember);
			reindexName(oldMember.getName());
			membersByName.put(newMember.getName(), newMember);
			return this;
		}

		public EntityGroup build()
		{
			if (id == null)
			{
				id = UUID.randomUUID();
			}
			return new EntityGroup(id, name, color, members, membersByName);
		}
	}

	public static Builder builder(String name, Color color)
	{
		return new Builder(name, color);
	}

	public static Builder builder(EntityGroup g)
	{
		return new Builder(g);
	}

	public static EntityGroup readXml(XmlReader in) throws XMLStreamException
	{
		UUID id = UUID.fromString(in.readStringElement("id"));
		String name = in.readStringElement("name");
		in.enterElement("color");
		// java.awt.Color rejects channel values outside 0 to 255 with IllegalArgumentException.
		// Alpha is neither written nor read, so a color read here is opaque.
		Color c = new Color(
				in.readIntegerElement("red"),
				in.readIntegerElement("green"),
				in.readIntegerElement("blue"));
		in.exitElement();
		Collection<Entity> entities = in.readCollectionElement("members", "member", Entity.VALUE_READER);
		HashMap<UUID, Entity> members = Maps.newHashMap();
		// If the file lists two members with one id, the later one replaces the earlier.
		for (Entity e : entities)
		{
			members.put(e.getId(), e);
		}
		return new Builder(id, name, c, members).build();
	}

	public static EntityGroup readXml(Reader in) throws XMLStreamException
	{
		XmlReader xmlIn = new XmlReader(in, "entity-group");
		EntityGroup group = readXml(xmlIn);
		xmlIn.close();
		return group;
	}

	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("id", id.toString());
		out.writeElement("name", name);
		out.startElement("color");
		out.writeElement("red", color.getRed());
		out.writeElement("green", color.getGreen());
		out.writeElement("blue", color.getBlue());
		out.endElement();
		out.writeCollection(members.values(), "members", "member", Entity.VALUE_WRITER);
	}

	public void writeXml(Writer out) throws XMLStreamException
	{
		XmlWriter xmlOut = new XmlWriter(out, "entity-group");
		writeXml(xmlOut);
		xmlOut.close();
	}

	public static final XmlWriter.ValueWriter<EntityGroup> VALUE_WRITER = new XmlWriter.ValueWriter<EntityGroup>() {
		@Override
		public void writeXml(XmlWriter out, EntityGroup group) throws XMLStreamException
		{
			group.writeXml(out);
		}
	};

	public static final XmlReader.ValueReader<EntityGroup> VALUE_READER = new XmlReader.ValueReader<EntityGroup>() {
		@Override
		public EntityGroup readXml(XmlReader in) throws XMLStreamException
		{
			return EntityGroup.readXml(in);
		}
	};
}
