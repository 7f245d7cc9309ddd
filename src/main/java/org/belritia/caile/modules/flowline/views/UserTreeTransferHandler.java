/*
 * Accepts drag-and-drop of Node objects into the editable flowline tree. Dropped nodes are either
 * new ones from a source offering SourceTransferable's flavor or existing tree nodes offering
 * UserTreeTransferable's flavor. canImport and importData run the same search for a parent that
 * accepts the node. importData then hands the result to the EditorView delegate as an insert or a
 * move. As a drag source the tree only offers MOVE and exports its selected node.
 */
package org.belritia.caile.modules.flowline.views;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.belritia.caile.modules.flowline.views.models.Node;

class UserTreeTransferHandler extends TransferHandler {
  private static final long serialVersionUID = 1L;

  private EditorView.Delegate delegate;

  public UserTreeTransferHandler(EditorView.Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean canImport(TransferSupport support) {
    // Pastes and other non-drop transfers are refused.
    if (!support.isDrop())
      return false;

    Node newNode;
    try {
      // The source flavor is tried first, so a transferable offering both flavors is treated as a
      // new node.
      if (support.isDataFlavorSupported(SourceTransferable.DATA_FLAVOR)) {
        newNode = (Node) support.getTransferable().getTransferData(SourceTransferable.DATA_FLAVOR);
      } else if (support.isDataFlavorSupported(UserTreeTransferable.DATA_FLAVOR)) {
        newNode = (Node) support.getTransferable().getTransferData(UserTreeTransferable.DATA_FLAVOR);
      } else {
        return false;
      }
    } catch (UnsupportedFlavorException | IOException e) {
      return false;
    }

    /*
     * Check if the drop location can accept this node. If not, try the end of
     * the child just before the drop index, descending further; otherwise return false.
     */
    JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
    TreePath dropPath = dropLocation.getPath();
    int dropIndex = dropLocation.getChildIndex();
    Node parent = (Node) dropPath.getLastPathComponent();

    if (parent.canHaveChild(newNode, dropIndex))
      return true;

    // Example: for a drop at index 2 of a parent that refuses, the loop checks the end of child 1
    // (the index becomes its child count), then the end of that child's last child, and so on. It
    // gives false once a node with no children is reached. A drop directly onto a node has child
    // index -1, so no descent happens.
    while (dropIndex > 0) {
      parent = parent.getChildAt(dropIndex - 1);
      dropIndex = parent.getChildCount();
      if (parent.canHaveChild(newNode, dropIndex))
        return true;
    }
    return false;
  }

  @Override
  public boolean importData(TransferSupport support) {
    if (!support.isDrop() && !canImport(support))
      return false;

    Node newNode;
    try {
      if (support.isDataFlavorSupported(SourceTransferable.DATA_FLAVOR)) {
        newNode = (Node) support.getTransferable().getTransferData(SourceTransferable.DATA_FLAVOR);
      } else if (support.isDataFlavorSupported(UserTreeTransferable.DATA_FLAVOR)) {
        newNode = (Node) support.getTransferable().getTransferData(UserTreeTransferable.DATA_FLAVOR);
      } else {
        return false;
      }
    } catch (UnsupportedFlavorException | IOException e) {
      return false;
    }

    /*
     * Get the new parent for the node
     */
    JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
    TreePath dropPath = dropLocation.getPath();
    int dropIndex = dropLocation.getChildIndex();
    Node parent = (Node) dropPath.getLastPathComponent();

    /*
     * Descend through the child before the drop index to find the first node
     * that can accept the new node at its end.
     */
    boolean found = false;
    // This is the same search as in canImport, but it keeps the parent and index that accepted the
    // node, since those are what the delegate receives.
    if (!parent.canHaveChild(newNode, dropIndex)) {
      while (dropIndex > 0) {
        parent = parent.getChildAt(dropIndex - 1);
        dropIndex = parent.getChildCount();
        if (parent.canHaveChild(newNode, dropIndex)) {
          found = true;
          break;
        }
      }
    } else {
      found = true;
    }
    if (!found)
      return false;

    // Flavors are tested in the same order as above, so a node read from the source flavor is
    // inserted and one from the tree's own flavor is moved.
    if (support.isDataFlavorSupported(SourceTransferable.DATA_FLAVOR)) {
      delegate.insertNode(parent, newNode, dropIndex);
    } else if (support.isDataFlavorSupported(UserTreeTransferable.DATA_FLAVOR)) {
      delegate.moveNode(parent, newNode, dropIndex);
    }
    return true;
  }

  @Override
  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  @Override
  protected Transferable createTransferable(JComponent c) {
    JTree userTree = (JTree) c;
    TreePath selectedPath = userTree.getSelectionPath();
    // Exports the node at the end of the tree's selection path.
    Node selected = (Node) selectedPath.getLastPathComponent();
    return new UserTreeTransferable(selected);
  }
}
