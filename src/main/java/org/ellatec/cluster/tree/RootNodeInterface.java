package org.ellatec.cluster.tree;

import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;

/**
 * Common methods required by root node (but not a split node)
 */
public interface RootNodeInterface extends NodeInterface {

  /**
   * @return the patterns calculated a the root node 
   */
  SeqPatResults getInitialPatts();

  /**
   * Method to set all nodes in a data-tree to the appropriate data. THis
   * should only be called from root node.
   * 
   * @param fullData
   *          Dataset to be copied down tree to children
   */
  void initializeData(Dataset fullData);

  /**
   * @return size of the dataset
   */
  int getDataSize();
}
