/*
 * Indexes which entities and causal links appear at which text-page locations, which pages each
 * dictionary page links to, and which Skill belongs to each pair of location and causal link; the
 * whole set round-trips through XML. The constructor takes the maps keyed by location and derives
 * the inverse lookups by entity, entity name and causal link once, so the indexes stay consistent.
 * Query methods mostly scan keys linearly, matching entities by name and links by
 * hasSameSourceNameTargetNameSignAs rather than by equals. writeXml emits four sections in a fixed
 * order, and readXml must consume them in that same order before calling the constructor.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ScienceResourcesMetaData {
    public final ImmutableListMultimap<TextPageLocation, Entity> entitiesByLocation;
    public final ImmutableListMultimap<TextPageLocation, CausalLink> causalLinksByLocation;
    /**
     * Derived inverse of entitiesByLocation; an entity found at several locations lists each one.
     */
    public final ImmutableListMultimap<Entity, TextPageLocation> locationsByEntity;
    /**
     * Derived from locationsByEntity, so distinct Entity objects sharing a name pool their
     * locations under one key.
     */
    public final ImmutableListMultimap<String, TextPageLocation> locationsByEntityName;
    public final ImmutableListMultimap<CausalLink, TextPageLocation> locationsByCausalLink;
    public final ImmutableListMultimap<String, String> dictionaryPageLinks;
    /**
     * Holds at most one Skill per (location, link) cell; putting the same pair again replaces the
     * earlier skill.
     */
    public final Table<TextPageLocation, CausalLink, Skill> readingSkillsByLocationAndCausalLink;

    /**
     * The three inverse indexes are computed here from the arguments and are never passed in,
     * which keeps them in step with the forward maps.
     */
    public ScienceResourcesMetaData(ImmutableListMultimap<TextPageLocation, Entity> entitiesByLocation,
                                    ImmutableListMultimap<TextPageLocation, CausalLink> causalLinksByLocation,
                                    ImmutableListMultimap<String, String> dictionaryPageLinks,
                                    Table<TextPageLocation, CausalLink, Skill> readingSkillsByLocationAndCausalLink) {
        this.entitiesByLocation = entitiesByLocation;
        this.locationsByEntity = entitiesByLocation.inverse();
        // Re-keys each entity's locations by name; an entity at two locations, for example, adds
        // two entries under its name.
        ImmutableListMultimap.Builder<String, TextPageLocation> builder = ImmutableListMultimap.builder();
        for (Entity e : locationsByEntity.keySet())
            for (TextPageLocation loc : locationsByEntity.get(e))
                builder.put(e.getName(), loc);
        this.locationsByEntityName = builder.build();
        this.causalLinksByLocation = causalLinksByLocation;
        this.locationsByCausalLink = causalLinksByLocation.inverse();
        this.dictionaryPageLinks = dictionaryPageLinks;
        // The table is copied into a new HashBasedTable, so later changes to the caller's table do
        // not reach this object.
        this.readingSkillsByLocationAndCausalLink = HashBasedTable.create(readingSkillsByLocationAndCausalLink);
    }

    /**
     * Returns the locations of the first stored link that matches by
     * hasSameSourceNameTargetNameSignAs; locations of any later matching links are not included.
     * When nothing matches, the result is a new empty list.
     */
    public List<TextPageLocation> textPageLocationsReferencing(CausalLink link) {
        for (CausalLink otherLink : locationsByCausalLink.keySet()) {
            if (link.hasSameSourceNameTargetNameSignAs(otherLink))
                return locationsByCausalLink.get(otherLink);
        }
        return Lists.newArrayList();
    }

    /**
     * Matches on entity name only and returns the locations of the first stored entity with that
     * name; entityIsOnPage, by contrast, sees the pooled locations of every entity with that name.
     */
    public List<TextPageLocation> textPageLocationsReferencing(Entity entity) {
        for (Entity otherEntity : locationsByEntity.keySet()) {
            if (entity.getName().equals(otherEntity.getName()))
                return locationsByEntity.get(otherEntity);
        }
        return Lists.newArrayList();
    }

    /**
     * Collapses the matched locations to their page ids, so several spots on one page count once.
     */
    public Set<String> pageIdsReferencing(Entity entity) {
        Set<String> pageIds = Sets.newHashSet();
        List<TextPageLocation> locations = textPageLocationsReferencing(entity);
        for (TextPageLocation loc : locations) {
            pageIds.add(loc.textPageId);
        }
        return pageIds;
    }

    /**
     * Checks every location key and gathers the entities of all locations on the given page; the
     * set drops entities repeated across locations.
     */
    public Set<Entity> entitiesOnTextPage(String textPageId) {
        Set<Entity> entities = Sets.newHashSet();
        for (TextPageLocation loc : entitiesByLocation.keySet()) {
            if (loc.textPageId.equals(textPageId)) {
                entities.addAll(entitiesByLocation.get(loc));
            }
        }
        return entities;
    }

    /**
     * Same page filter as entitiesOnTextPage, applied to the causal links.
     */
    public Set<CausalLink> causalLinksOnTextPage(String textPageId) {
        Set<CausalLink> links = Sets.newHashSet();
        for (TextPageLocation loc : causalLinksByLocation.keySet()) {
            if (loc.textPageId.equals(textPageId)) {
                links.addAll(causalLinksByLocation.get(loc));
            }
        }
        return links;
    }

    /**
     * Collects the skill of every table cell whose location is on pageId and whose link matches by
     * hasSameSourceNameTargetNameSignAs; several matching cells with the same skill give one set
     * entry.
     */
    public Set<Skill> skillsUsedFor(String pageId, CausalLink link) {
        Set<Skill> skills = Sets.newHashSet();
        for (TextPageLocation loc : readingSkillsByLocationAndCausalLink.rowKeySet()) {
            if (loc.textPageId.equals(pageId)) {
                // The row maps each causal link recorded at this location to its single Skill.
                Map<CausalLink, Skill> linksBySkill = readingSkillsByLocationAndCausalLink.row(loc);
                for (CausalLink skillLink : linksBySkill.keySet()) {
                    if (link.hasSameSourceNameTargetNameSignAs(skillLink))
                        skills.add(linksBySkill.get(skillLink));
                }
            }
        }
        return skills;
    }

    /**
     * Uses the name index, so a match at any location of any entity with this name counts.
     */
    public boolean entityIsOnPage(Entity entity, String pageId) {
        for (TextPageLocation loc : locationsByEntityName.get(entity.getName())) {
            if (loc.textPageId.equals(pageId))
                return true;
        }
        return false;
    }

    /**
     * Returns false for an unknown supporterId, since the multimap returns an empty list for an
     * absent key.
     */
    public boolean pageIsReferencedByPage(String supporterId, String supportedId) {
        for (String s : dictionaryPageLinks.get(supporterId)) {
            if (s.equals(supportedId))
                return true;
        }
        return false;
    }

    /**
     * The section order here is the order readXml expects; reordering or renaming a section breaks
     * reading of files written later, or of earlier files.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.startElement("entities-by-locations");
        for (TextPageLocation loc : entitiesByLocation.keySet()) {
            out.startElement("entity-by-location");
            out.writeElement("location", loc, TextPageLocation.VALUE_WRITER);
            out.writeCollection(entitiesByLocation.get(loc), "entities", "entity", Entity.VALUE_WRITER);
            out.endElement();
        }
        out.endElement();

        out.startElement("causal-links-by-locations");
        for (TextPageLocation loc : causalLinksByLocation.keySet()) {
            out.startElement("causal-link-by-location");
            out.writeElement("location", loc, TextPageLocation.VALUE_WRITER);
            out.writeCollection(causalLinksByLocation.get(loc), "causal-links", "causal-link", CausalLink.VALUE_WRITER);
            out.endElement();
        }
        out.endElement();

        out.startElement("dictionary-page-links");
        for (String s : dictionaryPageLinks.keySet()) {
            out.startElement("dictionary-page-link");
            out.writeElement("dictionary-page-name", s);
            out.writeCollection(dictionaryPageLinks.get(s), "page-links", "page-link", XmlWriter.STRING_WRITER);
            out.endElement();
        }
        out.endElement();

        // The table is written one flat entry per cell, repeating the location for each link in
        // its row.
        out.startElement("skills-by-location-and-causal-link");
        for (TextPageLocation loc : readingSkillsByLocationAndCausalLink.rowKeySet()) {
            Map<CausalLink, Skill> skillsByLink = readingSkillsByLocationAndCausalLink.row(loc);
            for (CausalLink link : skillsByLink.keySet()) {
                out.startElement("entry");
                out.writeElement("location", loc, TextPageLocation.VALUE_WRITER);
                out.writeElement("causal-link", link, CausalLink.VALUE_WRITER);
                // Skills are stored by enum constant name, which readXml turns back into a Skill
                // with valueOf.
                out.writeElement("skill", skillsByLink.get(link).name());
                out.endElement();
            }
        }
        out.endElement();
    }

    /**
     * Wraps the four sections in a "resources-metadata" root and closes the writer;
     * readXml(Reader) expects this same root.
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "resources-metadata");
        writeXml(xmlOut);
        xmlOut.close();
    }

    /**
     * Reads the four sections in the order writeXml writes them; each loop runs until
     * hasMoreElements reports no further child element.
     */
    public static ScienceResourcesMetaData readXml(XmlReader in) throws XMLStreamException {
        ImmutableListMultimap.Builder<TextPageLocation, Entity> entitiesByLocationBuilder = ImmutableListMultimap.builder();
        ImmutableListMultimap.Builder<TextPageLocation, CausalLink> linksByLocationBuilder = ImmutableListMultimap.builder();
        ImmutableListMultimap.Builder<String, String> dictionaryPageLinksBuilder = ImmutableListMultimap.builder();

        in.enterElement("entities-by-locations");
        while (in.hasMoreElements()) {
            in.enterElement("entity-by-location");
            TextPageLocation location = in.readElement("location", TextPageLocation.VALUE_READER);
            Collection<Entity> entities = in.readCollectionElement("entities", "entity", Entity.VALUE_READER);
            for (Entity e : entities)
                entitiesByLocationBuilder.put(location, e);
            in.exitElement();
        }
        in.exitElement();

        in.enterElement("causal-links-by-locations");
        while (in.hasMoreElements()) {
            in.enterElement("causal-link-by-location");
            TextPageLocation location = in.readElement("location", TextPageLocation.VALUE_READER);
            Collection<CausalLink> links = in.readCollectionElement("causal-links", "causal-link", CausalLink.VALUE_READER);
            for (CausalLink link : links)
                linksByLocationBuilder.put(location, link);
            in.exitElement();
        }
        in.exitElement();

        in.enterElement("dictionary-page-links");
        while (in.hasMoreElements()) {
            in.enterElement("dictionary-page-link");
            String dictionaryPageName = in.readElement("dictionary-page-name", XmlReader.STRING_READER);
            Collection<String> pages = in.readCollectionElement("page-links", "page-link", XmlReader.STRING_READER);
            for (String s : pages)
                dictionaryPageLinksBuilder.put(dictionaryPageName, s);
            in.exitElement();
        }
        in.exitElement();

        // A plain table is enough here because the constructor copies it anyway.
        Table<TextPageLocation, CausalLink, Skill> readingSkillsByLocationAndCausalLink = HashBasedTable.create();

        in.enterElement("skills-by-location-and-causal-link");
        while (in.hasMoreElements()) {
            in.enterElement("entry");
            TextPageLocation loc = in.readElement("location", TextPageLocation.VALUE_READER);
            CausalLink link = in.readElement("causal-link", CausalLink.VALUE_READER);
            // An unknown skill name makes valueOf throw IllegalArgumentException, which aborts the
            // whole read.
            Skill skill = Skill.valueOf(in.readStringElement("skill"));
            readingSkillsByLocationAndCausalLink.put(loc, link, skill);
            in.exitElement();
        }
        in.exitElement();

        // Only the forward maps are passed on; the constructor rebuilds every inverse index.
        return new ScienceResourcesMetaData(
                entitiesByLocationBuilder.build(),
                linksByLocationBuilder.build(),
                dictionaryPageLinksBuilder.build(),
                readingSkillsByLocationAndCausalLink);
    }

    /**
     * Expects the "resources-metadata" root written by writeXml(Writer) and closes the reader
     * after parsing.
     */
    public static ScienceResourcesMetaData readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "resources-metadata");
        ScienceResourcesMetaData metaData = readXml(xmlIn);
        xmlIn.close();
        return metaData;
    }

    /**
     * Adapter that lets XmlWriter's generic element and collection methods write this type.
     */
    public static final XmlWriter.ValueWriter<ScienceResourcesMetaData> VALUE_WRITER = new XmlWriter.ValueWriter<ScienceResourcesMetaData>() {
        @Override
        public void writeXml(XmlWriter out, ScienceResourcesMetaData metaData) throws XMLStreamException {
            metaData.writeXml(out);
        }
    };

    /**
     * Adapter that lets XmlReader's generic element readers build this type through
     * readXml(XmlReader).
     */
    public static final XmlReader.ValueReader<ScienceResourcesMetaData> VALUE_READER = new XmlReader.ValueReader<ScienceResourcesMetaData>() {
        @Override
        public ScienceResourcesMetaData readXml(XmlReader in) throws XMLStreamException {
            return ScienceResourcesMetaData.readXml(in);
        }
    };
}
