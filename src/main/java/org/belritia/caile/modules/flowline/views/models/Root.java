/*
 * Top node of the flowline tree; it holds only step nodes and its label is "root".
 */
package org.belritia.caile.modules.flowline.views.models;

import java.util.ArrayList;
import java.util.List;

public class Root extends Node {
  public Root() {
    super(null, "root");
  }

  /**
   * Taking a list of StepNode keeps the cast in getChildAt valid.
   */
  public void setChildren(List<StepNode> children) {
    this.children.clear();
    this.children.addAll(children);
  }

  private final ArrayList<Node> children = new ArrayList<>();

  @Override
  public boolean canHaveChild(Node child, int index) {
    // Any StepNode is accepted at any index.
    return (child instanceof StepNode);
  }

  @Override
  public StepNode getChildAt(int index) {
    return (StepNode) children.get(index);
  }

  @Override
  public int getChildCount() {
    return children.size();
  }

  @Override
  public int getIndex(Node node) {
    return children.indexOf(node);
  }

  @Override
  public boolean isLeaf() {
    return false;
  }
}
