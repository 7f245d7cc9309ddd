/*
 * Scores a causal map as correct links minus shortcut links, ignoring every other category.
 */
package org.ellatec.bettysbrain.util.map;

import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.CausalMap;

public class MapScorerCorrectVsShortcut extends MapScorer {

	@Override
	public int score(CausalMap map) {
		int total = 0;
		total += map.getLinksInCategory(CausalLinkCategory.CORRECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.SHORTCUT).size();
		// For example, 3 correct and 4 shortcut links give -1.
		return total;
	}

}
