/*
 * Logs a change to a causal link's label, keeping the old and new text on top of the link and
 * resulting map held by the base edit action. The action counts as supported when the student has
 * viewed text pages that mention both of the link's entities, matched by name. It is never
 * contradicted. The labels are written after the base fields and read back in that order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ChangeCausalLinkLabelAction extends AbstractCausalLinkEditAction {

  private final String oldLabel;
  private final String newLabel;

  public ChangeCausalLinkLabelAction(DateTime time, Agent actor, BehaviorUtils utils, CausalLink link,
      CausalMap resultingMap, long resultingMapSerialNumber, String oldLabel, String newLabel) {
    super(time, actor, Effectiveness.NA, utils, link, resultingMap, resultingMapSerialNumber);
    this.oldLabel = oldLabel;
    this.newLabel = newLabel;
  }

  public ChangeCausalLinkLabelAction(XmlReader in, BehaviorUtils utils)
      throws XMLStreamException {
    super(in, utils);
    oldLabel = in.readStringElement("old-label");
    newLabel = in.readStringElement("new-label");
  }

  @Override
  public String toString() {
    // The link field comes from the base class. The result reads like "Change label of <source>
    // (<sign>) <target> from <old> to <new>".
    return "Change label of " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") "
        + link.getTarget().getName() + " from " + oldLabel + " to " + newLabel;
  }

  public String getOldLabel() {
    return oldLabel;
  }

  public String getNewLabel() {
    return newLabel;
  }

  @Override
  public boolean isSupportedBy(Set<AbstractAction> actions) {
    // Both flags carry across all viewed pages, so the source may be found on one page and the
    // target on another. Actions of other types are ignored.
    boolean sourceEntityReadSupported = false;
    boolean targetEntityReadSupported = false;
    for (AbstractAction a : actions) {
      if (a instanceof ViewPageAction) {
        ViewPageAction action = (ViewPageAction) a;
        for (Entity e : utils.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
          if (e.getName().equals(link.getSource().getName())) {
            sourceEntityReadSupported = true;
          } else if (e.getName().equals(link.getTarget().getName())) {
            targetEntityReadSupported = true;
          }
        }
        // Checked after each viewed page, so the loop returns as soon as both names have been
        // seen.
        if (sourceEntityReadSupported && targetEntityReadSupported) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isContradictedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    super.writeXml(out);
    out.writeElement("old-label", oldLabel);
    out.writeElement("new-label", newLabel);
  }

}
