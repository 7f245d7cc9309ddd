/*
 * Leaf node wrapping a Content item, shown with a page or section icon chosen by the item's type.
 */
package org.belritia.caile.modules.flowline.views.models;

import com.google.common.io.Resources;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.belritia.caile.modules.flowline.models.Content;

public class ContentNode extends Node {
  public ContentNode(Content userObject) {
    super(null, userObject);
  }

  public ContentNode(ContentActivityNode parent, Content userObject) {
    super(parent, userObject);
  }

  public Content getModelObject() {
    return (Content) userObject;
  }

  /**
   * Both icons are loaded once, when the class initialises; Guava's Resources.getResource throws
   * if page.png or book.png is missing beside this class.
   */
  private final static Icon PAGE_ICON =
      new ImageIcon(Resources.getResource(ContentNode.class, "page.png"));
  private final static Icon SECTION_ICON =
      new ImageIcon(Resources.getResource(ContentNode.class, "book.png"));

  @Override
  public Icon getIcon() {
    switch (getModelObject().getType()) {
      case PAGE:
        return PAGE_ICON;
      case SECTION:
        return SECTION_ICON;
      default:
        // Any other type gets no icon.
        return null;
    }
  }

  @Override
  public boolean canHaveChild(Node child, int index) {
    // Never accepts children, at any index.
    return false;
  }

  @Override
  public Node getChildAt(int index) {
    // Always throws, matching a child count of zero.
    throw new ArrayIndexOutOfBoundsException("ContentNode has no children");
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
