package org.belritia.caile.modules.structural_map.views;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;

/**
 * Dialog for creating a new link in the structural map. Provides a radio
 * button which specifies whether a new link is a part-of ({@link PartOfLink})
 * or is a signal connection ({@link SignalLink}). Provides explicit submission
 * and cancel buttons.
 *
 * Will call back to a {@link StructuralMapActivityView} to complete or cancel
 * the link creation.
 */
public class LinkAddDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 953939027490540149L;

    /** The {@link StructuralMapActivityView} to notify when completing link creation. */
    private final StructuralMapActivityView parent;

    /** Radio button for creating a {@link PartOfLink}. */
    private JRadioButton partOfButton;

    /** Radio button for creating a {@link SignalLink}. */
    private JRadioButton signalButton;

    /** Tracks that only one radio button is selected at a time. */
    private ButtonGroup radioButtonGroup;

    /** Submits the chosen {@link PartOfLink} or {@link SignalLink}. */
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
     *            link creation submission or cancellation. Should be the object
     *            that created this {@link LinkAddDialog}.
     * @param source
     *            The {@link Entity} which will be the source of any new link.
     * @param target
     *            the {@link Entity} which will be the target of any new link.
     */
    public LinkAddDialog(Component component,
                         StructuralMapActivityView parent,
                         Entity source,
                         Entity target) {
        // The owner is the component's window. APPLICATION_MODAL blocks the rest of the
        // application until the parent hides the dialog.
        super(SwingUtilities.windowForComponent(component),
                "Add Causal Link",
                ModalityType.APPLICATION_MODAL);
        this.parent = parent;

        // Closing the window is routed to the parent as a cancel rather than hiding the dialog
        // directly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                parent.linkCreateDialogCancelled();
            }
        });

        /* Create the radio buttons, OK button and Cancel button. */
        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (partOfButton.isSelected()) {
                    // Only the link class is passed. The parent builds the link from it, using the
                    // source and target it already holds.
                    parent.linkCreateDialogSubmitted(PartOfLink.class);
                } else if (signalButton.isSelected()) {
                    parent.linkCreateDialogSubmitted(SignalLink.class);
                } else {
                    JOptionPane.showMessageDialog(rootPane, "You need to choose an option");
                }
            }
        });
        // Disabled because neither radio button starts selected. The first choice enables it.
        okButton.setEnabled(false);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.linkCreateDialogCancelled();
            }
        });

        // Labels are built once from source and target here, so later changes to either entity are
        // not reflected while the dialog exists.
        partOfButton = new JRadioButton(calcPartOfString(source, target));
        // Alt+P and Alt+S select an option from the keyboard and fire the same ActionEvent as a
        // click, so OK is enabled either way.
        partOfButton.setMnemonic(KeyEvent.VK_P);
        // Neither option is preselected, so the user has to make an explicit choice.
        partOfButton.setSelected(false);

        signalButton = new JRadioButton(calcSignalString(source, target));
        signalButton.setMnemonic(KeyEvent.VK_S);
        signalButton.setSelected(false);

        //Group the radio buttons.
        radioButtonGroup = new ButtonGroup();
        // The group makes the options exclusive. Clicking a selected radio button does not clear
        // it, and nothing in this class deselects them. Once chosen, one option stays selected.
        radioButtonGroup.add(partOfButton);
        radioButtonGroup.add(signalButton);

        // setSelected fires no ActionEvent, so only user selections reach actionPerformed.
        partOfButton.addActionListener(this);
        signalButton.addActionListener(this);

        // Replaces the "Add Causal Link" title given to super before the dialog is ever shown.
        setTitle("Add a New Link");
        okButton.setText("Add Link");

        /* Layout the dialog components. */
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(partOfButton)
                .addComponent(signalButton)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(partOfButton)
                .addComponent(signalButton)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton)
                        .addComponent(cancelButton)));

        pack();
        setLocationRelativeTo(component);
    }

    /**
     * Generates the text for a new {@link SignalLink}'s radio button.
     * Automatically uses proper English verb conjugation based on whether
     * the source is a group or individual object.
     */
    private String calcSignalString(Entity source, Entity target) {
        // Example: "Neuron" to "Muscle" gives "Neuron sends signals to Muscle". A PLURAL source
        // "Neurons" gives "Neurons send signals to Muscle". Any plurality other than PLURAL uses
        // the singular verb.
        String s = source.getName() + " sends signals to " + target.getName();
        if (source.getPlurality() == Concept.Plurality.PLURAL) {
            s = source.getName() + " send signals to " + target.getName();
        }
        return s;
    }

    /**
     * Generates the text for a new {@link PartOfLink}'s radio button.
     * Automatically uses proper English verb conjugation based on whether
     * the source is a group or individual object.
     */
    private String calcPartOfString(Entity source, Entity target) {
        // Example: "Cell" and "Tissue" give "Cell is a part of Tissue". A PLURAL source gives
        // "Cells are a part of Tissue".
        String s = source.getName() + " is a part of " + target.getName();
        if (source.getPlurality() == Concept.Plurality.PLURAL) {
            s = source.getName() + " are a part of " + target.getName();
        }
        return s;
    }

    /**
     * Callback if the user makes a selection in the radio buttons.
     * Enables the <code>OK</code> button if and only if a valid option
     * has been select. <code>Cancel</code> is enabled by default.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Enabled once either option is selected. Cancel does not depend on this state.
        if (partOfButton.isSelected() || signalButton.isSelected()) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

}
