/*
 * Holds one node of a link graph: the string form of a copied sequence, its index, an importance
 * value, and lists of parent, child and path indices. These lists point to other nodes by their
 * index, not by reference. SigLinks creates the nodes and connects them with addParent and
 * addChild.
 */
package org.ellatec.seqmine.mdml.linkcollapse;

import java.io.Serializable;
import java.util.ArrayList;

import org.ellatec.data.Sequence;

public class LinkSeqNode implements Serializable{

	/**
	 * Node type codes; the constructor starts every node as unknown.
	 */
	static final int collapse = 1;
    static final int expand = 2;
    static final int root = 3;
    static final int leaf = 4;
    static final int unknown = -1;

	private String name;
    private int index; // tree node index

    private ArrayList<Integer> parent;
    private int level;
    private int type;
	private double ImportanceValue;
    private ArrayList<Integer> path;
    private ArrayList<Integer> children;
    private ArrayList<Integer> oldChildren;
    private String ImportanceKey;

    public LinkSeqNode(Sequence seqIn, int index, String ImportanceKey, double ImportanceValue) {
	    Sequence seq = seqIn.deepCopy();
	    this.name = seq.toString();
	    this.setIndex(index);
	    children = new ArrayList<Integer>();
	    oldChildren = new ArrayList<Integer>();
	    parent = new ArrayList<Integer>();
	    path = new ArrayList<Integer>();
	    // The path begins with the node's own index, and addPath appends further indices after it.
	    this.path.add(this.getIndex());
	    this.type = unknown;
	    
	    this.ImportanceKey = new String(ImportanceKey);
	    this.setImportanceValue(ImportanceValue);
	    this.level = 0;
    }

	public Sequence getSeq() {
    	return null;
	}

	public String getName() {
		return name;
	}

	public boolean hasChildren() {
		if (children.size() > 0) {

			return true;
		} else {

			return false;
		}

	}

	public void addChild(int index) {
		children.add(index);
	}

	public void removeChild(int Id) {
		// Boxing the id makes ArrayList.remove drop the matching value, not the element at that
		// position; the id is then recorded in oldChildren.
		Integer childId = new Integer(Id);
		children.remove(childId);
		this.oldChildren.add(childId);
	}

	public void addParent(int index) {
		this.parent.add(index);
	}

	
	public void addPath(int index) {
		path.add(index);
	}


	public int getIndex() {
		return index;
	}


	public ArrayList<Integer> getChildren() {
		return children;
	}

	
	public void setIndex(int index) {
		this.index = index;
	}


	public double getImportanceValue() {
		return ImportanceValue;
	}

	public void setImportanceValue(double importanceValue) {
		ImportanceValue = importanceValue;
	}

    public ArrayList<Integer> getParent() {
        return parent;
    }

}
