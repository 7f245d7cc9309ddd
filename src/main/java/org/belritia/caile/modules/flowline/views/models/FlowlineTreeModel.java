/*
 * Adapts the Node hierarchy to Swing's TreeModel: each query checks that its argument is a Node
 * and delegates to it, so the tree's shape lives entirely in the nodes. The model starts with an
 * empty Root. setRoot switches it to new content by firing a structure-changed event, then
 * expanding and resizing the JTree and validating the container given at construction. Values
 * can't be edited through the model.
 */
package org.belritia.caile.modules.flowline.views.models;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;

import java.util.Arrays;
import java.util.Deque;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.belritia.caile.modules.flowline.util.AbstractTreeModel;
import org.belritia.caile.modules.flowline.util.JTrees;

public class FlowlineTreeModel extends AbstractTreeModel {
  private Root root;
  private final JTree tree;
  /**
   * SwingMiniView passes the scroll pane's viewport here.
   */
  private final JComponent container;

  public FlowlineTreeModel(JTree tree, JComponent container) {
    root = new Root();
    this.tree = tree;
    this.container = container;
  }

  private static class Listener implements TreeModelListener {
    final Joiner joiner = Joiner.on(", ").useForNull("null");

    @Override public void treeNodesChanged(TreeModelEvent e) {
      System.out.println(
          joiner.join(
              "Changed",
              e.getTreePath(),
              Arrays.toString(e.getChildIndices())));
    }

    @Override public void treeNodesInserted(TreeModelEvent e) {
      System.out.println(
          joiner.join(
              "Inserted",
              e.getTreePath(),
              Arrays.toString(e.getChildIndices()),
              Arrays.toString(e.getChildren())));
    }

    @Override public void treeNodesRemoved(TreeModelEvent e) {
      System.out.println(
          joiner.join(
              "Removed",
              e.getTreePath(),
              Arrays.toString(e.getChildIndices())));
    }

    @Override public void treeStructureChanged(TreeModelEvent e) {
      System.out.println(
          joiner.join(
              "Structure",
              e.getTreePath(),
              Arrays.toString(e.getChildIndices())));
    }
  }

  @Override
  public Node getChild(Object node, int index) {
    // A non-Node argument fails with IllegalArgumentException from Preconditions.
    Preconditions.checkArgument(node instanceof Node);
    return ((Node) node).getChildAt(index);
  }

  @Override
  public int getChildCount(Object node) {
    Preconditions.checkArgument(node instanceof Node);
    return ((Node) node).getChildCount();
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    // Nulls give -1 before the type checks run, as the TreeModel contract asks.
    if (parent == null || child == null)
      return -1;
    Preconditions.checkArgument(parent instanceof Node);
    Preconditions.checkArgument(child instanceof Node);
    return ((Node) parent).getIndex((Node) child);
  }

  @Override
  public Node getRoot() {
    return root;
  }

  @Override
  public boolean isLeaf(Object node) {
    Preconditions.checkArgument(node instanceof Node);
    return ((Node) node).isLeaf();
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    throw new UnsupportedOperationException("Cannot edit values in this TreeModel.");
  }

  /**
   * Checks whether the newChild may be placed below the parent at the specific location.
   * The model itself is not changed.
   *
   * @param newChild the child to insert
   * @param parent the location to add the child
   * @param index the location in the parent to place the child
   */
  public boolean insertNodeInto(Node newChild, Node parent, int index) {
    if (!parent.canHaveChild(newChild, index)) {
      return false;
    }
    return true;
  }

  private void nodeWasInserted(Node parent, int childIndex, Node child) {
    int[] childIndices = {childIndex};
    Object[] children = {child};
    // The path runs from the topmost ancestor down to the parent, as TreeModelEvent expects.
    super.fireTreeNodesInserted(this, getPathToRoot(parent), childIndices, children);
  }

  private void nodeWasRemoved(Node parent, int childIndex, Node removedNode) {
    int[] childIndices = {childIndex};
    Object[] removedChildren = {removedNode};

    super.fireTreeNodesRemoved(this, getPathToRoot(parent), childIndices, removedChildren);
  }

  private void nodeStructureChanged(Node node) {
    super.fireTreeStructureChanged(this, getPathToRoot(node), null, null);
  }

  /**
   * Returns the nodes from the tree root down to the given node as an object array
   */
  private Object[] getPathToRoot(Node node) {
    // Example: for a node n whose parent p has a parent r with no parent, push puts each node at
    // the front of the deque, so the array is [r, p, n]. The top is the first ancestor with no
    // parent, not necessarily this model's root.
    Preconditions.checkNotNull(node);

    Deque<Node> queue = Queues.newArrayDeque();
    while (node != null) {
      queue.push(node);
      node = node.getParent();
    }
    return queue.toArray(new Object[queue.size()]);
  }

  public void setRoot(Root root) {
    this.root = root;
    // The event path holds only the new root, so listeners rebuild the whole tree.
    super.fireTreeStructureChanged(this, new Object[]{root}, null, null);

    // Expansion comes after the event so the tree already sees the new children.
    JTrees.expandAllNodes(tree);
    // The value is never above zero, so the JTree asks the cell renderer for each row's height
    // instead of using a fixed one.
    int height = Math.min(0, tree.getRowHeight() - 1);
    tree.setRowHeight(height);
    // Lays out the container again for the new tree size.
    container.validate();
  }
}
