/*
 * Labels each map-editing action as effective or not by whether it moves the map toward correct
 * links, and writes the verdict into the item's own metadata. processItem dispatches on the action
 * stored under "action" to one handler per edit type. Each handler writes an Effectiveness under
 * "MDA_Effective" and, except for NOT_APPLICABLE, writes 1 or 0 under "MDA_Effective_Num". The
 * class holds no state, so items can be processed in any order.
 */
package org.ellatec.app.module.mda;

import org.ellatec.app.module.mda.MDAModule.Effectiveness;
import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkAdd;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkDelete;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditSign;
import org.ellatec.bettysbrain.util.action.ActionConceptDelete;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.data.Item;
import org.ellatec.datatools.utils.ELLATECException;

public class SolutionConstructionEffectivenessComponent {
	public void processItem(Item item) throws ELLATECException {
		// Items without an Action under "action" are left untouched, as are actions of any other
		// type.
		if (item.getMetadata().getObj("action") instanceof Action) {
			Action action = (Action) item.getMetadata().getObj("action");

			if (ActionCausalLinkAdd.class.isInstance(action)) {
				processLinkAdd(item, (ActionCausalLinkAdd) action);
			} else if (ActionCausalLinkDelete.class.isInstance(action)) {
				processLinkDelete(item,(ActionCausalLinkDelete) action);
			} else if (ActionCausalLinkEditSign.class.isInstance(action)) {
				processLinkEdit(item, (ActionCausalLinkEditSign) action);
			} else if (ActionConceptDelete.class.isInstance(action)) {
				processConceptDelete(item,(ActionConceptDelete) action);
			}
		}
	}

	/**
	 * Scores the removed links together: each non-CORRECT link counts +1 and each CORRECT one
	 * counts -1. Deleting 2 incorrect links and 1 correct link gives +1, so the result is
	 * EFFECTIVE. A tie gets NOT_APPLICABLE with no numeric value, and a concept with no links gets
	 * no label.
	 */
	private void processConceptDelete(Item item, ActionConceptDelete action) throws ELLATECException {
		if (action.getDeletedCausalLinks().size() > 0) {

			int netChange = 0;
			for (CausalLink link : action.getDeletedCausalLinks()) {
				if (link.getCategory().equals(CausalLinkCategory.CORRECT)) {
					netChange--;
				} else {
					netChange++;
				}
			}

			if (netChange > 0) {
				item.getMetadata().put("MDA_Effective", Effectiveness.EFFECTIVE);
				item.getMetadata().put("MDA_Effective_Num", 1);
			} else if (netChange == 0) {
				item.getMetadata().put("MDA_Effective", Effectiveness.NOT_APPLICABLE);
			} else if (netChange < 0) {
				item.getMetadata().put("MDA_Effective", Effectiveness.INEFFECTIVE);
				item.getMetadata().put("MDA_Effective_Num", 0);
			}
		}
	}

	/**
	 * Changing the sign of a correct link is checked first and is always INEFFECTIVE. Otherwise
	 * the edit is EFFECTIVE only if the new link is CORRECT, and NOT_APPLICABLE with no numeric
	 * value when it is not.
	 */
	private void processLinkEdit(Item item, ActionCausalLinkEditSign action) throws ELLATECException {

		if (action.oldLinkWasCorrect()) {
			item.getMetadata().put("MDA_Effective", Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 0);
		} else if (action.getResultingLink().getCategory() == CausalLinkCategory.CORRECT) {
			item.getMetadata().put("MDA_Effective", Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 1);
		} else {
			item.getMetadata().put("MDA_Effective", Effectiveness.NOT_APPLICABLE);
		}
	}

	/**
	 * Removing a CORRECT link undoes progress; removing a link of any other category counts as
	 * effective.
	 */
	private void processLinkDelete(Item item, ActionCausalLinkDelete action) throws ELLATECException {
		if (action.getDeletedLink().getCategory() == CausalLinkCategory.CORRECT) {
			item.getMetadata().put("MDA_Effective", Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 0);
		} else {
			item.getMetadata().put("MDA_Effective", Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 1);
		}
	}

	/**
	 * The mirror of processLinkDelete: only adding a CORRECT link is effective.
	 */
	private void processLinkAdd(Item item, ActionCausalLinkAdd action) throws ELLATECException {
		if (action.getAddedLink().getCategory() == CausalLinkCategory.CORRECT) {
			item.getMetadata().put("MDA_Effective", Effectiveness.EFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 1);
		} else {
			
			item.getMetadata().put("MDA_Effective", Effectiveness.INEFFECTIVE);
			item.getMetadata().put("MDA_Effective_Num", 0);
		}
	}

}
