/*
 * Shows a modal dialog in which the user picks a concept name from a dropdown and reports that
 * choice to the parent view. The given names are copied, sorted and listed after a placeholder at
 * index 0, which the combo box model selects first. itemStateChanged keeps the OK button disabled
 * while the placeholder is selected, and OK passes the selected name to the parent's
 * entityEditDialogSubmitted. Cancel and the close box both call entityEditDialogCancelled, and the
 * dialog hides itself only through clearAndHide.
 */
package org.belritia.caile.modules.causalmap.views;

import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Provides a pop-up dialog to edit an entity
 */

public class DropdownEntityEditDialog extends JDialog implements ItemListener {

    private static final long serialVersionUID = -5648758577009516984L;

    /**
     * Placeholder at index 0 of the dropdown. It cannot be submitted, because OK is disabled
     * whenever index 0 is selected.
     */
    private static final String NULL_ENTITY_NAME = "Select a Concept";

    private final CausalMapActivityView parent;

    /**
     * Backs entityNameSelector; the OK handler reads the chosen name from this model.
     */
    private DefaultComboBoxModel<String> entityNameSelectorModel;
    private JComboBox<String> entityNameSelector;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Creates a new entity
     */
    public DropdownEntityEditDialog(Component component, CausalMapActivityView parent, List<String> validEntityNames) {
        super(SwingUtilities.windowForComponent(component),
                "Add Concept", ModalityType.APPLICATION_MODAL);

        this.parent = parent;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // The close box acts as Cancel because the default close operation does nothing.
                DropdownEntityEditDialog.this.parent.entityEditDialogCancelled();
            }
        });

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows a message instead of submitting when the model has no selected item.
                if (entityNameSelectorModel.getSelectedItem() != null) {
                    parent.entityEditDialogSubmitted((String) entityNameSelectorModel.getSelectedItem());
                } else {
                    JOptionPane.showMessageDialog(rootPane, "You need to choose a concept");
                }
            }
        });
        // Starts disabled until itemStateChanged sees a selection past the placeholder.
        okButton.setEnabled(false);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DropdownEntityEditDialog.this.parent.entityEditDialogCancelled();
            }
        });

        entityNameSelectorModel = new DefaultComboBoxModel<String>();
        entityNameSelector = new JComboBox<String>(entityNameSelectorModel);
        // Registered before the model is filled. Adding the first element makes the model select
        // it, which already calls itemStateChanged with index 0.
        entityNameSelector.addItemListener(this);

        JLabel entityNameLabel = new JLabel("Concept");

        // Populate the new entity dialog with items
        List<String> sortedEntityNames = Lists.newArrayList(validEntityNames);
        // Sorts a copy, so the caller's list is left unchanged. Natural String order puts
        // uppercase first, so "Zebra" is listed before "apple". Duplicate names stay in the list.
        Collections.sort(sortedEntityNames);
        entityNameSelectorModel.removeAllElements();
        entityNameSelectorModel.addElement(NULL_ENTITY_NAME);
        for (String entityName : sortedEntityNames) {
            entityNameSelectorModel.addElement(entityName);
        }

        setTitle("Add Concept");
        okButton.setText("Add Concept");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(entityNameLabel)
                    .addComponent(entityNameSelector))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(okButton)
                    .addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(entityNameLabel)
                    .addComponent(entityNameSelector))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton)));

        pack();
        setLocationRelativeTo(component);
    }

    public void showAdd() {
        // Don't do anything, since this already was setup in the constructor
    }
    
    /**
     * Only hides the dialog; the current selection and the window itself are kept.
     */
    public void clearAndHide() {
        setVisible(false);
    }

    /**
     * Enable the OK button when a concept is selected.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // unselected combobox elements are value 0
        if (entityNameSelector.getSelectedIndex() != 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

}
