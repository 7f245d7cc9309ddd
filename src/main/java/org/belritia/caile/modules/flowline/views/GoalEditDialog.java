/*
 * Modal dialog where the user picks a goal template, types the goal text and, if the editor has
 * unfinished steps, chooses whether to keep them. Every input change reruns validateInput, which
 * enables the submit button only for a non-empty goal that differs from the one the dialog opened
 * with. Submitting passes the trimmed text, the selected template and the keep choice to
 * EditorView.Delegate.changeGoal, then disposes. Cancel, Escape and the window close button
 * dispose without calling the delegate.
 */
package org.belritia.caile.modules.flowline.views;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.util.DocumentSizeFilter;

/**
 * Dialog window for editing the Goal.
 */
public class GoalEditDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JTextField goalField;
    private final JComboBox<GoalTemplate> templateBox;
    private final JButton submitButton;
    /**
     * Created only when the editor had unfinished steps at construction and null otherwise, so
     * validateInput and SubmitListener check for null first.
     */
    @Nullable private ButtonGroup group;
    @Nullable private JRadioButton keep;

    private final EditorView.Delegate delegate;
    /**
     * Goal text and template the dialog opened with; validateInput treats input equal to both as
     * no change.
     */
    private final String goalText;
    private final GoalTemplate template;

    public GoalEditDialog(SwingEditorView view, EditorView.Delegate delegate,
            String goalText, GoalTemplate template,
            List<GoalTemplate> templates) {
        super(SwingUtilities.getWindowAncestor(view.getComponent()),
                "Change Your Goal", Dialog.ModalityType.APPLICATION_MODAL);
        this.delegate = delegate;
        this.goalText = goalText;
        this.template = template;

        // Closing goes through the listener below, which only disposes, so the close button
        // behaves like Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                dispose();
            }
        });

        JPanel contentPane = new JPanel(new MigLayout("fill", "[]", "[][][][]"));

        JLabel questionLabel = new JLabel("What is your current goal?");
        contentPane.add(questionLabel, "wrap");

        templateBox = new JComboBox<>(templates.toArray(new GoalTemplate[templates.size()]));
        // The template is selected before the listener is attached, so no validation runs while
        // goalField and submitButton are still unset.
        templateBox.setSelectedItem(template);
        templateBox.addActionListener(new ValidatingActionListener());
        contentPane.add(templateBox, "wrap");

        goalField = new JTextField(goalText, 50);
        ((AbstractDocument)goalField.getDocument()).setDocumentFilter(
                new DocumentSizeFilter(50));
        goalField.getDocument().addDocumentListener(
                new GoalDocumentListener());
        contentPane.add(goalField, "growx, wrap");

        // The question is asked only when the editor's current tree has top-level nodes; otherwise
        // group and keep stay null.
        if (view.hasUnfinishedSteps()) {
            JLabel label = new JLabel(
                    "You have some unfinished steps. Do you want to keep these "
                    + "with your new goal?");
            contentPane.add(label, "wrap");

            group = new ButtonGroup();
            keep = new JRadioButton("Yes");
            // Yes is selected before its listener is attached, so the group starts with a
            // selection and no early validation runs.
            keep.setSelected(true);
            keep.addActionListener(new ValidatingActionListener());
            group.add(keep);
            contentPane.add(keep, "split");

            JRadioButton remove = new JRadioButton("No");
            remove.addActionListener(new ValidatingActionListener());
            group.add(remove);
            contentPane.add(remove, "wrap");
        }

        submitButton = new JButton("Set Goal");
        submitButton.addActionListener(new SubmitListener());
        contentPane.add(submitButton, "split");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new CancelListener());
        contentPane.add(cancelButton);

        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel no matter which child of the dialog has
        // focus.
        contentPane.registerKeyboardAction(new CancelListener(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // This runs only after submitButton exists, because validateInput sets its enabled state.
        validateInput();

        setContentPane(contentPane);
        pack();
        // Centres the dialog over the editor's window.
        setLocationRelativeTo(SwingUtilities.getWindowAncestor(view.getComponent()));
    }

    private class SubmitListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Stays false when no keep option was offered.
            boolean keepUnfinished = false;
            if (keep != null) {
                keepUnfinished = keep.isSelected();
            }
            delegate.changeGoal(goalField.getText().trim(),
                    templateBox.getItemAt(templateBox.getSelectedIndex()), keepUnfinished);
            dispose();
        }
    }

    private class CancelListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    private class GoalDocumentListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            validateInput();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            validateInput();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            validateInput();
        }
    }

    private class ValidatingActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            validateInput();
        }
    }

    /**
     * Disables submit when the trimmed text is empty, when the Yes/No group has no selection, or
     * when both the trimmed text and the selected template equal the opening values. Example:
     * opened with "read chapter 2" and template T, typing "read chapter 2 " keeps submit disabled
     * because trimming restores the original text, while picking another template enables it.
     */
    private void validateInput() {
        if ((goalField.getText().trim().isEmpty()) ||
                (group != null && group.getSelection() == null) ||
                (goalField.getText().trim().equals(goalText) &&
                 templateBox.getSelectedItem().equals(template))) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
