package org.ellatec.seqmine.mdml;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ellatec.data.Sequence;

/**
 * Represents an item in a hierarchical tree of one dimension, this could be
 * one of these:
 * <UL>
 * <LI>a leaf of the hierarchical tree (leaf)</LI>
 * <LI>an inner or root node which is shared by several other leafs (node)</LI>
 * </UL>
 * Each node has a set of ancestors in the current tree, a parent and a set of
 * children. Furthermore each node has a count of how many times it is encountered
 * in the data, under currently matching sequential patterns.
 */
public class HNode {

	private final String name;
	private final HNode parent;
	private final Taxonomy tax;
	private final String dimension;

	/** Includes the parent */
	private final ImmutableSet<HNode> ancestors;

	private final Set<HNode> children;

	/**Number of times this HNode is found in the data, under currently matching
	 * sequential patterns. Includes counts for all children matching patterns.*/
	private int count;
	
	/**Set of sequence names in which this HNode has been seen, used to increase
	 * {@link #count} properly*/
	private final Set<String> seq;
	
	/**
	 * Constructor for new {@link HNode}s, recursively creates the children
	 * given by the map.
	 */
	private HNode(String name, HNode parent, Multimap<String, String> map, Taxonomy tax,
			String dimension) {
		// Recursion ends at names with no entry in map, because a Guava Multimap returns an empty
		// collection for a missing key. A name reachable from itself in map would recurse without
		// end.
		this.name = Preconditions.checkNotNull(name);
		
		Preconditions.checkNotNull(map);
		this.parent = parent;
		this.tax = Preconditions.checkNotNull(tax);
		this.dimension = Preconditions.checkNotNull(dimension);
		
		// Ancestors are ordered from the tree root down to the parent, and ancestorsParentUp
		// relies on this order. For a chain A, B, C the node C holds [A, B].
		if (parent != null) {
			this.ancestors = ImmutableSet.<HNode> builder().addAll(parent.ancestors).add(parent)
					.build();
		} else {
			this.ancestors = ImmutableSet.of();
		}
		// HNode keeps identity equality, so a child name listed twice in map yields two separate
		// children.
		children = Sets.newLinkedHashSet();
		
		for (String childName : map.get(name)) {
			HNode child = new HNode(childName, this, map, tax, dimension);
			children.add(child);
		}
		count = 0;
		seq = Sets.newHashSet();
	}
	
	/**
	 * Creates a root node without children
	 */
	static HNode createRootNode(String name, Taxonomy tax, String dimension) {
		return new HNode(name, null, ImmutableMultimap.<String, String> of(), tax, dimension);
		
	}

	/**
	 * Create a tree of nodes recursively.
	 * 
	 * @return The root node of the created tree
	 */
	public static HNode createTree(String rootName, Multimap<String, String> map,
			Taxonomy tax, String dimension) {
		return new HNode(rootName, null, map, tax, dimension);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Create a new child 'now' and add it to {@link #children}
	 * 
	 * @return the new HNode
	 */
	HNode newChild(String node, Taxonomy tax, String dimension) {
		HNode child = new HNode(node, this, ImmutableMultimap.<String, String> of(), tax, dimension);
		children.add(child);
		return child;
	}
	
	/**
	 * @return true if this node is the root of the current tree
	 */
	boolean isRoot() {
		if (parent == null){
			return true;
		}
		// A node also counts as a root when the taxonomy finds its parent not specific enough for
		// this dimension. This lets the current tree start below the stored root.
		if (!tax.isSpecificEnough(dimension, parent.getName())){
			return true;
		}
		return false;
	}
	
	/**
	 * Get a set of all ancestors, this does NOT include the node itself, only
	 * proper ancestors.
	 * 
	 * @return a set of all ancestors
	 */
	public Iterable<HNode> ancestors() {
		return ancestors;
	}
	
	/**
	 * @return a set of ancestors from parent to root
	 */
	Iterable<HNode> ancestorsParentUp(){
		// Reverses the root-first order, so for C under A and B this yields [B, A].
		return ancestors.asList().reverse();
	}

	/**
	 * @return the children, or an empty set if this node cannot be specialized
	 */
	Set<HNode> children() {
		// Nodes the taxonomy won't specialize show no children here, but the children field still
		// holds them.
		if (tax.canSpecialize(dimension, name)){
			return Collections.unmodifiableSet(children);
		}
		return ImmutableSet.of();//else
	}
	
	/**
	 * @return the node itself followed by all its descendants, in breadth-first
	 *         order
	 */
	Iterable<HNode> preOrderTraversal() {
		Set<HNode> list = new LinkedHashSet<HNode>();
		ArrayDeque<HNode> deque = new ArrayDeque<HNode>();
		deque.add(this);
		while (!deque.isEmpty()) {
			HNode current = deque.remove();
			list.add(current);
			// Reads the raw children field, so children hidden by children() are still included.
			for (HNode child : current.children) {
				deque.add(child);
			}
		}
		return list;
	}

	/**
	 * Set number of times this node is encountered in data
	 * 
	 * @see #increaseCount(Sequence)
	 */
	void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Increase the count of this node and all its ancestors, at most once per
	 * sequence name
	 */
	void increaseCount(Sequence seq) {
		// Counting by sequence name stops repeated matches within one sequence from raising the
		// count twice. Ancestors are counted the same way, all the way to the stored root whatever
		// isRoot says.
		if (this.seq.add(seq.getName())) {
			count++;
		}
		for (HNode ancestor : ancestors) {
			if (ancestor.seq.add(seq.getName())) {
				ancestor.count++;
			}
		}
	}
	
	/**
	 * @return the count
	 */
	int getCount() {
		return count;
	}

	/**
	 * Remove this node from its parent's children.
	 */
	void remove() {
		parent.children.remove(this);
	}

	/**
	 * @return true If this node is equal to or more specific than the parameter
	 */
	boolean isMoreSpecificThanOrEqualTo(HNode general) {
		Preconditions.checkNotNull(
				general,
				"HNode.isMoreSpecificThanOrEqualTo(HNode) - parameter is null. This HNode's value is '%s'",
				name);
		// Compares by identity, since HNode does not override equals.
		if (this.equals(general) || this.ancestors.contains(general) ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A Guava {@link Function} which takes an {@link HNode} and returns its
	 * name
	 */
	public static Function<HNode, String> toName = new Function<HNode, String>() {
		@Override
		public String apply(HNode input) {
			return input.name;
		}
	};

}
