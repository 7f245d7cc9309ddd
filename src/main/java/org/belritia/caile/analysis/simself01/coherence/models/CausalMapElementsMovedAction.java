/*
 * Captures one move of causal map elements: before and after snapshots of the moved entities and
 * links, each keyed by id, plus the resulting map and its serial number. Both constructors finish
 * by storing immutable copies, so the action never shares the caller's maps. XML is read in the
 * order old entities, new entities, old links, new links, map, serial number, and writeXml writes
 * the same order, which the sequential reader depends on. The action takes no part in evidence
 * checks, since all four support and contradiction methods return false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapElementsMovedAction extends AbstractAction
{
    private final ImmutableMap<UUID, Entity> oldEntities;
    private final ImmutableMap<UUID, Entity> newEntities;
    private final ImmutableMap<UUID, CausalLink> oldCausalLinks;
    private final ImmutableMap<UUID, CausalLink> newCausalLinks;
    private final CausalMap resultingMap;
    private final long resultingMapSerialNumber;
    
    public CausalMapElementsMovedAction(DateTime time, Agent actor, LessonData lessonData, Map<UUID, Entity> oldEntities, Map<UUID, Entity> newEntities, Map<UUID, CausalLink> oldCausalLinks, Map<UUID, CausalLink> newCausalLinks, CausalMap resultingMap, long resultingMapSerialNumber)
    {
        // The single timestamp fills both time arguments of the superclass constructor.
        super(time, time, actor, Effectiveness.NA, lessonData);
        // Guava's copyOf takes a snapshot, so later edits to the caller's map are not seen here;
        // it also throws on null keys or values.
        this.oldEntities = ImmutableMap.copyOf(oldEntities);
        this.newEntities = ImmutableMap.copyOf(newEntities);
        this.oldCausalLinks = ImmutableMap.copyOf(oldCausalLinks);
        this.newCausalLinks = ImmutableMap.copyOf(newCausalLinks);
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }
    
    public CausalMapElementsMovedAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        
        // Mutable maps are filled first, because each final field can be assigned only once, after
        // every element has been read.
        Map<UUID, Entity> oldEntities = Maps.newHashMap();
        Map<UUID, Entity> newEntities = Maps.newHashMap();
        Map<UUID, CausalLink> oldCausalLinks = Maps.newHashMap();
        Map<UUID, CausalLink> newCausalLinks = Maps.newHashMap();
        
        // Keys come from each element's getId(). If two elements share an id, put keeps the later
        // one, so the map can hold fewer entries than the XML lists.
        for (Entity e:  in.readCollectionElement("old-entities", "entity", Entity.VALUE_READER)) {
            oldEntities.put(e.getId(), e);
        }
        for (Entity e:  in.readCollectionElement("new-entities", "entity", Entity.VALUE_READER)) {
            newEntities.put(e.getId(), e);
        }
        for (CausalLink l:  in.readCollectionElement("old-causal-links", "causal-link", CausalLink.VALUE_READER)) {
            oldCausalLinks.put(l.getId(), l);
        }
        for (CausalLink l:  in.readCollectionElement("new-causal-links", "causal-link", CausalLink.VALUE_READER)) {
            newCausalLinks.put(l.getId(), l);
        }
        
        // The copies keep HashMap iteration order, so writeXml may emit the elements in a
        // different order than they were read.
        this.oldEntities = ImmutableMap.copyOf(oldEntities);
        this.newEntities = ImmutableMap.copyOf(newEntities);
        this.oldCausalLinks = ImmutableMap.copyOf(oldCausalLinks);
        this.newCausalLinks = ImmutableMap.copyOf(newCausalLinks);
        
        resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        // Read with LONG_READER to match the plain long written at the end of writeXml.
        resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }
    
    @Override
    public String toString()
    {
        return "Causal Map Elements Moved";
    }
    
    public ImmutableMap<UUID, Entity> getOldEntities()
    {
        return oldEntities;
    }
    
    public ImmutableMap<UUID, Entity> getNewEntities()
    {
        return newEntities;
    }
    
    public ImmutableMap<UUID, CausalLink> getOldCausalLinks()
    {
        return oldCausalLinks;
    }
    
    public ImmutableMap<UUID, CausalLink> getNewCausalLinks()
    {
        return newCausalLinks;
    }
    
    @Override
    public boolean supports(AbstractAction action)
    {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action)
    {
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions)
    {
        return false;
    }
    
    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions)
    {
        return false;
    }
    
    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException
    {
        super.writeXml(out);
        // Only the values are written; on reading, the keys are rebuilt from each element's id.
        out.writeCollection(oldEntities.values(), "old-entities", "entity", Entity.VALUE_WRITER);
        out.writeCollection(newEntities.values(), "new-entities", "entity", Entity.VALUE_WRITER);
        out.writeCollection(oldCausalLinks.values(), "old-causal-links", "causal-link", CausalLink.VALUE_WRITER);
        out.writeCollection(newCausalLinks.values(), "new-causal-links", "causal-link", CausalLink.VALUE_WRITER);
        out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
    }
}
