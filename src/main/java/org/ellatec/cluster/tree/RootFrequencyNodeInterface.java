/*
 * Joins the frequency-node and root-node contracts into one type, adding no members.
 */
package org.ellatec.cluster.tree;

public interface RootFrequencyNodeInterface extends FrequencyNodeInterface, RootNodeInterface {

}
