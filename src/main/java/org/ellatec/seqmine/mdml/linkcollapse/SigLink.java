/*
 * Links a parent node to a child node by their indices and weights the link by how far their
 * importance values differ, so that links can be sorted by that change.
 */
package org.ellatec.seqmine.mdml.linkcollapse;

import java.io.Serializable;

public class SigLink implements Comparable<SigLink>,Serializable{
    private int parentId;
    private int childId;
    private double ImportanceValueDiff;
    private String ImportanceKey;
    
    public SigLink(LinkSeqNode parent, LinkSeqNode child, String ImportanceKey){
        this.setParentId(parent.getIndex());
        this.setChildId(child.getIndex());
        this.ImportanceKey = ImportanceKey;
        // The absolute value makes the weight independent of direction: importance values 0.9 and
        // 0.3 give 0.6 either way.
        this.ImportanceValueDiff = Math.abs(parent.getImportanceValue() - child.getImportanceValue());
    }
    
    
    /**
     * Sorts in ascending order of difference, so the smallest change comes first.
     */
    public int compareTo(SigLink otherLink) {
        return (new Double(this.ImportanceValueDiff)).compareTo(Double.valueOf(otherLink.ImportanceValueDiff));
    }


	public int getParentId() {
		return parentId;
	}


	public void setParentId(int parentId) {
		this.parentId = parentId;
	}


	public int getChildId() {
		return childId;
	}


	public void setChildId(int childId) {
		this.childId = childId;
	}


	public double getImportanceValue() {
		return ImportanceValueDiff;
	}


	public String getImportanceKey() {
		return ImportanceKey;
	}

}
