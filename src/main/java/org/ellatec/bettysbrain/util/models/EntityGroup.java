package org.ellatec.bettysbrain.util.models;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A group of entities with a name and a color.
 */
public class EntityGroup {

    private final UUID id;
    private final String name;
    private final Color color;
    private final ImmutableMap<UUID, Entity> members;
    private final ImmutableMap<String, Entity> membersByName;

    /**
     * Members are copied into immutable maps, so a null key or entity is rejected by ImmutableMap.
     */
    private EntityGroup(UUID id, String name, Color color, Map<UUID, Entity> members, Map<String, Entity> membersByName) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.members = ImmutableMap.copyOf(members);
        this.membersByName = ImmutableMap.copyOf(membersByName);
    }

    /**
     * Getter for id
     * 
     * @return
     */
    public UUID getId() {
        return id;
    }

    /**
     * Getter for name
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for color
     * 
     * @return
     */
    public Color getColor() {
        return color;
    }

    /**
     * Getter for members
     * 
     * @return
     */
    public Collection<Entity> getMembers() {
        return members.values();
    }

    /**
     * Check if entity is a member of this group
     * 
     * @param e
     *            - entity to check
     * @return
     */
    public boolean containsMember(Entity e) {
        // containsValue scans all members and uses Entity.equals, which compares names, so any
        // entity with the same name counts as a member.
        return members.containsValue(e);
    }

    /**
     * Check if entity is a member of this group, via entity name
     * 
     * @param e
     *            - entity to check
     * @return
     */
    public boolean containsMemberByName(Entity e) {
        // Looks up the name key only; the id of e is not checked.
        return membersByName.containsKey(e.getName());
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("id", id).add("name", name).add("color", color).toString();
    }

    public static class Builder {

        private UUID id;
        private String name;
        private Color color;
        private HashMap<UUID, Entity> members;
        private HashMap<String, Entity> membersByName;

        /**
         * Initialize a new builder
         * 
         * @param name
         * @param color
         */
        public Builder(String name, Color color) {
            // The name must be non-null and non-empty, and the color non-null. The id stays null
            // until build().
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
            Preconditions.checkNotNull(color);

            this.name = name;
            this.color = color;
            this.members = new HashMap<UUID, Entity>();
            this.membersByName = new HashMap<String, Entity>();
        }

        /**
         * Initialize a new builder with the same id as the original
         * 
         * @param id
         * @param name
         * @param color
         * @param members
         */
        private Builder(UUID id, String name, Color color, Map<UUID, Entity> members) {
            // Reuses the public constructor's name and color checks, then restores the id and
            // rebuilds the by-name index from the members.
            this(name, color);
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(members);

            this.id = id;
            this.members.putAll(members);
            for (Entity e : members.values()) {
                membersByName.put(e.getName(), e);
            }

        }

        /**
         * Copy constructor that creates an editable builder.
         * 
         * @param g
         */
        public Builder(EntityGroup g) {
            // Keeps g's id, so the built group can replace g through
            // CausalMap.Builder.updateEntityGroup, which requires equal ids.
            this(g.id, g.name, g.color, g.members);
        }

        /**
         * Builder method to change name
         * 
         * @param newName
         * @return
         */
        public Builder setName(String newName) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(newName));

            this.name = newName;
            return this;
        }

        /**
         * Builder method to change color
         * 
         * @param newColor
         * @return
         */
        public Builder setColor(Color newColor) {
            Preconditions.checkNotNull(newColor);

            this.color = newColor;
            return this;
        }

        /**
         * Add member to group if its id is not already a member.
         * 
         * @param e
         * @return
         */
        public Builder addMember(Entity e) {
            Preconditions.checkNotNull(e);

            // A member whose id is already present is left unchanged, even if e carries a
            // different name.
            if (!members.containsKey(e.getId())) {
                members.put(e.getId(), e);
                membersByName.put(e.getName(), e);
            }
            return this;
        }

        /**
         * Remove a member (fails silently if not member)
         * 
         * @param e
         * @return
         */
        public Builder removeMember(Entity e) {
            Preconditions.checkNotNull(e);

            // Removes by id and by e's name separately; missing keys are ignored.
            members.remove(e.getId());
            membersByName.remove(e.getName());
            return this;
        }

        /**
         * Update a member entity. Sanity checks to detect when an entity is not a member of this group should be done separately.
         * 
         * @param oldMember
         * @param newMember
         * @return
         */
        public Builder updateMember(Entity oldMember, Entity newMember) {
            Preconditions.checkNotNull(oldMember);
            Preconditions.checkNotNull(newMember);
            Preconditions.checkArgument(oldMember.getId().equals(newMember.getId()));

            // If oldMember's id is absent, newMember is simply added.
            members.put(oldMember.getId(), newMember);
            // Removing before putting keeps the entry when the old and new names are the same.
            membersByName.remove(oldMember.getName());
            membersByName.put(newMember.getName(), newMember);
            return this;
        }

        public EntityGroup build() {
            // create random id if none was set
            if (this.id == null) {
                this.id = UUID.randomUUID();
            }
            return new EntityGroup(id, name, color, members, membersByName);
        }
    }

    /**
     * Start a new builder from scratch
     * 
     * @param name
     * @param color
     * @return a new builder
     */
    public static Builder builder(String name, Color color) {
        return new Builder(name, color);
    }

    /**
     * Start an editable builder from an existing instance.
     * 
     * @param g
     * @return an editable builder
     */
    public static Builder builder(EntityGroup g) {
        return new Builder(g);
    }
}
