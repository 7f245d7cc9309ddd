/*
 * Asks the student to build the question "If source effect, what will happen to target?" from
 * three combo boxes and a Send button. Send is enabled only while all three boxes hold a real
 * choice and the source differs from the target; pressing it locks the boxes and passes the three
 * displayed strings to the listener. The effect wording follows the plurality of the chosen
 * source. initComponents must run on the event dispatch thread before the view is used.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belritia.util.Swing;

/**
 * A ResponseView that asks the student to chose two concepts and the qualitative nature of the
 * relationship between them.
 */
public class CausalQuestionResponseView implements ResponseView, ActionListener, ItemListener {
    /**
     * Each box puts its placeholder at index 0, so a selected index of 0 means no choice, and
     * entity i sits at index i plus 1.
     */
    private static final String NULL_CONCEPT_CHOICE = "Choose a Concept";
    private static final String NULL_LINK_CHOICE = "Choose an Effect";

    /**
     * Any plurality value other than plural gets the singular verbs.
     */
    public static final String PLURAL = "plural";
    public static final String SINGULAR = "singular";

    private final ImmutableList<String> entityNames;
    /**
     * Matched to entityNames by position: the plurality at index i describes the name at index i.
     */
    private final ImmutableList<String> entityPluralities;
    private final Listener listener;

    private JComboBox<String> sourceEntitySelector;
    private JComboBox<String> effectSelector;
    private JComboBox<String> targetEntitySelector;
    private JButton sendButton;
    private JComponent root;

    public CausalQuestionResponseView(List<String> entityNames, List<String> entityPluralities, Listener listener) {
        this.entityNames = ImmutableList.copyOf(entityNames);
        this.entityPluralities = ImmutableList.copyOf(entityPluralities);
        this.listener = listener;
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }

        sourceEntitySelector = new JComboBox<>();
        sourceEntitySelector.addItem(NULL_CONCEPT_CHOICE);
        for (String name : entityNames) {
            sourceEntitySelector.addItem(name);
        }
        sourceEntitySelector.addItemListener(this);

        effectSelector = new JComboBox<>();

        // Until a source is picked, the first concept's plurality sets the wording, so
        // entityPluralities must not be empty.
        populateEffectSelector(entityPluralities.get(0));


        // Registering the listener after filling the box keeps the selection made by the first
        // addItem from triggering itemStateChanged.
        effectSelector.addItemListener(this);

        targetEntitySelector = new JComboBox<>();
        targetEntitySelector.addItem(NULL_CONCEPT_CHOICE);
        for (String name : entityNames) {
            targetEntitySelector.addItem(name);
        }
        targetEntitySelector.addItemListener(this);

        sendButton = new JButton("Send");
        sendButton.setEnabled(false);
        sendButton.addActionListener(this);

        Box buttonRow = Box.createHorizontalBox();
        buttonRow.add(Box.createHorizontalGlue());
        buttonRow.add(sendButton);
        buttonRow.add(Box.createHorizontalGlue());

        Box inputRow = Box.createHorizontalBox();
        inputRow.add(new JLabel("If "));
        inputRow.add(sourceEntitySelector);
        inputRow.add(effectSelector);
        inputRow.add(new JLabel(", what will happen to "));
        inputRow.add(targetEntitySelector);
        inputRow.add(new JLabel("?"));

        JPanel root = new JPanel(new BorderLayout(5, 5));
        root.add(inputRow, BorderLayout.NORTH);
        root.add(buttonRow, BorderLayout.SOUTH);
        this.root = root;
    }

    private void populateEffectSelector(String plurality){
        effectSelector.addItem(NULL_LINK_CHOICE);
        if (plurality.equals(PLURAL)) {
            effectSelector.addItem("increase");
            effectSelector.addItem("decrease");
        } else {
            effectSelector.addItem("increases");
            effectSelector.addItem("decreases");
        }
    }

    @Override
    public JComponent getRootComponent() {
        Preconditions.checkState(root != null, "view not yet initialized");
        return root;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String source = sourceEntitySelector.getItemAt(sourceEntitySelector.getSelectedIndex());
        String effect = effectSelector.getItemAt(effectSelector.getSelectedIndex());
        String target = targetEntitySelector.getItemAt(targetEntitySelector.getSelectedIndex());

        // The boxes and the button are disabled so the answer is sent once; nothing in this class
        // enables the boxes again.
        sourceEntitySelector.setEnabled(false);
        effectSelector.setEnabled(false);
        targetEntitySelector.setEnabled(false);

        sendButton.setEnabled(false);
        listener.linkSelected(source, effect, target);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource().equals(sourceEntitySelector)) {
            // The old effect index is reapplied after refilling, which works because both wordings
            // list increase before decrease; if increases is selected at index 1 and a plural
            // source is picked, increase ends up selected.
            int effectIndex = effectSelector.getSelectedIndex();
            // Switching the source back to the placeholder keeps the current wording.
            if (sourceEntitySelector.getSelectedIndex() > 0) {
                // Clearing and refilling fire item events on the effect box, which re-enter this
                // method and only recompute the button state.
                effectSelector.removeAllItems();
                populateEffectSelector(entityPluralities.get(sourceEntitySelector.getSelectedIndex() - 1));
                effectSelector.setSelectedIndex(effectIndex);
            }
        }
        // For example, source index 3 and target index 3 name the same concept, so Send stays
        // disabled.
        if (sourceEntitySelector.getSelectedIndex() == 0
            || effectSelector.getSelectedIndex() == 0
            || targetEntitySelector.getSelectedIndex() == 0
            || sourceEntitySelector.getSelectedIndex() == targetEntitySelector.getSelectedIndex()) {
            sendButton.setEnabled(false);
        }
        else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Receives the displayed texts, such as a concept name and increases, not indices.
     */
    public interface Listener {
        void linkSelected(String sourceEntity, String effect, String targetEntity);
    }
}
