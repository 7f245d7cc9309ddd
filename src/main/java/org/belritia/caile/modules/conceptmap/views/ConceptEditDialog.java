/*
 * Shows a modal Swing dialog for entering a concept name and reports the outcome to a
 * ConceptMapActivityView through its conceptEditDialogSubmitted and conceptEditDialogCancelled
 * callbacks. The three-argument constructor builds the whole add-concept form, and the edit
 * constructor reuses it, then relabels the dialog and prefills the current name. The OK handler
 * accepts a trimmed name only if it is non-empty and differs case-insensitively from every concept
 * passed in; otherwise it shows a message and keeps the dialog open. The dialog does not hide
 * itself after a callback; clearAndHide is the only method here that hides it.
 */
package org.belritia.caile.modules.conceptmap.views;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.belritia.caile.modules.conceptmap.models.Concept;

/**
 * Dialog to add a concept or edit a concept name.
 * When editing, displays the existing name and allows changes.
 */
public class ConceptEditDialog extends JDialog {

    private static final long serialVersionUID = -5648758577009516984L;
    /**
     * True for adding, false once the edit constructor has run; callers read it through
     * isCreating.
     */
    private boolean create;
    private final ConceptMapActivityView parent;
    private JTextField nameField;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Constructs a ConceptEditDialog for editing an existing concept
     *
     * @param component         the control that triggered the edit dialog
     * @param parent            this dialog's parent
     * @param conceptsOnMap     the concepts currently on the map
     * @param concept           the concept being edited
     */
    public ConceptEditDialog(
            Component component,
            ConceptMapActivityView parent,
            Collection<Concept> conceptsOnMap,
            Concept concept) {

        this(component, parent, conceptsOnMap);
        // The delegated constructor set create to true, so it must be reset here after the call.
        this.create = false;
        this.setTitle("Edit Concept");
        this.okButton.setText("Change Concept");
        this.nameField.setText(concept.getName());
        // Packing again is needed because the new title, button text and prefilled name change the
        // preferred size.
        this.pack();
        this.setLocationRelativeTo(component);

    }

    /**
     * Constructs a modal ConceptEditDialog for adding a concept
     *
     * @param component the control that triggered the edit dialog
     * @param parent    this dialog's parent
     * @param conceptsOnMap the concepts currently on the map
     */
    public ConceptEditDialog(
            Component component,
            ConceptMapActivityView parent,
            Collection<Concept> conceptsOnMap) {

        // The owner window is looked up from the triggering component, and application modality
        // blocks input to the application's other windows while the dialog is shown.
        super(SwingUtilities.windowForComponent(component),
                "Add Concept",
                Dialog.ModalityType.APPLICATION_MODAL);

        this.parent = parent;

        this.create = true;

        // Closing the window does nothing by default, so the listener below can route the close
        // through the same cancel callback as the Cancel button.
        this.setDefaultCloseOperation(
                WindowConstants.DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ConceptEditDialog.this.parent
                        .conceptEditDialogCancelled();
            }
        });

        /**
         * OK button: validates the name and submits it
         */
        this.okButton = new JButton("OK");
        // The listener reads nameField when clicked, so assigning that field later in this
        // constructor is fine.
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Names are trimmed before every check and before submitting, so "  Water " is
                // submitted as "Water" and a name of only spaces counts as empty.
                if (!nameField.getText().trim().equals("")
                        && nameIsUnique(nameField.getText().trim())) {
                    parent.conceptEditDialogSubmitted(nameField.getText().trim());
                } else if (nameField.getText().trim().equals("")) {
                    JOptionPane.showMessageDialog(rootPane,
                            "You need to enter the name of the concept.");
                } else if (!nameIsUnique(nameField.getText().trim())) {
                    JOptionPane.showMessageDialog(rootPane,
                            "You already have the concept \""
                                    + nameField.getText().trim()
                                    + "\" on your map.");
                }
            }

            /**
             * Ensures that new concept names are not redundant
             */
            private boolean nameIsUnique(String newConceptName) {
                // Compares against each concept in the collection given to the constructor,
                // ignoring case: entering "water" is rejected if "Water" is already present.
                for (Concept e : conceptsOnMap) {
                    if (e.getName().equalsIgnoreCase(newConceptName)) {
                        return false;
                    }
                }
                return true;
            }
        });

        /**
         * cancel button
         */
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.conceptEditDialogCancelled();
            }
        });

        this.nameField = new JTextField();
        nameField.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel conceptNameLabel = new JLabel("Concept");

        // These add-mode labels are the defaults; the edit constructor overwrites them afterwards.
        this.setTitle("Add Concept");
        this.okButton.setText("Add Concept");

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Two rows, the label beside the text field and the two buttons side by side, centred
        // horizontally and aligned on their baselines vertically.
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.CENTER)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(conceptNameLabel)
                        .addComponent(nameField))
                .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addComponent(cancelButton)));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(
                        GroupLayout.Alignment.BASELINE)
                        .addComponent(conceptNameLabel)
                        .addComponent(nameField))
                .addGroup(layout.createParallelGroup(
                        GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton)
                        .addComponent(cancelButton)));

        this.pack();
        this.setLocationRelativeTo(component);

    }

    /**
     * Lets the parent tell an add submission from an edit, since both use the same submit
     * callback.
     */
    public boolean isCreating() {
        return this.create;
    }

    /**
     * Hides the dialog
     */
    public void clearAndHide() {
        this.setVisible(false);
    }
}
