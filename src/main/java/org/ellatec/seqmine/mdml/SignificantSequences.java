package org.ellatec.seqmine.mdml;

import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Builds a forest of sequence nodes. Input sequences are grouped under a generalized root, each
 * group is refined by specialization into confirmed nodes, and those nodes are linked by the
 * specificity relation. Only the parentless nodes are returned; the rest are reachable through
 * children.
 */
public class SignificantSequences {
    private Taxonomy tax;
    private Generate gen;
	private SpecificityRelation sr;
    
    public static void main(String[] args) throws IOException, ELLATECException {
		Taxonomy tax = ExampleTaxonomy.createTaxonomy();
		DatasetFromSeqString factory = DatasetFromSeqString.newOrderedMultiDimensionBuilder(tax);

		String dsStr = "Identifier,Sequence\n" +
				"2,Chicago-wine\n" +
				"3,NY-wine\n" +
				"4,Chicago-soda";
		dsStr = "Identifier,Sequence\n" +
				"5,Chicago-chocolate\n" +
				"6,NY-chocolate\n" +
				"7,Chicago-pretzel";

		Dataset freqDs = factory.buildFromString(dsStr);
		
		SignificantSequences treeAlg = new SignificantSequences(tax);
		
		List<SequenceNode> sigSeq = treeAlg.run(ImmutableList.copyOf(freqDs));

		PrintTree printer = new PrintTree("\t", ",", ImmutableList.<String>of());
		List<String> lines = printer.toLines(sigSeq);
		for(String line : lines) {
			System.out.println(line);
		}
    }
    
	public SignificantSequences(Taxonomy tax) {
		this.tax = tax;
        gen = new Generate(tax);
		sr = new SpecificityRelation(tax);
	}

    
    public List<SequenceNode> run(List<Sequence> listSeq) {

    	listSeq = ImmutableList.copyOf(listSeq);
    	
		// group the sequences under their most general root that is still specific enough
		List<SequenceNode> groupedUnderRootNodes = groupNode(listSeq);
		
		List<SequenceNode> result = Lists.newArrayListWithExpectedSize(groupedUnderRootNodes.size());
		
		
		for (SequenceNode rootNode : groupedUnderRootNodes) {
			List<SequenceNode> significantSequences = generateSignificantSequences(rootNode);
			
			
			// Linking is done per group, so nodes from different root groups are never linked to
			// each other.
			makeTree(significantSequences);
			
			for (SequenceNode node : significantSequences) {
				// nodes without parents are the roots of the forest
				if (node.parents.isEmpty()) {
					result.add(node);
				}
			}
			
			// This must come after the roots are collected, because that check reads parents.
			// Children stay set, so every node is still reachable from the returned roots.
			// Afterwards parents and ancestors are null for every node.
			for (SequenceNode node : significantSequences) {
				//release references to parents and ancestors to reduce memory consumption
				node.ancestors = null;
				node.parents = null;
			}
	    	
		}
		return result;
    }
    
	/** Create the parents, ancestors, and children for the list passed in.
	 * 
	 * The ancestors of a node are the other nodes in the list it is more specific than or equal to.
	 * Its parents are the ancestors that are not an ancestor of another of its ancestors.
	 * 
	 * @param nodes
	 */
	void makeTree(List<SequenceNode> nodes) {
		
		for (SequenceNode node : nodes) {
			node.parents = Sets.newLinkedHashSet();
			node.children = Sets.newLinkedHashSet();
			node.ancestors = Sets.newLinkedHashSet();
		}
		
		addAncestors(nodes);
		
		for (SequenceNode node : nodes) {
			addParentsAndChildren(node);
		}
	}
	
	/**
	 * Requires the ancestors of every node in the list to be filled first. Example: with C below B
	 * below A, C's ancestors are {A, B}; B's ancestors contain A, so only B becomes C's parent.
	 */
	private void addParentsAndChildren(SequenceNode node) {
		for (SequenceNode current : node.ancestors) {
			boolean isParent = true;
			for (SequenceNode other : node.ancestors) {
				if (current==other) continue;
				// if current is an ancestor of another of node's ancestors,
				// current cannot be a parent of node
				if (other.ancestors.contains(current)) {
					isParent = false;
					break;
				}
			}
			
			if (isParent) {
				node.parents.add(current);
				current.children.add(node);
			}
		}
	}

	/**
	 * Takes n*(n-1) relation checks. Two nodes that are each more specific than or equal to the
	 * other would be each other's ancestors and would cancel each other as parents, so duplicates
	 * are removed before this runs.
	 */
	private void addAncestors(List<SequenceNode> list) {
		for (SequenceNode current : list) {
			for (SequenceNode other : list) {
				// a node is not its own ancestor
				if (current==other) continue;
				if (sr.isMoreSpecificThanOrEqualTo(current.name, other.name)) {
					current.ancestors.add(other);
				}
			}
		}
	}

    List<SequenceNode> generateSignificantSequences(SequenceNode rootNode) {
    	
		List<SequenceNode> confirmed = Lists.newArrayList();
		
		confirmNode(rootNode, confirmed);
		
		removeDuplicates(confirmed);
		
    	return confirmed;
    }

	/**
	 * <p>
     * The algorithm:
     * <ol>
     * <li> if the SequenceNode covers exactly 1 sequence, a node for that sequence is confirmed.
     * <li> else, generate all of the specialized sequences. Drop the ones that cover none of the
     * sequences covered by the current node, and create a SequenceNode from the others.
     * <ol>
     * <li> if 1 child covers all of the parent's sequences, then filter down. goto 1.
     * <li> else, the parent is confirmed and each child is processed the same way.
     * </ol>
	 * </ol>
	 * </p>
	 * 
	 * @param current
	 * @param confirmed
	 */
	private void confirmNode(SequenceNode current, List<SequenceNode> confirmed) {

		// The confirmed node is named by the single covered sequence itself, not by current.name.
		// Covered is never empty here, because children are only built from non-empty cover sets.
		if (current.covered.size()==1) {
			SequenceNode child = new SequenceNode(Iterables.get(current.covered, 0), current.covered);
			confirmed.add(child);
			return;
		}

		List<Sequence> childrenSeqs = gen.genAll(current.name);
		List<SequenceNode> childrenNodes = Lists.newArrayListWithCapacity(childrenSeqs.size());

		// find the child that covers all of the sequences
		SequenceNode childCoveringAllOfParent = null;

		for (Sequence child : childrenSeqs) {
			Set<Sequence> childrenCovered = Sets.newLinkedHashSet();
			for (Sequence seqCoveredByCurrent : current.covered) {
				if (sr.isMoreSpecificThanOrEqualTo(seqCoveredByCurrent, child)) {
					childrenCovered.add(seqCoveredByCurrent);
				}
			}

			if (! childrenCovered.isEmpty()) {
				SequenceNode node = new SequenceNode(child, childrenCovered);
				childrenNodes.add(node);
				// A child covering every sequence of the parent replaces the parent. The search
				// stops at the first such child, and children already collected are then dropped.
				if (childrenCovered.size()==current.covered.size()) {
					childCoveringAllOfParent = node;
					break;
				}
			}
		}

		if (childCoveringAllOfParent==null) {
			confirmed.add(current);
			for (SequenceNode child : childrenNodes) {
				confirmNode(child, confirmed);
			}
			return;
		}
		
		// Current is not confirmed here; the covering child stands in for it.
		confirmNode(childCoveringAllOfParent, confirmed);

	}
	
	/**
	 * A LinkedHashMap keeps the position of a key's first occurrence, while put stores the node
	 * seen last for that key.
	 */
	private void removeDuplicates(List<SequenceNode> list) {
		Equivalence<SequenceNode> equiv = new SequenceNode.Equiv(sr);
		Map<Equivalence.Wrapper<SequenceNode>, SequenceNode> map = new LinkedHashMap<Equivalence.Wrapper<SequenceNode>, SequenceNode>(list.size());
		for (SequenceNode node : list) {
			map.put(equiv.wrap(node), node);
		}
		list.clear();
		list.addAll(map.values());
	}

    // methods to segment
	/**
	 * Group all of the Sequences in 'sequences' under a SequenceNode's covered list. Return the list
	 * of SequenceNodes created.
	 * 
	 * @param sequences the sequences to group
	 */
	List<SequenceNode> groupNode(List<Sequence> sequences) {
		// The loop ends only because each sequence is more specific than or equal to its own root,
		// so every pass removes at least the first element. The LinkedList allows removal through
		// the iterator.
		LinkedList<Sequence> listSeq = Lists.newLinkedList(sequences);
		List<SequenceNode> result = Lists.newArrayList();
		
		while (!listSeq.isEmpty()) {
			result.add(groupNodeWithFirst(listSeq));
		}
		
		return result;
	}

	/**
	 * Create a root sequence out of the first element. Then remove all of the Sequences that
	 * specialize this root sequence. Add these to a SequenceNode and return it.
	 */
	private SequenceNode groupNodeWithFirst(LinkedList<Sequence> listSeq) {
		// Grouping is greedy in input order: a sequence joins the first group whose root it
		// specializes, so reordering the input can change the groups.
		Sequence rootSeq = rootSeq(listSeq.get(0));
		
		Set<Sequence> set = Sets.newLinkedHashSet();
		for (ListIterator<Sequence> iter = listSeq.listIterator(); iter.hasNext(); ) {
			Sequence seq = iter.next();
			if (sr.isMoreSpecificThanOrEqualTo(seq, rootSeq)) {
				set.add(seq);
				iter.remove();
			}
		}

		return new SequenceNode(rootSeq, set);
	}
	
	/**
	 * Keeps the event and item structure and lifts each dimension value to an ancestor. Ancestors
	 * are taken in ancestorsParentUp order, and climbing stops at the first one listed as not
	 * specific enough, even if a higher one would pass.
	 */
	private Sequence rootSeq(Sequence seq) {
		Sequence newSeq = seq.emptyCopy();
		for (Event ev : seq) {
			Event newEvent = ev.emptyCopy();
			newSeq.addEvent(newEvent);
			for (Item item : ev) {
				Map<String, String> newDims = Maps.newLinkedHashMap();
				Item newItem;
				Map<String, String> dims = item.getDimensions();
				for (Map.Entry<String, String> entry : dims.entrySet()) {
					String key = entry.getKey();
					HNode node = tax.getNode(key, entry.getValue());
					Preconditions.checkNotNull(node);

					// climb up while the ancestor is still specific enough
					for (HNode ancestor : node.ancestorsParentUp()) {
						if (tax.isSpecificEnough(key, ancestor.getName()))
							node = ancestor;
						else
							break;
					}
					newDims.put(key, node.getName());
				}
				
				newItem = Item.newMultiDimensionalItem(tax.getDimensionSeparator(), newDims);
				newEvent.addItem(newItem);
			}
		}
		
		return newSeq;
	}
	
	/**
	 * Don't use. Does not take thresholds into account.
	 */
	private Sequence rootSeq_IgnoreThreshold(Sequence seq) {
		Map<String, String> dimensionRoots = Maps.transformValues(tax.getDimensionMap(), Taxonomy.nodeToName);
		
		Sequence newSeq = seq.emptyCopy();
		for (Event ev : seq) {
			Event newEvent = ev.emptyCopy();
			newSeq.addEvent(newEvent);
			for (Item item : ev) {
				Item newItem = Item.newMultiDimensionalItem(tax.getDimensionSeparator(), dimensionRoots);
				newEvent.addItem(newItem);
			}
		}
		
		return newSeq;
	}

	
}
