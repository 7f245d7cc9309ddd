/*
 * Defines a rule that reduces a causal map to one integer score.
 */
package org.ellatec.bettysbrain.util.map;

import org.ellatec.bettysbrain.util.models.CausalMap;

public abstract class MapScorer {

	public abstract int score(CausalMap map);
	
}
