/*
 * Supplies a response area with no input controls: a panel holding only vertical glue. It builds
 * once, and getRootComponent fails its state check before initComponents.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.belritia.util.Swing;

public class NullResponseView implements ResponseView {
  JComponent root;

  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();

    if (root != null) {
      return;
    }

    root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.X_AXIS));
    root.add(Box.createVerticalGlue());
  }

  @Override
  public JComponent getRootComponent() {
    Preconditions.checkState(root != null);
    return root;
  }
}
