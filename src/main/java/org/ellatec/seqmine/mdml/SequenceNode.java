/*
 * Represents one node in a graph of sequences: the sequence it stands for, an immutable copy of
 * the sequences it covers, and ancestor, parent and child sets. The constructor does not set those
 * three sets, so they stay null until assigned. Equiv treats two nodes as equal when each sequence
 * is more specific than or equal to the other under a SpecificityRelation. equals and hashCode
 * remain identity-based. visited and lineNumber are scratch state that SigSeqResults sets while
 * writing output, so a node reached twice is written in full only once.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;

public class SequenceNode {
	/**
	 * The sequence represented by this node
	 */
	final Sequence name;
	
	/**
	 * The set of covered sequences
	 */
	final Set<Sequence> covered;
	
	/**
	 * Importance value
	 */
	final double ImportanceValue;
	
	/**
	 * The node's ancestors
	 */
	Set<SequenceNode> ancestors;
	
	Set<SequenceNode> parents;
	
	Set<SequenceNode> children;
	
	/**
	 * Lets nodes be compared by meaning instead of identity, for example inside Guava's
	 * Equivalence.wrap.
	 */
	static class Equiv extends Equivalence<SequenceNode>{
		
		private final SpecificityRelation spec;
		
		public Equiv(SpecificityRelation spec){
			this.spec = spec;
		}

		@Override
		protected boolean doEquivalent(SequenceNode first, SequenceNode second) {
			if (spec.isMoreSpecificThanOrEqualTo(first.name, second.name)
					&& spec.isMoreSpecificThanOrEqualTo(second.name,
							first.name)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected int doHash(SequenceNode t) {
			// Collects every item value across all events, then sorts them. Events [b, a] and [c]
			// give [a, b, c], the same hash as [c] and [a, b], so item and event order do not
			// affect the hash.
			List<String> allItems = Lists.newArrayList();
			for (Event event : t.name) {
				for (Item item : event) {
					allItems.add(item.getValue());
				}
			}
			Collections.sort(allItems);
			return allItems.hashCode();
		}
		
	}
	
	private boolean visited = false;
	
	/**
	 * Stays -1 until the node's first row is written; it then holds that row's line in the output.
	 */
	int lineNumber = -1;
	
	public SequenceNode(Sequence name, Set<Sequence> covered) {
		this.name = name;
		// Copied, so later changes to the caller's set do not show here; null elements are
		// rejected.
		this.covered = ImmutableSet.copyOf(covered);
		
		ImportanceValue = 0;
		
		
	}
	
	public Sequence getSeq(){
		return name;
	}
	
	
	@Override
	public String toString(){
		return Objects.toStringHelper(this)
				.add("name", "\"" + name + "\"")
				.add("children", children == null? null : Iterables.transform(children, nodeToSequence))
				.toString();
	}
	
	private static Function<SequenceNode, Sequence> nodeToSequence = new Function<SequenceNode, Sequence>() {
		@Override
		public Sequence apply(SequenceNode input) {
			return input.name;
		}		
	};
	
	@Override
	public boolean equals(Object o){
		return super.equals(o);
	}
	
	@Override
	public int hashCode(){
		return super.hashCode();
	}
	
	public Set<SequenceNode> getChildren(){
		return children;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

}
