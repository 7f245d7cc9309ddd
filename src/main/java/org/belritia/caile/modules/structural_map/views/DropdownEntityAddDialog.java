package org.belritia.caile.modules.structural_map.views;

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
 * A simple custom dialog to pick an entity name from a given {@link List} of
 * valid entity names.
 *
 * The user can select an entity name from a dropdown, and submit that entity
 * name using the "Add Concept" button, or cancel out of the dialog at any time.
 */
public class DropdownEntityAddDialog extends JDialog implements ItemListener {

    private static final long serialVersionUID = -5648758577009516984L;

    /** The name to prompt with if no entity name is currently selected. */
    private static final String NULL_ENTITY_NAME = "Select a Concept";

    /**
     * The {@link StructuralMapActivityView} which spawned this dialog, notified
     * via callback to act on the user's input.
     */
    private final StructuralMapActivityView parent;

    /** Underlying data store for the {@link #entityNameSelector}. */
    private DefaultComboBoxModel<String> entityNameSelectorModel;

    /** Dropdown for potential entity names. */
    private JComboBox<String> entityNameSelector;

    /** Submits the selected {@link #entityNameSelector}'s value to the parent. */
    private JButton okButton;

    /** Cancels out of the dialog. */
    private JButton cancelButton;

    /**
     * Creates the dialog.
     *
     * @param component
     *            This component's {@link SwingUtilities#windowForComponent} is used
     *            as the owner window of this application-modal dialog, which is
     *            also positioned relative to this component.
     * @param parent
     *            The {@link StructuralMapActivityView} which will be notified of
     *            entity creation submission or cancellation. Should be the object
     *            that created this {@link DropdownEntityAddDialog}.
     * @param validEntityNames
     *            A {@link List} of valid names of entities to potentially include
     *            in the structural map.
     */
    public DropdownEntityAddDialog(Component component,
                                   StructuralMapActivityView parent,
                                   List<String> validEntityNames) {
        // The owner is the window holding the component, not the component itself.
        // APPLICATION_MODAL blocks every other window of the application while this dialog is
        // shown.
        super(SwingUtilities.windowForComponent(component),
                "Add Concept",
                ModalityType.APPLICATION_MODAL);
        this.parent = parent;

        // The close button must not hide the dialog on its own. Closing is reported to the parent
        // as a cancel, and the parent decides what happens to the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                parent.entityCreateDialogCancelled();
            }
        });

        /* Create the Entity Name Create and cancel buttons. */
        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a selection past index 0 reaches here, because itemStateChanged keeps this
                // button disabled while the prompt entry is selected.
                if (entityNameSelectorModel.getSelectedItem() != null) {
                    parent.entityCreateDialogSubmitted((String) entityNameSelectorModel.getSelectedItem());
                } else {
                    JOptionPane.showMessageDialog(rootPane, "You need to choose a concept");
                }
            }
        });
        // Starts disabled because the prompt entry is the first selection.
        okButton.setEnabled(false);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.entityCreateDialogCancelled();
            }
        });

        /* Create the dropdown options. */
        entityNameSelectorModel = new DefaultComboBoxModel<String>();
        entityNameSelector = new JComboBox<String>(entityNameSelectorModel);
        // Registered before the model is filled. Adding the first element makes it the selection
        // and fires itemStateChanged, which leaves OK disabled for the prompt at index 0.
        entityNameSelector.addItemListener(this);
        JLabel entityNameLabel = new JLabel("Concept");

        // Sorts a copy, so the caller's list is left unchanged. Natural String order puts
        // uppercase before lowercase, so "Zinc" comes before "apple". Duplicates are kept, and an
        // empty list leaves only the prompt entry.
        List<String> sortedEntityNames = Lists.newArrayList(validEntityNames);
        Collections.sort(sortedEntityNames);
        // The prompt must sit at index 0, since itemStateChanged treats that index as "nothing
        // chosen".
        entityNameSelectorModel.removeAllElements();
        entityNameSelectorModel.addElement(NULL_ENTITY_NAME);

        for (String entityName : sortedEntityNames) {
            entityNameSelectorModel.addElement(entityName);
        }

        setTitle("Add Concept");
        okButton.setText("Add Concept");

        /* Layout the dialog. */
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

        // pack sizes the dialog to the layout's preferred size, so it must come after both groups
        // are set. Positioning depends on that final size, so it comes after pack.
        pack();
        setLocationRelativeTo(component);
    }

    /**
     * Show the dialog for adding a new entity.
     */
    public void showAdd() {
    }

    /**
     * Cancel adding a new entity and hide the dialog.
     */
    public void clearAndHide() {
        // Hides without disposing, so the dialog and its current selection survive for reuse.
        setVisible(false);
    }

    /**
     * Handler for a selection change in the dropdown. Enables the OK button
     * when an entity name has been selected, or disables it when the prompt
     * entry is chosen.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Tests the index, not the text. An entity whose name equals the prompt text still enables
        // OK when it appears later in the list. Both the deselect and select events of one change
        // read the same final index.
        if (entityNameSelector.getSelectedIndex() != 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

}
