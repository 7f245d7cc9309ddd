/*
 * Keeps two histories of earlier learner actions and uses them to judge later map edits. Reads and
 * resource views lasting over 5000 ms record the entities they covered. Quiz, question evaluation
 * and explanation actions record the evidence they produced for each link. Link adds, deletes,
 * sign edits and concept deletes are then marked supported or not from the records inside
 * TIME_WINDOW_MS, and the result is written into the item's metadata. Items must be fed through
 * processItem in time order, and shutdown empties both histories.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionActivitySwitch;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkAdd;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkDelete;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditSign;
import org.ellatec.bettysbrain.util.action.ActionConceptDelete;
import org.ellatec.bettysbrain.util.action.ActionExplanation;
import org.ellatec.bettysbrain.util.action.ActionQuestionEval;
import org.ellatec.bettysbrain.util.action.ActionQuizQuestionSelected;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.bettysbrain.util.action.ActionRead;
import org.ellatec.bettysbrain.util.action.ActionShutdown;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.data.Item;
import org.ellatec.datatools.utils.ELLATECException;

public class SolutionConstructionSupportComponent {
	/**
	 * Shared by every instance and not final, so changing it alters lookups for all components.
	 * Information-seeking records count only when strictly younger than this; assessment records
	 * count when at most this old.
	 */
	public static long TIME_WINDOW_MS = 5 * 60 * 1000; // 5 minutes = 300000 ms
	
	/**
	 * Never pruned by age, only cleared on shutdown, because the time window is applied when the
	 * records are looked up.
	 */
	private List<InformationSeekingSupport> informationSeekingSupport;
	/**
	 * Records from quiz, question evaluation and explanation actions, with the link-to-evidence
	 * maps they produced; they are kept as long as informationSeekingSupport.
	 */
	private List<SolutionAssessmentSupport> solutionAssessmentSupport;
	
	public SolutionConstructionSupportComponent() {
		informationSeekingSupport = Lists.newArrayList();
		solutionAssessmentSupport = Lists.newArrayList();
	}
	
	/**
	 * Items without an Action under "action" are ignored. Each edit is judged only against support
	 * recorded by earlier calls, so items must arrive in time order. Reads and views only add to
	 * the history, while link edits and concept deletes write MDA_Support, MDA_Support_Num and
	 * MDA_Supporting_Actions.
	 */
	public void processItem(Item item) throws ELLATECException {
		if (!(item.getMetadata().getObj("action") instanceof Action)) {
			return;
		}
		
		Action action = (Action) item.getMetadata().getObj("action");
		long actionTimestampMs = item.getMetadata().getInt("timestamp_offset");
		// A missing time_to_next leaves the length at 0, which keeps a read or resources switch
		// under the 5000 ms threshold, so it is not recorded.
		long actionLengthMs = 0;
		if (item.getMetadata().getInt("time_to_next") != null) {
			actionLengthMs = item.getMetadata().getInt("time_to_next");
		}
		
		if (ActionActivitySwitch.class.isInstance(action)) {
			processActionActivitySwitch((ActionActivitySwitch) action, actionTimestampMs, actionLengthMs);
		} else if (ActionCausalLinkAdd.class.isInstance(action)) {
			processLinkAddAction(item, (ActionCausalLinkAdd) action, actionTimestampMs);
		} else if (ActionCausalLinkDelete.class.isInstance(action)) {
			processLinkDeleteAction(item, (ActionCausalLinkDelete) action, actionTimestampMs);
		} else if (ActionCausalLinkEditSign.class.isInstance(action)) {
			processLinkEditSign(item, (ActionCausalLinkEditSign) action, actionTimestampMs);
		} else if (ActionConceptDelete.class.isInstance(action)) {
			processConceptDelete(item, (ActionConceptDelete) action, actionTimestampMs);
		} else if (ActionExplanation.class.isInstance(action)) {
			processExplanation((ActionExplanation) action, actionTimestampMs);
		} else if (ActionQuestionEval.class.isInstance(action)) {
			processQuestionEval((ActionQuestionEval) action, actionTimestampMs);
		} else if (ActionQuizQuestionSelected.class.isInstance(action)) {
			processQuizQuestionSelected((ActionQuizQuestionSelected) action, actionTimestampMs);
		} else if (ActionQuizTaken.class.isInstance(action)) {
			processQuizTaken((ActionQuizTaken) action, actionTimestampMs);
		} else if (ActionRead.class.isInstance(action)) {
			processActionRead((ActionRead) action, actionTimestampMs, actionLengthMs);
		} else if (ActionShutdown.class.isInstance(action)) {
			// Clearing here keeps support from one session from counting for edits in the next.
			informationSeekingSupport.clear();
			solutionAssessmentSupport.clear();
		}
	}
	
	
	/**
	 * Each of the four assessment handlers stores the action's generated evidence map unfiltered;
	 * which links are marked CORRECT or INCORRECT is read later by
	 * getSolutionAssessmentSupportingActions.
	 */
	private void processQuizTaken(ActionQuizTaken action, long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence(), action));
	}


	private void processQuizQuestionSelected(ActionQuizQuestionSelected action, long actionTimestampMs) {
			solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence(), action));
	}


	private void processQuestionEval(ActionQuestionEval action, long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence(), action));
	}


	private void processExplanation(ActionExplanation action, long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence(), action));
	}


	/**
	 * Supported only if one category covers every deleted link: all have information-seeking
	 * support, or all have INCORRECT evidence. Example: L1 and L2 are both marked INCORRECT by a
	 * quiz, and only L1 was read about. The item is then SUPPORTED, and its actions include L1's
	 * reads as well as the quiz. A delete that removed no links gets no MDA_ metadata.
	 */
	private void processConceptDelete(Item item, ActionConceptDelete action, long actionTimestampMs) throws ELLATECException {
		if (action.getDeletedCausalLinks().size() > 0) {
			boolean hasSupport = false;
			ActionSet infoSeekingSupportActions = new ActionSet();
			boolean hasInformationSeekingSupport = true;
			for (CausalLink link : action.getDeletedCausalLinks()) {
				ActionSet linkSupportActions = getInformationSeekingSupportingActions(link, actionTimestampMs);
				infoSeekingSupportActions.actions.addAll(linkSupportActions.actions);
				hasInformationSeekingSupport &= (!linkSupportActions.actions.isEmpty());
			}
			hasSupport |= hasInformationSeekingSupport;
			
			ActionSet solutionAssessmentSupportActions = new ActionSet();
			boolean hasSolutionAssessmentSupport = true;
			for (CausalLink link : action.getDeletedCausalLinks()) {
				ActionSet linkSupportActions = getSolutionAssessmentSupportingActions(link, LinkEvidence.INCORRECT, actionTimestampMs);
				solutionAssessmentSupportActions.actions.addAll(linkSupportActions.actions);
				hasSolutionAssessmentSupport &= (!linkSupportActions.actions.isEmpty());
			}
			hasSupport |= hasSolutionAssessmentSupport;
			if (hasSupport) {
				ActionSet supportingActions = new ActionSet();
				supportingActions.actions.addAll(infoSeekingSupportActions.actions);
				supportingActions.actions.addAll(solutionAssessmentSupportActions.actions);
				
				item.getMetadata().put("MDA_Support", MDAModule.Support.SUPPORTED);
				item.getMetadata().put("MDA_Support_Num", 1);
				item.getMetadata().put("MDA_Supporting_Actions", supportingActions);
			} else {
				item.getMetadata().put("MDA_Support", MDAModule.Support.NOT_SUPPORTED);
				item.getMetadata().put("MDA_Support_Num", 0);
				item.getMetadata().put("MDA_Supporting_Actions", new ActionSet());
			}
		}
	}


	/**
	 * Returns the in-window records naming the link's source or target, but only when both
	 * endpoints are found, possibly in different records. Example: link A->B, with a read covering
	 * A at 0 and one covering B at 100000. An edit at 200000 returns both reads; an edit at 350000
	 * drops the first read, leaves A unmatched and returns empty.
	 */
	private ActionSet getInformationSeekingSupportingActions(CausalLink link, long actionTimestampMs) {
		boolean sourceFound = false;
		boolean targetFound = false;
		ActionSet supportedActions = new ActionSet();
		for (InformationSeekingSupport support : informationSeekingSupport) {
			if (actionTimestampMs - support.getTimestamp() < TIME_WINDOW_MS) {
				for (Entity entity : support.getSupportedEntities()) {
					// Names are compared, not Entity objects. An entity that matches the source is
					// not also tested against the target, and its action is added once per
					// matching entity.
					if (entity.getName().equals(link.getSource().getName())) {
						supportedActions.actions.add(support.getAction());
						sourceFound = true;
					}
					else if (entity.getName().equals(link.getTarget().getName())) {
						supportedActions.actions.add(support.getAction());
						targetFound = true;
					}
				}
			}
		}
		if (sourceFound && targetFound) { // only if all endpoints are supported we will count it
			return supportedActions;
		} else {
			return new ActionSet();
		}
	}


	/**
	 * Collects each in-window assessment action whose map holds a link with the same source name,
	 * target name and sign as testLink, mapped to the given evidence. An action is added once per
	 * matching entry.
	 */
	private ActionSet getSolutionAssessmentSupportingActions(CausalLink testLink, LinkEvidence evidence, long actionTimestampMs) {
		ActionSet supportingActions = new ActionSet();
		for (SolutionAssessmentSupport support : solutionAssessmentSupport) {
			if (actionTimestampMs - support.getTimestamp() <= TIME_WINDOW_MS) {
				for (CausalLink supportedLink : support.getEvidence().keySet()) {
					if ((supportedLink.hasSameSourceNameTargetNameSignAs(testLink)) && (support.getEvidence().get(supportedLink) == evidence)) {
						supportingActions.actions.add(support.getAction());
					}
				}
			}
		}
		return supportingActions;
	}


	/**
	 * The resulting link, with its new sign, counts as supported if both endpoints were read about
	 * or an assessment marked it CORRECT; either source alone is enough. The supporting actions
	 * are stored even when empty.
	 */
	private void processLinkEditSign(Item item, ActionCausalLinkEditSign action, long actionTimestampMs) throws ELLATECException {
		ActionSet supportingActions = new ActionSet();
		supportingActions.actions.addAll(getInformationSeekingSupportingActions(action.getResultingLink(), actionTimestampMs).actions);
		supportingActions.actions.addAll(getSolutionAssessmentSupportingActions(action.getResultingLink(), LinkEvidence.CORRECT, actionTimestampMs).actions);
		if (!supportingActions.actions.isEmpty()) {
			item.getMetadata().put("MDA_Support", MDAModule.Support.SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 1);
		} else {
			item.getMetadata().put("MDA_Support", MDAModule.Support.NOT_SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 0);
		}
		item.getMetadata().put("MDA_Supporting_Actions", supportingActions);
	}


	/**
	 * Same shape as processLinkEditSign, but the removed link is matched against INCORRECT
	 * evidence.
	 */
	private void processLinkDeleteAction(Item item, ActionCausalLinkDelete action, long actionTimestampMs) throws ELLATECException {
		ActionSet supportingActions = new ActionSet();
		supportingActions.actions.addAll(getInformationSeekingSupportingActions(action.getDeletedLink(), actionTimestampMs).actions);
		supportingActions.actions.addAll(getSolutionAssessmentSupportingActions(action.getDeletedLink(), LinkEvidence.INCORRECT, actionTimestampMs).actions);
		if (!supportingActions.actions.isEmpty()) {
			item.getMetadata().put("MDA_Support", MDAModule.Support.SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 1);
		} else {
			item.getMetadata().put("MDA_Support", MDAModule.Support.NOT_SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 0);
		}
		item.getMetadata().put("MDA_Supporting_Actions", supportingActions);
	}


	/**
	 * Same as processLinkEditSign for the new link, matched against CORRECT evidence.
	 */
	private void processLinkAddAction(Item item, ActionCausalLinkAdd action, long actionTimestampMs) throws ELLATECException {
		ActionSet supportingActions = new ActionSet();
		supportingActions.actions.addAll(getInformationSeekingSupportingActions(action.getAddedLink(), actionTimestampMs).actions);
		supportingActions.actions.addAll(getSolutionAssessmentSupportingActions(action.getAddedLink(), LinkEvidence.CORRECT, actionTimestampMs).actions);
		if (!supportingActions.actions.isEmpty()) {
			item.getMetadata().put("MDA_Support", MDAModule.Support.SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 1);
		} else {
			item.getMetadata().put("MDA_Support", MDAModule.Support.NOT_SUPPORTED);
			item.getMetadata().put("MDA_Support_Num", 0);
		}
		item.getMetadata().put("MDA_Supporting_Actions", supportingActions);
	}


	/**
	 * Only reads lasting over 5000 ms count; the endpoints of all related links are collected once
	 * per name and stored with the read's timestamp.
	 */
	private void processActionRead(ActionRead action, long actionTimestampMs, long actionLengthMs) {
		if (actionLengthMs > 5000) {
			// we remove any doubles
			Set<Entity> entities = Sets.newHashSet();
			// Each endpoint is added only if no entity collected so far has its name. Example:
			// links A->B and B->C give {A, B, C}.
			for (CausalLink link : action.getAllRelatedLinks()) {
				boolean sourceFound = false;
				boolean targetFound = false;
				for (Entity entity : entities) {
					if (entity.getName().equals(link.getSource().getName())) {
						sourceFound = true;
					}
					else if (entity.getName().equals(link.getTarget().getName())) {
						targetFound = true;
					}
					if (sourceFound && targetFound) {
						break;
					}
				}
				if (!sourceFound) {
					entities.add(link.getSource());
				}
				if (!targetFound) {
					entities.add(link.getTarget());
				}
			}
			informationSeekingSupport.add(new InformationSeekingSupport(action, actionTimestampMs, entities));
		}
	}


	/**
	 * Same entity collection as processActionRead, applied only to switches into "resources" that
	 * lasted over 5000 ms.
	 */
	private void processActionActivitySwitch(ActionActivitySwitch action, long actionTimestampMs, long actionLengthMs) {
		if (action.getNewActivityName().equals("resources") && actionLengthMs > 5000) {
			// we remove any doubles
			Set<Entity> entities = Sets.newHashSet();
			for (CausalLink link : action.getAllRelatedLinks()) {
				boolean sourceFound = false;
				boolean targetFound = false;
				for (Entity entity : entities) {
					if (entity.getName().equals(link.getSource().getName())) {
						sourceFound = true;
					}
					else if (entity.getName().equals(link.getTarget().getName())) {
						targetFound = true;
					}
					if (sourceFound && targetFound) {
						break;
					}
				}
				if (!sourceFound) {
					entities.add(link.getSource());
				}
				if (!targetFound) {
					entities.add(link.getTarget());
				}
			}
			informationSeekingSupport.add(new InformationSeekingSupport(action, actionTimestampMs, entities));
		}
	}
	
	
	/**
	 * The evidence map is stored by reference, so later changes to the caller's map change what
	 * lookups see.
	 */
	public static class SolutionAssessmentSupport {
		private final Action action;
		private final long timestamp;
		private Map<CausalLink, LinkEvidence> evidence;
		
		public SolutionAssessmentSupport(long timestamp, Map<CausalLink, LinkEvidence> evidence, Action action) {
			this.timestamp = timestamp;
			this.evidence = evidence;
			this.action = action;
		}
		
		public Action getAction() {
			return action;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public Map<CausalLink, LinkEvidence> getEvidence() {
			return evidence;
		}

		/**
		 * Replaces the map rather than clearing it, which leaves the map passed to the constructor
		 * unchanged.
		 */
		public void removeAllEvidence() {
			evidence = Maps.newHashMap();
		}
	}
	
	/**
	 * The entity set is copied into an immutable set, so later changes to the caller's set do not
	 * affect the record.
	 */
	public static class InformationSeekingSupport {
		private final Action action;
		private final long timestamp;
		private final Set<Entity> supportedEntities;
		
		public InformationSeekingSupport(Action action, long timestamp, Set<Entity> supportedEntities) {
			this.action = action;
			this.timestamp = timestamp;
			this.supportedEntities = ImmutableSet.copyOf(supportedEntities);
		}
		
		public long getTimestamp() {
			return timestamp;
		}
		
		public Set<Entity> getSupportedEntities() {
			return ImmutableSet.copyOf(supportedEntities);
		}

		public Action getAction() {
			return action;
		}
	}
}
