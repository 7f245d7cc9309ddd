/*
 * Leaf node wrapping an SrlProcess. The constructors allow a palette entry with no parent, or a
 * child of either activity node type.
 */
package org.belritia.caile.modules.flowline.views.models;

import org.belritia.caile.modules.flowline.models.SrlProcess;

public class SrlNode extends Node {
  public SrlNode(SrlProcess userObject) {
    super(null, userObject);
  }

  public SrlNode(ContentActivityNode parent, SrlProcess userObject) {
    super(parent, userObject);
  }

  public SrlNode(ActivityNode parent, SrlProcess userObject) {
    super(parent, userObject);
  }

  public SrlProcess getModelObject() {
    return (SrlProcess) userObject;
  }

  @Override
  public boolean canHaveChild(Node child, int index) {
    // Never accepts children, at any index.
    return false;
  }

  @Override
  public Node getChildAt(int index) {
    // Always throws, matching a child count of zero; getIndex likewise reports -1 for every node.
    throw new ArrayIndexOutOfBoundsException("SrlNode has no children");
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public int getIndex(Node node) {
    return -1;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }
}
