/*
 * Holds one prompt at a time in a panel that starts empty, swapping it for each new prompt or
 * clearing it. initComponents must run on the event dispatch thread before any other call.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.belritia.caile.SwingView;
import org.belritia.util.Swing;

/**
 * A simple view that shows the current prompt view inside its own root.
 */
public class ConversationView implements SwingView {

    private JPanel root;

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }

        root = new JPanel();
    }

    @Override
    public JComponent getComponent() {
        Preconditions.checkState(root != null, "view not yet initialized");
        return root;
    }

    public void showPromptViewNCSU(PromptViewNCSU promptView){
        // The NCSU prompt is stacked vertically and left aligned, which replaces any layout set by
        // showPromptView.
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.removeAll();
        root.add(promptView.getRootComponent());
        // The panel is repainted and revalidated after its children change, so the new content is
        // laid out and drawn.
        root.repaint();
        root.revalidate();

    }

    public void showPromptView(PromptView promptView) {

        root.setLayout(new BorderLayout());
        root.removeAll();
        // In the WEST slot, the prompt keeps its preferred width.
        root.add(promptView.getRootComponent(), BorderLayout.WEST);
        root.repaint();
        root.revalidate();
    }

    public void clearPromptView() {
        root.removeAll();
        root.repaint();
        root.revalidate();
    }
}
