package org.ellatec.bettysbrain.util.models;

import com.google.common.base.Objects;

import java.util.UUID;

/**
 * A named entity, having a location
 */
public class Entity implements Comparable<Entity> {

    public enum Plurality {
        SINGULAR, PLURAL
    };

    /** The identifier of the entity */
    private final UUID id;

    /** The name of the entity */
    private final String name;

    /** The center cordinates of the entity */
    private final Point center;

    /** The plurality of the entity (singular or plural) */
    private final Plurality plurality;

    /**
     * Convenience constructor with a random UUID, centered at the origin and singular
     * 
     * @param name
     *            Name of the Entity
     */
    public Entity(String name) {
        // Each call gets a new random id, so two Entity("x") objects have different ids yet are
        // equal under equals.
        this(UUID.randomUUID(), name, new Point(0.0, 0.0), Entity.Plurality.SINGULAR);
    }

    /**
     * Main Constructor
     * 
     * @param id
     * @param name
     * @param center
     * @param plurality
     */
    public Entity(UUID id, String name, Point center, Plurality plurality) {
        this.id = id;
        this.name = name;
        this.center = center;
        this.plurality = plurality;
    }

    /**
     * Getter for ID
     * 
     * @return the UUID
     */
    public UUID getId() {
        return id;
    }

    /**
     * Getter for name
     * 
     * @return the name of the entity
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for center
     * 
     * @return the center coordinates of the Entity
     */
    public Point getCenter() {
        return center;
    }

    /**
     * Getter for plurality of entity
     * 
     * @return whether the entity is plural of singular
     */
    public Plurality getPlurality() {
        return plurality;
    }

    @Override
    public String toString() {
        return toStr(false);
    }

    public String toStr(boolean verbose) {
        String str = "";
        str = str + getName();
        if (verbose) {
            // The verbose form replaces the plain name string rather than extending it, and it
            // leaves out plurality.
            str = Objects.toStringHelper(this).add("id", id).add("name", name).add("center", center).toString();
        }
        return str;
    }

    /**
     * Comparable override for sorting based on name
     */
    @Override
    public int compareTo(Entity o) {
        // Orders by name with String.compareTo, which is case-sensitive: "B" sorts before "a".
        return name.compareTo(o.getName());
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Entity)) {
            return false;
        }

        Entity e = (Entity) obj;
        // Equality uses the name only; id, center and plurality are ignored.
        return name.equals(e.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

}
