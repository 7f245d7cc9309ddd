/*
 * Holds a structure question together with the part-of and signal links that answer it, and
 * converts it to and from XML. The constructor copies both link lists into immutable sets, and
 * getEntities gathers the endpoints of every link of either kind. VALUE_WRITER and VALUE_READER
 * use the same element names in the same order: question, then part-of-links, then signal-links.
 */
package org.belritia.caile.modules.structural_map.reasoning;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public final class AnsweredQuestion {

  private final StructureQuestion question;
  private final ImmutableSet<PartOfLink> partOfLinks;
  private final ImmutableSet<SignalLink> signalLinks;

  public AnsweredQuestion(StructureQuestion question, List<PartOfLink> partOfLinks,
      List<SignalLink> signalLinks) {
    this.question = question;
    // ImmutableSet.copyOf drops equal duplicates and keeps first-seen order, so repeated links
    // from a caller's list are stored once; a null list or null element throws
    // NullPointerException.
    this.partOfLinks = ImmutableSet.copyOf(partOfLinks);
    this.signalLinks = ImmutableSet.copyOf(signalLinks);
  }

  public StructureQuestion getQuestion() {
    return question;
  }

  public ImmutableSet<PartOfLink> getPartOfLinks() {
    return partOfLinks;
  }

  public ImmutableSet<SignalLink> getSignalLinks() {
    return signalLinks;
  }

  /**
   * Part-of endpoints come first, then signal endpoints, and equal entities collapse in the set.
   * For example, links A->B and B->C give {A, B, C}; with no links the result is empty.
   */
  public Set<Entity> getEntities() {
    List<Entity> entities = Lists.newArrayList();
    for (PartOfLink link : getPartOfLinks()) {
      entities.add(link.getSource());
      entities.add(link.getTarget());
    }
    for (SignalLink link : getSignalLinks()) {
      entities.add(link.getSource());
      entities.add(link.getTarget());
    }
    return ImmutableSet.copyOf(entities);
  }

  public static final XmlWriter.ValueWriter<AnsweredQuestion> VALUE_WRITER =
      new XmlWriter.ValueWriter<AnsweredQuestion>() {
    @Override public void writeXml(XmlWriter out, AnsweredQuestion o) throws XMLStreamException {
      out.writeElement("question", o.question, StructureQuestion.VALUE_WRITER);
      out.writeCollection(o.partOfLinks, "part-of-links", "part-of-link", PartOfLink.VALUE_WRITER);
      out.writeCollection(o.signalLinks, "signal-links", "signal-link", SignalLink.VALUE_WRITER);
    }
  };

  public static final XmlReader.ValueReader<AnsweredQuestion> VALUE_READER =
      new XmlReader.ValueReader<AnsweredQuestion>() {
    // The answer goes back through the constructor, so the read lists are deduplicated just as a
    // caller's would be.
    @Override public AnsweredQuestion readXml(XmlReader in) throws XMLStreamException {
      StructureQuestion question = in.readElement("question", StructureQuestion.VALUE_READER);
      List<PartOfLink> partOfLinks = Lists.newArrayList();
      in.readCollectionElement("part-of-links", "part-of-link", PartOfLink.VALUE_READER,
          partOfLinks);
      List<SignalLink> signalLinks = Lists.newArrayList();
      in.readCollectionElement("signal-links", "signal-link", SignalLink.VALUE_READER, signalLinks);
      return new AnsweredQuestion(question, partOfLinks, signalLinks);
    }
  };
}
