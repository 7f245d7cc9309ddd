/*
 * Builds and drives a Swing screen for a causal reasoning exercise. A causal map with a zoom
 * toolbar sits in the centre, and below it are the question, an answer drop-down, an instruction
 * to pick links on the map, a drop-down for the number of causal chains, and a submit button.
 * Every user action (combo choices, entity or link clicks forwarded by the map view, submit) goes
 * to a Delegate taken from the injected provider. initComponents must run first on the event
 * dispatch thread, because every other method uses the widgets it creates. The public methods pass
 * their work to Swing.runOnEdt, and the private do* methods change the widgets.
 */
package org.belritia.caile.modules.causalreasoningtutorial.views;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.SwingJhotdrawCausalMapView;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

/**
 * A Swing view for the CausalReasoningTutorialActivity.
 */
public class CausalReasoningTutorialActivityView implements SwingView, CausalMapView.Delegate {

    /**
     * Callbacks that receive the learner's input from this view; the controller side implements
     * them.
     */
    public interface Delegate {
        /**
         * Called only after the submit handler has already disabled the combos, the map selection
         * and the button itself.
         */
        void answerSubmitted();
        void entitySelected(UUID entityId);
        void causalLinkSelected(UUID causalLinkId);
        /**
         * numPaths is the parsed text of the chosen combo item, so it is always 0 to 4.
         */
        void numCausalPathsSelected(int numPaths);
        /**
         * Sent when the "Select" placeholder at index 0 is chosen, including when doDisplayProblem
         * resets the combo.
         */
        void numCausalPathSelectionCleared();
        /**
         * The answer is derived from the combo index, not from its text; the mapping is in the
         * answerSelection listener.
         */
        void answerSelected(AnsweredQuestion.Answer answer);
        void answerCleared();
    }

    /**
     * Stays null until initComponents fetches it, and every listener created there dereferences
     * it.
     */
    private Delegate delegate;
    private final AgentAvatarService avatarService;

    /**
     * Null means the components are not built yet; initComponents uses it as its guard against
     * running twice.
     */
    private JPanel rootPanel;
    private JPanel problemDisplayPanel;
    private JPanel responsePanel;
    private SwingJhotdrawCausalMapView causalMapView;
    /**
     * Current map zoom; it starts at 1.0 in createCausalMapView and the zoom buttons keep it
     * between 0.1 and 2.0.
     */
    private float scaleFactor;
    private JLabel challengeLabel;
    private JLabel problemLabel;
    private JPanel problemPanel;
    private JLabel pathLabel;
    private JComboBox<String> pathSelection;
    private JPanel pathPanel;
    private JLabel numLinksLabel;
    private JPanel numLinksPanel;
    private JLabel answerLabel;
    private JComboBox<String> answerSelection;
    private JPanel answerPanel;
    private JButton submitButton;
    private JPanel submitPanel;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    /**
     * The delegate is not resolved until initComponents calls get(), not at construction.
     */
    private final Provider<Delegate> delegateProvider;

    @Inject
    public CausalReasoningTutorialActivityView(AgentAvatarService avatarService, Provider<Delegate> delegateProvider) {
        this.avatarService = avatarService;
        this.delegateProvider = delegateProvider;

        rootPanel = null;
    }

    /**
     * Must be called on the event dispatch thread, and later calls do nothing once rootPanel
     * exists. The combos and submit button start disabled until a problem is shown.
     */
    public void initComponents() {
        Swing.checkRunningOnEdt();
        if (rootPanel != null) {
            return;
        }

        this.delegate = delegateProvider.get();

        challengeLabel = new JLabel();
        // If the avatar service gives the teachable agent a display name other than the bare role
        // string, the challenge uses that name; otherwise it falls back to generic wording.
        if (avatarService != null && !avatarService.getDisplayName(Agent.forRole("teachableagent")).equals("teachableagent")) {
            challengeLabel = new JLabel("Challenge: Think Like " + avatarService.getDisplayName(Agent.forRole("teachableagent")));
        } else {
            challengeLabel = new JLabel("Challenge: Think Like Your Student");
        }
        challengeLabel.setFont(challengeLabel.getFont().deriveFont(Font.BOLD, 18.0f));
        challengeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        challengeLabel.setBorder(BorderFactory.createLineBorder(Color.black));

        problemDisplayPanel = new JPanel(new BorderLayout());
        // Also sets causalMapView, scaleFactor and the zoom buttons as side effects, so nothing
        // that touches causalMapView may run before this call.
        problemDisplayPanel.add(createCausalMapView(CausalMap.builder().build()), BorderLayout.CENTER);

        problemLabel = new JLabel("Question: None", SwingConstants.CENTER);
        problemLabel.setFont(problemLabel.getFont().deriveFont(Font.BOLD, 14.0f));
        problemLabel.setPreferredSize(new Dimension(650, 30));
        problemLabel.setMaximumSize(new Dimension(650, 30));
        problemPanel = new JPanel();
        problemPanel.setLayout(new BoxLayout(problemPanel, BoxLayout.X_AXIS));
        problemPanel.add(Box.createHorizontalGlue());
        problemPanel.add(problemLabel);
        problemPanel.add(Box.createHorizontalGlue());

        // The numbered prompts match the order of rows in responsePanel: 1) answer, 2) links, 3)
        // chains.
        pathLabel = new JLabel("<html>3) How many <u><b>causal chains</b></u> will you have to use to answer this question?</html>");
        pathLabel.setPreferredSize(new Dimension(520, 25));
        pathLabel.setMaximumSize(new Dimension(520, 25));
        pathSelection = new JComboBox<String>();
        // Index 0 is a placeholder; the other items are digit strings so parseInt in the listener
        // succeeds, e.g. choosing "2" (index 3) sends 2.
        pathSelection.addItem("Select");
        pathSelection.addItem("0");
        pathSelection.addItem("1");
        pathSelection.addItem("2");
        pathSelection.addItem("3");
        pathSelection.addItem("4");
        pathSelection.setPreferredSize(new Dimension(130, 25));
        pathSelection.setMaximumSize(new Dimension(130, 25));
        // The listener ignores whether the event is a select or a deselect, and acts on whatever
        // is selected when it runs. Programmatic changes such as setSelectedIndex(0) in
        // doDisplayProblem also reach the delegate.
        pathSelection.addItemListener(new ItemListener () {
            @Override
            public void itemStateChanged(ItemEvent e) {
            if (pathSelection.getSelectedIndex() == 0) {
                delegate.numCausalPathSelectionCleared();
            } else {
                int answer = Integer.parseInt((String)pathSelection.getSelectedItem());
                delegate.numCausalPathsSelected(answer);
            }
            }
        });
        pathSelection.setEnabled(false);
        pathPanel = new JPanel();
        pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.X_AXIS));
        pathPanel.add(Box.createHorizontalGlue());
        pathPanel.add(pathLabel);
        pathPanel.add(pathSelection);
        pathPanel.add(Box.createHorizontalGlue());

        numLinksLabel = new JLabel("<html>2) On the map above, select all of the links that you need to use to answer this question.</html>");
        numLinksLabel.setPreferredSize(new Dimension(520, 25));
        numLinksLabel.setMaximumSize(new Dimension(520, 25));
        numLinksPanel = new JPanel();
        numLinksPanel.setLayout(new BoxLayout(numLinksPanel, BoxLayout.X_AXIS));
        numLinksPanel.add(Box.createHorizontalGlue());
        numLinksPanel.add(numLinksLabel);
        // This row has no combo, so a 130x25 rigid area keeps its label aligned with the rows that
        // have 130-wide combos.
        numLinksPanel.add(Box.createRigidArea(new Dimension(130, 25)));
        numLinksPanel.add(Box.createHorizontalGlue());

        answerLabel = new JLabel("<html>1) What is the answer to this question?</html>");
        answerLabel.setPreferredSize(new Dimension(520, 25));
        answerLabel.setMaximumSize(new Dimension(520, 25));
        answerSelection = new JComboBox<String>();
        answerSelection.addItem("Select");
        answerSelection.setPreferredSize(new Dimension(130, 25));
        answerSelection.setMaximumSize(new Dimension(130, 25));
        // Index to answer: 1 INCREASE, 2 DECREASE, 3 DEPENDS, 4 UNKNOWN, matching the item order
        // built in doDisplayProblem. An index of -1, possible while items are removed, matches no
        // case and sends nothing.
        answerSelection.addItemListener(new ItemListener () {
            @Override
            public void itemStateChanged(ItemEvent e) {
                switch (answerSelection.getSelectedIndex()) {
                case 0:
                    delegate.answerCleared();
                    break;
                case 1:
                    delegate.answerSelected(AnsweredQuestion.Answer.INCREASE);
                    break;
                case 2:
                    delegate.answerSelected(AnsweredQuestion.Answer.DECREASE);
                    break;
                case 3:
                    delegate.answerSelected(AnsweredQuestion.Answer.DEPENDS);
                    break;
                case 4:
                    delegate.answerSelected(AnsweredQuestion.Answer.UNKNOWN);
                    break;
                }
            }
        });
        answerSelection.setEnabled(false);
        answerPanel = new JPanel();
        answerPanel.setLayout(new BoxLayout(answerPanel, BoxLayout.X_AXIS));
        answerPanel.add(Box.createHorizontalGlue());
        answerPanel.add(answerLabel);
        answerPanel.add(answerSelection);
        answerPanel.add(Box.createHorizontalGlue());

        submitButton = new JButton("Submit Answers");
        submitButton.setEnabled(false);
        // Inputs and the button are disabled before the delegate is told, so the answers cannot
        // change after submission. Only enableSubmission turns the button back on.
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doEnableView(false);
                submitButton.setEnabled(false);
                delegate.answerSubmitted();
            }
        });
        submitPanel = new JPanel();
        submitPanel.setLayout(new BoxLayout(submitPanel, BoxLayout.X_AXIS));
        submitPanel.add(Box.createHorizontalGlue());
        submitPanel.add(submitButton);
        submitPanel.add(Box.createHorizontalGlue());

        responsePanel = new JPanel();
        responsePanel.setLayout(new BoxLayout(responsePanel, BoxLayout.Y_AXIS));
        responsePanel.add(problemPanel);
        responsePanel.add(answerPanel);
        responsePanel.add(numLinksPanel);
        responsePanel.add(pathPanel);
        responsePanel.add(submitPanel);

        // The map panel goes in CENTER so that under BorderLayout it takes all spare space, while
        // the title and response rows keep their preferred heights.
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(challengeLabel, BorderLayout.NORTH);
        rootPanel.add(problemDisplayPanel, BorderLayout.CENTER);
        rootPanel.add(responsePanel, BorderLayout.SOUTH);
    }

    /**
     * Toggles the combos and the map's selection mode together; the submit button is left as it
     * is.
     */
    public void enableView(final boolean enabled) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                doEnableView(enabled);
            }
        });
    }

    /**
     * Runs on the event dispatch thread; in select mode, clicks on the map come back through
     * entitySelected and causalLinkSelected.
     */
    private void doEnableView(boolean enabled) {
        pathSelection.setEnabled(enabled);
        answerSelection.setEnabled(enabled);
        if (enabled) {
            causalMapView.enterSelectMode();
        } else {
            causalMapView.enterReadOnlyMode();
        }
    }

    public void displayProblem(final CausalReasoningProblem problem) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                doDisplayProblem(problem);
            }
        });
    }

    /**
     * Needs a problem whose question has a source and a target entity; their names are built into
     * the answer texts.
     */
    private void doDisplayProblem(final CausalReasoningProblem problem) {
        problemLabel.setText("Question: " + problem.getQuestion().getQuestionString());
        causalMapView.setCausalMap(problem.getMap());
        answerSelection.setEnabled(true);

        pathSelection.setEnabled(true);
        // Resetting to "Select" makes the path listener send numCausalPathSelectionCleared if the
        // selection actually changes.
        pathSelection.setSelectedIndex(0);

        String sourceEntityName = problem.getQuestion().getSourceEntity().getName();
        String targetEntityName = problem.getQuestion().getTargetEntity().getName();

        // Rebuilt for each problem because the texts embed entity names; the order must stay in
        // step with the switch in the answer listener. For a target named "Heat", index 1 reads
        // "Heat will increase" and maps to INCREASE.
        answerSelection.removeAllItems();
        answerSelection.addItem("Select");
        answerSelection.addItem(targetEntityName + " will increase");
        answerSelection.addItem(targetEntityName + " will decrease");
        answerSelection.addItem("It depends");
        answerSelection.addItem(sourceEntityName + " does not affect " + targetEntityName);
        answerSelection.setSelectedIndex(0);

        doEnableView(true);

        // A freshly shown problem cannot be submitted until enableSubmission is called.
        submitButton.setEnabled(false);

        // Revalidation lets the layout adapt to the new question text and combo item widths.
        rootPanel.revalidate();
    }

    public void clearProblem() {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                doClearProblem();
            }
        });
    }

    /**
     * Leaves only the placeholder in the answer combo and disables both combos. The map's select
     * or read-only mode and the path combo's selection are left unchanged.
     */
    private void doClearProblem() {
        problemLabel.setText("Question: None");
        causalMapView.setCausalMap(CausalMap.builder().build());
        answerSelection.removeAllItems();
        answerSelection.addItem("Select");
        answerSelection.setEnabled(false);
        pathSelection.setEnabled(false);

        submitButton.setEnabled(false);

        rootPanel.revalidate();
    }

    /**
     * Builds the scrollable map with its zoom toolbar and resets the zoom to 1.0. It registers
     * this view as the map's delegate, so map clicks arrive in entitySelected and
     * causalLinkSelected.
     */
    private JPanel createCausalMapView(CausalMap map) {
        scaleFactor = 1.0f;

        causalMapView = new SwingJhotdrawCausalMapView(this);
        causalMapView.initComponents();
        causalMapView.getComponent().setBorder(BorderFactory.createLineBorder(Color.black));
        causalMapView.setCausalMap(map);

        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(causalMapView.getComponent());
        // Each scroll-wheel or arrow step moves the map 16 pixels vertically instead of the
        // default step.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        // The zoom icons are looked up as resources relative to this class's package.
        ResourceLoader loader = new ClassPathResourceLoader(CausalReasoningTutorialActivityView.class);
        zoomInButton = new JButton(new ImageIcon(loader.getResourceUrl("zoom_in.png")));
        zoomInButton.setToolTipText("zoom in on the causal map");
        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Adds 0.1 and caps at 2.0; for example, 1.95 becomes 2.05 and is clamped to 2.0.
                // The float sum carries rounding, so after ten steps from 1.0 the result lands
                // near 2.0, not exactly on it.
                scaleFactor += 0.1;
                scaleFactor = Math.min(scaleFactor, 2.0f);
                causalMapView.setScale(scaleFactor);
            }
        });
        zoomOutButton = new JButton(new ImageIcon(loader.getResourceUrl("zoom_out.png")));
        zoomOutButton.setToolTipText("zoom out on the causal map");
        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Subtracts 0.1 with a floor of 0.1; for example, 0.15 becomes 0.05 and is raised
                // to 0.1, so the map never reaches zero or a negative scale.
                scaleFactor -= 0.1;
                scaleFactor = Math.max(scaleFactor, 0.1f);
                causalMapView.setScale(scaleFactor);
            }
        });

        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.setRollover(true);
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttons.add(zoomInButton);
        buttons.add(zoomOutButton);

        JPanel mapPanel = new JPanel(new BorderLayout());

        mapPanel.add(scroll, BorderLayout.CENTER);
        mapPanel.add(buttons, BorderLayout.SOUTH);

        return mapPanel;
    }

    /**
     * Must be called on the event dispatch thread, and it returns null until initComponents has
     * run.
     */
    public JComponent getComponent() {
        Swing.checkRunningOnEdt();
        return rootPanel;
    }

    /**
     * Entity and link highlights are always drawn in blue; the matching remove methods clear them
     * again.
     */
    public void addEntityHighlight(final Entity entity) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                causalMapView.highlightEntity(entity, Color.blue);
            }
        });
    }

    public void removeEntityHighlight(final Entity entity) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                causalMapView.clearEntityHighlight(entity);
            }
        });
    }

    public void addCausalLinkHighlight(final CausalLink link) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                causalMapView.highlightCausalLink(link, Color.blue);
            }
        });
    }

    public void removeCausalLinkHighlight(final CausalLink link) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                causalMapView.clearCausalLinkHighlight(link);
            }
        });
    }

    /**
     * The only method that turns submission back on after a problem is shown or submitted.
     */
    public void enableSubmission() {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                submitButton.setEnabled(true);
            }
        });
    }

    public void disableSubmission() {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                submitButton.setEnabled(false);
            }
        });
    }

    /**
     * Swaps only the drawn map; the question text, combos and submit state stay as they are.
     */
    public void setCausalMap(final CausalMap map) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                causalMapView.setCausalMap(map);
            }
       });
    }

    // ------ CausalMapView.Delegate implementation ------

    @Override
    public void entitySelected(UUID entityId) {
        // Map selections reach the outer delegate with their IDs unchanged, and no local state is
        // kept.
        delegate.entitySelected(entityId);
    }

    @Override
    public void causalLinkSelected(UUID causalLinkId) {
        delegate.causalLinkSelected(causalLinkId);
    }

    // We don't use any of the following methods in this view

    @Override
    public void selectionCleared() {}

    @Override
    public void mapElementsMoved(Map<UUID, Point> movedEntities,
            Map<UUID, Point> movedCausalLinks) {}

    @Override
    public void entityLocationSelected(Point center) {}

    @Override
    public void linkSelected(UUID sourceEntityId, UUID targetEntityId) {}

    @Override
    public void entityPopupTriggered(UUID entityId) {}

    @Override
    public void causalLinkPopupTriggered(UUID causalLinkId) {}

    @Override
    public void drawingPopupTriggered(Point point) {}

    @Override
    public void entityPopupItemSelected(UUID entityId, String action) {}

    @Override
    public void causalLinkPopupItemSelected(UUID causalLinkId, String action) {}

    @Override
    public void drawingPopupItemSelected(String action) {}
}
