/*
 * Marks each assessment action item as effective or ineffective according to whether the action
 * generated any link evidence. Four action types are handled: question evaluation, explanation,
 * quiz question selection and quiz taken. Each goes through its own identical private method,
 * which writes MDA_Effective and MDA_Effective_Num (1 or 0). Items with any other action, or with
 * no action, are left unchanged.
 */
package org.ellatec.app.module.mda;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionExplanation;
import org.ellatec.bettysbrain.util.action.ActionQuestionEval;
import org.ellatec.bettysbrain.util.action.ActionQuizQuestionSelected;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.data.Item;
import org.ellatec.datatools.utils.ELLATECException;

public class SolutionAssessmentEffectivenessComponent {

	/**
	 * Effectiveness is defined by the presence of generated evidence.
	 */
	public void processItem(Item item) throws ELLATECException {
		// instanceof is false for null, so an item without an action is skipped.
		if (item.getMetadata().getObj("action") instanceof Action) {
			Action action = (Action) item.getMetadata().getObj("action");
			if (ActionQuestionEval.class.isInstance(action)) {
				processQuestionEval(item, (ActionQuestionEval) action);
			} else if (ActionExplanation.class.isInstance(action)) {
				processExplanation(item, (ActionExplanation) action);
			} else if (ActionQuizQuestionSelected.class.isInstance(action)) {
				processQuizQuestionSelection(item,
						(ActionQuizQuestionSelected) action);
			} else if (ActionQuizTaken.class.isInstance(action)) {
				processQuizTaken(item, (ActionQuizTaken) action);
			}
		}
	}

	private void processQuizTaken(Item item, ActionQuizTaken action)
			throws ELLATECException {
		// An empty evidence map counts as ineffective. For example, a quiz that produced evidence
		// for two links gets EFFECTIVE and 1. The returned map must be non-null, since size() is
		// called on it.
		if (action.getGeneratedEvidence().size() > 0) {
			// Effective
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					1);
		} else {
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					0);
		}
	}

	private void processQuizQuestionSelection(Item item,
			ActionQuizQuestionSelected action) throws ELLATECException {
		// Same rule as for a taken quiz: effective only when the selected question generated at
		// least one piece of evidence.
		if (action.getGeneratedEvidence().size() > 0) {
			// Effective
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					1);
		} else {
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					0);
		}
	}

	private void processExplanation(Item item, ActionExplanation action)
			throws ELLATECException {
		// Same rule: effective only when the explanation generated at least one piece of evidence.
		if (action.getGeneratedEvidence().size() > 0) {
			// Effective
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					1);
		} else {
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					0);
		}
	}

	private void processQuestionEval(Item item, ActionQuestionEval action)
			throws ELLATECException {
		// Same rule: effective only when the evaluation generated at least one piece of evidence.
		if (action.getGeneratedEvidence().size() > 0) {
			// Effective
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					1);
		} else {
			item.getMetadata().put("MDA_Effective",
					MDAModule.Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num",
					0);
		}
	}
}
