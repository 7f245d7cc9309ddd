/*
 * Tree node for an FLActivity that accepts only SRL children, at any index. The one-argument
 * constructor, used by Palette, makes a node with no parent.
 */
package org.belritia.caile.modules.flowline.views.models;

import java.util.ArrayList;
import java.util.List;

import org.belritia.caile.modules.flowline.models.FLActivity;

public class ActivityNode extends Node {
  public ActivityNode(FLActivity userObject) {
    super(null, userObject);
  }

  public ActivityNode(StepNode parent, FLActivity userObject) {
    super(parent, userObject);
  }

  /**
   * Replaces the whole child list with the given SRL nodes, keeping their order.
   */
  public void setChildren(List<SrlNode> srl) {
    children.clear();
    children.addAll(srl);
  }

  private ArrayList<Node> children = new ArrayList<>();

  public FLActivity getModelObject() {
    return (FLActivity) userObject;
  }

  @Override
  public boolean canHaveChild(Node child, int index) {
    if (child instanceof SrlNode)
      return true;
    return false;
  }

  @Override
  public Node getChildAt(int index) {
    return children.get(index);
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
    // Never a leaf, even with no children, so the tree treats it as a container.
    return false;
  }
}
