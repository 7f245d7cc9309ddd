/*
 * Abstract base of the flowline tree: each subclass decides its own children and which nodes it
 * accepts at which index. The parent link and the wrapped model object are fixed at construction.
 */
package org.belritia.caile.modules.flowline.views.models;

import javax.swing.Icon;

public abstract class Node {
  private final Node parent;
  protected final Object userObject;

  public Node(Node parent, Object userObject) {
    this.parent = parent;
    this.userObject = userObject;
  }

  public abstract boolean canHaveChild(Node node, int index);

  public abstract Node getChildAt(int index);

  public abstract int getChildCount();

  public abstract int getIndex(Node node);

  public final Node getParent() {
    return parent;
  }

  public abstract boolean isLeaf();

  public Icon getIcon() {
    return null;
  }

  @Override
  public String toString() {
    // The label comes from the wrapped object, so userObject must be non-null.
    return userObject.toString();
  }
}
