/*
 * Shows one centered button, labelled Continue unless other text is given, at the bottom of its
 * area; a click disables the button and notifies the listener. initComponents must run on the
 * event dispatch thread before getRootComponent, which otherwise throws IllegalStateException.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.belritia.util.Swing;

public class ContinueResponseView implements ResponseView, ActionListener {

    private final Listener listener;
    private final String buttonText;
    private JComponent root;

    public ContinueResponseView(Listener listener, String buttonText) {
        this.listener = listener;
        this.buttonText = buttonText;
    }

    public ContinueResponseView(Listener listener) {
        this(listener, "Continue");
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }

        JButton continueButton = new JButton(buttonText);
        continueButton.addActionListener(this);

        Box buttonRow = Box.createHorizontalBox();
        buttonRow.add(Box.createHorizontalGlue());
        buttonRow.add(continueButton);
        buttonRow.add(Box.createHorizontalGlue());

        Box root = Box.createVerticalBox();
        // Glue above the row pushes the button to the bottom.
        root.add(Box.createVerticalGlue());
        root.add(buttonRow);
        this.root = root;
    }

    @Override
    public JComponent getRootComponent() {
        Preconditions.checkState(root != null, "view not yet initialized");
        return root;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source is the button, because it is the only component this listener is
        // registered on; disabling it stops repeat requests, and nothing here enables it again.
        JButton continueButton = (JButton)e.getSource();
        continueButton.setEnabled(false);
        listener.continueRequested();
    }

    public interface Listener {
        void continueRequested();
    }
}
