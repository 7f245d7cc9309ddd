/*
 * Counts, per user, a pattern of an edit, then a quiz taken, then another edit, in an ordered
 * stream of logged actions (numEQEs), and splits it by whether each edit was correct, whether the
 * two edits undo each other, and whether recent reads, assessments or the quiz back them.
 * processEvent routes edits, quizzes, reads and assessment actions to handlers that move a
 * three-state machine and append to two support histories. When an edit completes the pattern,
 * updatePatternStateWithEdit runs the checks, which all read firstEditAction and quizAction before
 * they are replaced. getOutput renders the totals as one row aligned with getHeader.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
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
import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.data.Event;
import org.ellatec.data.Item;

/**
 * One instance serves one user and keeps running totals, so events must be passed in the order
 * they happened; nothing resets the counters, and getOutput can be called at any point to read the
 * totals so far.
 */
public class EditQuizEditComponent {
	
	/**
	 * Copied unchanged into the first column of getOutput; no logic reads it.
	 */
	private String userId;
	
	/**
	 * NO_PATTERN means no edit is pending, EDIT means firstEditAction holds the latest edit, and
	 * EDIT_QUIZ means that edit was followed by a quiz taken, stored in quizAction; an edit
	 * arriving in EDIT_QUIZ completes a counted pattern and moves back to EDIT.
	 */
	private enum PatternState {
		NO_PATTERN,
		EDIT,
		EDIT_QUIZ,
	};
	
	/**
	 * Each group of five is a total plus four splits; the split name gives checkEditEffectiveness
	 * of the first edit then the second, false as decrease and true as increase. Each total is
	 * incremented right before exactly one classifier call, so the four splits always sum to their
	 * total, and every other total counts a subset of numEQEs.
	 */
	private int numEQEs = 0;
	private int numDecreaseDecreaseEQEs = 0;
	private int numDecreaseIncreaseEQEs = 0;
	private int numIncreaseDecreaseEQEs = 0;
	private int numIncreaseIncreaseEQEs = 0;
	/**
	 * Counts patterns whose second edit undoes the first as decided in checkForEditReversal: a
	 * delete or add of a matching link, or a sign edit of the same source and target ending in the
	 * other sign.
	 */
	private int numEQEsWithCorrespondingEdits = 0;
	private int numDecreaseDecreaseEQEsWithCorrespondingEdits = 0;
	private int numDecreaseIncreaseEQEsWithCorrespondingEdits = 0;
	private int numIncreaseDecreaseEQEsWithCorrespondingEdits = 0;
	private int numIncreaseIncreaseEQEsWithCorrespondingEdits = 0;

	/**
	 * Counts patterns where quizSupportsEdit finds the stored quiz's evidence agreeing with the
	 * second edit.
	 */
	private int numEQEsWhereQuizSupportsSecondEdit = 0;
	private int numDecreaseDecreaseEQEsWhereQuizSupportsSecondEdit = 0;
	private int numDecreaseIncreaseEQEsWhereQuizSupportsSecondEdit = 0;
	private int numIncreaseDecreaseEQEsWhereQuizSupportsSecondEdit = 0;
	private int numIncreaseIncreaseEQEsWhereQuizSupportsSecondEdit = 0;
	
	/**
	 * Intersection of the corresponding-edit and quiz-support groups; incremented only inside the
	 * quiz branch of checkForEditReversal.
	 */
	private int numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit = 0;
	private int numDecreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit = 0;
	private int numDecreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit = 0;
	private int numIncreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit = 0;
	private int numIncreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit = 0;
	
	/**
	 * Counts patterns whose first edit is backed by the last three read records or the last three
	 * assessment records, as checked in checkForFirstEditSupported; assessment evidence counts
	 * here as well.
	 */
	private int numEQEsWhereFirstEditHasReadSupport = 0;
	private int numDecreaseDecreaseEQEsWhereFirstEditHasReadSupport = 0;
	private int numDecreaseIncreaseEQEsWhereFirstEditHasReadSupport = 0;
	private int numIncreaseDecreaseEQEsWhereFirstEditHasReadSupport = 0;
	private int numIncreaseIncreaseEQEsWhereFirstEditHasReadSupport = 0;

	/**
	 * Subset of the quiz-support group whose first edit also passes firstEditHasReadSupport.
	 */
	private int numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport = 0;
	private int numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport = 0;
	private int numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport = 0;
	private int numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport = 0;
	private int numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport = 0;
	
	/**
	 * Subset of the corresponding-edit group whose first edit link has support, counted whether or
	 * not the quiz supports the second edit.
	 */
	private int numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond = 0;
	private int numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond = 0;
	private int numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond = 0;
	private int numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond = 0;
	private int numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond = 0;
	
	/**
	 * Patterns meeting all three conditions: corresponding edits, quiz support for the second edit
	 * and support for the first; a subset of both groups above.
	 */
	private int numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond = 0;
	private int numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond = 0;
	private int numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond = 0;
	private int numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond = 0;
	private int numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond = 0;

	
	private PatternState state = PatternState.NO_PATTERN;
	/**
	 * The most recent edit since the state left NO_PATTERN; every classifier reads it as the first
	 * edit, so it must not be replaced until all checks of a pattern are done. It is not cleared
	 * on reset, but it is only read while the state is EDIT_QUIZ.
	 */
	private Action firstEditAction = null;
	/**
	 * Set on each move from EDIT to EDIT_QUIZ and never cleared; quizSupportsEdit dereferences it
	 * only on the EDIT_QUIZ path, where it is the quiz taken between the two edits.
	 */
	private ActionQuizTaken quizAction = null;
	
	// variables for checking for read support (information seeking behavior) for previous edit
	private List<InformationSeekingSupport> informationSeekingSupport = Lists.newArrayList();
	
	// variables for checking for solution assessment support for previous edit
	private List<SolutionAssessmentSupport> solutionAssessmentSupport = Lists.newArrayList();
	
	/**
	 * Counters start at zero and the state at NO_PATTERN; the id is only stored.
	 */
	public EditQuizEditComponent(String userId) {
		this.userId = userId;
	}

	/**
	 * Only the first item of the event is read, so an empty item list throws
	 * IndexOutOfBoundsException. Edit and quiz handlers set the state themselves; other recognised
	 * actions reset it here, except an activity switch to anything but resources, which leaves the
	 * state and both histories untouched.
	 */
	public void processEvent(Event event) {
		List<Item> items = event.getItems();
		
		// A null action fails every isInstance check and reaches the final else, which resets the
		// state; an object that is not an Action throws ClassCastException here.
		Action action = (Action) items.get(0).getMetadata().<Object>getObj("action");
		// Read as an int and widened to long; it is kept in the support records, but the support
		// checks pick records by count, not by time.
		long actionTimestampMs = items.get(0).getMetadata().getInt("timestamp_offset");
		
		// The four edit types go through updatePatternStateWithEdit and add nothing to either
		// support history.
		if (ActionCausalLinkAdd.class.isInstance(action)) {
			processLinkAdd( (ActionCausalLinkAdd) action, actionTimestampMs);
		}
		else if (ActionCausalLinkDelete.class.isInstance(action)) {
			processLinkDelete( (ActionCausalLinkDelete) action, actionTimestampMs);
		}
		else if (ActionCausalLinkEditSign.class.isInstance(action)) {
			processLinkEdit( (ActionCausalLinkEditSign) action, actionTimestampMs);
		}
		else if (ActionConceptDelete.class.isInstance(action)) {
			processConceptDelete( (ActionConceptDelete) action, actionTimestampMs);
		}
		else if (ActionQuizTaken.class.isInstance(action)) {
			// No reset follows this call, because processQuizTaken decides the next state.
			processQuizTaken( (ActionQuizTaken) action, actionTimestampMs);
		}
		else if (ActionExplanation.class.isInstance(action)) {
			processExplanation( (ActionExplanation) action, actionTimestampMs);
			// The reset comes after the evidence is recorded, so an explanation between the edit
			// and the quiz, or between the quiz and the next edit, breaks the pattern yet can
			// still back a later edit.
			state = PatternState.NO_PATTERN;
		}
		else if (ActionQuestionEval.class.isInstance(action)) {
			processQuestionEval( (ActionQuestionEval) action, actionTimestampMs);
			state = PatternState.NO_PATTERN;
		}
		else if (ActionQuizQuestionSelected.class.isInstance(action)) {
			processQuizQuestionSelected( (ActionQuizQuestionSelected) action, actionTimestampMs);
			state = PatternState.NO_PATTERN;
		}
		else if (ActionShutdown.class.isInstance(action)) {
			// Shutdown records nothing and only drops any pattern in progress.
			state = PatternState.NO_PATTERN;
		}
		else if (ActionRead.class.isInstance(action)) {
			processActionRead( (ActionRead) action, actionTimestampMs);
			state = PatternState.NO_PATTERN;
		}
		else if (ActionActivitySwitch.class.isInstance(action)) {
			// A switch to the resources activity is handled as a read over the switch's related
			// links; a null activity name throws NullPointerException.
			String activityName = ((ActionActivitySwitch) action).getNewActivityName();
			if (activityName.equals("resources")) {
				processActionRead( (ActionActivitySwitch) action, actionTimestampMs);
				state = PatternState.NO_PATTERN;
			}
		}
		else
		{
			// Any unrecognised action, including null, breaks a pattern in progress.
			state = PatternState.NO_PATTERN;
		}
	}
	
	/**
	 * Each of the three assessment handlers only appends the action's generated evidence with its
	 * timestamp; processEvent does the state reset after it returns.
	 */
	private void processQuizQuestionSelected(
			ActionQuizQuestionSelected action, long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence()));
	}

	private void processQuestionEval(ActionQuestionEval action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence()));
	}

	private void processExplanation(ActionExplanation action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence()));
	}

	/**
	 * Gathers the endpoints of every related link, told apart by name, into one read record.
	 * Example: links A->B then B->C give {A, B, C}; for the second link B matches the source, C
	 * matches nothing, so only C is added. A record is appended even when there are no links,
	 * which pushes older reads out of the three-record window in linkHasInformationSeekingSupport.
	 */
	private void processActionRead(Action action,
			long actionTimestampMs) {
		// Membership in this HashSet follows Entity equality, while the scan below matches
		// entities by name.
		Set<Entity> entities = Sets.newHashSet();
		for(CausalLink link: action.getAllRelatedLinks()) {
			boolean sourceFound = false;
			boolean targetFound = false;
			for(Entity entity: entities) {
				// An entity whose name matches the source is not also tested against the target,
				// because of the else-if.
				if(entity.getName().equals(link.getSource().getName())) {
					sourceFound = true;
				} else if(entity.getName().equals(link.getTarget().getName())) {
					targetFound = true;
				}
				// Stops scanning once both endpoints are known to be present.
				if (sourceFound && targetFound) {
					break;  // break out of for loop if both source and target found
				}
			}
			// When several links share an endpoint name, the first Entity object seen for that
			// name is the one kept.
			if (!sourceFound) {
				entities.add(link.getSource());
			}
			if (!targetFound) {
				entities.add(link.getTarget());
			}
		}
		// The record is appended whether or not the read falls inside a pattern, so it can back
		// edits made later.
		informationSeekingSupport.add(new InformationSeekingSupport(actionTimestampMs, entities));
	}

	/**
	 * The quiz's evidence is appended before the state update, so during a completed pattern it is
	 * the newest assessment record, since every other event that adds one also resets the state.
	 * From NO_PATTERN the quiz changes no state.
	 */
	private void processQuizTaken(ActionQuizTaken action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs, action.getGeneratedEvidence()));

		// update state machine
		if (state == PatternState.EDIT) {
			state = PatternState.EDIT_QUIZ;
			// Kept so quizSupportsEdit can compare the next edit with this quiz's evidence.
			quizAction = action;
		}
		else if (state == PatternState.EDIT_QUIZ) {
			// Two quizzes with no edit between them drop the pending edit; a new edit is needed to
			// reach EDIT again.
			state = PatternState.NO_PATTERN;
		}
	}

	private void processConceptDelete(ActionConceptDelete action,
			long actionTimestampMs) {
		// With no deleted links, no link is passed. With several links, which one is used depends
		// on the set's iteration order.
		updatePatternStateWithEdit(action, action.getDeletedCausalLinks().isEmpty() ? null :
				action.getDeletedCausalLinks().iterator().next(), LinkEvidence.INCORRECT);
	}

	/**
	 * A sign edit is judged by the link after the change, as checkEditEffectiveness and
	 * quizSupportsEdit also do.
	 */
	private void processLinkEdit(ActionCausalLinkEditSign action,
			long actionTimestampMs) {
		updatePatternStateWithEdit(action, action.getResultingLink(), LinkEvidence.CORRECT);
	}

	private void processLinkDelete(ActionCausalLinkDelete action,
			long actionTimestampMs) {
		updatePatternStateWithEdit(action, action.getDeletedLink(), LinkEvidence.INCORRECT);
	}

	private void processLinkAdd(ActionCausalLinkAdd action,
			long actionTimestampMs) {
		updatePatternStateWithEdit(action, action.getAddedLink(), LinkEvidence.CORRECT);
	}
	
	/**
	 * Only the current state and the action decide the move: NO_PATTERN starts a candidate, EDIT
	 * replaces it with the newer edit, and EDIT_QUIZ completes a pattern. Example: edit E1, quiz,
	 * edit E2, quiz, edit E3 counts two patterns, (E1, E2) and (E2, E3), since E2 becomes the next
	 * first edit; edits E1, E2, quiz, E3 counts one pattern with E2 first.
	 */
	private void updatePatternStateWithEdit(Action editAction, CausalLink editedLink, LinkEvidence desiredEvidence)
	{
		if (state == PatternState.NO_PATTERN) {
			state = PatternState.EDIT;
			firstEditAction = editAction;
		}
		else if (state == PatternState.EDIT) {
			// an edit followed by another edit: keep looking at the most recent edit
			firstEditAction = editAction;
		}
		else if (state == PatternState.EDIT_QUIZ) {
			// Every check below reads firstEditAction as the first edit, so the hand-over to the
			// new edit must stay after them.
			numEQEs++;
			// determine if the edit was effective
			checkEQEEffectiveness(editAction);
			
			// determine if the edit was a reversal of the first edit
			checkForEditReversal(editAction);
			
			// determine if the quiz supports the second edit
			if (quizSupportsEdit(editAction)) {
				numEQEsWhereQuizSupportsSecondEdit++;
				
				// determine the effectiveness of EQEs where the quiz supports the second edit
				checkEQEWhereQuizSupportsSecondEditEffectiveness(editAction);
				
				// firstEditHasReadSupport repeats the per-type link and evidence choice made in
				// checkForFirstEditSupported; the two must change together to keep the groups
				// consistent.
				if (firstEditHasReadSupport())
				{
					numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport++;
					checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportEffectiveness(editAction);					
				}
			}
			
			// determine if the first edit was supported
			checkForFirstEditSupported(editAction);
				
			// move to state EDIT
			state = PatternState.EDIT;
			// The second edit becomes the first edit of the next candidate pattern, and a
			// following edit in state EDIT would replace it.
			firstEditAction = editAction;
		}
	}
	
	/**
	 * Splits the read-and-quiz-support group by correctness of the two edits; the four branches
	 * cover every combination of two booleans, so exactly one counter moves per call.
	 */
	private void checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportEffectiveness(Action editAction) {

		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(editAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport++;
		}
		
	}

	/**
	 * Same four-way split, for patterns where the quiz supports the second edit.
	 */
	private void checkEQEWhereQuizSupportsSecondEditEffectiveness(Action editAction) {

		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(editAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWhereQuizSupportsSecondEdit++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWhereQuizSupportsSecondEdit++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWhereQuizSupportsSecondEdit++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWhereQuizSupportsSecondEdit++;
		}
		
	}

	/**
	 * Four-way split of all patterns; runs for every pattern before any other check.
	 */
	private void checkEQEEffectiveness(Action editAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);

		boolean secondEditCorrect = checkEditEffectiveness(editAction);
		
		if(!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEs++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEs++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEs++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEs++;
		}
	}

	/**
	 * Judges one edit against the link's category: an added or sign-edited link is correct when
	 * its category is CORRECT, a deleted link when it is not. Example: deleting a link whose
	 * category is anything but CORRECT returns true. Any other action type returns false.
	 */
	private boolean checkEditEffectiveness(Action editAction) {
		boolean editCorrect = false;
		if (ActionCausalLinkAdd.class.isInstance(editAction)) {
			CausalLink link = ((ActionCausalLinkAdd)editAction).getAddedLink();
			if (link.getCategory() == CausalLinkCategory.CORRECT) {
				editCorrect = true;
			}
		}
		else if (ActionCausalLinkDelete.class.isInstance(editAction)) {
			CausalLink link = ((ActionCausalLinkDelete)editAction).getDeletedLink();
			if (link.getCategory() != CausalLinkCategory.CORRECT) {
				editCorrect = true;
			}
		}
		else if (ActionCausalLinkEditSign.class.isInstance(editAction)) {
			CausalLink link = ((ActionCausalLinkEditSign)editAction).getResultingLink();
			if (link.getCategory() == CausalLinkCategory.CORRECT) {
				editCorrect = true;
			}
		}
		else if (ActionConceptDelete.class.isInstance(editAction)) {
			// A concept delete is judged only when it removed exactly one link; with zero or
			// several links it counts as incorrect.
			if (((ActionConceptDelete)editAction).getDeletedCausalLinks().size() == 1) {
				CausalLink link = ((ActionConceptDelete)editAction).getDeletedCausalLinks().iterator().next();
				if (link.getCategory() != CausalLinkCategory.CORRECT) {
					editCorrect = true;
				}
			}
		}
		return editCorrect;
	}

	/**
	 * Picks the link and the evidence an agreeing assessment must carry, CORRECT for an added or
	 * sign-edited link and INCORRECT for a deleted one, then asks both histories for support. A
	 * concept delete that removed other than exactly one link gives no link and so false.
	 */
	private boolean firstEditHasReadSupport() {
		CausalLink link = null;
		LinkEvidence evidence = LinkEvidence.CORRECT;
		if (ActionCausalLinkAdd.class.isInstance(firstEditAction)) {
			link = ((ActionCausalLinkAdd)firstEditAction).getAddedLink();
		}
		else if (ActionCausalLinkDelete.class.isInstance(firstEditAction)) {
			link = ((ActionCausalLinkDelete)firstEditAction).getDeletedLink();
			evidence = LinkEvidence.INCORRECT;
		}
		else if (ActionCausalLinkEditSign.class.isInstance(firstEditAction)) {
			link = ((ActionCausalLinkEditSign)firstEditAction).getResultingLink();
		}
		else if (ActionConceptDelete.class.isInstance(firstEditAction)
				&& ((ActionConceptDelete)firstEditAction).getDeletedCausalLinks().size() == 1) {
			link = ((ActionConceptDelete)firstEditAction).getDeletedCausalLinks().iterator().next();
			evidence = LinkEvidence.INCORRECT;
		}
		if (link == null) {
			return false;
		}
		// Information-seeking support is tried first; the assessment history is consulted only if
		// that fails.
		return linkHasInformationSeekingSupport(link) || linkHasSolutionAssessmentSupport(link, evidence);
	}

	/**
	 * Uses the same link and evidence choice as firstEditHasReadSupport, but counts and classifies
	 * the pattern when support is found; it runs for every pattern, independent of quiz support.
	 */
	private void checkForFirstEditSupported(Action secondEditAction) {
		if (ActionCausalLinkAdd.class.isInstance(firstEditAction)) {
			if (linkHasInformationSeekingSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink()) ||
					linkHasSolutionAssessmentSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink(), LinkEvidence.CORRECT)) {
				numEQEsWhereFirstEditHasReadSupport++;
				checkEQEWhereFirstEditHasReadSupportEffectiveness(secondEditAction);					
			}
		}
		else if (ActionCausalLinkDelete.class.isInstance(firstEditAction)) {
			if (linkHasInformationSeekingSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink()) ||
					linkHasSolutionAssessmentSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink(), LinkEvidence.INCORRECT)) {
					numEQEsWhereFirstEditHasReadSupport++;
					checkEQEWhereFirstEditHasReadSupportEffectiveness(secondEditAction);					
				}
		}
		else if (ActionCausalLinkEditSign.class.isInstance(firstEditAction)) {
			if (linkHasInformationSeekingSupport(((ActionCausalLinkEditSign)firstEditAction).getResultingLink()) ||
					linkHasSolutionAssessmentSupport(((ActionCausalLinkEditSign)firstEditAction).getResultingLink(), LinkEvidence.CORRECT)) {
				numEQEsWhereFirstEditHasReadSupport++;
				checkEQEWhereFirstEditHasReadSupportEffectiveness(secondEditAction);					
			}
		}
		else if (ActionConceptDelete.class.isInstance(firstEditAction)) {
			// Concept deletes with other than one removed link are never counted as supported.
			if (((ActionConceptDelete)firstEditAction).getDeletedCausalLinks().size() == 1) {
				if (linkHasInformationSeekingSupport(((ActionConceptDelete)firstEditAction).getDeletedCausalLinks().iterator().next()) ||
						linkHasSolutionAssessmentSupport(((ActionConceptDelete)firstEditAction).getDeletedCausalLinks().iterator().next(), LinkEvidence.INCORRECT)) {
					numEQEsWhereFirstEditHasReadSupport++;
					checkEQEWhereFirstEditHasReadSupportEffectiveness(secondEditAction);					
				}
			}
		}
		
	}
	
	/**
	 * Four-way split of patterns whose first edit has support.
	 */
	private void checkEQEWhereFirstEditHasReadSupportEffectiveness(
			Action secondEditAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(secondEditAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWhereFirstEditHasReadSupport++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWhereFirstEditHasReadSupport++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWhereFirstEditHasReadSupport++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWhereFirstEditHasReadSupport++;
		}
		
	}

	/**
	 * True when the link's source and target names both appear among the entities of the last
	 * three read records, possibly in different records. Example: with five records, indices 2, 3
	 * and 4 are searched; source in record 2 and target in record 4 give true. During a completed
	 * pattern every read record predates the first edit, because a read resets the state.
	 */
	private boolean linkHasInformationSeekingSupport(CausalLink link)
	{
		final int numRecentHistoryItemsToSearch = 3;
		boolean sourceFound = false;
		boolean targetFound = false;
		// With fewer than three records the start clamps to 0; with none the loop is skipped and
		// false is returned.
		for(int i = Math.max(0, informationSeekingSupport.size() - numRecentHistoryItemsToSearch); i < informationSeekingSupport.size(); i++) {
			InformationSeekingSupport support = informationSeekingSupport.get(i);
			for(Entity entity: support.getSupportedEntities()) {
				if(entity.getName().equals(link.getSource().getName())) {
					sourceFound = true;
				} else if(entity.getName().equals(link.getTarget().getName())) {
					targetFound = true;
				}
				if(sourceFound && targetFound) {
					break;
				}
			}
			// Leaves the record loop as soon as both names have been seen.
			if(sourceFound && targetFound) {
				break;
			}
		}
		if(sourceFound && targetFound) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when any of the last three assessment records maps a link matching testLink by
	 * hasSameSourceNameTargetNameSignAs to exactly the given evidence. The window counts records,
	 * not time, and during a completed pattern its newest record is the intervening quiz's.
	 */
	private boolean linkHasSolutionAssessmentSupport(CausalLink testLink, LinkEvidence evidence) {
		final int numRecentHistoryItemsToSearch = 3;
		for(int i = Math.max(0, solutionAssessmentSupport.size() - numRecentHistoryItemsToSearch); i < solutionAssessmentSupport.size(); i++) {
			SolutionAssessmentSupport support = solutionAssessmentSupport.get(i);
			for(CausalLink supportedLink: support.getEvidence().keySet()) {
				// Evidence is compared with ==, so only the same LinkEvidence constant matches; a
				// null value never does.
				if(supportedLink.hasSameSourceNameTargetNameSignAs(testLink) &&
						support.getEvidence().get(supportedLink) == evidence) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Checks whether the stored quiz's evidence agrees with the second edit: a matching link
	 * marked CORRECT for an add or sign edit, INCORRECT for a delete. quizAction must be set,
	 * which holds on the EDIT_QUIZ path. Returns on the first agreeing entry; a matching link with
	 * other evidence does not end the scan.
	 */
	private boolean quizSupportsEdit(Action secondEditAction) {
		if (ActionCausalLinkAdd.class.isInstance(secondEditAction)) {
			CausalLink addedLink = ((ActionCausalLinkAdd)secondEditAction).getAddedLink();
			for(CausalLink link : quizAction.getGeneratedEvidence().keySet()) {
				if(link.hasSameSourceNameTargetNameSignAs(addedLink)) {
					if (quizAction.getGeneratedEvidence().get(link) == LinkEvidence.CORRECT)
					{
						return true;
					}
				}
			}
		}
		else if (ActionCausalLinkDelete.class.isInstance(secondEditAction)) {
			CausalLink deletedLink = ((ActionCausalLinkDelete)secondEditAction).getDeletedLink();
			for(CausalLink link : quizAction.getGeneratedEvidence().keySet()) {
				if(link.hasSameSourceNameTargetNameSignAs(deletedLink)) {
					if (quizAction.getGeneratedEvidence().get(link) == LinkEvidence.INCORRECT)
					{
						return true;
					}
				}
			}
		}
		else if (ActionCausalLinkEditSign.class.isInstance(secondEditAction)) {
			CausalLink resultingLink = ((ActionCausalLinkEditSign)secondEditAction).getResultingLink();
			for(CausalLink link : quizAction.getGeneratedEvidence().keySet()) {
				if(link.hasSameSourceNameTargetNameSignAs(resultingLink)) {
					if (quizAction.getGeneratedEvidence().get(link) == LinkEvidence.CORRECT)
					{
						return true;
					}
				}
			}
		}
		else if (ActionConceptDelete.class.isInstance(secondEditAction)) {
			// A concept delete that removed zero or several links is never supported by the quiz.
			if (((ActionConceptDelete)secondEditAction).getDeletedCausalLinks().size() == 1) {
				CausalLink deletedLink = ((ActionConceptDelete)secondEditAction).getDeletedCausalLinks().iterator().next();
				for(CausalLink link : quizAction.getGeneratedEvidence().keySet()) {
					if(link.hasSameSourceNameTargetNameSignAs(deletedLink)) {
						if (quizAction.getGeneratedEvidence().get(link) == LinkEvidence.INCORRECT)
						{
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Four pairings count as corresponding: add then delete of a matching link, delete then add,
	 * single-link concept delete then add, and two sign edits on the same source and target names
	 * ending in different signs. A match counts the pair, then the quiz-support subset and within
	 * it the supported-first-edit subset, then that subset again regardless of quiz. Other
	 * pairings count nothing.
	 */
	private void checkForEditReversal(Action secondEditAction) {
		if (ActionCausalLinkAdd.class.isInstance(firstEditAction)) {
			if (ActionCausalLinkDelete.class.isInstance(secondEditAction)) {
				// check whether the delete undoes the add
				if (((ActionCausalLinkAdd)firstEditAction).getAddedLink().hasSameSourceNameTargetNameSignAs(((ActionCausalLinkDelete)secondEditAction).getDeletedLink())) {
					numEQEsWithCorrespondingEdits++;
					checkEQEWithCorrespondingEditsEffectiveness(secondEditAction);
					
					// Repeats the quiz-support test on the same second edit and quizAction that
					// updatePatternStateWithEdit already checked.
					if (quizSupportsEdit(secondEditAction)) {
						numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
						checkEQEWithCorrespondingEditsAndQuizSupportsSecondEditEffectiveness(secondEditAction);
						
						if (linkHasInformationSeekingSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink()) ||
								linkHasSolutionAssessmentSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink(), LinkEvidence.CORRECT))
										{
											numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;									
											checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespondEffectiveness(secondEditAction);
										}
						
					}
					
					// Runs whether or not the quiz supports the second edit; the evidence sought
					// is CORRECT because the first edit added the link.
					if (linkHasInformationSeekingSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink()) ||
							linkHasSolutionAssessmentSupport(((ActionCausalLinkAdd)firstEditAction).getAddedLink(), LinkEvidence.CORRECT))
									{
										numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
										checkEQEWhereFirstEditHasReadSupportAndEditsCorrespondEffectiveness(secondEditAction);
									}
				}
			}
		}
		else if (ActionCausalLinkDelete.class.isInstance(firstEditAction)) {
			if (ActionCausalLinkAdd.class.isInstance(secondEditAction)) {
				// check whether the add undoes the delete
				if (((ActionCausalLinkDelete)firstEditAction).getDeletedLink().hasSameSourceNameTargetNameSignAs(((ActionCausalLinkAdd)secondEditAction).getAddedLink())) {
					numEQEsWithCorrespondingEdits++;
					checkEQEWithCorrespondingEditsEffectiveness(secondEditAction);
					
					if (quizSupportsEdit(secondEditAction)) {
						numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
						checkEQEWithCorrespondingEditsAndQuizSupportsSecondEditEffectiveness(secondEditAction);
						
						if (linkHasInformationSeekingSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink()) ||
								linkHasSolutionAssessmentSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink(), LinkEvidence.INCORRECT))
										{
											numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;									
											checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespondEffectiveness(secondEditAction);
										}
						
					}
					
					// Here the first edit deleted the link, so backing assessment evidence must be
					// INCORRECT.
					if (linkHasInformationSeekingSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink()) ||
							linkHasSolutionAssessmentSupport(((ActionCausalLinkDelete)firstEditAction).getDeletedLink(), LinkEvidence.INCORRECT))
									{
										numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
										checkEQEWhereFirstEditHasReadSupportAndEditsCorrespondEffectiveness(secondEditAction);
									}
				}
			}
		}
		else if (ActionCausalLinkEditSign.class.isInstance(firstEditAction)) {
			// Only a sign edit following a sign edit can correspond; their resulting links are
			// compared.
			if (ActionCausalLinkEditSign.class.isInstance(secondEditAction)) {
				// check for whether the two are "flip first link" and "flip second link"
				CausalLink firstEditLink = ((ActionCausalLinkEditSign)firstEditAction).getResultingLink();
				CausalLink secondEditLink = ((ActionCausalLinkEditSign)secondEditAction).getResultingLink();
				
				// Names are compared directly and the signs must differ. Example: the first edit
				// leaves A->B with one sign and the second leaves A->B with the other, so they
				// correspond; a second edit on A->C does not.
				if (firstEditLink.getSource().getName().equals(secondEditLink.getSource().getName()) &&
						firstEditLink.getTarget().getName().equals(secondEditLink.getTarget().getName()) &&
							firstEditLink.getSign() != secondEditLink.getSign()) // second edit link is opposite sign of first edit link
				{
					numEQEsWithCorrespondingEdits++;
					checkEQEWithCorrespondingEditsEffectiveness(secondEditAction);
					
					if (quizSupportsEdit(secondEditAction)) {
						numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
						checkEQEWithCorrespondingEditsAndQuizSupportsSecondEditEffectiveness(secondEditAction);
						
						if (linkHasInformationSeekingSupport(firstEditLink) ||
								linkHasSolutionAssessmentSupport(firstEditLink, LinkEvidence.CORRECT))
										{
											numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;									
											checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespondEffectiveness(secondEditAction);
										}
						
					}
					
					
					if (linkHasInformationSeekingSupport(firstEditLink) ||
							linkHasSolutionAssessmentSupport(firstEditLink, LinkEvidence.CORRECT))
									{
										numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
										checkEQEWhereFirstEditHasReadSupportAndEditsCorrespondEffectiveness(secondEditAction);
									}
				}
			}
		}
		else if (ActionConceptDelete.class.isInstance(firstEditAction)) {
			// Only a concept delete that removed exactly one link can correspond, and only to a
			// later add of a matching link.
			Set<CausalLink> deletedLinks = ((ActionConceptDelete)firstEditAction).getDeletedCausalLinks();
			if (deletedLinks.size() == 1) {
				CausalLink deletedLink = deletedLinks.iterator().next();
				if (ActionCausalLinkAdd.class.isInstance(secondEditAction)) {
					// check for whether the two are delete and undo
					if (deletedLink.hasSameSourceNameTargetNameSignAs(
							((ActionCausalLinkAdd)secondEditAction).getAddedLink())) {
						numEQEsWithCorrespondingEdits++;
						checkEQEWithCorrespondingEditsEffectiveness(secondEditAction);
						
						if (quizSupportsEdit(secondEditAction)) {
							numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
							checkEQEWithCorrespondingEditsAndQuizSupportsSecondEditEffectiveness(secondEditAction);
							
							if (linkHasInformationSeekingSupport(deletedLink) ||
									linkHasSolutionAssessmentSupport(deletedLink, LinkEvidence.INCORRECT))
											{
												numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;									
												checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespondEffectiveness(secondEditAction);
											}
							
						}
						
						if (linkHasInformationSeekingSupport(deletedLink) ||
								linkHasSolutionAssessmentSupport(deletedLink, LinkEvidence.INCORRECT))
										{
											numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
											checkEQEWhereFirstEditHasReadSupportAndEditsCorrespondEffectiveness(secondEditAction);
										}
					}
				}
			}
		}
		
		
	}

	/**
	 * Four-way split of patterns meeting all three conditions.
	 */
	private void checkEQEWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespondEffectiveness(
			Action secondEditAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(secondEditAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond++;
		}
		
	}

	/**
	 * Four-way split of corresponding patterns whose first edit has support.
	 */
	private void checkEQEWhereFirstEditHasReadSupportAndEditsCorrespondEffectiveness(
			Action secondEditAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(secondEditAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond++;
		}
	}

	/**
	 * Four-way split of corresponding patterns where the quiz supports the second edit.
	 */
	private void checkEQEWithCorrespondingEditsAndQuizSupportsSecondEditEffectiveness(
			Action secondEditAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(secondEditAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit++;
		}
		
	}

	/**
	 * Four-way split of all corresponding patterns.
	 */
	private void checkEQEWithCorrespondingEditsEffectiveness(
			Action secondEditAction) {
		boolean firstEditCorrect = checkEditEffectiveness(firstEditAction);
		
		boolean secondEditCorrect = checkEditEffectiveness(secondEditAction);
		
		if (!firstEditCorrect && !secondEditCorrect) {
			numDecreaseDecreaseEQEsWithCorrespondingEdits++;
		}
		else if (!firstEditCorrect && secondEditCorrect) {
			numDecreaseIncreaseEQEsWithCorrespondingEdits++;
		}
		else if (firstEditCorrect && !secondEditCorrect) {
			numIncreaseDecreaseEQEsWithCorrespondingEdits++;
		}
		else if (firstEditCorrect && secondEditCorrect) {
			numIncreaseIncreaseEQEsWithCorrespondingEdits++;
		}
	}
	
	/**
	 * Builds one row of 41 strings: the user id, then eight groups of five counts in the same
	 * order as getHeader; any change to one must be mirrored in the other.
	 */
	public String[] getOutput() {
		List<String> values = Lists.newArrayList();
		
		values.add(userId);
		
		values.add(Integer.toString(numEQEs));
		values.add(Integer.toString(numDecreaseDecreaseEQEs));
		values.add(Integer.toString(numDecreaseIncreaseEQEs));
		values.add(Integer.toString(numIncreaseDecreaseEQEs));
		values.add(Integer.toString(numIncreaseIncreaseEQEs));
		
		values.add(Integer.toString(numEQEsWithCorrespondingEdits));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWithCorrespondingEdits));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWithCorrespondingEdits));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWithCorrespondingEdits));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWithCorrespondingEdits));
		
		values.add(Integer.toString(numEQEsWhereQuizSupportsSecondEdit));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWhereQuizSupportsSecondEdit));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWhereQuizSupportsSecondEdit));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWhereQuizSupportsSecondEdit));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWhereQuizSupportsSecondEdit));
		
		values.add(Integer.toString(numEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWithCorrespondingEditsAndQuizSupportsSecondEdit));
		
		values.add(Integer.toString(numEQEsWhereFirstEditHasReadSupport));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWhereFirstEditHasReadSupport));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWhereFirstEditHasReadSupport));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWhereFirstEditHasReadSupport));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWhereFirstEditHasReadSupport));
		
		values.add(Integer.toString(numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupport));
		
		values.add(Integer.toString(numEQEsWhereFirstEditHasReadSupportAndEditsCorrespond));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndEditsCorrespond));
		
		values.add(Integer.toString(numEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond));
		values.add(Integer.toString(numDecreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond));
		values.add(Integer.toString(numDecreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond));
		values.add(Integer.toString(numIncreaseDecreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond));
		values.add(Integer.toString(numIncreaseIncreaseEQEsWhereFirstEditHasReadSupportAndSecondEditHasQuizSupportAndEditsCorrespond));
		
		return values.toArray(new String[0]);
	}

	/**
	 * Static, so a header row can be written before any instance exists; its 41 labels line up
	 * column for column with getOutput.
	 */
	public static String[] getHeader() {
		List<String> headerValues = Lists.newArrayList();
		
		headerValues.add("user id");
		
		headerValues.add("num EQEs");
		headerValues.add("num decrease-decrease EQEs");
		headerValues.add("num decrease-increase EQEs");
		headerValues.add("num increase-decrease EQEs");
		headerValues.add("num increase-increase EQEs");

		headerValues.add("num EQEs with Corresponding Edits");
		headerValues.add("num decrease-decrease EQEs with Corresponding Edits");
		headerValues.add("num decrease-increase EQEs with Corresponding Edits");
		headerValues.add("num increase-decrease EQEs with Corresponding Edits");
		headerValues.add("num increase-increase EQEs with Corresponding Edits");
		
		headerValues.add("num EQEs where quiz supports second edit");
		headerValues.add("num decrease-decrease EQEs where quiz supports second edit");
		headerValues.add("num decrease-increase EQEs where quiz supports second edit");
		headerValues.add("num increase-decrease EQEs where quiz supports second edit");
		headerValues.add("num increase-increase EQEs where quiz supports second edit");
		
		headerValues.add("num EQEs with Corresponding Edits and quiz supports second edit");
		headerValues.add("num decrease-decrease EQEs with Corresponding Edits and quiz supports second edit");
		headerValues.add("num decrease-increase EQEs with Corresponding Edits and quiz supports second edit");
		headerValues.add("num increase-decrease EQEs with Corresponding Edits and quiz supports second edit");
		headerValues.add("num increase-increase EQEs with Corresponding Edits and quiz supports second edit");
		
		headerValues.add("num EQEs where first edit has read support");
		headerValues.add("num decrease-decrease EQEs where first edit has read support");
		headerValues.add("num decrease-increase EQEs where first edit has read support");
		headerValues.add("num increase-decrease EQEs where first edit has read support");
		headerValues.add("num increase-increase EQEs where first edit has read support");
		
		headerValues.add("num EQEs where first edit has read support and second edit has quiz support");
		headerValues.add("num decrease-decrease EQEs where first edit has read support and second edit has quiz support");
		headerValues.add("num decrease-increase EQEs where first edit has read support and second edit has quiz support");
		headerValues.add("num increase-decrease EQEs where first edit has read support and second edit has quiz support");
		headerValues.add("num increase-increase EQEs where first edit has read support and second edit has quiz support");
		
		headerValues.add("num EQEs where first edit has read support and edits correspond");
		headerValues.add("num decrease-decrease EQEs where first edit has read support and edits correspond");
		headerValues.add("num decrease-increase EQEs where first edit has read support and edits correspond");
		headerValues.add("num increase-decrease EQEs where first edit has read support and edits correspond");
		headerValues.add("num increase-increase EQEs where first edit has read support and edits correspond");
		
		headerValues.add("num EQEs where first edit has read support and second edit has quiz support and edits correspond");
		headerValues.add("num decrease-decrease EQEs where first edit has read support and second edit has quiz support and edits correspond");
		headerValues.add("num decrease-increase EQEs where first edit has read support and second edit has quiz support and edits correspond");
		headerValues.add("num increase-decrease EQEs where first edit has read support and second edit has quiz support and edits correspond");
		headerValues.add("num increase-increase EQEs where first edit has read support and second edit has quiz support and edits correspond");
		
		return headerValues.toArray(new String[0]);
	}
	
	/**
	 * One read record: the endpoint entities a read or resources switch touched, with its
	 * timestamp.
	 */
	public static class InformationSeekingSupport 
	{
		private final long timestamp;
		private final Set<Entity> supportedEntities;

		public InformationSeekingSupport(long timestamp, Set<Entity> supportedEntities) {
			this.timestamp = timestamp;
			// ImmutableSet.copyOf takes a snapshot, so later changes to the caller's set do not
			// alter the record; it throws NullPointerException on a null set or a null element.
			this.supportedEntities = ImmutableSet.copyOf(supportedEntities);
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Returns an immutable set, so callers cannot change the record through it.
		 */
		public Set<Entity> getSupportedEntities() {
			return ImmutableSet.copyOf(supportedEntities);
		}

	}
	
	/**
	 * One assessment record: the link evidence generated by a quiz, explanation, question
	 * evaluation or quiz question selection.
	 */
	public static class SolutionAssessmentSupport 
	{
		private final long timestamp;
		private final Map<CausalLink, LinkEvidence> evidence;

		public SolutionAssessmentSupport(long timestamp, Map<CausalLink, LinkEvidence> evidence) {
			this.timestamp = timestamp;
			// The map is kept as given, with no copy, so changes made to it elsewhere show up in
			// later support checks.
			this.evidence = evidence;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public Map<CausalLink, LinkEvidence> getEvidence() {
			return evidence;
		}

	}
}
