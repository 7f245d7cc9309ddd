/*
 * Scores a causal map as shortcut links minus wrong-effect, shortcut-wrong-effect and other links;
 * correct and uncategorized links are ignored.
 */
package org.ellatec.bettysbrain.util.map;

import org.ellatec.bettysbrain.util.models.CausalLinkCategory;
import org.ellatec.bettysbrain.util.models.CausalMap;

public class MapScorerShortcutVsIncorrect extends MapScorer {

	@Override
	public int score(CausalMap map) {
		int total = 0;
		total += map.getLinksInCategory(CausalLinkCategory.SHORTCUT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.WRONG_EFFECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.SHORTCUT_WRONG_EFFECT).size();
		total -= map.getLinksInCategory(CausalLinkCategory.OTHER).size();	
		// For example, 4 shortcut links and 1 wrong-effect link give 3.
		return total;
	}

}
