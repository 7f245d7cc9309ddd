/*
 * Tracks one tree build: it records wall-clock time between startTiming and endTiming, and counts
 * each node passed to includeNewNode. Each new node becomes the current one and is reported to an
 * optional ProgressMonitor.
 */
package org.ellatec.seqmine.spam.tree;

public class Statistics {
    private long startTime;
    private long endTime;
    private int numNodeBuilt;
    private TreeNode currNode;
    private ProgressMonitor monitor;
    
    public Statistics() {
        startTime = 0;
        endTime = 0;
        numNodeBuilt = 0;
        currNode = null;
    }
    
    public Statistics(ProgressMonitor pm) {
        this();
        monitor = pm;
    }
    
    public void setMonitor(ProgressMonitor pm) { monitor = pm; }
    
    public void startTiming() {
        startTime = System.currentTimeMillis();
    }
    
    public void endTiming() {
        endTime = System.currentTimeMillis();
    }
    
    public long timeTaken() {
        // Gives 0 before any timing, and a negative value if only startTiming has run.
        return endTime - startTime;
    }
    
    public void includeNewNode(TreeNode n) {
        currNode = n;
        numNodeBuilt++;
        // The count rises before reporting, so a missing monitor still counts nodes. The default
        // constructor leaves the monitor null, and the caught NullPointerException skips
        // reporting.
        try {
            monitor.setText(""+numNodeBuilt);
            monitor.appendNode(n.toString()+"\n");
        } catch (NullPointerException e) {}
    }
    
    public String getCurrNode() {
        // Throws NullPointerException until includeNewNode has run once.
        return currNode.toString();
    }
    
    public int getNumNodeBuilt() {
        return numNodeBuilt;
    }
}
