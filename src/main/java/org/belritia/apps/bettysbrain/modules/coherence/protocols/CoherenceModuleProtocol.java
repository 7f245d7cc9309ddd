/*
 * Defines three events published when coherence feedback is delivered. One lists the entities
 * whose edits were supported. One sorts links into proven correct, maybe wrong and wrong. One
 * names the pages that support reading. Each event has two constructors. The direct one copies the
 * caller's collections into immutable ones. The XML one passes the identifier and publish time to
 * Event, then reads the actor and the collections in the same order writeXml writes them. The
 * actor is stored only by its role string and rebuilt with Agent.forRole.
 */
package org.belritia.apps.bettysbrain.modules.coherence.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CoherenceModuleProtocol {
  public static class EditSupportingFeedbackDeliveredEvent extends Event {
    public final ImmutableList<Entity> entitiesSupported;
    public final Agent actor;

    public EditSupportingFeedbackDeliveredEvent(Agent actor, List<Entity> entitiesSupported) {
      // Copying into an ImmutableList keeps later changes to the caller's list out of the event;
      // Guava's copyOf throws NullPointerException on a null list or a null element.
      this.entitiesSupported = ImmutableList.copyOf(entitiesSupported);
      this.actor = actor;
    }

    public EditSupportingFeedbackDeliveredEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime);
      // The actor is read first and the entities second, mirroring writeXml; changing either
      // side's order breaks reading.
      this.actor = Agent.forRole(in.readStringElement("actor"));
      this.entitiesSupported =
          ImmutableList.copyOf(
              in.readCollectionElement("entities-supported", "entity", Entity.VALUE_READER));
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      // Only the role string is stored, so reading the event back gives whatever Agent.forRole
      // returns for that role.
      out.writeElement("actor", this.actor.getRole());
      out.writeCollection(
          this.entitiesSupported, "entities-supported", "entity", Entity.VALUE_WRITER);
    }
  }

  public static class LinkCorrectnessFeedbackDeliveredEvent extends Event {
    public final ImmutableList<CausalLink> linksProvenCorrect;
    public final ImmutableList<CausalLink> linksProvenMaybeWrong;
    public final ImmutableList<CausalLink> linksProvenWrong;
    public final Agent actor;

    public LinkCorrectnessFeedbackDeliveredEvent(
        Agent actor,
        List<CausalLink> linksProvenCorrect,
        List<CausalLink> linksProvenMaybeWrong,
        List<CausalLink> linksProvenWrong) {
      this.actor = actor;
      // The three categories are kept as separate lists in the caller's order.
      this.linksProvenCorrect = ImmutableList.copyOf(linksProvenCorrect);
      this.linksProvenMaybeWrong = ImmutableList.copyOf(linksProvenMaybeWrong);
      this.linksProvenWrong = ImmutableList.copyOf(linksProvenWrong);
    }

    public LinkCorrectnessFeedbackDeliveredEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime);
      this.actor = Agent.forRole(in.readStringElement("actor"));
      // The element names read here must stay identical to those written in writeXml for the same
      // list.
      this.linksProvenCorrect =
          ImmutableList.copyOf(
              in.readCollectionElement(
                  "links-proven-correct", "link", CausalLink.VALUE_READER));
      this.linksProvenMaybeWrong =
          ImmutableList.copyOf(
              in.readCollectionElement(
                  "links-proven-maybe-wrong", "link", CausalLink.VALUE_READER));
      this.linksProvenWrong =
          ImmutableList.copyOf(
              in.readCollectionElement("links-proven-wrong", "link", CausalLink.VALUE_READER));
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("actor", this.actor.getRole());
      // Empty lists are still written as collections, so the reading constructor always finds all
      // three elements.
      out.writeCollection(
          this.linksProvenCorrect, "links-proven-correct", "link", CausalLink.VALUE_WRITER);
      out.writeCollection(
          this.linksProvenMaybeWrong,
          "links-proven-maybe-wrong",
          "link",
          CausalLink.VALUE_WRITER);
      out.writeCollection(
          this.linksProvenWrong, "links-proven-wrong", "link", CausalLink.VALUE_WRITER);
    }
  }

  public static class ReadSupportingFeedbackDeliveredEvent extends Event {
    public final ImmutableSet<String> pageIds;
    public final Agent actor;

    public ReadSupportingFeedbackDeliveredEvent(Agent actor, Set<String> pageIds) {
      this.actor = actor;
      // ImmutableSet.copyOf drops duplicate page ids and keeps the order of first appearance, so
      // passing p1, p2, p1 stores p1, p2.
      this.pageIds = ImmutableSet.copyOf(pageIds);
    }

    public ReadSupportingFeedbackDeliveredEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime);
      this.actor = Agent.forRole(in.readStringElement("actor"));
      // Reading back into a set also removes any repeated page-id elements found in the XML.
      this.pageIds =
          ImmutableSet.copyOf(
              in.readCollectionElement("page-ids", "page-id", XmlReader.STRING_READER));
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("actor", this.actor.getRole());
      // ImmutableSet iterates in insertion order, so page ids are written in the order they were
      // first given.
      out.writeCollection(this.pageIds, "page-ids", "page-id", XmlWriter.STRING_WRITER);
    }
  }
}
