/*
 * Holds one reading problem: its text, the expected causal link, the entities offered, and
 * descriptive attributes, and reads and writes it as XML. The public constructor gives each new
 * problem a random UUID. readXml restores a stored UUID through the private constructor, so the
 * identifier survives a round trip. Entities are copied into an immutable list and indexed by name
 * for lookup. isCorrect first checks a solution's problem identifier, then leaves the link
 * comparison to the stored solution link. writeXml and readXml handle the child elements in the
 * same order, and a change to one needs the same change in the other.
 */
package org.belritia.caile.modules.readingtutorial.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A reading problem.
 */
public class ReadingProblem {

    private final UUID identifier;
    private final String textId;
    private final String text;
    private final CausalLink solution;
    private final ImmutableList<Entity> entities;
    private final ImmutableMap<String, Entity> entitiesByName;
    private final ReadingProblemAttributes attributes;

    /**
     * Private so that only readXml can supply an existing identifier; other callers always get a
     * fresh one.
     */
    private ReadingProblem(UUID identifier, String textId, String text, CausalLink solution, List<Entity> entities,
                           ReadingProblemAttributes attributes) {
        this.identifier = identifier;
        this.textId = textId;
        this.text = text;
        this.solution = solution;
        // Copied, so later changes to the caller's list do not reach this problem.
        this.entities = ImmutableList.copyOf(entities);
        Map<String, Entity> entitiesByName = Maps.newHashMap();
        // With duplicate names the later entity overwrites the earlier in the map while the list
        // keeps both; for example, two entities named "rain" leave findEntityByName("rain")
        // returning the second.
        for (Entity e : this.entities) {
            entitiesByName.put(e.getName(), e);
        }
        this.entitiesByName = ImmutableMap.copyOf(entitiesByName);
        this.attributes = attributes;
    }

    public ReadingProblem(String textId, String text, CausalLink solution, List<Entity> entities,
                          ReadingProblemAttributes attributes) {
        this(UUID.randomUUID(), textId, text, solution, entities, attributes);
    }

    public UUID getIdentifier() {
        return identifier;
    }

    public String getTextId() {
        return textId;
    }

    public String getText() {
        return text;
    }

    public CausalLink getSolution() {
        return solution;
    }

    public ImmutableList<Entity> getEntities() {
        return entities;
    }

    public ReadingProblemAttributes getAttributes() {
        return attributes;
    }

    /**
     * Returns null when no entity has that name.
     */
    public Entity findEntityByName(String name) {
        return entitiesByName.get(name);
    }

    public Set<String> getEntityNames() {
        // A view of an immutable map, so callers cannot add or remove names through it.
        return entitiesByName.keySet();
    }

    public boolean isCorrect(ReadingProblemSolution solution) {
        // Checked first, so a link that would match the answer to some other problem is still
        // judged wrong.
        if(!solution.getProblemId().equals(identifier)) return false;
        return this.solution.hasSameSourceNameTargetNameSignAs(solution.getLink());
    }

    // --------------------------------------------------------------------------------------------------------------

    public void writeXml(XmlWriter out) throws XMLStreamException {
        // The UUID is stored as text, and readXml parses it back with UUID.fromString, which
        // throws on a malformed value.
        out.writeElement("identifier", identifier.toString());
        out.writeElement("text-id", textId);
        out.writeElement("text", text);
        out.writeElement("solution", solution, CausalLink.VALUE_WRITER);
        out.writeCollection(entities, "entities", "entity", Entity.VALUE_WRITER);
        out.writeElement("attributes", attributes, ReadingProblemAttributes.VALUE_WRITER);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        // The root element name must match the one readXml(Reader) expects.
        XmlWriter xmlOut = new XmlWriter(out, "reading-problem");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static ReadingProblem readXml(XmlReader in) throws XMLStreamException {
        UUID identifier = UUID.fromString(in.readStringElement("identifier"));
        String textId = in.readElement("text-id", XmlReader.STRING_READER);
        String text = in.readStringElement("text");
        CausalLink solution = in.readElement("solution", CausalLink.VALUE_READER);
        // The collection is drained into a mutable list, which the constructor then copies into an
        // immutable one.
        List<Entity> entities = Lists.newArrayList(in.readCollectionElement("entities", "entity", Entity.VALUE_READER).iterator());
        ReadingProblemAttributes attributes = in.readElement("attributes", ReadingProblemAttributes.VALUE_READER);
        return new ReadingProblem(identifier, textId, text, solution, entities, attributes);
    }

    public static ReadingProblem readXml(Reader in) throws XMLStreamException {
        // Expects a standalone document rooted at reading-problem, as produced by
        // writeXml(Writer).
        XmlReader xmlIn = new XmlReader(in, "reading-problem");
        ReadingProblem problem = readXml(xmlIn);
        xmlIn.close();
        return problem;
    }

    /**
     * Lets XmlWriter write a problem nested inside a larger document, using the same element order
     * as writeXml.
     */
    public static final XmlWriter.ValueWriter<ReadingProblem> VALUE_WRITER = new XmlWriter.ValueWriter<ReadingProblem>() {
        @Override
        public void writeXml(XmlWriter out, ReadingProblem problem) throws XMLStreamException {
            problem.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<ReadingProblem> VALUE_READER = new XmlReader.ValueReader<ReadingProblem>() {
        @Override
        public ReadingProblem readXml(XmlReader in) throws XMLStreamException {
            return ReadingProblem.readXml(in);
        }
    };

}
