/*
 * Holds one HNode per dimension name, keyed by dimension. Both factories copy the given map into
 * an ImmutableMap, which keeps the caller's iteration order and rejects null keys or values, so
 * later changes to the argument do not show here.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemDimensions {
	
	private ImmutableMap <String, HNode> dimensions;
	
	private ItemDimensions(Map<String, HNode> dimensions){
		this.dimensions = ImmutableMap.copyOf(dimensions);
	}
	
	static ItemDimensions newInstance(LinkedHashMap<String, HNode> dimensions)
	{
		return new ItemDimensions(dimensions);
	}
	
	static ItemDimensions newInstance(ImmutableMap <String, HNode> dimensions){
		return new ItemDimensions(dimensions);
	}
	
	Map<String, HNode> getDimensions(){
		return dimensions;
	}
	
	@Override
	public String toString(){
		return this.dimensions.values().toString();
	}
	
	
	@VisibleForTesting
	HNode get(String dim){
		// Returns null for a dimension name that is not present.
		return dimensions.get(dim);
	}
	
}
