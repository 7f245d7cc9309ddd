package org.ellatec.seqmine.spam.tree;

import java.util.ArrayList;
import java.util.Iterator;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.seqmine.spam.data.Dataset;
import org.ellatec.seqmine.spam.data.Itemset;
import org.ellatec.seqmine.spam.regex.Regex;

/** This class keeps the entire pattern (sequence) tree */
public class Tree {

    private TreeNode root;
    private Dataset dataset;
    private Restrictor restrictor;
    private Statistics stat;
    private float minSup;
    private Regex regex;
    /**
     * When false, only S-step children are built, so every itemset in a pattern holds a single
     * item.
     */
    public boolean iStep_enabled = true;

    /** Constructor without dataset
     * @param _regex optional Regex
     */
    public Tree(Regex _regex) {
        this.regex = _regex;
        // With a regex, the root carries the FSM start state so that sStep can follow transitions.
        // Without one, every node's state is null and nothing is filtered.
        if (regex == null)
            this.root = new TreeNode(null);
        else
            this.root = new TreeNode(_regex.getFsm().getStart());
        this.minSup = 0.5f;
        this.restrictor = new Restrictor();
        this.stat = new Statistics();
    }

    /** Constructor with dataset
     * @param ds the dataset (has to be processed)
     * @param _minSup minimum support (0-1)
     * @param rs minGap and maxGap constraints
     * @param _regex optional Regex
     */
    public Tree(Dataset ds, float _minSup, Restrictor rs, Regex _regex) {
        this(_regex);
        this.dataset = ds;
        this.minSup = _minSup;
        this.restrictor = rs;
        // This replaces the Statistics made by this(_regex), so a monitor has to be set through
        // getStat after construction.
        this.stat = new Statistics();
    }

    /** Statistics object (statistics monitor available while building, informations available after building)  */
    public Statistics getStat() {
        return stat;
    }

    /** set dataset (to build the tree upon)
     * @param ds the dataset (has to be processed)
     */
    public void setDataset(Dataset ds) {
        this.dataset = ds;
    }

    /** set minimum support
     * @param newMinSup minimum support (0-1)
     */
    public void setMinSup(float newMinSup) {
        this.minSup = newMinSup;
    }

    /** get dataset */
    public Dataset getDataset() {
        return this.dataset;
    }

    /** get minimum support */
    public float getMinSup() {
        return this.minSup;
    }

    /** build the tree */
    public void build() {
        stat.startTiming();
        // build sList and iList
        Itemset sList = new Itemset();
        Itemset iList = new Itemset();
        // The dataset must be set and processed first. A null dataset fails here. Both candidate
        // lists start with every item.
        ArrayList allItem = dataset.getItems();
        for (Iterator iter = allItem.iterator(); iter.hasNext();) {
            String thisItem = (String) iter.next();
            sList.addItem(thisItem);
            iList.addItem(thisItem);
        }
        Debug.printPrefix(Debug.quietLevel);
        Debug.print("Building tree: ",Debug.quietLevel);
        dfs_pruning(root, sList, iList);
        Debug.println(Debug.quietLevel);
        stat.endTiming();
        System.gc();
        return;
    }
    
    /**
     * Depth-first expansion. S-step candidates are pruned with maxGap ignored, so an item dropped
     * here cannot extend any descendant either. sStep then applies the real maxGap check to the
     * survivors.
     */
    private void dfs_pruning(TreeNode node, Itemset sList, Itemset iList) {
        Debug.print(".",Debug.quietLevel);
        // s-step
        Itemset nextSList = node.sStepRelaxedList(sList, dataset, minSup, restrictor.getMinGap());
        node.sStep(nextSList, dataset, minSup, restrictor.getMinGap(), restrictor.getMaxGap());
        TreeNodeList childrenList = node.getSChildrenNodes();
        childrenList.initIter();
        while (childrenList.hasNext()) {
            TreeNode child = childrenList.next();
            stat.includeNewNode(child);
            // An S-step child can be extended both ways by the same pruned list.
            dfs_pruning(child, nextSList, nextSList);
        }
        // i-step
        if (iStep_enabled) {
            Itemset nextIList = node.iStep(iList, dataset, minSup);
            childrenList = node.getIChildrenNodes();
            childrenList.initIter();
            while (childrenList.hasNext()) {
                TreeNode child = childrenList.next();
                stat.includeNewNode(child);
                // An I-step child keeps the parent's S-candidates, but its I-candidates shrink to
                // items that formed I-children here.
                dfs_pruning(child, nextSList, nextIList);
            }
        }
    }

    /** get root node of the tree */
    public TreeNode getRoot() {
        return root;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Tree\n");
        
        TreeNodeList rootList = new TreeNodeList();
        rootList.add(root);
        appendString(buf, rootList);
        
        return buf.toString();
    }
    
    /**
     * Breadth-first: each call appends one level, one node per line, then recurses on the
     * concatenated children of that level. An empty level stops it.
     */
    private void appendString(StringBuffer buf, TreeNodeList nodes) {
        if (nodes.size() == 0) return;
        
        buf.append(nodes);
        
        TreeNodeList childNodes = new TreeNodeList();
        // Iterator must be initialised, otherwise hasNext returns false and no children are
        // collected.
        nodes.initIter();
        while (nodes.hasNext()) {
            TreeNode aNode = nodes.next();
            TreeNodeList childrenList = aNode.getChildrenNodes();
            childrenList.initIter();
            while (childrenList.hasNext()) {
                childNodes.add(childrenList.next());
            }
        }
        appendString(buf, childNodes);
    }
}
