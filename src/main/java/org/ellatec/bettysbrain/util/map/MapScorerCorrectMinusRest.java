/*
 * Scores a causal map as its correct links minus its shortcut, wrong-effect, shortcut-wrong-effect
 * and other links; uncategorized links add nothing.
 */
package org.ellatec.bettysbrain.util.map;

import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.CausalMap;

public class MapScorerCorrectMinusRest extends MapScorer {

	@Override
	public int score(CausalMap map) {
		int total = 0;
		total += map.getLinksInCategory(CausalLinkCategory.CORRECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.SHORTCUT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.WRONG_EFFECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.SHORTCUT_WRONG_EFFECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.OTHER).size();
		
		// For example, 5 correct, 2 shortcut and 1 other link give 2.
		return total;
	}
}
