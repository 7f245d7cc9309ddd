/*
 * Labels confidence-edit actions with whether marking a link as correct was effective, by writing
 * into the item's metadata. Only items whose "action" metadata is an
 * ActionCausalLinkEditConfidence are touched. The link's confidence annotation is parsed, and when
 * it is CORRECT, the label follows whether the link's own category is CORRECT.
 */
package org.ellatec.app.module.mda;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionCausalLinkEditConfidence;
import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.data.Item;
import org.ellatec.datatools.utils.ELLATECException;

public class ProgressRecordingEffectivenessComponent {

	public void processItem(Item item) throws ELLATECException {
		// instanceof is false for null, so items without an action are skipped.
		if (item.getMetadata().getObj("action") instanceof Action) {
			Action action = (Action) item.getMetadata().getObj("action");
			if (ActionCausalLinkEditConfidence.class.isInstance(action)) {
				ActionCausalLinkEditConfidence confidenceAction = (ActionCausalLinkEditConfidence) action;
				LinkConfidence confidence = LinkConfidence
						.fromString(((ActionCausalLinkEditConfidence) action)
								.getLink().getAnnotations().get(
										LinkConfidence.PROPERTY_NAME));

				// Any other confidence gets NOT_APPLICABLE and no MDA_Effective_Num entry, so the
				// numeric field exists only for links marked correct.
				if (confidence == LinkConfidence.CORRECT) {
					if (confidenceAction.getLink().getCategory() == CausalLinkCategory.CORRECT) {
						item.getMetadata().put(
								"MDA_Effective",
								MDAModule.Effectiveness.EFFECTIVE);
						item.getMetadata().put(
								"MDA_Effective_Num", 1);
					} else {
						item.getMetadata().put(
								"MDA_Effective",
								MDAModule.Effectiveness.INEFFECTIVE);
						item.getMetadata().put(
								"MDA_Effective_Num", 0);
					}
				} else {
					item.getMetadata().put(
							"MDA_Effective",
							MDAModule.Effectiveness.NOT_APPLICABLE);
				}
			}
		}
	}

}
