/*
 * Tree node for a ReadingActivity whose children are content nodes followed by SRL nodes.
 * setChildren builds that order, and canHaveChild keeps it for drops.
 */
package org.belritia.caile.modules.flowline.views.models;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.belritia.caile.modules.flowline.models.ReadingActivity;

public class ContentActivityNode extends Node {
  public ContentActivityNode(ReadingActivity userObject) {
    super(null, userObject);
  }

  public ContentActivityNode(StepNode parent, ReadingActivity userObject) {
    super(parent, userObject);
  }

  public void setChildren(List<ContentNode> content, List<SrlNode> srl) {
    children.clear();
    children.addAll(content);
    children.addAll(srl);
  }

  private ArrayList<Node> children = new ArrayList<>();

  public ReadingActivity getModelObject() {
    return (ReadingActivity) userObject;
  }

  @Override
  public boolean canHaveChild(Node child, int index) {
    // Once the model's getContent() is non-empty, no further content node is accepted at any
    // index.
    if (child instanceof ContentNode && !getModelObject().getContent().isEmpty())
      return false;

    // An index of -1 comes from a drop onto the node itself rather than between its children.
    if (children.isEmpty() || index == -1)
      return child instanceof ContentNode || child instanceof SrlNode;

    // Example with children [C, S, S]: index 0 takes content but not SRL. Index 1 takes both,
    // since child 0 is content and child 1 is SRL. Index 2 takes SRL only. Index 3 takes SRL, and
    // would take content only if the last child were content.
    if (index == 0)
      return (child instanceof ContentNode) || (child instanceof SrlNode && children.get(0) instanceof SrlNode);
    else if (index == children.size())
      return (child instanceof SrlNode) ||
          (child instanceof ContentNode && Iterables.getLast(children) instanceof ContentNode);
    else if (child instanceof ContentNode)
      return children.get(index-1) instanceof ContentNode;
    else if (child instanceof SrlNode)
      return children.get(index) instanceof SrlNode;
    else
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
    return false;
  }

  public int getContentChildCount() {
    // Counts only the ContentNode children, which by the ordering sit at the front.
    return FluentIterable.from(children).filter(ContentNode.class).size();
  }
}
