/*
 * Builds and drives the Swing panel where a learner reads a passage and answers with one causal
 * link, chosen as a source concept, an effect wording and a target concept. displayProblem,
 * clearProblem, enableView and the two submission switches can be called from any thread and hand
 * their work to the event dispatch thread. The do* helpers and the item listener change components
 * directly. The submit button turns on only when submission is allowed, all three choices are real
 * and the source differs from the target; pressing it disables the view and sends the built link
 * to the delegate. initComponents must run first, since it creates every component.
 */
package org.belritia.caile.modules.readingtutorial.views;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.util.Swing;

public class ReadingTutorialActivityView implements SwingView, ItemListener {

    /**
     * Receives the learner's answer. Its instance is taken from the injected provider when the
     * components are built.
     */
    public static interface Delegate {
        public void answerSubmitted(CausalLink submission);
    }

    /**
     * Index 0 of both concept lists always holds this placeholder, so a selected index of 0 means
     * no concept has been chosen.
     */
    private static final String NULL_CONCEPT_CHOICE = "Choose a Concept";
    /**
     * Likewise the first sign entry, so index 0 in the sign list means no effect has been chosen.
     */
    private static final String NULL_LINK_CHOICE = "Choose an Effect";

    private Delegate delegate;

    private JPanel rootPanel;
    private JPanel problemDisplayPanel;
    private JPanel responsePanel;
    private JTextPane problemView;
    private JLabel challengeLabel;
    private JLabel problemLabel;
    private JPanel problemPanel;
    private JLabel directionsLabel;
    private JPanel directionsPanel;
    private JComboBox<String> sourceEntitySelector;
    private JComboBox<String> signSelector;
    private JComboBox<String> targetEntitySelector;
    private JPanel answerPanel;
    private JButton submitButton;
    private JPanel submitPanel;

    /**
     * Set when a problem is displayed and used to turn selected names back into entities.
     * clearProblem does not reset it.
     */
    private ReadingProblem currentProblem;

    private final Provider<Delegate> delegateProvider;
    /**
     * Atomic because allowSubmission and disallowSubmission may set it from outside the event
     * dispatch thread while the button logic reads it on that thread. It starts as true.
     */
    private final AtomicBoolean allowSubmission;

    @Inject
    public ReadingTutorialActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        rootPanel = null;
        allowSubmission = new AtomicBoolean(true);
    }

    @Override
    public void initComponents() {

        Swing.checkRunningOnEdt();

        // Makes initialisation run only once; later calls keep the existing components.
        if (rootPanel != null) {
            return;
        }

        // The delegate is fetched here rather than in the constructor, so it is resolved only when
        // the view is built.
        delegate = delegateProvider.get();

        challengeLabel = new JLabel();
        challengeLabel = new JLabel("Challenge: Read Like a Scientist");
        challengeLabel.setFont(challengeLabel.getFont().deriveFont(Font.BOLD, 18));
        challengeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        challengeLabel.setBorder(BorderFactory.createLineBorder(Color.black));

        problemView = new JTextPane();
        problemView.setContentType("text/html");
        problemView.setEditable(false);

        problemDisplayPanel = new JPanel(new BorderLayout());
        problemDisplayPanel.add(problemView, BorderLayout.CENTER);

        problemLabel = new JLabel("Directions", SwingConstants.CENTER);
        problemLabel.setFont(problemLabel.getFont().deriveFont(Font.BOLD, 14));
        problemLabel.setPreferredSize(new Dimension(650, 30));
        problemLabel.setMaximumSize(new Dimension(650, 30));

        problemPanel = new JPanel();
        problemPanel.setLayout(new BoxLayout(problemPanel, BoxLayout.LINE_AXIS));

        problemPanel.add(Box.createHorizontalGlue());
        problemPanel.add(problemLabel);
        problemPanel.add(Box.createHorizontalGlue());

        directionsLabel = new JLabel("<html>In this challenge, you will practice finding causal links while you read. Look at the passage above, and try to find the <b><u>most important</u></b> causal link. Enter your answer below.</html>");
        directionsLabel.setPreferredSize(new Dimension(650, 40));
        directionsLabel.setMaximumSize(new Dimension(650, 40));

        directionsPanel = new JPanel();
        directionsPanel.setLayout(new BoxLayout(directionsPanel, BoxLayout.LINE_AXIS));

        directionsPanel.add(Box.createHorizontalGlue());
        directionsPanel.add(directionsLabel);
        directionsPanel.add(Box.createHorizontalGlue());

        sourceEntitySelector = new JComboBox<>();
        sourceEntitySelector.addItem(NULL_CONCEPT_CHOICE);

        targetEntitySelector = new JComboBox<>();
        targetEntitySelector.addItem(NULL_CONCEPT_CHOICE);

        sourceEntitySelector.addItemListener(this);
        targetEntitySelector.addItemListener(this);

        sourceEntitySelector.setEnabled(false);
        targetEntitySelector.setEnabled(false);

        signSelector = new JComboBox<>();
        // Fills the sign list before any problem exists, using a plural entity so that the plural
        // wording ("increase", "decrease") is shown first.
        populateSignSelector(Entity.builder("test", new Point(0.0, 0.0),
                Entity.Plurality.PLURAL).build());
        signSelector.addItemListener(this);
        signSelector.setEnabled(false);

        answerPanel = new JPanel();
        answerPanel.setLayout(new BoxLayout(answerPanel, BoxLayout.LINE_AXIS));

        answerPanel.add(Box.createHorizontalGlue());
        answerPanel.add(sourceEntitySelector);
        answerPanel.add(signSelector);
        answerPanel.add(targetEntitySelector);
        answerPanel.add(Box.createHorizontalGlue());

        submitButton = new JButton("Submit Answer");
        submitButton.setEnabled(false);
        // Disables the view before reading the choices, so a second click cannot submit again
        // while the delegate handles the answer.
        submitButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                doEnableView(false);
                submitButton.setEnabled(false);

                // Names are looked up in the current problem, so a problem must be displayed. The
                // enable rules make sure none of the chosen indices is the placeholder.
                Entity sourceEntity = currentProblem.findEntityByName(
                        sourceEntitySelector.getItemAt(sourceEntitySelector.getSelectedIndex()));

                Entity targetEntity = currentProblem.findEntityByName(
                        targetEntitySelector.getItemAt(targetEntitySelector.getSelectedIndex()));

                // Parses the sign text as shown, which is the singular or plural wording depending
                // on the chosen source concept.
                CausalLink.Sign sign = CausalLink.Sign.fromString(
                        signSelector.getItemAt(signSelector.getSelectedIndex()));

                delegate.answerSubmitted(CausalLink.builder(sourceEntity, targetEntity, ".",
                        sign, 0, 0).build());
            }

        });

        submitPanel = new JPanel();
        submitPanel.setLayout(new BoxLayout(submitPanel, BoxLayout.LINE_AXIS));

        submitPanel.add(Box.createHorizontalGlue());
        submitPanel.add(submitButton);
        submitPanel.add(Box.createHorizontalGlue());

        responsePanel = new JPanel();
        responsePanel.setLayout(new BoxLayout(responsePanel, BoxLayout.PAGE_AXIS));

        responsePanel.add(problemPanel);
        responsePanel.add(directionsPanel);
        responsePanel.add(answerPanel);
        responsePanel.add(submitPanel);

        rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(challengeLabel, BorderLayout.NORTH);
        rootPanel.add(problemDisplayPanel, BorderLayout.CENTER);
        rootPanel.add(responsePanel, BorderLayout.SOUTH);
    }

    /**
     * Adds the placeholder first, then two wordings chosen by the entity's plurality. The list
     * therefore always has three entries, and an index keeps its meaning when the wording
     * switches: for example, index 1 is "increase" for a plural source and "increases" for a
     * singular one.
     */
    private void populateSignSelector(Entity entity) {
        signSelector.addItem(NULL_LINK_CHOICE);
        if (entity.getPlurality().equals(Entity.Plurality.PLURAL)) {
            signSelector.addItem("increase");
            signSelector.addItem("decrease");
        } else {
            signSelector.addItem("increases");
            signSelector.addItem("decreases");
        }
    }

    public void enableView(final boolean enabled) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                doEnableView(enabled);
            }
        });
    }

    /**
     * Enables or disables the three selectors together, then decides the submit button's state
     * from the same checks.
     */
    private void doEnableView(boolean enabled) {
        sourceEntitySelector.setEnabled(enabled);
        targetEntitySelector.setEnabled(enabled);
        signSelector.setEnabled(enabled);

        // Both concept lists hold the same sorted names, so equal indices mean the same concept
        // was picked as both cause and effect. Passing enabled as false always turns the button
        // off.
        if (allowSubmission.get() && enabled && sourceEntitySelector.getSelectedIndex() != 0 && signSelector
                .getSelectedIndex() != 0 && targetEntitySelector.getSelectedIndex() != 0 && sourceEntitySelector
                .getSelectedIndex() != targetEntitySelector.getSelectedIndex()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    public void displayProblem(final ReadingProblem problem) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The problem is loaded before enabling so the selectors hold its concepts.
                // Because the selections are reset to placeholders, the submit button stays off
                // until the learner chooses.
                doDisplayProblem(problem);
                doEnableView(true);
            }
        });
    }

    private void doDisplayProblem(ReadingProblem problem) {

        this.currentProblem = problem;

        problemView.setText(
                "<html><p style=\"font-size:20px;\">" + problem.getText() + "</p></html>");

        // Sorting gives both concept lists the same order, which the equal-index check for source
        // and target relies on.
        List<String> names = Lists.newArrayList(problem.getEntityNames().iterator());
        Collections.sort(names);

        // Clearing and refilling the source list fires item events, and these reach
        // itemStateChanged while currentProblem already points to the new problem.
        sourceEntitySelector.removeAllItems();
        sourceEntitySelector.addItem(NULL_CONCEPT_CHOICE);
        targetEntitySelector.removeAllItems();
        targetEntitySelector.addItem(NULL_CONCEPT_CHOICE);

        for (String name : names) {
            sourceEntitySelector.addItem(name);
            targetEntitySelector.addItem(name);
        }

        // The sign choice is reset to the placeholder, but its wording stays in whatever plurality
        // it was last filled with.
        signSelector.setSelectedIndex(0);
        submitButton.setEnabled(false);

        rootPanel.revalidate();
    }

    public void clearProblem() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                doClearProblem();
            }
        });
    }

    private void doClearProblem() {
        problemView.setText("");

        sourceEntitySelector.removeAllItems();
        sourceEntitySelector.addItem(NULL_CONCEPT_CHOICE);
        targetEntitySelector.removeAllItems();
        targetEntitySelector.addItem(NULL_CONCEPT_CHOICE);
        submitButton.setEnabled(false);

        rootPanel.revalidate();
    }

    /**
     * Sets the flag at once, then refreshes the button on the event dispatch thread. The button
     * still needs a complete answer before it turns on.
     */
    public void allowSubmission() {
        allowSubmission.set(true);
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                updateSubmitButton();
            }
        });
    }

    public void disallowSubmission() {
        allowSubmission.set(false);
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                updateSubmitButton();
            }
        });
    }

    @Override
    public JComponent getComponent() {
        // Returns null if initComponents has not yet run.
        Swing.checkRunningOnEdt();
        return rootPanel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource().equals(sourceEntitySelector)) {
            // Remembered before the rebuild so the same choice survives the change of wording; for
            // example, "decrease" at index 2 becomes "decreases" when a singular source is picked.
            int effectIndex = signSelector.getSelectedIndex();
            // A placeholder selection leaves the sign list as it is, and currentProblem is
            // consulted only when a real concept is chosen.
            if (sourceEntitySelector.getSelectedIndex() > 0) {
                signSelector.removeAllItems();
                populateSignSelector(currentProblem.findEntityByName(
                            sourceEntitySelector.getItemAt(sourceEntitySelector.getSelectedIndex())));
                signSelector.setSelectedIndex(effectIndex);
            }
        }

        // Runs for every selector change, including the events the sign list fires while it is
        // being rebuilt.
        updateSubmitButton();
    }

    /**
     * Keeps the button off unless submission is allowed, every choice is past its placeholder, and
     * source and target differ. Unlike doEnableView, it does not check whether the selectors are
     * enabled.
     */
    private void updateSubmitButton() {
        if (allowSubmission.get()) {
            if (sourceEntitySelector.getSelectedIndex() == 0 || signSelector.getSelectedIndex() == 0 || targetEntitySelector
                    .getSelectedIndex() == 0 || sourceEntitySelector.getSelectedIndex() == targetEntitySelector
                    .getSelectedIndex()) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        } else {
            submitButton.setEnabled(false);
        }
    }

}
