package org.ellatec.seqmine.spam.tree;

/**
 * this interface is used to get progress information while building the tree
 * the text will be updated for each created node and will contain the current number of built nodes
 */
public interface ProgressMonitor {
    /** to update a text field 
     * @param text text to display
     */
    void setText(String text);
    /** to update a text area which shows the built nodes
     * @param text text to display
     */
    void appendNode(String text);
}
