/*
 * Records the learner viewing a resource page, identified by a page id and an activity name,
 * together with whether it came from a search hit and which navigation control changed the
 * selection. Its supports check is the only relation here with real logic. It asks the lesson's
 * resource metadata whether both ends of edited or deleted causal links lie on the viewed page, or
 * whether this page is referenced by another viewed page. The XML constructor reads the four
 * fields in the same order that writeXml writes them after the base fields.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewPageAction extends AbstractViewAction {
	private final String pageId;
	private final String activityName;
	private final boolean isSearchHit;
	/**
	 * This holds NONE when the action was built with a plain Trigger; otherwise it names the
	 * control that caused the selection change.
	 */
	private final ChangeSelectionTrigger changeSelectionTrigger;
	
	public ViewPageAction(DateTime startTime, Agent actor, LessonData lessonData, String pageId, String activityName, boolean isSearchHit, Trigger trigger) {
		super(startTime, actor, Effectiveness.NA, lessonData, trigger);
		this.pageId = pageId;
		this.activityName = activityName;
		this.isSearchHit = isSearchHit;
		this.changeSelectionTrigger = ChangeSelectionTrigger.NONE;
	}

	public ViewPageAction(DateTime startTime, Agent actor, LessonData lessonData, String pageId, String activityName, boolean isSearchHit, ChangeSelectionTrigger changeSelectionTrigger) {
		// The base trigger is fixed to SELECTION_CHANGE here, and changeSelectionTrigger records
		// the finer cause.
		super(startTime, actor, Effectiveness.NA, lessonData, Trigger.SELECTION_CHANGE);
		this.pageId = pageId;
		this.activityName = activityName;
		this.isSearchHit = isSearchHit;
		this.changeSelectionTrigger = changeSelectionTrigger;
	}
	
	public ViewPageAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.pageId = in.readStringElement("page-id");
		this.activityName = in.readStringElement("activity-name");
		this.isSearchHit = in.readBooleanElement("is-search-hit");
		// valueOf throws IllegalArgumentException for a name that is not a constant, so renaming a
		// constant makes older XML unreadable.
		this.changeSelectionTrigger = ChangeSelectionTrigger.valueOf(in.readStringElement("change-selection-trigger"));
	}
	
	public String toString() {
		// For example, an activity name of Reading, a page id of p7 and a duration of 2 minutes 5
		// seconds give "View Reading Page p7 for 2m5s".
		String string = "View " + this.activityName + " Page " + pageId + " for ";
		PeriodFormatter formatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").appendHours().appendSuffix("h").appendMinutes().appendSuffix("m").appendSeconds().appendSuffix("s").toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		return string;
	}
	
	public String getPageId() {
		return pageId;
	}
	
	public String getActivityName() {
		return activityName;
	}
	
	public boolean isSearchHit() {
		return isSearchHit;
	}
	
	public ChangeSelectionTrigger getChangeSelectionTrigger() {
		return changeSelectionTrigger;
	}
	
	@Override
	public boolean supports(AbstractAction otherAction) {
		// An edit is supported only when both the source and the target entity of its link appear
		// on this page.
		if(otherAction instanceof AbstractCausalLinkEditAction) {
			final AbstractCausalLinkEditAction editAction = (AbstractCausalLinkEditAction)otherAction;
			return this.lessonData.resourcesMetaData.entityIsOnPage(editAction.getLink().getSource(), this.pageId) && this.lessonData.resourcesMetaData.entityIsOnPage(editAction.getLink().getTarget(), this.pageId);
		}
		else if(otherAction instanceof DeleteCausalEntityAction) {
			final DeleteCausalEntityAction deleteAction = (DeleteCausalEntityAction)otherAction;
			// Without this check, a deletion that removed no links would pass the loop below and
			// return true.
			if(deleteAction.getDeletedLinks().size() == 0)
				return false;
			// A single deleted link with either end off this page is enough to reject the whole
			// deletion.
			for(CausalLink link:deleteAction.getDeletedLinks())
				if(!this.lessonData.resourcesMetaData.entityIsOnPage(link.getSource(), this.pageId) || !this.lessonData.resourcesMetaData.entityIsOnPage(link.getTarget(), this.pageId))
					return false;
			return true;
		}
		else if(otherAction instanceof ViewPageAction) {
			final ViewPageAction viewAction = (ViewPageAction)otherAction;
			// pageIsReferencedByPage receives this view's page first and the other view's page
			// second, so the argument order matters.
			return this.lessonData.resourcesMetaData.pageIsReferencedByPage(this.pageId, viewAction.getPageId());
		}
		// Any other kind of action, and also null, falls through to false, since instanceof is
		// false for null.
		return false;
	}
	
	@Override
	public boolean contradicts(AbstractAction otherAction) {
		return false;
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public boolean isContradictedBy(Set<AbstractAction> otherActions) {
		return false;
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("page-id", this.pageId);
		out.writeElement("activity-name", this.activityName);
		out.writeElement("is-search-hit", this.isSearchHit);
		// The enum is stored by constant name so that the XML constructor can restore it with
		// valueOf.
		out.writeElement("change-selection-trigger", this.changeSelectionTrigger.name());
	}
	
	/**
	 * These are the causes recorded for views driven by a selection change; their names are
	 * persisted, so renaming or removing one affects stored XML.
	 */
	public static enum ChangeSelectionTrigger {
		NONE,
		BACK_BUTTON,
		FOLLOW_HYPERLINK,
		FORWARD_BUTTON,
		INDEX_SELECTION,
		SEARCH_HIT_SELECTION
	}
}
