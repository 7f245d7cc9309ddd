/*
 * Holds one agent's concept map for one activity in memory and applies command events from the bus
 * to it. Start-up retains the store and loads the map, either from its stored XML or as a new
 * empty map. Each handler ignores events whose activity is a different instance and checks its
 * input. It then calls a do* method, which builds a new map from currentMap, replaces currentMap,
 * saves the map as XML and publishes an update event that carries the new map. Because saving
 * comes before publishing, a storage failure propagates after currentMap has been replaced, and no
 * event is sent.
 */
package org.belritia.caile.modules.conceptmap.controllers;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;
import org.belritia.caile.modules.conceptmap.protocols.ConceptMapCommandProtocol;
import org.belritia.caile.modules.conceptmap.protocols.ConceptMapUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

public class ConceptMapActivityController extends AbstractActivityController {
  private final PersistenceService store;
  /**
   * The key for the latest map XML; the history key below gets every saved version appended, so it
   * grows with each change.
   */
  private final String userMapKey;
  private final String userMapHistoryKey;
  
  /**
   * Never mutated in place: each change builds a new ConceptMap and replaces this reference. It
   * stays null until start-up has loaded it.
   */
  private ConceptMap currentMap;

  @Inject
  public ConceptMapActivityController(
      EventBusService bus,
      PersistenceService store,
      Activity activity,
      @UserAgent Agent userAgent) {
    super(bus, activity, userAgent);
    this.store = store;
    this.userMapKey = super.makeStoreKey("user_map");
    this.userMapHistoryKey = super.makeStoreKey("user_map_history");
  }

  @Override
  protected void activityControllerStartUp() throws Exception {
    // The retain here is paired with the release in activityControllerShutDown.
    store.retain();
    loadUserMap();
  }

  @Override
  protected void appStarted(AppLifeCycleProtocol.AppStartedEvent evt) {
    // Sends the map loaded at start-up to listeners; if start-up had not run, the event would
    // carry null.
    bus.publish(new ConceptMapUpdateProtocol.ConceptMapLoadedEvent(activity, currentMap));
  }

  @Override
  protected boolean canExit() {
    return true;
  }

  @Override
  protected void willExit(AppLifeCycleProtocol.AppWillExitEvent evt) {
    // Exit needs no waiting, because each change was already written to the store before its event
    // was published.
    super.notifyReadyToExit();
  }

  @Override
  protected void activityControllerShutDown() throws Exception {
    store.release();
  }

  /**
   * Loads the user map (either from persistent storage or by creating a new empty one).
   */
  private void loadUserMap() {
    try {
      String userMapText = store.getValue(userMapKey);
      // A null value means nothing has been stored under this key yet, so the map starts empty.
      if (userMapText == null) {
        currentMap = ConceptMap.builder().build();
      } else {
        StringReader reader = new StringReader(userMapText);
        currentMap = ConceptMap.readXml(reader);
      }
    } catch (PersistenceException | XMLStreamException e) {
      // Wrapping the checked exceptions makes start-up fail with an unchecked exception instead of
      // going on with no map.
      throw new RuntimeException(e);
    }
  }

  /**
   * Stores the user map in the persistence layer.
   */
  private void storeUserMap(ConceptMap map) {
    try {
      StringWriter writer = new StringWriter();
      map.writeXml(writer);
      String mapXml = writer.toString();
      store.setValue(userMapKey, mapXml);
      // Runs after setValue; if the append fails, the current map is already saved but has no
      // matching history entry.
      store.appendValue(userMapHistoryKey, mapXml);
    } catch (PersistenceException | XMLStreamException e) {
      // Throwables.propagate rethrows the checked exception wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  @Subscribe
  public void handleAddConceptEvent(ConceptMapCommandProtocol.AddConceptEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    // Concept names must be unique: adding "Water" when a concept named "Water" exists throws
    // IllegalArgumentException, and the map is left unchanged.
    Preconditions.checkArgument(currentMap.findConceptByName(event.getName()) == null);
    Concept newConcept = Concept.create(event.getName(), event.getCenter());
    doAddConcept(event.getActor(), newConcept);
  }

  @Subscribe
  public void handleDeleteConceptEvent(ConceptMapCommandProtocol.DeleteConceptEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    // Looks the concept up by id, so an unknown id throws NullPointerException before anything
    // changes.
    Preconditions.checkNotNull(currentMap.findConcept(event.getConcept().getId()));
    doDeleteConcept(event.getActor(), event.getConcept());
  }


  @Subscribe
  public void handleConceptNameChangedEvent(ConceptMapCommandProtocol.ChangeConceptNameEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    Preconditions.checkNotNull(currentMap.findConcept(event.getConcept().getId()));
    doChangeConceptName(event.getActor(), event.getConcept(), event.getName());
  }

  @Subscribe
  public void handleAddLinkEvent(ConceptMapCommandProtocol.AddLinkEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    // Unlike the concept handlers, this one does no lookup of its own before building the link.
    Link newLink = Link.create(
        event.getSource(), event.getTarget(), event.getLabel(), event.getCenter());
    doAddLink(event.getActor(), newLink);
  }

  @Subscribe
  public void handleDeleteLinkEvent(ConceptMapCommandProtocol.DeleteLinkEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    doDeleteLink(event.getActor(), event.getLink());
  }

  @Subscribe
  public void handleChangeLinkLabelEvent(ConceptMapCommandProtocol.ChangeLinkLabelEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    doChangeLinkLabel(event.getActor(), event.getLink(), event.getLabel());
  }

  @Subscribe
  public void handleMoveMapElementsRequest(ConceptMapCommandProtocol.MoveConceptMapElementsEvent event) {
    // Not intended for this activity.
    if (event.activity != activity) {
      return;
    }
    doMoveMapElements(event.getActor(), event.getMovedEntities(), event.getMovedLinks());
  }

  private void doAddConcept(Agent agent, Concept concept) {
    currentMap = ConceptMap.builder(currentMap).addConcept(concept).build();
    storeUserMap(currentMap);
    bus.publish(new ConceptMapUpdateProtocol.ConceptAddedEvent(activity, agent, concept, currentMap));
  }

  private void doDeleteConcept(Agent agent, Concept concept) {
    // Uses the map's own instance found by id, not the event's copy, for the builder calls and the
    // published event.
    Concept removedConcept = currentMap.findConcept(concept.getId());
    Preconditions.checkArgument(removedConcept != null);
    Set<Link> removedLinks;

    {
      // Outgoing and incoming links are merged into one set, so that every link touching the
      // concept is removed before the concept itself.
      Set<Link> links = Sets.newHashSet();
      links.addAll(currentMap.findLinksBySource(removedConcept));
      links.addAll(currentMap.findLinksByTarget(removedConcept));
      removedLinks = links;
    }

    ConceptMap.Builder b = ConceptMap.builder(currentMap);
    for (Link l : removedLinks) {
      b.removeLink(l);
    }
    b.removeConcept(removedConcept);
    currentMap = b.build();
    storeUserMap(currentMap);
    bus.publish(
        new ConceptMapUpdateProtocol.ConceptDeletedEvent(
            activity, agent, removedConcept, removedLinks, currentMap));
  }

  /**
   * Links hold Concept values, so renaming a concept also rebuilds each link that touches it. For
   * example, with A→B labelled "causes", that link is removed, A is replaced by the renamed A',
   * and Link.create(A', B, "causes", center) is added.
   */
  private void doChangeConceptName(Agent actor, Concept concept, String name) {
    Concept changedConcept = currentMap.findConcept(concept.getId());
    Set<Link> affectedLinksBySource, affectedLinksByTarget;

    {
      Set<Link> links1 = Sets.newHashSet(), links2 = Sets.newHashSet();
      links1.addAll(currentMap.findLinksBySource(changedConcept));
      links2.addAll(currentMap.findLinksByTarget(changedConcept));
      affectedLinksBySource = links1;
      affectedLinksByTarget = links2;
    }

    changedConcept = concept.withName(name);
    ConceptMap.Builder b = ConceptMap.builder(currentMap);
    for (Link l : affectedLinksBySource) {
      b.removeLink(l);
    }
    for (Link l : affectedLinksByTarget) {
      b.removeLink(l);
    }

    b.updateConcept(currentMap.findConcept(concept.getId()), changedConcept);
    for (Link l : affectedLinksBySource) {
      Link newLink = Link.create(changedConcept, l.getTarget(), l.getLabel(), l.getCenter());
      b.addLink(newLink);
    }

    for (Link l : affectedLinksByTarget) {
      Link newLink = Link.create(l.getSource(), changedConcept, l.getLabel(), l.getCenter());
      b.addLink(newLink);
    }

    currentMap = b.build();
    storeUserMap(currentMap);
    // The old name comes from the event's concept, and the new name is the requested one.
    bus.publish(
        new ConceptMapUpdateProtocol.ConceptNameChangedEvent(
            activity, actor, concept, concept.getName(), name, currentMap));
  }

  private void doAddLink(Agent agent, Link link) {
    currentMap = ConceptMap.builder(currentMap).addLink(link).build();
    storeUserMap(currentMap);
    bus.publish(new ConceptMapUpdateProtocol.LinkAddedEvent(activity, agent, link, currentMap));
  }

  private void doDeleteLink(Agent actor, Link link) {
    // Deleting a link whose id is not in the map throws IllegalArgumentException.
    Preconditions.checkArgument(currentMap.findLink(link.getId()) != null);
    currentMap = ConceptMap.builder(currentMap).removeLink(link).build();
    storeUserMap(currentMap);
    bus.publish(new ConceptMapUpdateProtocol.LinkDeletedEvent(activity, actor, link, currentMap));
  }

  /**
   * Always updates and saves the map, but publishes only when the label really changes.
   * Relabelling "causes" to "causes" still appends a history entry, yet sends no event.
   */
  private void doUpdateCausalLink(Agent agent, Link link, String label) {
    Link oldLink = currentMap.findLink(link.getId());
    Preconditions.checkArgument(oldLink != null);
    Link newLink = link.withLabel(label);
    currentMap = ConceptMap.builder(currentMap).updateLink(oldLink, newLink).build();
    storeUserMap(currentMap);
    if (!oldLink.getLabel().equals(newLink.getLabel())) {
      bus.publish(
          new ConceptMapUpdateProtocol.LinkLabelChangedEvent(
              activity, agent, newLink, oldLink.getLabel(), newLink.getLabel(), currentMap));
    }
  }

  private void doChangeLinkLabel(Agent agent, Link link, String label) {
    Link oldLink = currentMap.findLink(link.getId());
    Preconditions.checkArgument(oldLink != null);
    // Passes the stored link, so the new label is applied to the map's own copy of the link.
    doUpdateCausalLink(agent, oldLink, label);
  }

  /**
   * Both maps take an element id to its new center. Concepts are moved first, then links, and each
   * move is applied to currentMap at once. An unknown id makes findConcept or findLink return
   * null, and the withCenter call then throws, after the earlier moves are already in currentMap
   * but not yet saved.
   */
  private void doMoveMapElements(
      Agent actor,
      Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
    Map<UUID, Concept> oldEntities, newEntities;
    Map<UUID, Link> oldLinks, newLinks;
    

    {
      Map<UUID, Concept> o, n;
      o = Maps.newHashMap();
      n = Maps.newHashMap();
      Map<UUID, Link> o2, n2;
      o2 = Maps.newHashMap();
      n2 = Maps.newHashMap();

      // For example, {c1 → (10,20)} replaces concept c1 with a copy centered at (10,20) and
      // records both versions under c1's id.
      for (UUID conceptID : movedEntities.keySet()) {
        Concept oldConcept = currentMap.findConcept(conceptID);
        Concept newConcept = oldConcept.withCenter(movedEntities.get(conceptID));
        currentMap = ConceptMap.builder(currentMap).updateConcept(oldConcept, newConcept).build();
        o.put(oldConcept.getId(), oldConcept);
        n.put(newConcept.getId(), newConcept);
      }
      for (UUID linkID : movedCausalLinks.keySet()) {
        Link oldLink = currentMap.findLink(linkID);
        Link newLink = oldLink.withCenter(movedCausalLinks.get(linkID));
        currentMap = ConceptMap.builder(currentMap).updateLink(oldLink, newLink).build();
        o2.put(oldLink.getId(), oldLink);
        n2.put(newLink.getId(), newLink);
      }
      oldEntities = o;
      newEntities = n;
      oldLinks = o2;
      newLinks = n2;
    }

    // A whole batch of moves produces one save and one event, which carries both the old and the
    // new versions so listeners can compare them.
    storeUserMap(currentMap);
    bus.publish(
        new ConceptMapUpdateProtocol.MapObjectsMovedEvent(
            activity, actor,
            oldEntities, newEntities,
            oldLinks, newLinks, currentMap));
  }
}
