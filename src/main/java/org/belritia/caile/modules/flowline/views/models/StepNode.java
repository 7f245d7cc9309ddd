package org.belritia.caile.modules.flowline.views.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Step node in the flowline tree; its children are activity and reading activity nodes. The row
 * text is "Step " and the displayed step number.
 */
public class StepNode extends Node {
  private final int stepNumber;

  public StepNode(Root parent, int stepNumber) {
    super(parent, "Step " + stepNumber);
    this.stepNumber = stepNumber;
  }

  /**
   * Replaces all children. The list holds ActivityNodes and ContentActivityNodes.
   */
  public void setChildren(List<Node> activities) {
    children.clear();
    children.addAll(activities);
  }

  private final ArrayList<Node> children = new ArrayList<>();

  public int getStepNumber() {
    return stepNumber;
  }

  @Override
  public boolean canHaveChild(Node child, int index) {
    // Any index is accepted, including -1, as long as the child is an activity.
    return child instanceof ActivityNode || child instanceof ContentActivityNode;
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
    return false;
  }
}
