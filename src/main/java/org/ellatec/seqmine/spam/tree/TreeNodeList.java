package org.ellatec.seqmine.spam.tree;

import java.util.ArrayList;
import java.util.Iterator;

/** Container class for a list of nodes */
public class TreeNodeList {
    

    /** constructor */
    public TreeNodeList() { }
    
    /** add a node */
    public void add(TreeNode node) {
        // add, get and size all drop the iterator, so initIter must be called again before hasNext
        // or next.
        iter = null;
        nodeList.add(node);
    }
    
    /** get i'th node (not null) */
    public TreeNode get(int i) {
        iter = null;
        return (TreeNode)nodeList.get(i);
    }
    
    private ArrayList nodeList = new ArrayList();
    
    /** number of nodes in this container */
    public int size() {
        iter = null;
        return nodeList.size();
    }
    
    /**
     * A single shared cursor: nested or interleaved iterations over the same list, including
     * toString, restart or disturb each other.
     */
    private Iterator iter;
    /** initialize iterator */
    public void initIter() { iter = nodeList.iterator(); }
    
    /** true if iterator has next element */
    public boolean hasNext() { 
        if (iter == null) {
            System.err.println("Error: have not initialize the iterator yet.");
            return false;
        }
        return iter.hasNext(); 
    }
    /** return next element, null if the iterator has not been initialized */
    public TreeNode next() { 
        if (iter == null) {
            System.err.println("Error: have not initialize the iterator yet.");
            return null;
        }
        // Past the end, the underlying iterator throws NoSuchElementException.
        return (TreeNode) iter.next(); 
    }

    /** string of all nodes */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // This resets the shared cursor, so an ongoing iteration over this list is lost.
        initIter();
        while (hasNext())
            buf.append(next()+"\n");
        return buf.toString();
    }

}
