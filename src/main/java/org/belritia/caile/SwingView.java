package org.belritia.caile;

import javax.swing.JComponent;

/**
 * A view that works with the Swing toolkit.
 */
public interface SwingView {
    /**
     * Builds the Swing components that getComponent hands out.
     */
    public void initComponents();
    public JComponent getComponent();
}
