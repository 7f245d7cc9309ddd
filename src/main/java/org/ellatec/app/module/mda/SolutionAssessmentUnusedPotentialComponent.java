/*
 * Measures, for one user, how often the information gained from explanations, question
 * evaluations, quizzes and quiz question selections is acted on by a matching map edit soon
 * afterwards. processEvent sends each event's action to a handler. Information-producing actions
 * raise their totals, and also their generating-info counts when they yield evidence; each is then
 * appended to a shared list of timestamped supports, each holding an evidence map. Map edits call
 * removeUnusedPotential, which scans that list for recent evidence that agrees with the edit and
 * raises the followed-up-on count for the type of the action that produced it. A shutdown action
 * empties the list while the counters keep growing, and getOutput and getHeader return parallel
 * column arrays.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import org.ellatec.app.module.mda.SolutionConstructionSupportComponent.SolutionAssessmentSupport;
import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionActivitySwitch;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkAdd;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkDelete;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditConfidence;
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
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.data.Event;
import org.ellatec.data.Item;

public class SolutionAssessmentUnusedPotentialComponent {

	/**
	 * Window for matching follow-ups: 300000 ms is 5 minutes, so evidence recorded at t=0 can
	 * still be credited by an edit at t=300000 but not by one at t=300001. The field is public,
	 * static and non-final, so a change to it applies to every instance.
	 */
	public static long TIME_WINDOW_MS = 300000;

	private String userId;
	/**
	 * Each information source has three counters: total actions, actions whose generated evidence
	 * was non-empty, and follow-ups credited by removeUnusedPotential. The last two feed
	 * getUnusedPotentialRate, and none of them are reset on shutdown.
	 */
	private int numQuestionEvals = 0;
	private int numQuestionEvalsGeneratingInfo = 0; 
	private int numQuestionEvalsFollowedUpOn = 0;

	private int numExplanations = 0; 
	private int numExplanationsGeneratingInfo = 0; 
	private int numExplanationsFollowedUpOn = 0;

	private int numQuizzes = 0; 
	private int numQuizzesGeneratingInfo = 0; 
	private int numQuizzesFollowedUpOn = 0;

	private int numQuizQuestionSelections = 0; 
	private int numQuizQuestionSelectionsGeneratingInfo = 0; 
	private int numQuizQuestionSelectionsFollowedUpOn = 0;

	/**
	 * Supports in arrival order, each holding the action's timestamp, its evidence map and the
	 * action itself. Edit, long-read and resources-switch entries carry an empty map, so they can
	 * never match in removeUnusedPotential.
	 */
	private List<SolutionAssessmentSupport> solutionAssessmentSupport = Lists.newArrayList();

	public SolutionAssessmentUnusedPotentialComponent(String userId) {
		this.userId = userId;
	}

	/**
	 * Only the first item of the event is read; it must hold an Action under "action" and a
	 * timestamp_offset.
	 */
	public void processEvent(Event event) { 

		List<Item> items = event.getItems();
		Action action = (Action) items.get(0).getMetadata().getObj("action");

		long actionTimestampMs = items.get(0).getMetadata().getInt("timestamp_offset");
		// time_to_next may be absent; the length then stays 0, so such a read or resources switch
		// is never recorded.
		long actionLengthMs = 0;
		if (items.get(0).getMetadata().getInt("time_to_next") != null) {
			actionLengthMs = items.get(0).getMetadata().getInt("time_to_next");
		}
		
		if (ActionActivitySwitch.class.isInstance(action)) {
			processActionActivitySwitch((ActionActivitySwitch) action,actionTimestampMs,actionLengthMs);
		} else if (ActionCausalLinkAdd.class.isInstance(action)) {
			processLinkAddAction((ActionCausalLinkAdd) action,actionTimestampMs);
		} else if (ActionCausalLinkDelete.class.isInstance(action)) {
			processLinkDeleteAction((ActionCausalLinkDelete) action,actionTimestampMs);
		} else if (ActionCausalLinkEditSign.class.isInstance(action)) {
			processLinkEditSign((ActionCausalLinkEditSign) action,actionTimestampMs);
		} else if (ActionConceptDelete.class.isInstance(action)) {
			processConceptDelete((ActionConceptDelete) action,actionTimestampMs);
		} else if (ActionExplanation.class.isInstance(action)) {
			processExplanation((ActionExplanation) action,actionTimestampMs);
		} else if (ActionQuestionEval.class.isInstance(action)) {
			processQuestionEval((ActionQuestionEval) action,actionTimestampMs);
		} else if (ActionQuizQuestionSelected.class.isInstance(action)) {
			processQuizQuestionSelection((ActionQuizQuestionSelected) action,actionTimestampMs);
		} else if (ActionQuizTaken.class.isInstance(action)) {
			processQuizTaken((ActionQuizTaken) action,actionTimestampMs);
		} else if (ActionRead.class.isInstance(action)) {
			processActionRead((ActionRead) action,actionTimestampMs,actionLengthMs);
		}

		// This check runs independently of the chain above, so an action that matched one of those
		// types is still tested here.
		if (ActionCausalLinkEditConfidence.class.isInstance(action)) {
			processLinkEditConfidence((ActionCausalLinkEditConfidence) action,actionTimestampMs);
		} else if (ActionShutdown.class.isInstance(action)) {
			solutionAssessmentSupport.clear(); // Array list gets cleared at the end of each session
		}
	}

	/**
	 * Stores the quiz's applicable evidence, not its generated evidence, as the map that later
	 * edits are matched against. The generating-info count still depends on the generated evidence
	 * being non-empty.
	 */
	private void processQuizTaken(ActionQuizTaken action, long actionTimestampMs) {
		numQuizzes++;

		if (action.getGeneratedEvidence().size() > 0) {
			numQuizzesGeneratingInfo++;
		}

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,action.getApplicableEvidence(),action));			
	}

	/**
	 * Follows the same pattern as processQuizTaken: applicable evidence is stored for matching,
	 * and generated evidence decides the generating-info count.
	 */
	private void processQuizQuestionSelection(ActionQuizQuestionSelected action, long actionTimestampMs) {
		numQuizQuestionSelections++;

		if (action.getGeneratedEvidence().size() > 0) {
			numQuizQuestionSelectionsGeneratingInfo++;
		}

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,action.getApplicableEvidence(),action));			
	}

	/**
	 * Explanations store the evidence they generated, so an explanation with none adds a support
	 * that can never be credited.
	 */
	private void processExplanation(ActionExplanation action, long actionTimestampMs) {
		numExplanations++;

		if (action.getGeneratedEvidence().size() > 0) {
			numExplanationsGeneratingInfo++;
		}

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,action.getGeneratedEvidence(),action));			
	}

	/**
	 * Same as processExplanation, but feeding the question-eval counters.
	 */
	private void processQuestionEval(ActionQuestionEval action, long actionTimestampMs) {
		numQuestionEvals++;

		if (action.getGeneratedEvidence().size() > 0) {
			numQuestionEvalsGeneratingInfo++;
		}

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,action.getGeneratedEvidence(),action));			
	}

	/**
	 * Each link removed with the concept is tested as a deletion against INCORRECT evidence. Any
	 * support within the window whose evidence marked one of those links incorrect is credited.
	 */
	private void processConceptDelete(ActionConceptDelete action, long actionTimestampMs) {

		if (action.getDeletedCausalLinks().size() > 0) {
			for (CausalLink link : action.getDeletedCausalLinks()) {
				removeUnusedPotential(link,LinkEvidence.INCORRECT,actionTimestampMs);
			}
		}

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));			
	}

	private void processLinkEditSign(ActionCausalLinkEditSign action, long actionTimestampMs) {
		// The new sign is tested against CORRECT evidence. For example, a quiz in the last 5
		// minutes that showed A->B with the new sign as correct is credited.
		removeUnusedPotential(action.getResultingLink(),LinkEvidence.CORRECT,actionTimestampMs);

		// Also check the link with the old sign
		CausalLink oldLink = new CausalLink(
				action.getResultingLink().getSource(),
				action.getResultingLink().getTarget(),
				action.getResultingLink().getSign().invert(),
				CausalLinkCategory.OTHER);
		// The old sign is tested against INCORRECT evidence, so evidence that had flagged the
		// previous sign as wrong also counts as followed up. The category OTHER is only a filler,
		// since this link is used only in the hasSameSourceNameTargetNameSignAs comparison.
		removeUnusedPotential(oldLink,LinkEvidence.INCORRECT,actionTimestampMs);

		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
	}

	/**
	 * Deleting a link follows up on evidence that called that link incorrect.
	 */
	private void processLinkDeleteAction(ActionCausalLinkDelete action, long actionTimestampMs) {
		removeUnusedPotential(action.getDeletedLink(),LinkEvidence.INCORRECT,actionTimestampMs);
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
	}

	/**
	 * Adding a link follows up on evidence that called that link correct.
	 */
	private void processLinkAddAction(ActionCausalLinkAdd action, long actionTimestampMs) {
		removeUnusedPotential(action.getAddedLink(),LinkEvidence.CORRECT,actionTimestampMs);
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
	}

	/**
	 * A read counts as a support only when it lasted over 5000 ms (5 seconds). A 3000 ms read, or
	 * one without time_to_next, is dropped.
	 */
	private void processActionRead(ActionRead action, long actionTimestampMs, long actionLengthMs) { 	
		if (actionLengthMs > 5000) {
			solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
		}
	}

	/**
	 * Only switches into the "resources" activity that last over 5 seconds are recorded, in the
	 * same way as long reads.
	 */
	private void processActionActivitySwitch(ActionActivitySwitch action, long actionTimestampMs, long actionLengthMs) { 	
		if (action.getNewActivityName().equals("resources") && actionLengthMs > 5000) {
			solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
		}
	}

	/**
	 * The confidence comes from the link's annotation under LinkConfidence.PROPERTY_NAME. Only a
	 * CORRECT marking tests CORRECT evidence and records a support; any other value leaves the
	 * state unchanged.
	 */
	private void processLinkEditConfidence(ActionCausalLinkEditConfidence action, long actionTimestampMs) {

		LinkConfidence confidence =  LinkConfidence.fromString(action.getLink().getAnnotations().get(LinkConfidence.PROPERTY_NAME));

		if (confidence == LinkConfidence.CORRECT) {
			removeUnusedPotential(action.getLink(),LinkEvidence.CORRECT,actionTimestampMs);
			solutionAssessmentSupport.add(new SolutionAssessmentSupport(actionTimestampMs,new HashMap<CausalLink,LinkEvidence>(),action));
		}		
	}

	/**
	 * Scans every recorded support, including ones stamped later than actionTimestampMs, since
	 * their negative age also passes the window test. A support is credited when one of its
	 * evidence entries matches testLink by source name, target name and sign and has the same
	 * evidence kind. For example, a question eval at t=0 marking A->B CORRECT, followed by adding
	 * A->B at t=120000, raises numQuestionEvalsFollowedUpOn.
	 */
	private void removeUnusedPotential(CausalLink testLink, LinkEvidence evidence, long actionTimestampMs) {

		for (int i = 0; i < solutionAssessmentSupport.size(); i++) {
			SolutionAssessmentSupport support = solutionAssessmentSupport.get(i);

			if ((actionTimestampMs - support.getTimestamp()) <= TIME_WINDOW_MS) {

				for (CausalLink supportedLink : support.getEvidence().keySet()) {
					if (supportedLink.hasSameSourceNameTargetNameSignAs(testLink) && (support.getEvidence().get(supportedLink) == evidence) ) {
						support.removeAllEvidence();

						Action action = support.getAction();

						// Only the four information-producing action types have follow-up
						// counters.
						if (ActionExplanation.class.isInstance(action)) {
							numExplanationsFollowedUpOn++;
						} else if (ActionQuestionEval.class.isInstance(action)) {
							numQuestionEvalsFollowedUpOn++;
						} else if (ActionQuizQuestionSelected.class.isInstance(action)) {
							numQuizQuestionSelectionsFollowedUpOn++;
						} else if (ActionQuizTaken.class.isInstance(action)) {
							numQuizzesFollowedUpOn++;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns follow-ups divided by generating-info actions; for example, 3 follow-ups over 4
	 * generating actions gives 0.75. A result of -1 marks the case where no action has produced
	 * evidence, which is distinct from a real rate of 0.
	 */
	public double getUnusedPotentialRate() {
		double numerator = numExplanationsFollowedUpOn + 
				numQuestionEvalsFollowedUpOn + 
				numQuizQuestionSelectionsFollowedUpOn + 
				numQuizzesFollowedUpOn;
		
		double denominator = numExplanationsGeneratingInfo + 
				numQuestionEvalsGeneratingInfo + 
				numQuizQuestionSelectionsGeneratingInfo + 
				numQuizzesGeneratingInfo;
		
		if (denominator == 0) {
			return -1;
		} else {
			return numerator/denominator;
		}
	}

	/**
	 * Column order must match getHeader: the user id, then the total, generating-info and
	 * followed-up-on counts for question evals, explanations, quizzes and quiz question
	 * selections.
	 */
	public String[] getOutput() {
		List<String> values = Lists.newArrayList();

		values.add(userId);
		values.add(Integer.toString(numQuestionEvals));
		values.add(Integer.toString(numQuestionEvalsGeneratingInfo));
		values.add(Integer.toString(numQuestionEvalsFollowedUpOn));
		values.add(Integer.toString(numExplanations));
		values.add(Integer.toString(numExplanationsGeneratingInfo));
		values.add(Integer.toString(numExplanationsFollowedUpOn));
		values.add(Integer.toString(numQuizzes));
		values.add(Integer.toString(numQuizzesGeneratingInfo));
		values.add(Integer.toString(numQuizzesFollowedUpOn));
		values.add(Integer.toString(numQuizQuestionSelections));
		values.add(Integer.toString(numQuizQuestionSelectionsGeneratingInfo));
		values.add(Integer.toString(numQuizQuestionSelectionsFollowedUpOn));

		return values.toArray(new String[0]);
	}

	/**
	 * Header for getOutput; both lists hold 13 entries and must be changed together.
	 */
	public static String[] getHeader() {
		List<String> headerValues = Lists.newArrayList();

		headerValues.add("user id");
		headerValues.add("num question evals");
		headerValues.add("num question evals generating info");
		headerValues.add("num question evals followed up on");
		headerValues.add("num explanations");
		headerValues.add("num explanations generating info");
		headerValues.add("num explanations followed up on");
		headerValues.add("num quizzes");
		headerValues.add("num quizzes generating info");
		headerValues.add("num quizzes followed up on");
		headerValues.add("num quiz question selections");
		headerValues.add("num quiz question selections generating info");
		headerValues.add("num quiz question selections followed up on");

		return headerValues.toArray(new String[0]);
	}
}
