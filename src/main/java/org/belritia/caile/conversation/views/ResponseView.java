/*
 * Contract shared by the response views: build the widgets once, then expose their root.
 */
package org.belritia.caile.conversation.views;

import javax.swing.JComponent;

public interface ResponseView {
  void initComponents();
  JComponent getRootComponent();
}
