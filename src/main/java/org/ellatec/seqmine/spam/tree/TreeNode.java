package org.ellatec.seqmine.spam.tree;

import java.util.Iterator;

import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.seqmine.spam.data.Bitmap;
import org.ellatec.seqmine.spam.data.Dataset;
import org.ellatec.seqmine.spam.data.Itemset;
import org.ellatec.seqmine.spam.data.Sequence;
import org.ellatec.seqmine.spam.regex.State;

/** Every node in the pattern-tree keeps one sequence (and corresponding bitmap), 
 * a list of sequences which can be S-Step extended by this sequence 
 * and a list of sequences which can be I-Step extended by this sequence */
public class TreeNode {
    private Sequence seq;
    private Bitmap bitmap;
    private TreeNode parentNode;
    private TreeNodeList childrenNodes;
    private TreeNodeList sChildrenNodes;
    private TreeNodeList iChildrenNodes;
    private State fsm_state;
    
    /** Constructor 
     * @param init_state the initial state of the finite state machine. This is null, if no regex or other constraints are used. 
     */
    public TreeNode(State init_state) {
        // Root node: its empty sequence is what the steps detect with seq.length() == 0.
        seq = new Sequence("-");
        bitmap = new Bitmap();
        parentNode = null;
        childrenNodes = new TreeNodeList();
        sChildrenNodes = new TreeNodeList();
        iChildrenNodes = new TreeNodeList();
        fsm_state = init_state;
    }
    
    /** Constructor 
     * @param _seq associated sequence
     * @param _bitmap item-id bitmap
     */
    public TreeNode(Sequence _seq, Bitmap _bitmap, State state) {
        this.seq = _seq;
        this.bitmap = _bitmap;
        parentNode = null;
        childrenNodes = new TreeNodeList();
        sChildrenNodes = new TreeNodeList();
        iChildrenNodes = new TreeNodeList();
        fsm_state = state;
    }
    
    /** absolute support */
    public int getAbsSup() {
        return bitmap.getAbsSupport();
    }
    
    /** relative support */
    public float getRelSup() {
        return bitmap.getRelSupport();
    }
    
    /** associated sequence */
    public Sequence getSeq() {
        return seq;
    }
    
    /** item-id bitmap */
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    /** parent node (can be null, for the root node) */
    public TreeNode getParentNode() {
        return parentNode;
    }
    
    /** list of all child nodes */
    public TreeNodeList getChildrenNodes() {
        return childrenNodes;
    }
    
    /** list of child nodes produced by S-Step extension */
    public TreeNodeList getSChildrenNodes() { return sChildrenNodes; }
    
    /** list of child nodes produced by I-Step extension */
    public TreeNodeList getIChildrenNodes() { return iChildrenNodes; }
    
    /** add a s-step-child */
    public void addSChild(TreeNode s_child) {
        // Each child is also added to childrenNodes, which Tree.toString walks, and gets its
        // parent link set.
        sChildrenNodes.add(s_child);
        childrenNodes.add(s_child);
        s_child.setParent(this);
    }
    
    /** add a i-step-child */
    public void addIChild(TreeNode i_child) {
        iChildrenNodes.add(i_child);
        childrenNodes.add(i_child);
        i_child.setParent(this);
    }
    
    private void setParent(TreeNode parent) {
        this.parentNode = parent;
    }
    
    private boolean hasChild() {
        if (childrenNodes.size() != 0) return true;
        else return false;
    }
    
    /** I-Step expansion of node. 
     * @param iList candidates list
     * @param ds the dataset
     * @param minSup minimum support
     * @return Itemset containing the items of all nodes that were created
     */
    public Itemset iStep(Itemset iList, Dataset ds, float minSup) {
        Itemset nextItemset = new Itemset();
        if (! ds.isProcessed() ) {
            System.err.println("Error: try to run iStep on unprocessed dataset");
            // An unprocessed dataset yields an empty result, but an unknown item below yields
            // null.
            return nextItemset;
        }
        // The root has no itemset to extend, so the candidates are returned unchanged.
        if (seq.length() == 0) return iList;
        
        for (Iterator iter = iList.getItems().iterator(); iter.hasNext();) {
            String item = (String) iter.next();
            Bitmap bm = ds.getBitmap(item);
            if (bm == null) {
                System.err.println("Error: try to extend an iteme with unknown itemset");
                return null;
            }
            Itemset lastItemset = seq.getLastItem();
            // Only absent items that pass lessThan are added. This keeps one ordering per itemset
            // so the same itemset is not built twice.
            if (!lastItemset.contain(item) && lastItemset.lessThan(item)) {
                // Copy first so the parent's bitmap stays intact for the remaining candidates and
                // siblings.
                Bitmap newBitmap = bitmap.replicate();
                newBitmap.AND(bm);
                
                if (newBitmap.getRelSupport() >= minSup) {
                    Sequence newSeq = seq.replicate();
                    newSeq.getLastItem().addItem(item);
                    // An I-step does not advance the FSM, so the child keeps the parent's state.
                    TreeNode childNode = new TreeNode(newSeq, newBitmap,fsm_state);
                    addIChild(childNode);
                    // The returned items become the I-step candidates for this node's I-children.
                    nextItemset.addItem(item);
                }
            }
        }
        return nextItemset;
    }
    
    /** relaxed S-Step expansion of node (relaxed = maxGap is ignored!). 
     * @param sList candidates list
     * @param ds the dataset
     * @param minSup minimum support
     * @param minGap minimum gap constraint
     * @return Itemset containing all candidate items that reach the minimum support
     */
    public Itemset sStepRelaxedList(Itemset sList, Dataset ds, float minSup, int minGap) {
        Itemset nextItemset = new Itemset();
        if (! ds.isProcessed() ) {
            System.err.println("Error: try to run sStep on unprocessed dataset");
            // Unlike iStep, an unprocessed dataset gives null here.
            return null;
        }
        for (Iterator iter = sList.getItems().iterator(); iter.hasNext();) {
            String item = (String) iter.next();
            Bitmap bm = ds.getBitmap(item);
            if (bm == null) {
                System.err.println("Error: try to extend a sequence with unknown itemset");
                return null;
            }
            
            if (seq.length() == 0) {
                // At the root the candidate's own support decides, with no gap transform.
                if (bm.getRelSupport() >= minSup) 
                    nextItemset.addItem(item); 
            } else {
                Bitmap newBitmap = bitmap.replicate();
                // maxGap is replaced by infGapVal, so the result is a superset of what sStep
                // accepts under the real maxGap.
                newBitmap.transform(minGap,SpecialVal.infGapVal);
                newBitmap.AND(bm);
                                
                if (newBitmap.getRelSupport() >= minSup) 
                    nextItemset.addItem(item); 
            }
        }
        return nextItemset;
    }
    
    /** S-Step expansion of node. 
     * @param sList candidates list
     * @param ds the dataset
     * @param minSup minimum support
     * @param minGap minimum gap constraint
     * @param maxGap maximum gap constraint
     */
    public void sStep(Itemset sList, Dataset ds, float minSup, int minGap, int maxGap) {
        // Only reported, and expansion still proceeds.
        if (! ds.isProcessed())
            System.err.println("Error: try to run sStep on unprocessed dataset");
        for (Iterator iter = sList.getItems().iterator(); iter.hasNext();) {
            String item = (String) iter.next();
            Bitmap bm = ds.getBitmap(item);
            if (bm == null) {
                System.err.println("Error: try to extend a sequence with unknown itemset");
                continue;
            }
            State nextState = null;
            // With a regex, items with no FSM transition are skipped before any support is
            // computed. The reached state goes to the child.
            if (fsm_state != null) {
                nextState = fsm_state.nextState(item);
                if (nextState == null) continue;
            }
            if (seq.length() == 0) {
                if (bm.getRelSupport() >= minSup) {
                    // The root child gets a copy, so later changes cannot alter the dataset's item
                    // bitmap.
                    Bitmap newBitmap = bm.replicate();
                    Sequence newSeq = new Sequence("-");
                    newSeq.addItemset(new Itemset(item));
                    TreeNode childNode = new TreeNode(newSeq, newBitmap, nextState);
                    addSChild(childNode);
                }
            } else {
                Bitmap newBitmap = bitmap.replicate();
                // Gap constraints are applied to the parent's positions before ANDing with the
                // item.
                newBitmap.transform(minGap,maxGap);
                newBitmap.AND(bm);
                                
                if (newBitmap.getRelSupport() >= minSup) {
                    Sequence newSeq = seq.replicate();
                    newSeq.addItemset(new Itemset(item));
                    TreeNode childNode = new TreeNode(newSeq, newBitmap, nextState);
                    addSChild(childNode);
                }
            }
        }
    }


    /** print sequence.toString() and support */
    public String toString() {
        // The root prints only its sequence, with no support.
        if (seq.length() == 0) return seq.toString();
        
        StringBuffer buf = new StringBuffer();
        buf.append(seq.toString());
        buf.append("\t");
        buf.append(bitmap.getRelSupport());
        return buf.toString();
    }
}
