/*
 * Shows a modal dialog in which the user names a causal link from a source entity to a target
 * entity and picks whether the source increases or decreases the target. The components read from
 * top to bottom as a sentence: the source name, the label field, "causing <target> to", and then
 * the sign selector. Key releases in the label field and selection changes in the sign selector
 * both call validateInput, which keeps OK disabled until the label is non-blank and a real sign is
 * chosen. OK, Cancel and the window's close box report to the parent view through
 * causalLinkEditDialogSubmitted and causalLinkEditDialogCancelled, and nothing in this class hides
 * or disposes the dialog.
 */
package org.belritia.caile.modules.causalmap.views;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.TextLimitingDocument;

/**
 * Defines the edit dialog for setting label and sign of a causal link.
 */
public class CausalLinkEditDialog extends JDialog implements ItemListener, KeyListener {

    private static final long serialVersionUID = 953939027490540149L;

    /**
     * Choices for the sign selector. Index 0 is an empty entry that means no sign is chosen, so
     * validateInput needs an index above 0. The OK handler and the edit constructor both convert
     * between a selector index and a sign through the plural strings in this list.
     */
    private static final List<String> SIGN_VALUES = ImmutableList.of("", CausalLink.Sign.INCREASE.toPluralString(),
            CausalLink.Sign.DECREASE.toPluralString());

    private final CausalMapActivityView parent;
    /**
     * True for dialogs built by the create constructor; the edit constructor sets it to false
     * after delegating to it.
     */
    private boolean create;
    private JTextField labelField;
    private JComboBox<String> signSelector;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Enables editing an existing link.
     */
    public CausalLinkEditDialog(Component component, CausalMapActivityView parent, CausalLink link) {
        // Builds the whole create-mode dialog first, then switches it to edit mode and loads the
        // link's values.
        this(component, parent, link.getSource(), link.getTarget());
        create = false;
        setTitle("Edit Causal Link");
        okButton.setText("Change Causal Link");
        // The label must be set before the sign, because selecting the sign fires
        // itemStateChanged, and its validateInput must then see the loaded label to enable OK.
        // setText on its own raises no key event.
        labelField.setText(link.getLabel());
        // indexOf gives 1 for an increasing sign and 2 for a decreasing one. A sign whose plural
        // string is not in SIGN_VALUES gives -1, which leaves nothing selected.
        signSelector.setSelectedIndex(SIGN_VALUES.indexOf(link.getSign().toPluralString()));
        // Packs again because the title and button text changed after the first pack.
        pack();
    }

    /**
     * Constructs creation of a new link
     *
     * @param component the component that triggered the dialog
     * @param parent the parent map activity
     */
    public CausalLinkEditDialog(Component component, CausalMapActivityView parent, Entity source, Entity target) {
        super(SwingUtilities.windowForComponent(component), "Add Causal Link",
                Dialog.ModalityType.APPLICATION_MODAL);

        this.parent = parent;
        this.create = true;

        // Sends the close box to the parent's cancel callback instead of hiding the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                parent.causalLinkEditDialogCancelled();
            }
        });

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads labelField and signSelector only when clicked, so it works even though
                // both are assigned later in this constructor. OK is enabled only for an index
                // above 0, so fromString always receives a non-empty plural string here.
                parent.causalLinkEditDialogSubmitted(labelField.getText().trim(),
                        CausalLink.Sign.fromString(SIGN_VALUES.get(signSelector.getSelectedIndex())));
            }
        });
        // Starts disabled; only validateInput enables it.
        okButton.setEnabled(false);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.causalLinkEditDialogCancelled();
            }
        });

        labelField = new JTextField();
        labelField.setHorizontalAlignment(JTextField.CENTER);
        labelField.addKeyListener(this);
        // Installs a TextLimitingDocument built with this field and the value 100.
        labelField.setDocument(new TextLimitingDocument(labelField, 100));

        signSelector = new JComboBox<String>(SIGN_VALUES.toArray(new String[0]));
        signSelector.addItemListener(this);

        JPanel selectorPanel = new JPanel();
        selectorPanel.add(signSelector);

        JLabel sourceLabel = new JLabel(source.getName());
        JLabel targetLabel = new JLabel("causing " + target.getName() + " to");

        setTitle("Add Causal Link");
        okButton.setText("Add Causal Link");
        if (!create) {
            setTitle("Edit Causal Link");
            okButton.setText("Edit CausalLink");
        }

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(sourceLabel)
                .addComponent(labelField)
                .addComponent(targetLabel)
                .addComponent(selectorPanel)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(okButton)
                    .addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(sourceLabel)
                .addComponent(labelField)
                .addComponent(targetLabel)
                .addComponent(selectorPanel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton)));

        pack();
        setLocationRelativeTo(component);
    }

    /**
     * True for dialogs from the create constructor, false once the edit constructor has run.
     */
    public boolean isCreating() {
        return create;
    }

    /**
     * Revalidates the input when the sign selection changes.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        validateInput();
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Validates on key release because by then the typed character is already in the field's
        // text.
        validateInput();
    }

    /**
     * Enables OK only when the selected sign is not the empty entry and the trimmed label is
     * non-empty. For example, the label " rain " with Increase enables it, while a label of only
     * spaces, or sign index 0, disables it.
     */
    private void validateInput() {
        // unselected combobox elements are value 0
        if (signSelector.getSelectedIndex() > 0 && !labelField.getText().trim().equals("")) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }
}
