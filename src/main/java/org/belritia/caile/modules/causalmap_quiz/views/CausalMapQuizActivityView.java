/*
 * Shows a student's quiz history as a Swing panel, with a quiz list on the left and, on the right,
 * the chosen quiz's graded questions above a zoomable causal map. initComponents must run first,
 * on the event thread; it builds the root panel with a placeholder and fetches the Delegate from
 * its provider. Each setQuizzes call rebuilds the whole content from scratch. Only the split
 * divider position and the list's scroll position carry over from the previous build. Selection
 * changes in the list or the question table go to the Delegate, and highlightMapElements marks
 * entities and links on the displayed map.
 */
package org.belritia.caile.modules.causalmap_quiz.views;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.SwingJhotdrawCausalMapView;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

/**
 * Serves as its own map-view delegate and as the selection listener for both the quiz list and the
 * question table; valueChanged tells the two apart by event source.
 */
public class CausalMapQuizActivityView implements SwingView,
                                                  CausalMapView.Delegate,
                                                  ListSelectionListener {

    /**
     * Both indices are passed exactly as Swing reports them, so -1 arrives when a selection is
     * cleared.
     */
    public interface Delegate {
        public void quizSelected(int index);
        public void questionSelected(int index);
    }

    private Delegate delegate;
    private SwingJhotdrawCausalMapView causalMapView;
    /**
     * Zoom level shared by the two zoom-button listeners; reset to 1.0 each time the map panel is
     * rebuilt.
     */
    private float scaleFactor;

    private JPanel root;
    /**
     * Kept between rebuilds so the next build can restore the old list's scroll position.
     */
    private JList<String> quizSelectionList;
    private JTable quizQuestionTable;
    /**
     * Kept between rebuilds so the replacement split pane can reuse the divider position the user
     * left.
     */
    private JSplitPane splitPane;
    
    private final Provider<Delegate> delegateProvider;

    @Inject
    public CausalMapQuizActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        // getComponent returns null until initComponents has created the panel.
        this.root = null;
    }

    @Override
    public JComponent getComponent() {
        return root;
    }

    @Override
    public void initComponents() {
        // initComponents is expected on the event dispatch thread, while setQuizzes and
        // highlightMapElements pass their work through Swing.runOnEdt instead.
        Swing.checkRunningOnEdt();
        root = new JPanel(new BorderLayout(30, 30));
        root.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel label= new JLabel ("Quizzes", JLabel.CENTER);
        label.setFont(label.getFont().deriveFont(18f));
        
        // Placeholder shown until the first setQuizzes call replaces the root's contents.
        JLabel filler = new JLabel (
            "There are not any quizzes yet. Come back here once there are quizzes, and you can see the quiz scores.", JLabel.LEFT);
        filler.setHorizontalAlignment(SwingConstants.CENTER);
        
        root.add(label, BorderLayout.NORTH);
        root.add(filler, BorderLayout.CENTER);

        // The delegate is resolved here rather than in the constructor, and valueChanged relies on
        // it being set.
        delegate = delegateProvider.get();
    }
    
    /**
     * Callable from any thread; the rebuild happens inside the Runnable, which is why the
     * parameters are final. A negative activeQuizIndex shows the "no quizzes taken" message
     * instead of the split view.
     */
    public void setQuizzes(final List<QuizData> quizzes, final int activeQuizIndex) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                doSetQuizzes(quizzes, activeQuizIndex);
            }
        });
    }
    
    /**
     * Needs initComponents to have run so root exists; a non-negative activeQuizIndex must be a
     * valid index into quizzes, since all three panel builders call quizzes.get on it.
     */
    private void doSetQuizzes(List<QuizData> quizzes, int activeQuizIndex) {
        if (activeQuizIndex >= 0) {
            JPanel quizPanel = createQuizPanel (quizzes, activeQuizIndex);
            JPanel mapPanel = createCausalMapView (quizzes, activeQuizIndex);
            JPanel listPanel = createListPanel (quizzes, activeQuizIndex);
            
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.add(quizPanel, BorderLayout.NORTH);
            contentPanel.add(mapPanel, BorderLayout.CENTER);
            
            // The first build uses 200 px; later builds keep wherever the user dragged the old
            // divider, because the split pane is replaced on every call.
            int dividerLocation = splitPane == null ? 200 : splitPane.getDividerLocation();
            
            splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, listPanel, contentPanel);
      
            splitPane.setDividerLocation(dividerLocation);
            
            // Drops either the previous split pane or the placeholder labels before adding the new
            // content.
            root.removeAll();
            root.add(splitPane, BorderLayout.CENTER);
            // When the root sits inside a container, the parent is revalidated so the surrounding
            // layout also picks up the new content.
            if (root.getParent() != null) {
                root.getParent().revalidate();
                root.getParent().repaint();
            } else {
                root.revalidate();
                root.repaint();
            }
        } else {
            // No active quiz: swap in the heading and the "hasn't taken any quizzes" message,
            // leaving splitPane as it was so a later build still reuses its divider.
            root.removeAll();
            
            JLabel label= new JLabel ("Quizzes", JLabel.CENTER);
            label.setFont(label.getFont().deriveFont(18f));
            
            JLabel filler = new JLabel (
                "Your student hasn't taken any quizzes yet. Come back here after your student has taken a quiz, and you can see the quiz scores.", JLabel.LEFT);
            root.add(label, BorderLayout.NORTH);
            root.add(filler, BorderLayout.CENTER);
            if (root.getParent() != null) {
                root.getParent().revalidate();
                root.getParent().repaint();
            } else {
                root.revalidate();
                root.repaint();
            }
        }
    }
    
    private JPanel createQuizPanel (List<QuizData> quizzes, int quizIndex) {
        // The anonymous subclass only overrides tooltips, deriving the text from the row's grade
        // icon.
        quizQuestionTable = new JTable(new QuizTableModel(quizzes.get(quizIndex))) {
            private static final long serialVersionUID = 1L;
            @Override
            public String getToolTipText (MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);

                // Column 3 is read by view index; reordering is disabled below, so it stays the
                // Grade column. ImageIcon keeps Object's identity equals, so the comparisons work
                // because the model returns these exact static instances.
                Object imageIcon = getValueAt (rowIndex, 3);
                
                if (imageIcon.equals(QuizTableModel.correctImage)) {
                    tip = "This answer is correct.";
                } else if (imageIcon.equals(QuizTableModel.rightSoFarImage)) {
                    tip = "This answer is right so far, but is missing information.";
                } else if (imageIcon.equals(QuizTableModel.incorrectImage)) {
                    tip = "This answer is wrong.";
                } else if (imageIcon.equals(QuizTableModel.cantAnswerImage)) {
                    tip = "Your student couldn't answer this question";
                } else {
                    // Any other icon falls back to the table's normal tooltip.
                    return super.getToolTipText(e);
                }
                return tip;
            }
            
        };
        // The "#" column is fixed at 30 px and Grade at 50 px, while Question ranges from 150 to
        // 700 px and Answer from 100 to 600 px.
        quizQuestionTable.getColumnModel().getColumn(0).setMaxWidth(30);
        quizQuestionTable.getColumnModel().getColumn(0).setMinWidth(30);
        quizQuestionTable.getColumnModel().getColumn(1).setMaxWidth(700);
        quizQuestionTable.getColumnModel().getColumn(1).setMinWidth(150);
        quizQuestionTable.getColumnModel().getColumn(2).setMinWidth(100);
        quizQuestionTable.getColumnModel().getColumn(2).setMaxWidth(600);
        quizQuestionTable.getColumnModel().getColumn(3).setMinWidth(50);
        quizQuestionTable.getColumnModel().getColumn(3).setMaxWidth(50);
        quizQuestionTable.setRowHeight(25);
        quizQuestionTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        // Row choices reach the delegate through valueChanged; the table starts with no row
        // selected.
        quizQuestionTable.getSelectionModel().addListSelectionListener(this);
        quizQuestionTable.getTableHeader().setReorderingAllowed(false);
        
        JScrollPane scrollPane = new JScrollPane(quizQuestionTable);
        // The height allows 25 px per row plus one for the header, capped at 150. For example, 3
        // answers give 100 px, while 10 answers give 275, which is cut to 150, so at most five
        // rows show before scrolling.
        scrollPane.setPreferredSize(new Dimension(700, Math.min(25*(quizzes.get(quizIndex).getGradedAnswers().size()+1), 150)));
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        
        JPanel quizPanel = new JPanel(new BorderLayout());
        quizPanel.add(new JLabel (quizzes.get(quizIndex).getLabel(), JLabel.CENTER), BorderLayout.NORTH);
        quizPanel.add(scrollPane, BorderLayout.CENTER);
        quizPanel.add(new JLabel ("Quiz Score: " + quizzes.get(quizIndex).getScoreAsString(), JLabel.CENTER), BorderLayout.SOUTH);
        
        return quizPanel;
    }
    
    private JPanel createCausalMapView (List<QuizData> quizzes, int quizIndex) {
        // A fresh map view always starts unzoomed, so the shared scale is reset along with it.
        scaleFactor = 1.0f;
        causalMapView = new SwingJhotdrawCausalMapView (this);
        causalMapView.initComponents();
        causalMapView.getComponent().setBorder(BorderFactory.createLineBorder(Color.black));
        causalMapView.enterReadOnlyMode();
        
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(causalMapView.getComponent());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        
        ResourceLoader loader = new ClassPathResourceLoader(CausalMapQuizActivityView.class);
        JButton zoomInButton = new JButton (new ImageIcon(loader.getResourceUrl("zoom_in.png")));
        zoomInButton.setToolTipText ("zoom in on the causal map");
        
        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click adds 0.1 and clamps at 2.0, so starting from 1.0 roughly ten clicks
                // reach the maximum. The compound assignment narrows the double back to float.
                scaleFactor += 0.1;
                scaleFactor = Math.min(scaleFactor, 2.0f);
                causalMapView.setScale(scaleFactor);
            }
        });
        
        JButton zoomOutButton = new JButton (new ImageIcon(loader.getResourceUrl("zoom_out.png")));
        zoomOutButton.setToolTipText ("zoom out on the causal map");
        
        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scaleFactor -= 0.1;
                // Zooming out is floored at 0.1, so the scale never reaches zero or goes negative.
                scaleFactor = Math.max(scaleFactor, 0.1f);
                causalMapView.setScale(scaleFactor);
            }
        });
        
        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.setRollover (true);
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
        
        buttons.add(zoomInButton);
        buttons.add(zoomOutButton);
        
        // The map is loaded only after initComponents has created the view's component.
        causalMapView.setCausalMap(quizzes.get(quizIndex).getMap());
        
        JPanel mapPanel = new JPanel(new BorderLayout());
        mapPanel.add(new JLabel ("The Concept Map used for this Quiz", JLabel.CENTER), BorderLayout.NORTH);
        mapPanel.add(scroll, BorderLayout.CENTER);
        mapPanel.add(buttons, BorderLayout.SOUTH);
        return mapPanel;
    }
    
    private JPanel createListPanel (List<QuizData> quizzes, int quizIndex) {
        // The old list's visible area is captured before the field is overwritten with the new
        // list.
        Rectangle rect = null;
        
        if (quizSelectionList != null) {
            rect = quizSelectionList.getVisibleRect();
        }
        
        DefaultListModel<String> listModel = new DefaultListModel<String>();
        for(QuizData quiz: quizzes) {
            listModel.addElement(quiz.getShortLabel());
        }
        quizSelectionList = new JList<String>(listModel);
        quizSelectionList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        // The selection is set before the listener is attached. Otherwise every rebuild would
        // report quizSelected back to the delegate.
        quizSelectionList.setSelectedIndex (quizIndex);
        quizSelectionList.addListSelectionListener (this);
        quizSelectionList.setLayoutOrientation (JList.VERTICAL);
        
        JScrollPane listScrollPane = new JScrollPane(quizSelectionList);
        
        JPanel listPanel = new JPanel (new BorderLayout());
        listPanel.add(new JLabel ("Quiz History", JLabel.CENTER), BorderLayout.NORTH);
        listPanel.add(listScrollPane, BorderLayout.CENTER);
        
        // Scrolls the new list to the same region the old one showed, so rebuilding doesn't jump
        // the history list back to the top.
        if (rect != null) {
            quizSelectionList.scrollRectToVisible(rect);
        }
        
        return listPanel;
    }

    /**
     * This and the remaining map-view callbacks have empty bodies, so clicks, moves and popups on
     * the map have no effect from this class.
     */
    @Override
    public void entitySelected(UUID entityId) { }

    @Override
    public void causalLinkSelected(UUID causalLinkId) { }

    @Override
    public void selectionCleared() { }

    public void entityMoved(UUID entityId, org.belritia.caile.modules.causalmap.models.Point newCenter) { }

    public void causalLinkMoved(UUID causalLinkId, org.belritia.caile.modules.causalmap.models.Point newCenter) { }

    @Override
    public void entityLocationSelected(org.belritia.caile.modules.causalmap.models.Point center) { }

    @Override
    public void linkSelected(UUID sourceEntityId, UUID targetEntityId) { }

    @Override
    public void entityPopupTriggered(UUID entityId) { }

    @Override
    public void causalLinkPopupTriggered(UUID causalLinkId) { }

    @Override
    public void entityPopupItemSelected(UUID entityId, String action) { }

    @Override
    public void causalLinkPopupItemSelected(UUID causalLinkId, String action) { }

    /**
     * Intermediate adjusting events are skipped, so the delegate hears once per settled selection.
     * The table is identified by its selection model, because that is where the listener was
     * registered.
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (!event.getValueIsAdjusting()) {
            if (event.getSource().equals (quizSelectionList)) {
                delegate.quizSelected(quizSelectionList.getSelectedIndex());
            } else if (event.getSource().equals(quizQuestionTable.getSelectionModel())) {
                delegate.questionSelected(quizQuestionTable.getSelectedRow());
            }
        }
    }

    /**
     * Needs a map view from an earlier setQuizzes call with a non-negative index. Highlights are
     * cleared first, so each call replaces the previous marking rather than adding to it.
     */
    public void highlightMapElements(final List<Entity> entities, final List<CausalLink> links) {
        Swing.runOnEdt(new Runnable () {
            @Override
            public void run() {
                causalMapView.clearAllHighlights();
                
                for (Entity entity: entities) {
                    causalMapView.highlightEntity(entity, Color.yellow.darker());
                }
                
                for (CausalLink link: links) {
                    causalMapView.highlightCausalLink(link, Color.blue);
                }
            }
        });
    }

    @Override
    public void mapElementsMoved(Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedEntities,
            Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedCausalLinks) { }

    @Override
    public void drawingPopupTriggered(org.belritia.caile.modules.causalmap.models.Point point) { }

    @Override
    public void drawingPopupItemSelected(String action) { }

}
