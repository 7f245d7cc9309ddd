/*
 * Records one view of a page during an activity, including whether the page was reached from a
 * search hit and what caused the selection to change, and decides which other actions that view
 * supports. The two in-memory constructors handle triggers differently. One keeps the caller's
 * general trigger and sets the selection cause to NONE. The other fixes the general trigger to
 * SELECTION_CHANGE and keeps the given cause. The XML constructor reads its elements in the same
 * order writeXml writes them, after the superclass part. supports asks the page metadata in utils;
 * the other three coherence checks always return false.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewPageAction extends AbstractViewAction {
  private final String pageId;
  private final String activityName;
  private final boolean isSearchHit;
  private final ChangeSelectionTrigger changeSelectionTrigger;

  public ViewPageAction(
      DateTime startTime,
      Agent actor,
      BehaviorUtils utils,
      String pageId,
      String activityName,
      boolean isSearchHit,
      Trigger trigger) {
    // Every page view is built with effectiveness NA, so it carries no effectiveness rating of its
    // own.
    super(startTime, actor, Effectiveness.NA, utils, trigger);
    this.pageId = pageId;
    this.activityName = activityName;
    this.isSearchHit = isSearchHit;
    // NONE means no selection-change cause applies; the caller's general trigger is kept by the
    // superclass.
    this.changeSelectionTrigger = ChangeSelectionTrigger.NONE;
  }

  public ViewPageAction(
      DateTime startTime,
      Agent actor,
      BehaviorUtils utils,
      String pageId,
      String activityName,
      boolean isSearchHit,
      ChangeSelectionTrigger trigger) {
    // Here the general trigger is always SELECTION_CHANGE, and the specific cause is kept in
    // changeSelectionTrigger.
    super(startTime, actor, Effectiveness.NA, utils, Trigger.SELECTION_CHANGE);
    this.pageId = pageId;
    this.activityName = activityName;
    this.isSearchHit = isSearchHit;
    this.changeSelectionTrigger = trigger;
  }

  public ViewPageAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    // These reads must follow the superclass constructor and match the element order of writeXml,
    // or the reader will meet the wrong element.
    this.pageId = in.readStringElement("page-id");
    this.activityName = in.readStringElement("activity-name");
    this.isSearchHit = in.readBooleanElement("is-search-hit");
    // valueOf throws IllegalArgumentException when the stored name matches no constant, so
    // renaming a constant stops older records from loading.
    this.changeSelectionTrigger =
        ChangeSelectionTrigger.valueOf(in.readStringElement("change-selection-trigger"));
  }

  @Override
  public String toString() {
    // For example, a 90-second view of page p1 during activity Reading prints as "View Reading
    // Page p1 for 1m30s"; milliseconds are not printed.
    String string = "View " + this.activityName + " Page " + this.pageId + " for ";
    final PeriodFormatter formatter =
        new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("d")
            .appendHours()
            .appendSuffix("h")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();

    // Duration.toPeriod fills only the hour, minute, second and millisecond fields, so the days
    // part stays empty and a 25-hour view prints as 25h.
    string += formatter.print(this.getDuration().toPeriod());
    return string;
  }

  public String getPageId() {
    return this.pageId;
  }

  public String getActivityName() {
    return this.activityName;
  }

  public boolean isSearchHit() {
    return this.isSearchHit;
  }

  public ChangeSelectionTrigger getChangeSelectionTrigger() {
    return this.changeSelectionTrigger;
  }

  @Override
  public boolean supports(AbstractAction otherAction) {
    // A link edit is supported only when both the source and the target entity of the edited link
    // are on this page.
    if (otherAction instanceof AbstractCausalLinkEditAction) {
      AbstractCausalLinkEditAction action = (AbstractCausalLinkEditAction) otherAction;
      return this.utils.resourcesMetaData.entityIsOnPage(action.getLink().getSource(), this.pageId)
          && this.utils.resourcesMetaData.entityIsOnPage(action.getLink().getTarget(), this.pageId);
    } else if (otherAction instanceof DeleteEntityAction) {
      DeleteEntityAction action = (DeleteEntityAction) otherAction;
      // A deletion that removed no links gets no support, even if the deleted entity itself is on
      // this page.
      if (action.getDeletedLinks().size() == 0) {
        return false;
      } else {
        for (final CausalLink deletedLink : action.getDeletedLinks()) {
          // Every deleted link needs both ends on this page. With two deleted links where the
          // second one's target is on another page, the loop returns false at the second link.
          if (!this.utils.resourcesMetaData.entityIsOnPage(deletedLink.getSource(), this.pageId)
              || !this.utils.resourcesMetaData.entityIsOnPage(
                  deletedLink.getTarget(), this.pageId)) {
            return false;
          }
        }
        return true;
      }
    } else if (otherAction instanceof ViewPageAction) {
      final ViewPageAction action = (ViewPageAction) otherAction;
      // The argument order matters: this asks whether this view's page is referenced by the other
      // view's page, not the reverse.
      return this.utils.resourcesMetaData.pageIsReferencedByPage(this.pageId, action.getPageId());
    }

    // Any other action type, including null, gets no support.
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
    out.writeElement("page-id", this.pageId);
    out.writeElement("activity-name", this.activityName);
    out.writeElement("is-search-hit", this.isSearchHit);
    // Writing name() pairs with valueOf in the XML constructor, so the stored text is the
    // constant's exact name.
    out.writeElement("change-selection-trigger", this.changeSelectionTrigger.name());
  }

  public static enum ChangeSelectionTrigger {
    NONE,
    BACK_BUTTON,
    FOLLOW_HYPERLINK,
    FORWARD_BUTTON,
    INDEX_SELECTION,
    SEARCH_HIT_SELECTION
  }
}
