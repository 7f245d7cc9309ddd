/*
 * Immutable named, colored set of entities, built through the nested Builder and serialized to and
 * from XML. Members are held twice: keyed by id, which decides membership, and keyed by name,
 * which answers the name-based checks, such as whether both ends of a causal link belong to the
 * group. The Builder keeps both maps in step as members are added, removed or replaced. The
 * private constructor copies them into immutable maps, so later builder changes don't reach a
 * built group. readXml rebuilds the name index from the member list rather than reading it.
 */
package org.belritia.caile.modules.causalmap.models;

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

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class EntityGroup {

  private final UUID id;
  private final String name;
  private final Color color;
  private final ImmutableMap<UUID, Entity> members;
  /**
   * Holds one entity per name; when several members share a name, only one of them is indexed.
   */
  private final ImmutableMap<String, Entity> membersByName;
  
  private EntityGroup(UUID id, String name, Color color, Map<UUID, Entity> members, Map<String, Entity> membersByName) {
    this.id = id;
    this.name = name;
    this.color = color;
    this.members = ImmutableMap.copyOf(members);
    this.membersByName = ImmutableMap.copyOf(membersByName);
  }
  
  public UUID getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  public Color getColor() {
    return color;
  }
  
  public Collection<Entity> getMembers() {
    return members.values();
  }
  
  /**
   * containsValue scans every member. Because Entity does not override equals, it only finds the
   * very same instance, not an updated copy with the same id.
   */
  public boolean containsMember(Entity e) {
    return members.containsValue(e);
  }
  
  /**
   * Matches by name alone, so any entity named like a member counts, whatever its id.
   */
  public boolean containsMemberByName(Entity e) {
    return membersByName.containsKey(e.getName());
  }
  
  /**
   * True only when both the link's source name and its target name are member names; ids are not
   * compared.
   */
  public boolean containsCausalLinkByNames(CausalLink l) {
    return (containsMemberByName(l.getSource()) && containsMemberByName(l.getTarget())) ? true : false;
  }
  
  @Override
  public String toString() {
    return MoreObjects
        .toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("color", color)
        .toString();
  }
  
  public static class Builder {
    private UUID id;
    private String name;
    private Color color;
    private HashMap<UUID, Entity> members;
    private HashMap<String, Entity> membersByName;
    
    public Builder(String name, Color color) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
      Preconditions.checkNotNull(color);
      
      this.name = name;
      this.color = color;
      this.members = new HashMap<>();
      this.membersByName = new HashMap<>();
    }
    
    /**
     * The delegated constructor checks name and color and creates both maps. The name index is
     * then filled from the members, so with duplicate names the entry left is the one the
     * iteration reaches last.
     */
    private Builder(UUID id, String name, Color color, Map<UUID, Entity> members) {
      this(name, color);
      Preconditions.checkNotNull(id);
      Preconditions.checkNotNull(members);
      
      this.id = id;
      this.members.putAll(members);
      for(Entity e : members.values()) {
        membersByName.put(e.getName(), e);
      }
    }
    
    public Builder(EntityGroup g) {
      this(g.id, g.name, g.color, g.members);
    }
    
    public Builder setName(String newName) {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(newName));
      this.name = newName;
      return this;
    }
    
    public Builder setColor(Color newColor) {
      Preconditions.checkNotNull(newColor);
      this.color = newColor;
      return this;
    }
    
    public Builder addMember(Entity e) {
      Preconditions.checkNotNull(e);
      
      // A second entity whose id is already present is ignored, even if its name differs, so both
      // maps stay unchanged.
      if(!members.containsKey(e.getId())) {
        members.put(e.getId(), e);
        membersByName.put(e.getName(),  e);
      }
      
      return this;
    }
    
    /**
     * The name entry stays while another member still has that name.
     */
    public Builder removeMember(Entity e) {
      Preconditions.checkNotNull(e);
      
      members.remove(e.getId());
      reindexName(e.getName());
      return this;
    }
    
    /**
     * Drops the name entry, then reinserts it for any remaining member that still has that name;
     * if there are several, the last one in HashMap iteration order wins.
     */
    private void reindexName(String memberName) {
      membersByName.remove(memberName);
      for(Entity m : members.values()) {
        if(Objects.equals(m.getName(), memberName)) {
          membersByName.put(memberName, m);
        }
      }
    }
    
    public Builder updateMember(Entity oldMember, Entity newMember) {
      Preconditions.checkNotNull(oldMember);
      Preconditions.checkNotNull(newMember);
      Preconditions.checkArgument(oldMember.getId().equals(newMember.getId()));
      
      // Replacing by id also adds newMember if the id was not yet a member. Example: renaming
      // member X from "A" to "B" puts X' under its id. reindexName("A") then removes "A" unless
      // another member is named "A", and the next line maps "B" to X'.
      members.put(oldMember.getId(), newMember);
      // re-key by name in case the member was renamed
      reindexName(oldMember.getName());
      membersByName.put(newMember.getName(), newMember);
      
      return this;
    }
    
    public EntityGroup build() {
      // As in Entity.Builder, the generated id stays in the builder, so repeated builds share it.
      if(id == null) {
        id = UUID.randomUUID();
      }
      
      return new EntityGroup(id, name, color, members, membersByName);
    }
  }
  
  public static Builder builder(String name, Color color) {
    return new Builder(name, color);
  }

  public static Builder builder(EntityGroup g) {
    return new Builder(g);
  }
  
  public static EntityGroup readXml(XmlReader in) throws XMLStreamException {
    UUID id = UUID.fromString(in.readStringElement("id"));
    String name = in.readStringElement("name");
    // Color is stored as separate red, green and blue elements inside a color element. Alpha is
    // not written, so a color read back is always opaque.
    in.enterElement("color");
    Color c = new Color(in.readIntegerElement("red"), in.readIntegerElement("green"), 
        in.readIntegerElement("blue"));
    in.exitElement();
    
    Collection<Entity> entities = in.readCollectionElement("members", "member", Entity.VALUE_READER);
    // If an id repeats, the last entity read with that id is kept.
    HashMap<UUID, Entity> members = Maps.newHashMap();
    for(Entity e : entities) {
      members.put(e.getId(), e);
    }
    
    return new Builder(id, name, c, members).build();
  }
  
  public static EntityGroup readXml(Reader in) throws XMLStreamException {
    XmlReader xmlIn = new XmlReader(in, "entity-group");
    EntityGroup group = readXml(xmlIn);
    xmlIn.close();
    
    return group;
  }
  
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("id", id.toString());
    out.writeElement("name", name);
    out.startElement("color");
      out.writeElement("red", color.getRed());
      out.writeElement("green", color.getGreen());
      out.writeElement("blue", color.getBlue());
    out.endElement();
    out.writeCollection(members.values(), "members", "member", Entity.VALUE_WRITER);
  }
  
  public void writeXml(Writer out) throws XMLStreamException {
    XmlWriter xmlOut = new XmlWriter(out, "entity-group");
    writeXml(xmlOut);
    xmlOut.close();
  }
  
  public static final XmlWriter.ValueWriter<EntityGroup> VALUE_WRITER = new XmlWriter.ValueWriter<EntityGroup>() {
    @Override
    public void writeXml(XmlWriter out, EntityGroup value) throws XMLStreamException {
      value.writeXml(out);      
    }
  };
  
  public static final XmlReader.ValueReader<EntityGroup> VALUE_READER = new XmlReader.ValueReader<EntityGroup>() {
    @Override
    public EntityGroup readXml(XmlReader in) throws XMLStreamException {
      return EntityGroup.readXml(in);
    }    
  };
  
}
