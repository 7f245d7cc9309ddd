package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.Sequence;

/**
 * Common methods required by all nodes
 */
public interface NodeInterface {
  /**
   * Splits node
   */
  void split() ;

  /**
   * @return the data
   */
  Dataset getDataset();

  /**
   * @return the myRoot
   */
  AbstractNode getMyRoot();

  /**
   * @return the myPred
   */
  AbstractNode getMyPred();

  /**
   * @return name
   */
  String getName();

  /**
   * @return true if node is a leaf
   */
  boolean isLeaf();

  // ----------------------------------------------------------------------------
  /**
   * Method to make sure child is classified in mostly homgenous cluster.
   */
  void amILeaf();

  /**
   * @return classification
   */
  int getClassification();
  
  /**
   * get children - call on split first
   * 
   * @return children of this node
   */
  AbstractNode[] getChildren();
  
  /**
   * @return all local patterns
   */
  SeqPatResults getNewPatts();

  /**
   * Unlike TreeNode.classify, this takes no Classifier and declares no checked exception.
   */
  int classify(Sequence s);

}
