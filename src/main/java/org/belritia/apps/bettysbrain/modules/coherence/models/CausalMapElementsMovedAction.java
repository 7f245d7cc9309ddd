/*
 * Records a move of causal-map entities and links as a logged action. It keeps the before and
 * after version of each moved element, keyed by id, plus the map that results and its serial
 * number. An instance is built either directly from live values or by reading back the XML that
 * writeXml produces, and both paths end in the same immutable state. The four element maps are
 * exposed through getters. The support and contradiction checks always answer false, so this
 * action never takes part in those comparisons.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapElementsMovedAction extends AbstractAction {

  /**
   * Before and after snapshots of the moved elements, each keyed by the element's own id. They are
   * copied into immutable maps so later edits to the caller's maps do not reach this record.
   */
  private final ImmutableMap<UUID, Entity> oldEntities;
  private final ImmutableMap<UUID, Entity> newEntities;
  private final ImmutableMap<UUID, CausalLink> oldCausalLinks;
  private final ImmutableMap<UUID, CausalLink> newCausalLinks;
  private final CausalMap resultingMap;
  private final long resultingMapSerialNumber;

  public CausalMapElementsMovedAction(DateTime time, Agent actor, BehaviorUtils utils,
      Map<UUID, Entity> oldEntities, Map<UUID, Entity> newEntities,
      Map<UUID, CausalLink> oldCausalLinks, Map<UUID, CausalLink> newCausalLinks,
      CausalMap resultingMap, long resultingMapSerialNumber) {
    // The one time value fills both time arguments of the base constructor, and effectiveness is
    // NA.
    super(time, time, actor, Effectiveness.NA, utils);
    // ImmutableMap.copyOf rejects null keys and values with a NullPointerException, so every map
    // passed in must be free of nulls.
    this.oldEntities = ImmutableMap.copyOf(oldEntities);
    this.newEntities = ImmutableMap.copyOf(newEntities);
    this.oldCausalLinks = ImmutableMap.copyOf(oldCausalLinks);
    this.newCausalLinks = ImmutableMap.copyOf(newCausalLinks);
    // The resulting map is held by reference, not copied.
    this.resultingMap = resultingMap;
    this.resultingMapSerialNumber = resultingMapSerialNumber;
  }

  public CausalMapElementsMovedAction(XmlReader in, BehaviorUtils utils)
      throws XMLStreamException {
    super(in, utils);
    // Only map values are serialized, so each id key is rebuilt from the element's getId. If two
    // stored elements share an id, the one read later replaces the earlier.
    Map<UUID, Entity> oldEntities = Maps.newHashMap();
    Map<UUID, Entity> newEntities = Maps.newHashMap();
    Map<UUID, CausalLink> oldCausalLinks = Maps.newHashMap();
    Map<UUID, CausalLink> newCausalLinks = Maps.newHashMap();
    // These reads follow the order in which writeXml emits the elements: old entities, new
    // entities, old links, new links, resulting map, serial number. Keep the two methods in step.
    for (Entity e : in.readCollectionElement("old-entities", "entity", Entity.VALUE_READER)) {
      oldEntities.put(e.getId(), e);
    }
    for (Entity e : in.readCollectionElement("new-entities", "entity", Entity.VALUE_READER)) {
      newEntities.put(e.getId(), e);
    }
    for (CausalLink l : in.readCollectionElement("old-causal-links", "causal-link", CausalLink.VALUE_READER)) {
      oldCausalLinks.put(l.getId(), l);
    }
    for (CausalLink l : in.readCollectionElement("new-causal-links", "causal-link", CausalLink.VALUE_READER)) {
      newCausalLinks.put(l.getId(), l);
    }
    this.oldEntities = ImmutableMap.copyOf(oldEntities);
    this.newEntities = ImmutableMap.copyOf(newEntities);
    this.oldCausalLinks = ImmutableMap.copyOf(oldCausalLinks);
    this.newCausalLinks = ImmutableMap.copyOf(newCausalLinks);
    this.resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
    this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
  }

  @Override
  public String toString() {
    return "Causal Map Elements Moved";
  }

  public ImmutableMap<UUID, Entity> getOldEntities() {
    return oldEntities;
  }

  public ImmutableMap<UUID, Entity> getNewEntities() {
    return newEntities;
  }

  public ImmutableMap<UUID, CausalLink> getOldCausalLinks() {
    return oldCausalLinks;
  }

  public ImmutableMap<UUID, CausalLink> getNewCausalLinks() {
    return newCausalLinks;
  }

  @Override
  public boolean supports(AbstractAction action) {
    return false;
  }

  @Override
  public boolean contradicts(AbstractAction action) {
    return false;
  }

  @Override
  public boolean isSupportedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public boolean isContradictedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    super.writeXml(out);
    // Written in the same order the XmlReader constructor reads them back; only the values go out,
    // since the keys are recovered from each element's id.
    out.writeCollection(oldEntities.values(), "old-entities", "entity", Entity.VALUE_WRITER);
    out.writeCollection(newEntities.values(), "new-entities", "entity", Entity.VALUE_WRITER);
    out.writeCollection(oldCausalLinks.values(), "old-causal-links", "causal-link", CausalLink.VALUE_WRITER);
    out.writeCollection(newCausalLinks.values(), "new-causal-links", "causal-link", CausalLink.VALUE_WRITER);
    out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
    out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
  }

}
