/*
 * Holds concepts and the directed links between them as an immutable snapshot, with lookups by id,
 * by exact name, by ordered source–target pair, by source and by target. All changes go through
 * Builder, which starts empty, from a given id, or from a copy of an existing map. Builder mutates
 * its own hash maps and multimaps, and build passes them to the private constructor, which copies
 * them into immutable collections. The XML methods write the map id, then every concept, then
 * every link. Reading rebuilds in that same order, so each link's endpoints are already registered
 * when the link is added.
 */
package org.belritia.caile.modules.conceptmap.models;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;
import org.belritia.util.XmlWriter.ValueWriter;

/** An immutable directed multigraph of Concept objects connected by Link objects.
 */
public class ConceptMap {
    /**
     * Set by Builder.build when the builder has no id, so a map created through the builder always
     * has one.
     */
    private final UUID id;
    private final ImmutableMap<UUID,Concept> conceptsById;
    /**
     * Keys are concept names exactly as stored, so lookups are case-sensitive even though
     * Concept.equals ignores case.
     */
    private final ImmutableMap<String,Concept> conceptsByName;
    private final ImmutableMap<UUID,Link> linksById;
    /**
     * A list multimap, so several links may share one ordered source–target pair; the key for
     * (A,B) is distinct from the key for (B,A).
     */
    private final ImmutableListMultimap<SourceTargetIds,Link> linksBySourceTarget;
    /**
     * Outgoing links keyed by source concept id; linksByTarget holds the incoming side keyed by
     * target concept id.
     */
    private final ImmutableListMultimap<UUID,Link> linksBySource;
    private final ImmutableListMultimap<UUID,Link> linksByTarget;

    private ConceptMap(
            UUID id,
            Map<UUID,Concept> conceptsById,
            Map<String,Concept> conceptsByName,
            Map<UUID,Link> linksById,
            ListMultimap<SourceTargetIds,Link> linksBySourceTarget,
            ListMultimap<UUID,Link> linksBySource,
            ListMultimap<UUID,Link> linksByTarget) {
        this.id = id;
        // copyOf takes a snapshot, so later changes to the Builder's mutable maps do not reach an
        // already built map.
        this.conceptsById = ImmutableMap.copyOf(conceptsById);
        this.conceptsByName = ImmutableMap.copyOf(conceptsByName);
        this.linksById = ImmutableMap.copyOf(linksById);
        this.linksBySourceTarget = ImmutableListMultimap.copyOf(linksBySourceTarget);
        this.linksBySource = ImmutableListMultimap.copyOf(linksBySource);
        this.linksByTarget = ImmutableListMultimap.copyOf(linksByTarget);
    }
    
    public UUID getId() { return id; }
    public ImmutableCollection<Concept> getConcepts() { return conceptsById.values(); }
    public Concept findConcept(UUID id) { return conceptsById.get(id); }
    /**
     * Returns null when no concept has exactly this name.
     */
    public Concept findConceptByName(String name) { return conceptsByName.get(name); }
    public ImmutableCollection<Link> getLinks() { return linksById.values(); }
    public Link findLink(UUID id) { return linksById.get(id); }
    public List<Link> findLinksBySourceTarget(UUID sourceId, UUID targetId) {
        // Guava's ImmutableListMultimap.get returns an empty list, not null, for a pair that has
        // no links.
        return linksBySourceTarget.get(new SourceTargetIds(sourceId, targetId));
    }
    public List<Link> findLinksBySourceTarget(Concept source, Concept target) {
        return findLinksBySourceTarget(source.getId(), target.getId());
    }

    /**
     * Unlike the id-based lookup, returns null when either name matches no concept, and an empty
     * list when both concepts exist but no link joins them in this direction.
     */
    public List<Link> findLinksBySourceTargetName(String sourceName, String targetName) {
	Concept source = findConceptByName(sourceName);
	Concept target = findConceptByName(targetName);
	if (source != null && target != null) {
	    return findLinksBySourceTarget(source, target);
	}
	else return null;
    }

    public Collection<Link> findLinksBySourceUUID(UUID sourceID) {
	return linksBySource.get(sourceID);
    }
    
    public Collection<Link> findLinksBySourceName(String sourceName) {
	// The name must belong to a concept: the lookup result is dereferenced directly, so an unknown
	// name throws NullPointerException; the other name-based finders below follow the same
	// pattern.
	return findLinksBySourceUUID(findConceptByName(sourceName).getId());
    }
    
    public Collection<Link> findLinksBySource(Concept source) {
	return findLinksBySourceUUID(source.getId());
    }
    
    public Collection<Link> findLinksByTargetUUID(UUID targetID) {
	return linksByTarget.get(targetID);
    }

    public Collection<Link> findLinksByTargetName(String targetName) {
	return findLinksByTargetUUID(findConceptByName(targetName).getId());
    }
    
    public Collection<Link> findLinksByTarget(Concept target) {
	return findLinksByTargetUUID(target.getId());
    }
    
    /**
     * Builds a new mutable list holding the outgoing links first and the incoming ones after them,
     * so callers may modify it without touching the map.
     */
    public Collection<Link> findLinksByConceptUUID(UUID entityID) {
	Collection<Link> sourceLinks = linksBySource.get(entityID);
	Collection<Link> targetLinks = linksByTarget.get(entityID);
	Collection<Link> allLinks = new ArrayList<Link>();
	allLinks.addAll(sourceLinks);
	allLinks.addAll(targetLinks);
	return allLinks;
    }
    
    public Collection<Link> findLinksByConceptName(String entityName) {
	return findLinksByConceptUUID(findConceptByName(entityName).getId());
    }
    
    public Collection<Link> findLinksByConcept(Concept entity) {
	return findLinksByConceptUUID(entity.getId());
    }
    
    /**
     * Mutable counterpart of ConceptMap that keeps all six indexes in step; its methods validate
     * arguments with Guava preconditions and return this for chaining.
     */
    public static class Builder {
        private UUID id;
        private HashMap<UUID,Concept> conceptsById;
        private HashMap<String,Concept> conceptsByName;
        private HashMap<UUID,Link> linksById;
        private ListMultimap<SourceTargetIds,Link> linksBySourceTarget;
        private ListMultimap<UUID,Link> linksBySource;
        private ListMultimap<UUID,Link> linksByTarget;

        /**
         * Leaves id null, so build assigns a random one.
         */
        private Builder() {
            conceptsById = Maps.newHashMap();
            conceptsByName = Maps.newHashMap();
            linksById = Maps.newHashMap();
            linksBySourceTarget = ArrayListMultimap.create();
            linksBySource = ArrayListMultimap.create();
            linksByTarget = ArrayListMultimap.create();
        }

        private Builder(UUID id) {
            this();
            checkNotNull(id);
            this.id = id;
        }
        
        /**
         * Copies every index of the given map, so edits made here never affect that map; the id is
         * carried over, so the built result shares it.
         */
        private Builder(ConceptMap map) {
            this.id = map.id;
            this.conceptsById = Maps.newHashMap(map.conceptsById);
            this.conceptsByName = Maps.newHashMap(map.conceptsByName);
            this.linksById = Maps.newHashMap(map.linksById);
            this.linksBySourceTarget = ArrayListMultimap.create(map.linksBySourceTarget);
            this.linksBySource = ArrayListMultimap.create(map.linksBySource);
            this.linksByTarget = ArrayListMultimap.create(map.linksByTarget);
        }
        
        public Builder addConcept(Concept concept) {
            checkNotNull(concept, "concept must not be null");
            // Both the id and the exact name must be unused. For example, adding "Cell" twice is
            // rejected, while "cell" next to "Cell" is accepted because the name index is
            // case-sensitive.
            checkArgument(!conceptsById.containsKey(concept.getId()), "entity id already used: %s", concept.getId());
            checkArgument(!conceptsByName.containsKey(concept.getName()), "entity name already used: %s", concept.getName());
            conceptsById.put(concept.getId(), concept);
            conceptsByName.put(concept.getName(), concept);
            return this;
        }
    
        public Builder removeConcept(Concept concept) {
            checkNotNull(concept, "concept must not be null");
            // Identity check: the argument must be the very object stored under its id, not merely
            // an equal concept.
            checkArgument(conceptsById.get(concept.getId()) == concept, "entity id mapped to different object: %s", concept.getId());
            // Removing a concept also removes every link that starts or ends at it, so no link is
            // left referring to a concept that is no longer in the map.
            conceptsById.remove(concept.getId());
            conceptsByName.remove(concept.getName());
            // Iterate over copies, since removeLink modifies these multimaps
            for (Link link : new ArrayList<>(linksBySource.get(concept.getId()))) {
                removeLink(link);
            }
            for (Link link : new ArrayList<>(linksByTarget.get(concept.getId()))) {
                removeLink(link);
            }
            return this;
        }
        
        public Builder updateConcept(Concept oldConcept, Concept newConcept) {
            checkNotNull(oldConcept, "oldEntity must not be null");
            checkNotNull(newConcept, "newEntity must not be null");
            checkArgument(oldConcept.getId().equals(newConcept.getId()),
                    "old and new entities have different ids: %s != %s",
                    oldConcept.getId(),
                    newConcept.getId());
            checkArgument(conceptsById.get(oldConcept.getId()) == oldConcept,
                    "old entity id mapped to different object: %s",
                    oldConcept.getId());
            // Passes when the name is unchanged or when the new name is free. For example,
            // renaming "A" to "B" fails if another concept is already called "B".
            checkArgument(oldConcept.getName().equals(newConcept.getName())
                    || !conceptsByName.containsKey(newConcept.getName()),
                    "entity name already used: %s", newConcept.getName());
            // Links that already hold oldConcept keep that object; only the two concept indexes
            // are updated.
            conceptsById.remove(oldConcept.getId());
            conceptsById.put(newConcept.getId(), newConcept);

            conceptsByName.remove(oldConcept.getName());
            conceptsByName.put(newConcept.getName(), newConcept);
            return this;
        }

        public Builder addLink(Link link) {
            checkNotNull(link, "link must not be null");
            // Endpoints are matched by id only, so a link may carry a different Concept object
            // than the one stored, as happens when links are read from XML.
            checkArgument(conceptsById.containsKey(link.getSource().getId()),
                    "link source entity not found: %s", link.getSource());
            checkArgument(conceptsById.containsKey(link.getTarget().getId()),
                    "link target entity not found: %s", link.getTarget());
            checkArgument(!linksById.containsKey(link.getId()), "link id already used: %s", link.getId());
            linksById.put(link.getId(), link);
            // The same link goes into all four link indexes; removeLink must take it out of each
            // one to keep them consistent.
            linksBySourceTarget.put(
                    new SourceTargetIds(link.getSource().getId(), link.getTarget().getId()),
                    link);
            linksBySource.put(link.getSource().getId(), link);
            linksByTarget.put(link.getTarget().getId(), link);
            return this;
        }
        
        public Builder removeLink(Link link) {
            checkNotNull(link, "link must not be null");
            checkArgument(linksById.get(link.getId()) == link,
                    "causal link id mapped to different object: %s", link.getId());
            
            linksById.remove(link.getId());
            linksBySourceTarget.remove(new SourceTargetIds(link.getSource().getId(), link.getTarget().getId()), link);
            linksBySource.remove(link.getSource().getId(), link);
            linksByTarget.remove(link.getTarget().getId(), link);
            return this;
        }
        
        public Builder updateLink(Link oldLink, Link newLink) {
            // The ids must match and oldLink must be the stored object. If newLink then fails
            // addLink's checks, oldLink has already been removed from this builder.
            checkArgument(oldLink.getId().equals(newLink.getId()),
                    "old and new causal links have different ids: %s != %s",
                    oldLink.getId(), newLink.getId());
            checkArgument(linksById.get(oldLink.getId()) == oldLink,
                    "old link not found: %s", oldLink);
            return removeLink(oldLink).addLink(newLink);
        }
        
        public ConceptMap build() {
            // The id is fixed on the first build, so building again from the same builder reuses
            // it.
            if (id == null) {
                id = UUID.randomUUID();
            }
            return new ConceptMap(
                    id, conceptsById, conceptsByName, linksById,
                    linksBySourceTarget,
                    linksBySource,
                    linksByTarget);
        }
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder builder(ConceptMap map) {
        return new Builder(map);
    }

    /**
     * Ordered-pair key for linksBySourceTarget; equality and hashing use both ids, so swapping
     * source and target gives a different key.
     */
    private static class SourceTargetIds {
        public final UUID sourceID;
        public final UUID targetID;
        
        public SourceTargetIds(UUID sourceId, UUID targetId) {
            this.sourceID = sourceId;
            this.targetID = targetId;
        }
        @Override public int hashCode() {
            // Combines both ids' hashes with the usual 31-based formula, using 0 for a null id.
            final int prime = 31;
            int result = 1;
            
            result = prime * result
                    + ((sourceID == null) ? 0 : sourceID.hashCode());
            result = prime * result
                    + ((targetID == null) ? 0 : targetID.hashCode());
            return result;
        }
        @Override public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SourceTargetIds other = (SourceTargetIds) obj;
            if (sourceID == null && other.sourceID != null
                    || !sourceID.equals(other.sourceID))
                return false;
            if (targetID == null && other.targetID != null
                    || !targetID.equals(other.targetID))
                return false;
            return true;
        }

        public boolean canEqual(Object other) {
            return SourceTargetIds.class.isInstance(other);
        }
    }

    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("id", id.toString());
        // Concepts are written before links so that readXml can register every endpoint before
        // adding any link.
        out.writeCollection(conceptsById.values(), "entities", "entity", Concept.VALUE_WRITER);
        out.writeCollection(linksById.values(), "links", "link", Link.VALUE_WRITER);
    }
    /**
     * Wraps the instance method so a whole map can be passed wherever a ValueWriter is expected.
     */
    public static final ValueWriter<ConceptMap> VALUE_WRITER = new ValueWriter<ConceptMap>() {
        @Override public void writeXml(XmlWriter out, ConceptMap map) throws XMLStreamException {
            map.writeXml(out);
        }
    };
    public static ConceptMap readXml(XmlReader in) throws XMLStreamException {
        UUID id = UUID.fromString(in.readStringElement("id"));
        Builder b = new Builder(id);
        // Concepts must be added first, since addLink rejects links whose endpoint ids are absent;
        // a repeated concept id or name in the input fails addConcept's checks.
        for (Concept entity : in.readCollectionElement("entities", "entity", Concept::readXml)) {
            b.addConcept(entity);
        }
        // Each link carries its own deserialized endpoint concepts, which addLink accepts because
        // it matches them only by id.
        for (Link link : in.readCollectionElement("links", "link", Link::readXml)) {
            b.addLink(link);
        }
        return b.build();
    }
    public static ConceptMap readXml(Reader in) throws XMLStreamException {
        // The root element is named concept-map, the same name the writer below uses.
        XmlReader xml = new XmlReader(in, "concept-map");
        ConceptMap map = readXml(xml);
        xml.close();
        return map;
    }
    public void writeXml(Writer out) throws XMLStreamException {
	XmlWriter xml = new XmlWriter(out, "concept-map");
	writeXml(xml);
	xml.close();
    }
}
