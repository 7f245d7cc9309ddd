/*
 * Records the deletion of an entity from a structural map. It keeps the part-of and signal links
 * removed with the entity and the map left afterwards. One constructor builds the record from live
 * values, and the other rebuilds it from XML in the same element order that writeXml uses after
 * the base class's data. In coherence checks this action never supports or contradicts another
 * action. It counts as supported only when it deleted at least one link and some action in the set
 * supports it.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Set;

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

public class DeleteStructureEntityAction  extends AbstractAction
{
  private final Entity entity;
  private final ImmutableList<PartOfLink> deletedPartOfLinks;
  private final ImmutableList<SignalLink> deletedSignalLinks;
  private final StructuralMap resultingMap;
  /**
   * This value is written to and read from XML but has no getter.
   */
  private final long resultingMapSerialNumber;
  
  public DeleteStructureEntityAction(
    DateTime time,
    Agent actor,
    Effectiveness effectiveness,
    LessonData lessonData,
    Entity entity,
    Collection<PartOfLink> deletedPartOfLinks,
    Collection<SignalLink> deletedSignalLinks,
    StructuralMap resultingMap,
    long resultingMapSerialNumber)
  {
    // The same time value is passed for both time arguments of the base constructor.
    super(time, time, actor, effectiveness, lessonData);
    this.entity = entity;
    // Guava's copyOf takes a snapshot, so later changes to the caller's collection do not show up
    // here, and a null element makes it throw.
    this.deletedPartOfLinks = ImmutableList.copyOf(deletedPartOfLinks);
    this.deletedSignalLinks = ImmutableList.copyOf(deletedSignalLinks);
    this.resultingMap = resultingMap;
    this.resultingMapSerialNumber = resultingMapSerialNumber;
  }

  public DeleteStructureEntityAction(XmlReader in, LessonData lessonData) throws XMLStreamException
  {
    super(in, lessonData);
    // These reads must follow the exact order of the elements written in writeXml, or the element
    // names will not line up.
    this.entity = in.readElement("entity", Entity.VALUE_READER);
    this.deletedPartOfLinks = ImmutableList.copyOf(in.readCollectionElement("deleted-part-of-links", "part-of-link", PartOfLink.VALUE_READER));
    this.deletedSignalLinks = ImmutableList.copyOf(in.readCollectionElement("deleted-signal-links", "signal-link", SignalLink.VALUE_READER));
    this.resultingMap = in.readElement("resulting-map", StructuralMap.VALUE_READER);
    this.resultingMapSerialNumber = in.readElement("resulting-map-serial-number", XmlReader.LONG_READER);
  }

  @Override
  public String toString()
  {
    // Example: deleting entity A with one part-of link from B to A gives "Delete Entity: A"
    // followed by a tab-indented line "Delete Incident Link: B (label) A". Signal links use the
    // same wording, so the text does not tell the two kinds apart.
    String string = "Delete Entity: " + entity.getName();
    
    for (PartOfLink link : deletedPartOfLinks)
      string += "\n\tDelete Incident Link: " + link.getSource().getName() + " (" + link.getLabel() + ") " + link.getTarget().getName();
    
    for (SignalLink link : deletedSignalLinks)
      string += "\n\tDelete Incident Link: " + link.getSource().getName() + " (" + link.getLabel() + ") " + link.getTarget().getName();
    
    return string;
  }
  
  public Entity getEntity()
  {
    return entity;
  }
  
  public ImmutableList<PartOfLink> getDeletedPartOfLinks()
  {
    return deletedPartOfLinks;
  }

  public ImmutableList<SignalLink> getDeletedSignalLinks()
  {
    return deletedSignalLinks;
  }

  public StructuralMap getResultingMap()
  {
    return resultingMap;
  }

  @Override
  public boolean supports(AbstractAction action)
  {
    // Whatever action is passed, a deletion is never treated as supporting it.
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
    // A deletion that removed no incident links is unsupported whatever the set holds. With zero
    // part-of links and zero signal links, this returns false before the set is examined.
    if (this.deletedPartOfLinks.size() + this.deletedSignalLinks.size() == 0)
      return false;
    
    // if the action directly supports this action, then this action is supported by actions
    for (AbstractAction a : actions)
      if (a.supports(this))
        return true;
      
    return false;
  }
  
  @Override
  public boolean isContradictedBy(Set<AbstractAction> actions)
  {
    // Only view-quiz, view-explanation and quiz-taken actions are consulted, and each must itself
    // report that it contradicts this action. Actions of any other type in the set are ignored.
    for (AbstractAction a : actions)
      if ((a instanceof ViewCausalQuizAction || a instanceof ViewCausalQuizQuestionExplanationAction || a instanceof CausalQuizTakenAction) && a.contradicts(this))
        return true;
    
    return false;
  }
  
  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException
  {
    // The base class's data is written first, and the field order below must match the XML
    // constructor.
    super.writeXml(out);
    out.writeElement("entity", this.entity, Entity.VALUE_WRITER);
    out.writeCollection(this.deletedPartOfLinks, "deleted-part-of-links", "part-of-link", PartOfLink.VALUE_WRITER);
    out.writeCollection(this.deletedSignalLinks, "deleted-signal-links", "signal-link", SignalLink.VALUE_WRITER);
    out.writeElement("resulting-map", this.resultingMap, StructuralMap.VALUE_WRITER);
    out.writeElement("resulting-map-serial-number", this.resultingMapSerialNumber);
  }
}
