package org.belritia.caile.modules.structural_map_quiz.views;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Collection;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.views.jhotdraw.JhotdrawStructuralMapView;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.util.Swing;

/**
 * Shows a JProgressBar, a table with quiz questions, a button to retake the
 * quiz, and an embedded copy of the map that was quizzed on. Selecting a
 * question in the table highlights related elements of the map. A Zoom In and
 * Zoom Out button are also provided to zoom the displayed map in and out.
 */
public class SwingQuizView implements SwingView, QuizView {

    private final QuizView.Delegate delegate;

    private JPanel root;

    private QuizTableModel tableModel;

    private JLabel scoreLabel;

    private JProgressBar progress;

    private JLabel hasIncorrectLabel;

    /** The map that was quizzed. */
    private JhotdrawStructuralMapView mapView;

    /** The current factor by which the map view is zoomed. */
    private float scaleFactor;

    @Inject
    public SwingQuizView(QuizView.Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void initComponents() {
        // All Swing components here are created and changed on the event dispatch thread only.
        Swing.checkRunningOnEdt();
        // Runs only once, because getComponent may also call it.
        if (root != null) {
            return;
        }

        // Columns: the first is fixed at 40%. Rows: take-quiz/progress, score/incorrect-links, the
        // question table at a fixed 150px, the map label and zoom buttons, then the map, which
        // takes the remaining height. The 0px gaps join the table and map rows to the rows above
        // them.
        root = new JPanel(new MigLayout(
                "insets 0, fill, ",
                "[40%!][]",
                "[][]0px[150px!][]0px[grow]"));

        JButton takeQuiz = new JButton("Take Quiz");
        takeQuiz.addActionListener(new TakeQuizListener());
        root.add(takeQuiz, "align center");

        JLabel progressLabel = new JLabel("Correct link progress:");
        root.add(progressLabel, "align center, split 2");
        // Range 0 to 4 matches the marks set in setQuiz, one step per quarter of expert links.
        progress = new JProgressBar(0, 4);
        root.add(progress, "wrap");

        scoreLabel = new JLabel("Quiz Score: 0%");
        root.add(scoreLabel, "align center");

        hasIncorrectLabel = new JLabel("There are no incorrect links on the map.");
        root.add(hasIncorrectLabel, "align center, wrap");

        tableModel = new QuizTableModel();
        JTable questionTable = new JTable(tableModel);

        JScrollPane questionScroll = new JScrollPane(questionTable);
        questionTable.setFillsViewportHeight(true);
        root.add(questionScroll, "span 2, growx, wrap");

        // Fixed widths for the number and grade columns. The indices follow QuizTableModel's
        // column order.
        questionTable.getColumnModel().getColumn(0).setMinWidth(30);
        questionTable.getColumnModel().getColumn(0).setMaxWidth(30);
        questionTable.getColumnModel().getColumn(2).setMinWidth(50);
        questionTable.getColumnModel().getColumn(2).setMaxWidth(50);
        questionTable.setRowHeight(25);

        // Attach listeners so that selecting a question triggers highlights and
        // unselecting a question undos them.
        questionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection, getMinSelectionIndex is the one selected row.
        questionTable.getSelectionModel().addListSelectionListener(new SelectQuestionListener());
        // Stops the user moving columns, so the width settings by index above stay on the intended
        // columns.
        questionTable.getTableHeader().setReorderingAllowed(false);

        JLabel mapLabel = new JLabel("The map used for this quiz:");
        root.add(mapLabel, "align center bottom");

        JButton zoomIn = new JButton("Zoom In");
        zoomIn.addActionListener(new ZoomIn());
        JButton zoomOut = new JButton("Zoom Out");
        zoomOut.addActionListener(new ZoomOut());

        root.add(zoomIn, "align center, split");
        root.add(zoomOut, "wrap");

        // Each new view starts at 100%.
        scaleFactor = 1.f;

        mapView = new JhotdrawStructuralMapView(new MapDelegate());
        mapView.initComponents();
        // Read-only mode together with MapDelegate keeps the quizzed map from being edited.
        mapView.enterReadOnlyMode();

        JScrollPane mapScroll = new JScrollPane(mapView.getComponent());
        // Scrolls 16 pixels per wheel or arrow step instead of Swing's much smaller default.
        mapScroll.getVerticalScrollBar().setUnitIncrement(16);
        root.add(mapScroll, "span 2, grow");
    }

    @Override
    public JComponent getComponent() {
        Swing.checkRunningOnEdt();
        if (root == null) {
            initComponents();
        }
        return root;
    }

    /**
     * Notifies the delegate when the user selects a quiz question.
     */
    private class SelectQuestionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips the interim events fired while a selection is still being changed, so the
            // delegate is told only once.
            if (!e.getValueIsAdjusting()) {
                ListSelectionModel select = (ListSelectionModel) e.getSource();
                // Returns -1 when nothing is selected, which the delegate treats as clearing the
                // selection.
                delegate.selectQuestion(select.getMinSelectionIndex());
            }
        }
    }

    /**
     * Notifies the delegate when the button to take a new quiz is pressed.
     */
    private class TakeQuizListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            delegate.takeQuiz();
        }
    }

    /**
     * Zooms in on the map when the zoom in button is pressed. Refuses to zoom
     * more than 200%
     */
    private class ZoomIn implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The compound assignment narrows the double back to float, so steps may land slightly
            // off exact tenths. The cap of 2.0 is 200%.
            scaleFactor += 0.1;
            scaleFactor = Math.min(scaleFactor, 2.f);
            mapView.setScale(scaleFactor);
            // Lays the panel out again after the map's scale changes.
            root.validate();
        }
    }

    /**
     * Zooms out on the map when the zoom out button is pressed. Refuses to
     * zoom below 10%.
     */
    private class ZoomOut implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The floor of 0.1 is 10%.
            scaleFactor -= 0.1;
            scaleFactor = Math.max(scaleFactor, 0.1f);
            mapView.setScale(scaleFactor);
            root.validate();
        }
    }

    @Override
    public void setQuiz(GradedQuiz quiz) {
        Swing.checkRunningOnEdt();
        // Needs initComponents to have run, or tableModel and mapView are null, and needs a
        // non-null quiz for the calls below.
        tableModel.setQuiz(quiz);

        // Update progress metrics.
        mapView.setStructuralMap(quiz.getUserMap());
        // The "#0%" pattern multiplies by 100 and rounds: 0.666 shows as "67%".
        scoreLabel.setText("Quiz Score: " +
                new DecimalFormat("#0%").format(quiz.getPercentQuestionsCorrect()));
        // Shows only whether there are two or more incorrect links, never the exact count.
        hasIncorrectLabel.setText(quiz.getNumberIncorrectLinks() >= 2 ?
                "<html>There are <u>at least</u> 2 incorrect links on the map.</html>" :
                "<html>There is <u>at most</u> 1 incorrect link on the map.</html>");

        // Example: 3 correct of 8 expert links is 0.375, giving mark 1. Values of 1.0 or more give
        // 4, and so does NaN, because every comparison with NaN is false.
        double percent = quiz.getPercentCorrectLinks();
        int mark;
        if (percent < 0.25) {
            mark = 0;
        } else if (percent < 0.5) {
            mark = 1;
        } else if (percent < 0.75) {
            mark = 2;
        } else if (percent < 1.0) {
            mark = 3;
        } else {
            mark = 4;
        }
        progress.setValue(mark);

        // Update displayed map.
        mapView.getComponent().revalidate();
        root.validate();
        root.repaint();
    }

    @Override
    public void highlightMapElements(Collection<Entity> entities,
                                     Collection<PartOfLink> parts,
                                     Collection<SignalLink> signals) {
        // All three collections must be non-null.
        Swing.checkRunningOnEdt();

        // First clear all existing highlights.
        mapView.clearAllHighlights();

        for (Entity entity : entities) {
            mapView.highlightEntity(entity, Color.BLUE);
        }
        for (PartOfLink link : parts) {
            mapView.highlightPartOfLink(link, Color.CYAN.darker());
        }
        for (SignalLink link : signals) {
            mapView.highlightSignalLink(link, Color.YELLOW.darker());
        }
    }
}
