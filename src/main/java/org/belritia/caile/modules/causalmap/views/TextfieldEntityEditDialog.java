/*
 * Shows a modal dialog in which the user types an entity name, either for a new entity or, when
 * editing, starting from an existing entity's name. OK is never disabled, and the name is checked
 * only when OK is clicked. A blank name, or one already used on the map, shows a message instead
 * of submitting; otherwise the trimmed name goes to the parent's entityEditDialogSubmitted. Cancel
 * and the close box call entityEditDialogCancelled, and clearAndHide hides the dialog.
 */
package org.belritia.caile.modules.causalmap.views;

import java.awt.Component;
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
import javax.swing.SwingUtilities;

import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.TextLimitingDocument;

/**
 * Provides a pop-up dialog to edit an entity
 */

public class TextfieldEntityEditDialog extends JDialog {

    private static final long serialVersionUID = -5648758577009516984L;

    /**
     * True for the create constructor; the edit constructor sets it to false after delegating.
     */
    private boolean create;

    private final CausalMapActivityView parent;

    private JTextField nameField;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Constructs edit of an existing entity
     */
    public TextfieldEntityEditDialog(Component component, CausalMapActivityView parent,
            Collection<Entity> entitiesOnMap, Entity entity) {
        // Builds the create-mode dialog, then relabels it for editing and fills in the entity's
        // current name.
        this(component, parent, entitiesOnMap);
        create = false;
        setTitle("Edit Entity");
        okButton.setText("Change Entity");
        nameField.setText(entity.getName());
        // Packs and centres again because the title, button text and field content changed after
        // the first layout.
        pack();
        setLocationRelativeTo(component);
    }

    /**
     * Creates a new entity
     */
    public TextfieldEntityEditDialog(Component component, CausalMapActivityView parent, Collection<Entity> entitiesOnMap) {
        super(SwingUtilities.windowForComponent(component),
                "Add Entity", ModalityType.APPLICATION_MODAL);

        this.parent = parent;

        create = true;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // The close box acts as Cancel because the default close operation does nothing.
                TextfieldEntityEditDialog.this.parent.entityEditDialogCancelled();
            }
        });

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both checks use the trimmed text, so leading and trailing spaces are ignored.
                // The branches run in order, so an empty name gets the empty-name message and not
                // the duplicate one.
                if (!nameField.getText().trim().equals("")
                        && nameIsUnique(nameField.getText().trim())) {
                    parent.entityEditDialogSubmitted(nameField.getText().trim());
                } else if (nameField.getText().trim().equals("")) {
                    JOptionPane.showMessageDialog(rootPane, "You need to enter the name of the concept.");
                } else if (!nameIsUnique(nameField.getText().trim())){
                    JOptionPane.showMessageDialog(rootPane, "You already have the concept \""
                            + nameField.getText().trim() + "\" on your map.");
                }
            }
            
            // Compares case-insensitively against every entity in entitiesOnMap at the moment OK
            // is clicked. For example, "Rain" is rejected when "rain" is on the map, and an empty
            // collection accepts any name.
            private boolean nameIsUnique(String newEntityName) {
                for (Entity e : entitiesOnMap) {
                    if (e.getName().equalsIgnoreCase(newEntityName)) {
                        return false;
                    }
                }
                return true;
            }

        });

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TextfieldEntityEditDialog.this.parent.entityEditDialogCancelled();
            }
        });

        nameField = new JTextField();
        nameField.setHorizontalAlignment(JTextField.CENTER);
        // Installs a TextLimitingDocument built with this field and the value 200. It is set
        // before any text is entered, so the edit constructor's setText goes into this document.
        nameField.setDocument(new TextLimitingDocument(nameField, 200));

        JLabel entityNameLabel = new JLabel("Entity");

        setTitle("Add Entity");
        okButton.setText("Add Entity");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(entityNameLabel)
                    .addComponent(nameField))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(okButton)
                    .addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(entityNameLabel)
                    .addComponent(nameField))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton)));

        pack();
        setLocationRelativeTo(component);
    }

    /**
     * True for a dialog from the create constructor, false once the edit constructor has run.
     */
    public boolean isCreating() {
        return create;
    }
    
    /**
     * Only hides the dialog; the typed text and the window itself are kept.
     */
    public void clearAndHide() {
        setVisible(false);
    }

}
