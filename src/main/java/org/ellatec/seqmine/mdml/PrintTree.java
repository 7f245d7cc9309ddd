/*
 * Renders a forest of SequenceNodes as indented text, one line per node. Each line is indentString
 * repeated once per depth level, the node's sequence, then colSeparator and the metadata value for
 * each key, in metadataKeys order. Children follow their parent depth-first, one level deeper.
 * toString joins the lines with the platform line separator; toLines returns them separately
 * without separators. There is no visited check, so a node reached under several parents is
 * printed once per path.
 */
package org.ellatec.seqmine.mdml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class PrintTree {
	private static final String lineSeparator = System.getProperty("line.separator");

	private final String indentString;
	private String colSeparator;
	private List<String> metadataKeys;

	public PrintTree(String indentString, String colSeparator, List<String> metadataKeys) {
		this.indentString = indentString;
		this.colSeparator = colSeparator;
		// Copied, so later changes to the caller's list do not alter the columns; a null list or
		// element throws NullPointerException.
		this.metadataKeys = ImmutableList.copyOf(metadataKeys);
	}

	private void visit(SequenceNode node, int indent, StringBuilder sb) {
		// Depth 2 with an indent of "\t" puts two tabs before the node's sequence.
		for (int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append(node.name.toString());
		for (String key : metadataKeys) {
			sb.append(colSeparator);
			sb.append(node.name.getMetadata().getToStr(key));
		}
		sb.append(lineSeparator);
		for (SequenceNode child : node.children) {
			visit(child, indent + 1, sb);
		}
	}

	public String toString(SequenceNode root) {
		StringBuilder sb = new StringBuilder();
		visit(root, 0, sb);

		return sb.toString();
	}

	public String toString(List<SequenceNode> roots) {
		StringBuilder sb = new StringBuilder();

		for (SequenceNode root : roots) {
			visit(root, 0, sb);
		}

		return sb.toString();
	}
	
	public List<String> toLines(List<SequenceNode> roots){
		List<String> lines = Lists.newArrayList();
		
		for(SequenceNode root : roots){
			visit(root, 0, lines);
		}
		
		return lines;
	}
	
	private void visit(SequenceNode node, int indent, List<String> lines){
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append(node.name.toString());
		for (String key : metadataKeys) {
			sb.append(colSeparator);
			sb.append(node.name.getMetadata().getToStr(key));
		}
		
		lines.add(sb.toString());
		
		for (SequenceNode child : node.children) {
			visit(child, indent + 1, lines);
		}
	}

}
