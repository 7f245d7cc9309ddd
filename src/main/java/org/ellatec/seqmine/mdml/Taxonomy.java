/*
 * Holds one tree of named nodes per dimension, built from a root name and a parent-to-children
 * multimap, and indexes every node by dimension and name so item values can be turned into nodes.
 * Two threshold multimaps mark nodes that are too general (mustSpecialize, read by
 * isSpecificEnough) and nodes that stop specialisation (cannotSpecialize, read by canSpecialize).
 * loadFileTax builds the trees from a text file and then reads the same file again for threshold
 * lines; writeToFile emits tree and threshold lines under the same keys. When canAddNodes is on,
 * getNode grows the trees on demand.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.ellatec.data.DatasetFromSeqString;
import org.ellatec.datatools.utils.Debug;

public class Taxonomy {
	public static final String defaultPrimaryKey = "defaultPrimaryKey";
	/**
	 * Name given to the root that getNode creates for a dimension that has none.
	 */
	public static final String defaultPrimaryRoot = "defaultPrimaryRoot";
	
	/**
	 * Lines keyed by SPECIALIZE_KEY fill cannotSpecialize, while lines keyed by GENERALIZE_KEY
	 * fill mustSpecialize, both when loading and when writing.
	 */
	public static final String SPECIALIZE_KEY = "specialize";
	public static final String GENERALIZE_KEY = "generalize";

	/**
	 * Immutable copy of the constructor's child multimaps, which deepCopy uses to rebuild the
	 * trees; nodes later added through getNode are not recorded here.
	 */
	private final ImmutableMap<String, ImmutableSetMultimap<String, String>> nodeChildrenForCopying;
	
	/**
	 * Handed out by getDimensionSeparator for building multi-dimensional items; the constructor
	 * rejects null.
	 */
	private final String dimensionSeparator;

	// the root node for each dimension is in the map dimension->root
	private ImmutableMap<String, HNode> dimensionToRoot;

	// string->HNode mapping
	private final Table<String, String, HNode> stringToNode; // dimension -> name

	// can Sequence nodes specialize past these thresholds?
	private ImmutableSetMultimap<String, String> mustSpecialize = ImmutableSetMultimap.of();
	/**
	 * Both thresholds start empty, so until they are set every node is specific enough and every
	 * node can be specialised.
	 */
	private ImmutableSetMultimap<String, String> cannotSpecialize = ImmutableSetMultimap.of();

	// is the structure modifiable during runtime?
	private boolean canAddNodes = false;
	
	public Taxonomy(Map<String, String> roots,
			Map<String, ? extends SetMultimap<String, String>> nodeChildren,
			String dimensionSeparator) {
		// Checked first so a null separator fails before any tree is built.
		this.dimensionSeparator = Preconditions.checkNotNull(dimensionSeparator);
		
		stringToNode = HashBasedTable.create();
		ImmutableBiMap.Builder<String, HNode> builder = ImmutableBiMap.builder();
		for (Map.Entry<String, String> entry : roots.entrySet()) {
			String dimension = entry.getKey();

			// Trees are built in the iteration order of roots, which later decides getPrimaryKey.
			HNode root = createNodeAndStore(dimension, entry.getValue(), nodeChildren.get(dimension));
			builder.put(dimension, root);
		}
		dimensionToRoot = builder.build();
		
		//build the copied multimap
		ImmutableMap.Builder<String, ImmutableSetMultimap<String, String>> copyBuilder =
				ImmutableMap.builder();
		// Every entry of nodeChildren is copied, including dimensions that have no root and so
		// built no tree.
		for (Map.Entry<String, ? extends SetMultimap<String, String>> entry
				: nodeChildren.entrySet()) {
			copyBuilder.put(entry.getKey(), ImmutableSetMultimap.copyOf(entry.getValue()));
		}
		nodeChildrenForCopying = copyBuilder.build();
	}

	private HNode createNodeAndStore(String dimension, String rootName,
			Multimap<String, String> nodeChildren) {
		HNode root = HNode.createTree(rootName, nodeChildren, this, dimension);
		// If two nodes of one dimension share a name, the one visited later in pre-order replaces
		// the earlier one in the table.
		for (HNode node : root.preOrderTraversal()) {
			stringToNode.put(dimension, node.getName(), node);
		}
		return root;
	}
	
	/**
	 * Gives a one-node taxonomy: the single root has no children and items use "-" as separator.
	 */
	public static Taxonomy newSingleDimension(String dimension, String nodeName) {
		Preconditions.checkNotNull(dimension);
		Preconditions.checkNotNull(nodeName);
		Map<String, String> dimensionToRoot = ImmutableMap.of(dimension, nodeName);
		SetMultimap<String, String> multimap = ImmutableSetMultimap.of();
		Map<String, SetMultimap<String, String>> nodeChildren = ImmutableMap.of(dimension, multimap);
		return new Taxonomy(dimensionToRoot, nodeChildren, "-");
	}

	/**
	 * Takes the dimension to root map and makes a new map dimension->root.getName()
	 * Construct a new Taxonomy out of that, using this taxonomy's node children and thresholds.
	 */
	public Taxonomy deepCopy() {
		// The transformed map is only a view, but the constructor reads it immediately; thresholds
		// are shared because they are immutable, while canAddNodes is not copied and so starts
		// false.
		Map<String, String> dimensionToRoot = Maps.transformValues(this.dimensionToRoot, nodeToName);
		Taxonomy t = new Taxonomy(dimensionToRoot, nodeChildrenForCopying, dimensionSeparator);
		t.mustSpecialize = this.mustSpecialize;
		t.cannotSpecialize = this.cannotSpecialize;
		return t;
	}

	Collection<HNode> getAllNodes() {
		// Read-only view that still reflects nodes added later by getNode.
		return Collections.unmodifiableCollection(stringToNode.values());
	}

	public Table<String, String, HNode> getTable() {
		return Tables.unmodifiableTable(stringToNode);
	}

	public Map<String, HNode> getDimensionMap() {
		return dimensionToRoot;
	}

	public Set<String> getDimensionKeys() {
		return dimensionToRoot.keySet();
	}
	
	/**
	 * Breadth-first search from each root that stops descending at the first node that is specific
	 * enough. Example: if root A is in mustSpecialize and its children B and C are not, the
	 * dimension maps to B and C; a marked node whose children are all marked contributes only the
	 * nodes reached below it.
	 */
	public Multimap<String, HNode> getRootDimensions() {
		SetMultimap<String, HNode> map = HashMultimap.create();
		Deque<HNode> q = Queues.newArrayDeque();
		for (Map.Entry<String, HNode> entry : dimensionToRoot.entrySet()) {
			q.clear();
			q.add(entry.getValue());
			while (! q.isEmpty()) {
				HNode current = q.remove();
				if (isSpecificEnough(entry.getKey(), current.getName())) {
					map.put(entry.getKey(), current);
				} else {
					q.addAll(current.children());
				}
			}
		}
		return map;
	}

	public String getDimensionSeparator() {
		return dimensionSeparator;
	}

	// throws an ISE if the node is missing and canAddNodes() is false
	// creates a defaultPrimaryRoot root for a dimension without one
	public HNode getNode(String dimension, String name) throws IllegalStateException {
		HNode node = stringToNode.get(dimension, name);

		// if node needs to be created
		if (node == null) {
			// With node creation off, an unknown value raises IllegalStateException naming the
			// value and the dimension.
			Preconditions.checkState(canAddNodes,
					"Taxonomy does not currently allow adding nodes. " +
					"Node '%s' doesn't exist in dimension '%s'.",
					name, dimension);
			HNode root = dimensionToRoot.get(dimension);

			//create default root if necessary
			if (root == null) {
				String rootName = defaultPrimaryRoot;
				root = HNode.createRootNode(rootName, this, dimension);
				// The root map is immutable, so a new one is built with the extra dimension
				// appended; root being null guarantees the key is new.
				dimensionToRoot = ImmutableMap.<String, HNode>builder()
						.putAll(dimensionToRoot).put(dimension, root).build();
				stringToNode.put(dimension, rootName, root);
			}

			// Nodes created on demand always hang directly under the dimension's root, never
			// deeper.
			node = root.newChild(name, this, dimension);
			stringToNode.put(dimension, name, node);
		}

		return node;
	}
	
	public String getPrimaryKey() {
		// First dimension in insertion order; with no dimensions Iterables.get throws
		// IndexOutOfBoundsException.
		return Iterables.get(dimensionToRoot.keySet(), 0);
	}
	
	public boolean canAddNodes() {
		return canAddNodes;
	}
	
	public void canAddNodes(boolean flag) {
		canAddNodes = flag;
	}

	/**
	 * Each value is looked up through getNode, so converting an item may create nodes or throw, as
	 * getNode does.
	 */
	public Map<String, HNode> itemToNodes(Map<String, String> map) {
		ImmutableMap.Builder<String, HNode> builder = ImmutableMap.builder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String dimension = entry.getKey();
			String name = entry.getValue();
			HNode node = getNode(dimension, name);
			builder.put(dimension, node);
		}
		return builder.build();
	}

	public static final Function<HNode, String> nodeToName = new Function<HNode, String>() {
		@Override
		public String apply(HNode input) {
			return input.getName();
		}
	};

	/**
	 * Loads a taxonomy from a file. Empty lines and lines starting with '#' are skipped.
	 * A line with two columns names a dimension and its root; a longer line names a dimension,
	 * a parent and its children. Afterwards the 'generalize' and 'specialize' lines are read out
	 * of the file, and put in mustSpecialize and cannotSpecialize, respectively.
	 */
	public static Taxonomy loadFileTax(File taxonomyFile, String fileSeparator, String dimensionSeparator)
			throws IOException {
		List<String> lines = Files.readLines(taxonomyFile, DatasetFromSeqString.CHARSET);

		// The separator is a regular expression, so characters such as "|" or "." must be escaped
		// by the caller.
		Pattern pattern = Pattern.compile(fileSeparator);

		Map<String, String> roots = Maps.newLinkedHashMap();
		Map<String, SetMultimap<String, String>> nodeChildren = Maps.newHashMap();
		for (String line : lines) {
			if (line.isEmpty()) continue;
			if (line.startsWith("#")) continue;

			// A limit of 0 drops trailing empty strings, so "dim,root,," splits into two columns
			// and is read as a root line.
			String[] columns = pattern.split(line, 0);
			// if the line has only one element, then it is not ignored, but an error must be thrown.
			if (columns.length==1) {
				throw new IOException("Line in Taxonomy file does not have enough columns: " + line);
			} else if (columns.length==2) {
				// dimension header and root node
				String dimension = columns[0];
				String root = columns[1];
				// A later two-column line for the same dimension replaces the earlier root name.
				roots.put(dimension, root);

				SetMultimap<String, String> map = nodeChildren.get(dimension);
				if (map==null) {
					map = LinkedHashMultimap.create();
					nodeChildren.put(dimension, map);
				}
			} else {
				String dimension = columns[0];
				// Created on demand, so child lines may come before their dimension's root line;
				// threshold lines with three or more columns also land here under the key
				// "generalize" or "specialize".
				SetMultimap<String, String> map = nodeChildren.get(dimension);
				if (map==null) {
					map = LinkedHashMultimap.create();
					nodeChildren.put(dimension, map);
				}

				String parent = columns[1];
				for (int i=2, size=columns.length; i < size; i++) {
					// Repeated parent-child pairs collapse because the multimap keeps a set per
					// parent.
					map.put(parent, columns[i]);
				}
			}
		}
		Taxonomy tax = new Taxonomy(roots, nodeChildren, dimensionSeparator);

		// Second pass over the same file; tree lines are ignored there and only threshold lines
		// are used.
		tax.loadThresholdFile(taxonomyFile, fileSeparator);

		Debug.println("Loaded Taxonomy.", Debug.normalLevel);
		return tax;
	}
	

	public void loadThresholdFile(File file, String fileColSeparator)
			throws IOException {
		List<String> lines = Files.readLines(file, DatasetFromSeqString.CHARSET);

		Pattern pattern = Pattern.compile(fileColSeparator);
		
        ImmutableSetMultimap.Builder<String, String> gen = ImmutableSetMultimap.builder();
        ImmutableSetMultimap.Builder<String, String> spec = ImmutableSetMultimap.builder();
        
		for (String line : lines) {
			// Empty and comment lines are not skipped here, but they never equal either key; a
			// line holding only a key has no columns[1] and throws ArrayIndexOutOfBoundsException.
			String[] columns = pattern.split(line, 0);
			if (columns[0].equals(Taxonomy.GENERALIZE_KEY)) {
				String dimension = columns[1];
				for (int i=2; i<columns.length; i++) {
					gen.put(dimension, columns[i]);
				}
			} else if (columns[0].equals(Taxonomy.SPECIALIZE_KEY)) {
				String dimension = columns[1];
				for (int i=2; i<columns.length; i++) {
					spec.put(dimension, columns[i]);
				}
			}
		}
		
		// Both thresholds are replaced outright, so a file without threshold lines clears them.
		setGeneralizeThreshold(gen.build());
		setSpecializeThreshold(spec.build());
	}
	
	public void writeToFile(File file, String colSeparator) throws IOException {
		// the thresholds are cleared while the tree is written and restored afterwards
        ImmutableSetMultimap<String, String> mustSpec = mustSpecialize;
		mustSpecialize = ImmutableSetMultimap.of();
		ImmutableSetMultimap<String, String> cannotSpec = cannotSpecialize;
		cannotSpecialize = ImmutableSetMultimap.of();

		
		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, HNode> entry : dimensionToRoot.entrySet()) {
			// The root line appends the HNode itself, so its text comes from the node's string
			// form.
			sb.append(entry.getKey()).append(colSeparator).append(entry.getValue()).append(newline);

			Deque<HNode> stack = Queues.newArrayDeque();
			stack.push(entry.getValue());

			HNode node;

			// Depth-first walk: each node with children yields one line of dimension, parent and
			// children, leaves yield none, and children are pushed in order so they are visited in
			// reverse.
			while (!stack.isEmpty()) {
				node = stack.pop();
				if (!node.children().isEmpty()) {
					sb.append(entry.getKey()).append(colSeparator).append(node.getName());
					for (HNode child : node.children()) {
						sb.append(colSeparator).append(child.getName());
						stack.push(child);
					}
					sb.append(newline);
				}
			}
		}

		// Restored before the threshold lines and the write, so a failing write leaves the
		// thresholds in place.
		mustSpecialize = mustSpec;
		cannotSpecialize = cannotSpec;

		for (String dimension : mustSpecialize.keySet()) {
			Set<String> nodes = mustSpecialize.get(dimension);
			// mustSpecialize is written under GENERALIZE_KEY, matching loadThresholdFile, so
			// reading the file back restores the same thresholds.
			sb.append(GENERALIZE_KEY).append(colSeparator).append(dimension);
			for (String node : nodes) sb.append(colSeparator).append(node);
			sb.append(newline);
		}

		for (String dimension : cannotSpecialize.keySet()) {
			Set<String> nodes = cannotSpecialize.get(dimension);
			sb.append(SPECIALIZE_KEY).append(colSeparator).append(dimension);
			for (String node : nodes) sb.append(colSeparator).append(node);
			sb.append(newline);
		}

		// The whole text is built in memory and written in one call as UTF-8.
		Files.write(sb, file, Charsets.UTF_8);
	}

	public void setGeneralizeThreshold(Multimap<String, String> multimap) {
		// Replaces rather than merges any earlier threshold.
		mustSpecialize = ImmutableSetMultimap.copyOf(multimap);
	}
	
	public void setSpecializeThreshold(Multimap<String, String> multimap) {
		cannotSpecialize = ImmutableSetMultimap.copyOf(multimap);
	}

	public boolean isSpecificEnough(String dimension, String node) {
		// A node counts as specific enough unless listed under its dimension in mustSpecialize, so
		// unknown dimensions or names always pass.
		return !mustSpecialize.containsEntry(dimension, node);
	}

	public boolean canSpecialize(String dimension, String node) {
		// Specialisation is allowed unless the node is listed under its dimension in
		// cannotSpecialize.
		return !cannotSpecialize.containsEntry(dimension, node);
	}
}
