/*
 * Swing view that shows a survey as tabs with history buttons and displays history charts that a
 * delegate hands back to it. The delegate comes from an injected provider the first time
 * initComponents runs. setSurvey builds the tab pane and history panel, which the tab, history and
 * answer calls later dereference. Tab clicks go through ViewTabSelectionModel: its
 * setSelectedIndex calls back tabSelected, which tells the delegate and only then commits the
 * selection through selectTab. History buttons ask the delegate for one question's history, and
 * the delegate answers through displayOneHistory or updateHistoryTab.
 */
package org.belritia.caile.modules.survey.views;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.util.Swing;

/**
 * View for Skill Diary. Contains a SurveyTabs, the HistoryButtons of its questions, and a panel for showing charts.
 * Does not do any calculations; the charts are sent to this view by its delegate.
 */
public class SwingSkillDiaryView implements SwingView, ViewTabSelectionModel.Delegate, SkillDiaryView {
	/**
	 * Null until setSurvey builds it, and replaced on every setSurvey call.
	 */
	private SurveyTabs tabbedPane;
	
	/**
	 * Rebuilt by each setSurvey call; updateHistoryTab fills it with chart panels.
	 */
	private JPanel historyPanel;
	
	/**
	 * Null until initComponents pulls it from delegateProvider.
	 */
	private SkillDiaryView.Delegate delegate;
	
	/** Created lazily by initComponents. */
	private JPanel root;
    
    /** @invariant tabSelectionModel != null */
    private final ViewTabSelectionModel tabSelectionModel;
    
    private final Provider<SkillDiaryView.Delegate> delegateProvider;
    
	@Inject
	public SwingSkillDiaryView(Provider<SkillDiaryView.Delegate> delegateProvider) {
	    this.delegateProvider = delegateProvider;
		root = null;
        // The model calls tabSelected on this view whenever Swing sets its selected index.
        this.tabSelectionModel = new ViewTabSelectionModel(this);
	}
	
	@Override
	public void initComponents() {
		Swing.checkRunningOnEdt();
		
		// After the first run this returns at once, keeping the existing root and delegate.
		if (root != null) {
			return; // already initialized
		}
		
        root = new JPanel(new MigLayout());
		
		// The delegate is fetched here rather than in the constructor, so it is created only when
		// the view is first built.
		delegate = delegateProvider.get();
	}

	@Override
	public JComponent getComponent() {
		Swing.checkRunningOnEdt();
		if (root == null) {
			initComponents();
		}
		return root;
	}

	@Override
	public void setSurvey(Survey survey) {
		Swing.checkRunningOnEdt();

		initComponents();
		
        // Clearing first lets a second survey replace the previous tabs instead of adding them
        // beside the old ones.
        root.removeAll();

		root.setLayout(new MigLayout("insets 0, fill", "[]", "[]"));
		
		tabbedPane = new SurveyTabs(survey, delegate);
		
		root.add(tabbedPane, "grow");
		
		// Every history button gets its own listener, which passes its section and question to the
		// delegate.
		for (HistoryButton hb : tabbedPane.historyButtons()) {
			// HistoryButtonListener casts the event source to HistoryButton, which holds because
			// the listener is attached only to these buttons.
			hb.addActionListener(new HistoryButtonListener());
		}
		
		historyPanel = new JPanel();

		JScrollPane historyScroll = new JScrollPane(historyPanel);
		historyScroll.getVerticalScrollBar().setUnitIncrement(16);
		
		tabbedPane.setModel(this.tabSelectionModel);
        // selectTab sets the first tab without going through setSelectedIndex, so the delegate
        // gets no switchTab call for this initial selection.
        tabSelectionModel.selectTab(0);
	}
	
	@Override
	public void updateHistoryTab(final List<JFreeChart> charts) {
		// The work is deferred to the event thread, so this may be called from any thread, but
		// historyPanel must already exist when the task runs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				historyPanel.removeAll();
				historyPanel.setLayout(new MigLayout("center", "[]", ""));
				
				int column = 0;
				
				for (JFreeChart chart : charts) {
					column++;
					
					// Any int modulo 1 is 0, so every chart gets the wrap constraint and the
					// charts stack one per row.
					String constraint = (column % 1 == 0) ? ", wrap" : "";
					ChartPanel panel = createChartPanel(chart);
					historyPanel.add(panel, constraint);
				}
				
				historyPanel.revalidate();
			}
		});
	}
	
	private class HistoryButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			HistoryButton h = (HistoryButton) e.getSource();
			delegate.displayOneHistory(h.section, h.question);
		}
	}
	
	@Override
	public void displayOneHistory(Section section, Question question, JFreeChart chart) {
		Swing.checkRunningOnEdt();
		ChartPanel panel = createChartPanel(chart);
		
		// The modal dialog blocks until it is closed, so historyDismissed runs only after the user
		// dismisses the chart.
		JOptionPane.showMessageDialog(root, panel, "", JOptionPane.PLAIN_MESSAGE);
		
		delegate.historyDismissed(section, question);
	}
	
	private ChartPanel createChartPanel(JFreeChart chart) {
		// The five false flags turn off JFreeChart's properties, save, print, zoom and tooltip
		// options; zooming and the popup menu are then disabled as well, leaving a static chart.
		ChartPanel panel = new ChartPanel(chart, false, false, false, false, false);
		panel.setRangeZoomable(false);
		panel.setDomainZoomable(false);
		panel.setPopupMenu(null);
		
		panel.setPreferredSize(new Dimension(500, 300));
		
		return panel;
	}

	@Override
	public void tabSelected(int index) {
		// The tab title is what gets passed to the delegate as the section id.
		String sectionId = tabbedPane.getTitleAt(index);
		
		delegate.switchTab(sectionId);
        
        // A click reaches only the model's overridden setSelectedIndex, so the visible selection
        // changes here, after the delegate has switched.
        this.tabSelectionModel.selectTab(index);
	}
	
	@Override
	public void setQuestionValue(Section section, Question question, Answer value) {
		Swing.checkRunningOnEdt();
		tabbedPane.setQuestionValue(section, question, value);
	}
	
	@Override public void setTab(int tabIndex) {
        Swing.checkRunningOnEdt();
	}

}
