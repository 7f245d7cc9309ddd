/*
 * Keeps a running history of assessment actions (quiz taken, quiz question selected, question
 * evaluation, explanation) together with the link evidence each one generated. For every link the
 * user marks as correct, it looks back through that history for matching correct evidence within
 * the time window. The result is written to the item as MDA_Support, MDA_Support_Num and the set
 * of supporting actions. History entries are only appended in arrival order, and a shutdown action
 * empties the history, so entries from before a shutdown never support later links.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditConfidence;
import org.ellatec.bettysbrain.util.action.ActionExplanation;
import org.ellatec.bettysbrain.util.action.ActionQuestionEval;
import org.ellatec.bettysbrain.util.action.ActionQuizQuestionSelected;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.bettysbrain.util.action.ActionShutdown;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.data.Item;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Scans through the events and considers a progress recording close to a
 * solution assessment support if it happens within 5 minutes.
 */
public class ProgressRecordingSupportComponent {

	/**
	 * The recording action is considered to be supported if the preceding
	 * support happen up to 5 minutes earlier than the recording action.
	 */
	public static long TIME_WINDOW_MS = 5 * 60 * 1000;

	/**
	 * Maintains the history of actions with generated evidence; cleared on
	 * shutdown.
	 */
	private List<SolutionAssessmentSupport> solutionAssessmentSupport = Lists
			.newArrayList();

	/**
	 * Updates the trace for each item. Look for support only for the correct
	 * recorded links.
	 */
	public void processItem(Item item) throws ELLATECException {
		if (item.getMetadata().getObj("action") instanceof Action) {
			Action action = (Action) item.getMetadata().getObj("action");
			// The offset is compared against TIME_WINDOW_MS, so it is taken as milliseconds; it is
			// read as an int and widened to long.
			long actionTimestampMs = item.getMetadata()
					.getInt("timestamp_offset");
			// Only a confidence edit reads the history, each of the four assessment types appends
			// one entry, and any other action is ignored.
			if (ActionCausalLinkEditConfidence.class.isInstance(action)) {
				processLinkEditConfidence(item,
						(ActionCausalLinkEditConfidence) action,
						actionTimestampMs);
			} else if (ActionExplanation.class.isInstance(action)) {
				processExplanation((ActionExplanation) action, actionTimestampMs);
			} else if (ActionQuestionEval.class.isInstance(action)) {
				processQuestionEval((ActionQuestionEval) action,
						actionTimestampMs);
			} else if (ActionQuizQuestionSelected.class.isInstance(action)) {
				processQuizQuestionSelected((ActionQuizQuestionSelected) action,
						actionTimestampMs);
			} else if (ActionQuizTaken.class.isInstance(action)) {
				processQuizTaken((ActionQuizTaken) action, actionTimestampMs);
			} else if (ActionShutdown.class.isInstance(action)) {
				solutionAssessmentSupport.clear();
			}
		}
	}

	private void processLinkEditConfidence(Item item,
			ActionCausalLinkEditConfidence action, long actionTimestampMs)
			throws ELLATECException {
		LinkConfidence confidence = LinkConfidence
				.fromString(action.getLink().getAnnotations().get(
						LinkConfidence.PROPERTY_NAME));

		// A link with any other confidence leaves the item untouched by this component.
		if (confidence == LinkConfidence.CORRECT) {
			ActionSet supportingActions = getSolutionAssessmentSupportingActions(
					action.getLink(), LinkEvidence.CORRECT, actionTimestampMs);
			if (!supportingActions.actions.isEmpty()) {
				// Supported
				item.getMetadata().put("MDA_Support",
						MDAModule.Support.SUPPORTED);
				item.getMetadata().put("MDA_Support_Num",
						1);
			} else {
				item.getMetadata().put("MDA_Support",
						MDAModule.Support.NOT_SUPPORTED);
				item.getMetadata().put("MDA_Support_Num",
						0);
			}
			// The ActionSet is stored even when it is empty, so every correct-marked link carries
			// one.
			item.getMetadata().put(
					"MDA_Supporting_Actions",
					supportingActions);
		}
	}

	private ActionSet getSolutionAssessmentSupportingActions(
			CausalLink testLink, LinkEvidence evidence, long actionTimestampMs) {
		ActionSet supportingActions = new ActionSet();
		for (SolutionAssessmentSupport support : solutionAssessmentSupport) {
			// The check has only an upper bound. Example: an entry at 60,000 ms and a link marked
			// at 359,999 ms differ by 299,999, which is under 300,000, so the link is supported;
			// at 360,000 ms the difference is exactly five minutes and is excluded. An entry
			// stamped later than the current action gives a negative difference and also counts.
			if (actionTimestampMs - support.getTimestamp() < TIME_WINDOW_MS) {
				for (CausalLink supportedLink : support.getEvidence().keySet()) {
					// Links are matched by source name, target name and sign rather than by object
					// identity.
					if (supportedLink.hasSameSourceNameTargetNameSignAs(testLink)) {
						// Only evidence equal to the requested value counts; the caller always
						// asks for CORRECT.
						if (support.getEvidence().get(supportedLink) == evidence) {
							// One action can be added more than once if its evidence map holds
							// several keys matching the link.
							supportingActions.actions.add(support.getAction());
						}
					}
				}
			}
		}

		return supportingActions;
	}

	/**
	 * This and the next three handlers are identical apart from the action type; each records the
	 * action, its timestamp and the map returned by getGeneratedEvidence.
	 */
	private void processQuizTaken(ActionQuizTaken action, long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(action,
				actionTimestampMs, action.getGeneratedEvidence()));
	}

	private void processQuizQuestionSelected(ActionQuizQuestionSelected action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(action,
				actionTimestampMs, action.getGeneratedEvidence()));
	}

	private void processQuestionEval(ActionQuestionEval action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(action,
				actionTimestampMs, action.getGeneratedEvidence()));
	}

	private void processExplanation(ActionExplanation action,
			long actionTimestampMs) {
		solutionAssessmentSupport.add(new SolutionAssessmentSupport(action,
				actionTimestampMs, action.getGeneratedEvidence()));
	}

	/**
	 * Holds one history entry. The evidence map is kept as given, so later changes to that map
	 * show up here.
	 */
	public static class SolutionAssessmentSupport {

		private final Action action;

		private final long timestamp;

		private final Map<CausalLink, LinkEvidence> evidence;

		public SolutionAssessmentSupport(Action action, long timestamp,
				Map<CausalLink, LinkEvidence> evidence) {
			super();
			this.action = action;
			this.timestamp = timestamp;
			this.evidence = evidence;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public Map<CausalLink, LinkEvidence> getEvidence() {
			return evidence;
		}

		public Action getAction() {
			return action;
		}
	}
}
