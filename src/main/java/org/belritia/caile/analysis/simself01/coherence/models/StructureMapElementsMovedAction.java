/*
 * Records one edit in which elements of a structural map were moved. It keeps before and after
 * snapshots of the entities, part-of links and signal links involved, each keyed by UUID, together
 * with the whole resulting map and its serial number. Both constructors end with six immutable
 * maps. The direct one copies the caller's maps, while the XML one reads six collections in a
 * fixed order, indexes each element by its getId(), and then reads the resulting map and serial
 * number. writeXml writes the same parts in that same order. Every coherence check returns false.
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
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class StructureMapElementsMovedAction extends AbstractAction
{
    /**
     * Each old map holds element state before the move and its new counterpart the state after,
     * keyed by element id.
     */
    private final ImmutableMap<UUID, Entity> oldEntities;
    private final ImmutableMap<UUID, Entity> newEntities;
    private final ImmutableMap<UUID, PartOfLink> oldPartOfLinks;
    private final ImmutableMap<UUID, PartOfLink> newPartOfLinks;
    private final ImmutableMap<UUID, SignalLink> oldSignalLinks;
    private final ImmutableMap<UUID, SignalLink> newSignalLinks;

    /**
     * Snapshot of the complete map after the move, stored with the serial number supplied for it
     * and written after the six element collections.
     */
    private final StructuralMap resultingMap;
    private final long resultingMapSerialNumber;

    public StructureMapElementsMovedAction(
            DateTime time,
            Agent actor,
            LessonData lessonData,
            Map<UUID, Entity> oldEntities,
            Map<UUID, Entity> newEntities,
            Map<UUID, PartOfLink> oldPartOfLinks,
            Map<UUID, PartOfLink> newPartOfLinks,
            Map<UUID, SignalLink> oldSignalLinks,
            Map<UUID, SignalLink> newSignalLinks,
            StructuralMap resultingMap,
            long resultingMapSerialNumber)
    {
        super(time, time, actor, Effectiveness.NA, lessonData);
        // ImmutableMap.copyOf takes a fixed copy, so the caller may go on changing its own maps; a
        // null key or value throws NullPointerException.
        this.oldEntities = ImmutableMap.copyOf(oldEntities);
        this.newEntities = ImmutableMap.copyOf(newEntities);
        this.oldPartOfLinks = ImmutableMap.copyOf(oldPartOfLinks);
        this.newPartOfLinks = ImmutableMap.copyOf(newPartOfLinks);
        this.oldSignalLinks = ImmutableMap.copyOf(oldSignalLinks);
        this.newSignalLinks = ImmutableMap.copyOf(newSignalLinks);
        this.resultingMap = resultingMap;
        this.resultingMapSerialNumber = resultingMapSerialNumber;
    }

    public StructureMapElementsMovedAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);

        Map<UUID, Entity> oldEntities = Maps.newHashMap();
        Map<UUID, Entity> newEntities = Maps.newHashMap();
        Map<UUID, PartOfLink> oldPartOfLinks = Maps.newHashMap();
        Map<UUID, PartOfLink> newPartOfLinks = Maps.newHashMap();
        Map<UUID, SignalLink> oldSignalLinks = Maps.newHashMap();
        Map<UUID, SignalLink> newSignalLinks = Maps.newHashMap();

        // Each element is keyed by its own id. If two elements in one collection share an id, the
        // later one replaces the earlier in the HashMap, so the map can hold fewer entries than
        // the XML has elements.
        for (Entity e : in.readCollectionElement("old-entities", "entity", Entity.VALUE_READER))
        {
            oldEntities.put(e.getId(), e);
        }
        for (Entity e : in.readCollectionElement("new-entities", "entity", Entity.VALUE_READER))
        {
            newEntities.put(e.getId(), e);
        }
        for (PartOfLink l : in.readCollectionElement("old-part-of-links", "part-of-link", PartOfLink.VALUE_READER))
        {
            oldPartOfLinks.put(l.getId(), l);
        }
        for (PartOfLink l : in.readCollectionElement("new-part-of-links", "part-of-link", PartOfLink.VALUE_READER))
        {
            newPartOfLinks.put(l.getId(), l);
        }
        for (SignalLink l : in.readCollectionElement("old-signal-links", "signal-link", SignalLink.VALUE_READER))
        {
            oldSignalLinks.put(l.getId(), l);
        }
        for (SignalLink l : in.readCollectionElement("new-signal-links", "signal-link", SignalLink.VALUE_READER))
        {
            newSignalLinks.put(l.getId(), l);
        }

        // The copies keep the HashMap's iteration order, which becomes the order writeXml emits
        // the values in.
        this.oldEntities = ImmutableMap.copyOf(oldEntities);
        this.newEntities = ImmutableMap.copyOf(newEntities);
        this.oldPartOfLinks = ImmutableMap.copyOf(oldPartOfLinks);
        this.newPartOfLinks = ImmutableMap.copyOf(newPartOfLinks);
        this.oldSignalLinks = ImmutableMap.copyOf(oldSignalLinks);
        this.newSignalLinks = ImmutableMap.copyOf(newSignalLinks);

        this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
        // The serial number is read as a long after the map, matching the last value writeXml
        // writes.
        this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
    }

    @Override
    public String toString()
    {
        return "Causal Map Elements Moved";
    }

    /**
     * Each getter returns its immutable map itself; an attempt to modify one throws
     * UnsupportedOperationException.
     */
    public ImmutableMap<UUID, Entity> getOldEntities()
    {
        return this.oldEntities;
    }

    public ImmutableMap<UUID, Entity> getNewEntities()
    {
        return this.newEntities;
    }

    public ImmutableMap<UUID, PartOfLink> getOldPartOfLinks()
    {
        return this.oldPartOfLinks;
    }

    public ImmutableMap<UUID, PartOfLink> getNewPartOfLinks()
    {
        return this.newPartOfLinks;
    }

    public ImmutableMap<UUID, SignalLink> getOldSignalLinks()
    {
        return this.oldSignalLinks;
    }

    public ImmutableMap<UUID, SignalLink> getNewSignalLinks()
    {
        return this.newSignalLinks;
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
        // Only the values are written, not the keys, and on reading they are rekeyed by getId(). A
        // round trip therefore gives the same maps only when each key equals its value's id. For
        // example, an entity stored under its own id comes back under that id, but one stored
        // under some other UUID comes back under its id instead.
        out.writeCollection(this.oldEntities.values(), "old-entities", "entity", Entity.VALUE_WRITER);
        out.writeCollection(this.newEntities.values(), "new-entities", "entity", Entity.VALUE_WRITER);
        out.writeCollection(this.oldPartOfLinks.values(), "old-part-of-links", "part-of-link", PartOfLink.VALUE_WRITER);
        out.writeCollection(this.newPartOfLinks.values(), "new-part-of-links", "part-of-link", PartOfLink.VALUE_WRITER);
        out.writeCollection(this.oldSignalLinks.values(), "old-signal-links", "signal-link", SignalLink.VALUE_WRITER);
        out.writeCollection(this.newSignalLinks.values(), "new-signal-links", "signal-link", SignalLink.VALUE_WRITER);
        out.writeElement("resulting-map", this.resultingMap, StructuralMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", this.resultingMapSerialNumber);
    }
}
