/*
 * Swing view for a tutorial activity in which a graded quiz about a causal map is shown above the
 * map itself, and the user marks links and submits. initComponents builds the frame once, with an
 * empty map as a placeholder; displayProblem then swaps in a quiz table and the shared map panel
 * for a given problem. Row selections in the table go to the Delegate as questionSelected, and
 * highlightQuestion lights up the entities and links behind a chosen answer. The embedded map view
 * reports to this class as its own delegate, and only moves and link popup events are passed on.
 * Public mutators wrap their work in Swing.runOnEdt, while the private do* methods touch
 * components directly and are called from those wrappers or from listeners.
 */
package org.belritia.caile.modules.causalmapquiztutorial.views;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.SwingJhotdrawCausalMapView;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.views.QuizTableModel;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

public class CausalMapQuizTutorialActivityView implements SwingView, CausalMapView.Delegate, ListSelectionListener {
    
    /**
     * Callbacks to the controller of this activity; the view holds one instance, obtained from the
     * injected provider during initComponents.
     */
    public static interface Delegate {
        public void answerSubmitted();
        public void questionSelected(int row);
        public void mapElementsMoved(Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedEntities,
                                     Map<UUID, org.belritia.caile.modules.causalmap.models.Point> linkPoints);
        public void causalLinkPopupItemSelected(UUID causalLinkId, String action);
        public void causalLinkPopupTriggered(UUID causalLinkId);
    }
    
    private Delegate delegate;

    private JPanel rootPanel;

    private JPanel problemDisplayPanel;
    private JPanel responsePanel;
    private JPanel mapPanel;
    private JTable quizQuestionTable;

    private SwingJhotdrawCausalMapView causalMapView;
    /**
     * Current zoom of the map view, reset to 1.0 whenever the map view is built and kept by the
     * zoom buttons within 0.1 to 2.0.
     */
    private float scaleFactor;

    private JLabel challengeLabel;

    private JLabel directionsHeaderLabel;
    private JPanel directionsHeaderPanel;
    private JLabel directionsLabel;
    private JPanel directionsPanel;
    private JButton submitButton;
    private JPanel submitPanel;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    
    /**
     * Set by doDisplayProblem and read by doClearProblem and highlightQuestion, so both of those
     * need a problem to have been displayed first.
     */
    private CausalMapQuizProblem currentProblem;
    
    private final Provider<Delegate> delegateProvider;

    @Inject
    public CausalMapQuizTutorialActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        // A null root panel is the marker initComponents checks to build the components only once.
        rootPanel = null;
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();
        // A second call returns at once and keeps the existing components and delegate.
        if(rootPanel != null)
            return;
        
        // The delegate is fetched here, not in the constructor, so it stays null until the
        // components are built.
        delegate = delegateProvider.get();
        
        challengeLabel = new JLabel("Challenge: Quiz Like a Pro");
        challengeLabel.setFont(challengeLabel.getFont().deriveFont(Font.BOLD, 18F));
        challengeLabel.setHorizontalAlignment(JLabel.CENTER);
        challengeLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        
        problemDisplayPanel = new JPanel(new BorderLayout());
        // The empty map gives the center area content before any problem arrives; this call also
        // creates causalMapView and mapPanel, which later layouts reuse.
        problemDisplayPanel.add(createCausalMapView(CausalMap.builder().build()), BorderLayout.CENTER);
        
        directionsHeaderLabel = new JLabel("Directions", JLabel.CENTER);
        directionsHeaderLabel.setFont(directionsHeaderLabel.getFont().deriveFont(Font.BOLD, 14F));
        directionsHeaderLabel.setPreferredSize(new Dimension(650,30));
        directionsHeaderLabel.setMaximumSize(new Dimension(650,30));
        directionsHeaderPanel = new JPanel();
        directionsHeaderPanel.setLayout(new BoxLayout(directionsHeaderPanel, BoxLayout.X_AXIS));
        directionsHeaderPanel.add(Box.createHorizontalGlue());
        directionsHeaderPanel.add(directionsHeaderLabel);
        directionsHeaderPanel.add(Box.createHorizontalGlue());
        
        directionsLabel = new JLabel("<html>In this challenge, you will practice using quiz results to figure out which "
                + "of the links on a causal map are right, which are wrong, and which could be wrong. "
                + "Look at the quiz and map above. When you click on a quiz question, all of the links that are a part "
                + "of that answer will light up on the map. To mark a link 'right,' 'wrong,' or 'could be wrong,' "
                + "right-click on it. When you have finished marking links, you can submit your answers.<html>");
        directionsLabel.setPreferredSize(new Dimension(700,75));
        directionsLabel.setMaximumSize(new Dimension(700, 75));
        directionsPanel = new JPanel();
        directionsPanel.setLayout(new BoxLayout(directionsPanel, BoxLayout.X_AXIS));
        directionsPanel.add(Box.createHorizontalGlue());
        directionsPanel.add(directionsLabel);
        directionsPanel.add(Box.createHorizontalGlue());
        
        submitButton = new JButton("Submit Answers");
        // Submission stays off until enableSubmission is called.
        submitButton.setEnabled(false);
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The view is disabled and the button turned off before the delegate is told, so
                // the map becomes read-only and a second submit cannot start while the answer is
                // handled. The listener already runs on the event thread, so the direct do* call
                // is used.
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
        responsePanel.add(directionsHeaderPanel);
        responsePanel.add(directionsPanel);
        responsePanel.add(submitPanel);
        
        rootPanel = new JPanel(new BorderLayout());
        
        rootPanel.add(challengeLabel, BorderLayout.NORTH);

        rootPanel.add(problemDisplayPanel, BorderLayout.CENTER);
        rootPanel.add(responsePanel, BorderLayout.SOUTH);
    }
    
    /**
     * Builds a fresh table each time a problem is displayed and replaces the quizQuestionTable
     * field, attaching this view as its selection listener.
     */
    private JPanel createQuizPanel(QuizData quiz) {
        quizQuestionTable = new JTable(new QuizTableModel(quiz)) {
            private static final long serialVersionUID = 1L;
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                // Column 3 holds the grade icon; its identity with one of the QuizTableModel
                // images picks the tooltip text.
                Object imageIcon = getValueAt(rowIndex, 3);
                if(imageIcon.equals(QuizTableModel.correctImage))
                    tip = "This answer is correct.";
                else if(imageIcon.equals(QuizTableModel.rightSoFarImage))
                    tip = "This answer is right so far, but is missing information.";
                else if(imageIcon.equals(QuizTableModel.incorrectImage))
                    tip = "This answer is wrong.";
                else if(imageIcon.equals(QuizTableModel.cantAnswerImage))
                    tip = "Your student couldn't answer this question";
                else
                    return super.getToolTipText(e);
                return tip;
            }
        };
        // Fixed 30-pixel first column and fixed 50-pixel icon column; the two text columns get
        // bounded room to stretch.
        quizQuestionTable.getColumnModel().getColumn(0).setMaxWidth(30);
        quizQuestionTable.getColumnModel().getColumn(0).setMinWidth(30);
        quizQuestionTable.getColumnModel().getColumn(1).setMaxWidth(700);
        quizQuestionTable.getColumnModel().getColumn(1).setMinWidth(150);
        quizQuestionTable.getColumnModel().getColumn(2).setMinWidth(100);
        quizQuestionTable.getColumnModel().getColumn(2).setMaxWidth(600);
        quizQuestionTable.getColumnModel().getColumn(3).setMinWidth(50);
        quizQuestionTable.getColumnModel().getColumn(3).setMaxWidth(50);
        quizQuestionTable.setRowHeight(25);
        // Single selection keeps one question, and so one set of highlights, active at a time.
        quizQuestionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        quizQuestionTable.getSelectionModel().addListSelectionListener(this);
        quizQuestionTable.getTableHeader().setReorderingAllowed(false);
        JScrollPane scrollPane = new JScrollPane(quizQuestionTable);
        // Height is one 25-pixel row per answer plus one for the header, capped at 150: 3 answers
        // give 25 times 4, so 100, while 10 answers give 275, cut to 150 with scrolling.
        scrollPane.setPreferredSize(new Dimension(700, Math.min(25*(quiz.getGradedAnswers().size()+1), 150)));
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        JPanel quizPanel = new JPanel(new BorderLayout());
        quizPanel.add(scrollPane, BorderLayout.CENTER);
        return quizPanel;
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
     * Needs a displayed problem, since quizQuestionTable is created only by doDisplayProblem.
     */
    private void doEnableView(boolean enabled) {
        quizQuestionTable.setEnabled(enabled);
        if(enabled) {
            causalMapView.enterSelectMode();
        }
        else {
            // Clearing the selection does fire valueChanged, but the selected row is then -1, so
            // no questionSelected reaches the delegate.
            quizQuestionTable.clearSelection();
            causalMapView.clearAllHighlights();
            causalMapView.enterReadOnlyMode();
        }
    }
    
    public void displayProblem(final CausalMapQuizProblem problem) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The problem is laid out before the view is enabled, so the table being enabled
                // is the new one.
                doDisplayProblem(problem);
                doEnableView(true);
            }
        });
    }
    
    private void doDisplayProblem(final CausalMapQuizProblem problem) {
        currentProblem = problem;
        // removeAll also detaches mapPanel, which is then added back; the quiz panel is rebuilt
        // from the new quiz data.
        problemDisplayPanel.removeAll();
        causalMapView.setCausalMap(currentProblem.getQuizData().getMap());
        problemDisplayPanel.add(createQuizPanel(currentProblem.getQuizData()), BorderLayout.NORTH);
        problemDisplayPanel.add(mapPanel,
                               BorderLayout.CENTER);
        submitButton.setEnabled(false);
        // Components were removed and added, so the layout must be recomputed for the change to
        // show.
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
    
    /**
     * Drops the quiz table and leaves only the map, reloaded from the current problem's map.
     */
    private void doClearProblem() {
        problemDisplayPanel.removeAll();
        causalMapView.setCausalMap(currentProblem.getQuizData().getMap());
        problemDisplayPanel.add(mapPanel,
                               BorderLayout.CENTER);
        submitButton.setEnabled(false);
        rootPanel.revalidate();
    }
    
    private JPanel createCausalMapView(CausalMap map) {
        // Building a new map view starts again at 1.0 zoom.
        scaleFactor = 1.0F;
        
        // The map view reports its events to this class through the CausalMapView.Delegate methods
        // below.
        causalMapView = new SwingJhotdrawCausalMapView(this);
        causalMapView.initComponents();
        
        causalMapView.getComponent().setBorder(BorderFactory.createLineBorder(Color.black));
        causalMapView.setCausalMap(map);
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(causalMapView.getComponent());
        // A unit increment of 16 makes each wheel or arrow step scroll by 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        
        ResourceLoader loader = new ClassPathResourceLoader(CausalMapQuizTutorialActivityView.class);
        
        zoomInButton = new JButton(new ImageIcon(loader.getResourceUrl("zoom_in.png")));
        zoomInButton.setToolTipText("zoom in on the causal map");
        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The 0.1 step is added as a double and narrowed back to float; the cap holds the
                // value at 2.0 even when float rounding leaves it slightly off after repeated
                // clicks.
                scaleFactor += 0.1;
                scaleFactor = Math.min(scaleFactor, 2F);
                causalMapView.setScale(scaleFactor);
            }
        });
        
        zoomOutButton = new JButton(new ImageIcon(loader.getResourceUrl("zoom_out.png")));
        zoomOutButton.setToolTipText("zoom out on the causal map");
        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scaleFactor -= 0.1;
                // A floor of 0.1 keeps the scale positive: from 0.2 one click gives about 0.1, and
                // a further click stays at 0.1.
                scaleFactor = Math.max(scaleFactor, 0.1F);
                causalMapView.setScale(scaleFactor);
            }
        });
        
        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.setRollover(true);
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttons.add(zoomInButton);
        buttons.add(zoomOutButton);
        
        mapPanel = new JPanel(new BorderLayout());
        mapPanel.add(scroll, BorderLayout.CENTER);
        mapPanel.add(buttons, BorderLayout.SOUTH);

        // The same panel is also kept in mapPanel, which doDisplayProblem and doClearProblem put
        // back into the center area.
        return mapPanel;
    }

    @Override
    public JComponent getComponent() {
        // Returns null if initComponents has not yet run.
        Swing.checkRunningOnEdt();
        return rootPanel;
    }
    
    public void enterSelectMode() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.enterSelectMode();
            }
        });
    }
    
    public void addEntityHighlight(final Entity entity) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.highlightEntity(entity, Color.blue);
            }
        });
    }
    
    public void removeEntityHighlight(final Entity entity) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.clearEntityHighlight(entity);
            }
        });
    }
    
    public void addCausalLinkHighlight(final CausalLink link) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.highlightCausalLink(link, Color.blue);
            }
        });
    }
    
    public void removeCausalLinkHighlight(final CausalLink link) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.clearCausalLinkHighlight(link);
            }
        });
    }
    
    public void enableSubmission() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(true);
            }
        });
    }
    
    public void disableSubmission() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(false);
            }
        });
    }
    
    public void setCausalMap(final CausalMap causalMap) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.setCausalMap(causalMap);
            }
        });
    }
    
    public void showCausalLinkPopup(final CausalLink link, final List<CausalMapView.PopupMenuItem> items) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                causalMapView.showCausalLinkPopup(link, items);
            }
        });
    }
    
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Adjusting events are skipped, so a drag across rows sends one questionSelected for the
        // final row.
        if(!event.getValueIsAdjusting()) {
            // A row of -1 means the selection was cleared, as doEnableView does when disabling,
            // and is not forwarded.
            if(quizQuestionTable.getSelectedRow() != -1) {
                delegate.questionSelected(quizQuestionTable.getSelectedRow());
            }
        }
    }

    /**
     * selectedRow is used as an index into the current quiz's graded answers, and that answer's
     * question text is passed to CausalReasoner to find the entities and links it involves. Unlike
     * the other public methods, it calls the map view directly with no Swing.runOnEdt wrapper.
     */
    public void highlightQuestion(int selectedRow) {
        List<Entity> answerEntities = CausalReasoner.getEntitiesInAnswer(currentProblem.getQuizData().getMap(), 
                currentProblem.getQuizData().getGradedAnswers().get(selectedRow).getQuestion().getQuestion());
        List<CausalLink> answerLinks = CausalReasoner.getLinksInAnswer(currentProblem.getQuizData().getMap(),
                currentProblem.getQuizData().getGradedAnswers().get(selectedRow).getQuestion().getQuestion());
        // Earlier highlights are removed first, so only the latest chosen question stays lit.
        causalMapView.clearAllHighlights();
        for(Entity entity : answerEntities) {
            // Entities are lit in darkened yellow and links in blue, so the two kinds stay apart
            // on the map.
            causalMapView.highlightEntity(entity, Color.yellow.darker());
        }
        for(CausalLink link : answerLinks) {
            causalMapView.highlightCausalLink(link, Color.blue);
        }
    }

    // CausalMapView.Delegate
    
    @Override
    public void entitySelected(UUID entityId) {
        // ignore
    }
    
    /**
     * Of the map view's callbacks, only mapElementsMoved, causalLinkPopupTriggered and
     * causalLinkPopupItemSelected are passed on; the rest do nothing.
     */
    @Override
    public void entityLocationSelected(org.belritia.caile.modules.causalmap.models.Point location) {
        // ignore
    }
    
    @Override
    public void causalLinkSelected(UUID causalLinkId) {
        // ignore
    }
    
    @Override
    public void mapElementsMoved(Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedEntities,
                                 Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedLinkPoints) {
        // Moved entity positions and link points go to the controller unchanged.
        delegate.mapElementsMoved(movedEntities, movedLinkPoints);
    }
    
    @Override
    public void linkSelected(UUID sourceEntityId, UUID targetEntityId) {
        // ignore
    }
    
    @Override 
    public void selectionCleared() {
        // ignore
    }
    
    @Override
    public void entityPopupTriggered(UUID entityId) {
        // ignore
    }
    
    @Override
    public void causalLinkPopupTriggered(UUID causalLinkId) {
        // A right-click on a link is handed to the controller, which may answer through
        // showCausalLinkPopup with the items to offer.
        delegate.causalLinkPopupTriggered(causalLinkId);
    }
    
    @Override
    public void drawingPopupTriggered(org.belritia.caile.modules.causalmap.models.Point point) {
        // ignore
    }
    
    @Override
    public void entityPopupItemSelected(UUID entityId, String action) {
        // ignore
    }
    
    @Override
    public void causalLinkPopupItemSelected(UUID causalLinkId, String action) {
        // The link id and chosen action from the popup are handed to the controller, which applies
        // the marking.
        delegate.causalLinkPopupItemSelected(causalLinkId, action);
    }
    
    @Override
    public void drawingPopupItemSelected(String action) {
        // ignore
    }
    
}
