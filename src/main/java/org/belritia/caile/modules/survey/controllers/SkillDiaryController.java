/*
 * Keeps the student's current skill diary answers and a history of submitted answer sets,
 * persisting both as XML strings through the PersistenceService. Startup retains the services,
 * loads one answer per question (defaulting unanswered ones), clears ANSWERED flags, loads
 * history, builds one chart per question and fills the view on the Swing thread. Each value
 * change, from the view or the event bus, is marked ANSWERED and saved at once. A submission,
 * requested by event or at app exit, only happens when some answer is ANSWERED; it snapshots all
 * answers into history, rebuilds charts, publishes them and clears the flags. Bus handlers ignore
 * events whose activity is not this controller's.
 */
package org.belritia.caile.modules.survey.controllers;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.xml.stream.XMLStreamException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.AnswerSet;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.modules.survey.protocols.SurveyCommandProtocol;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.belritia.caile.modules.survey.views.SkillDiaryView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Controller for the skill diary activity in which the student uses the skill diary to answer survey questions.
 */
public class SkillDiaryController extends AbstractActivityController
        implements SkillDiaryView.Delegate {
    /**
     * Caps the in-memory history; the EvictingQueue drops the oldest set when the 21st is added,
     * while the store keeps every appended set.
     */
    private static final int MAX_HISTORY_TO_DISPLAY = 20;

    @Inject
    private Logger logger;

    private final PersistenceService store;
    private final SessionService session;
    private final Survey survey;
    private final SkillDiaryView view;
    /**
     * One cell per survey question, keyed by the Section and Question objects, so lookups depend
     * on their equals and hashCode.
     */
    private final Table<Section, Question, Answer> answers = HashBasedTable.create();
    /**
     * Iteration order is oldest first, which fixes the bar order in each chart.
     */
    private final EvictingQueue<AnswerSet> history = EvictingQueue.create(MAX_HISTORY_TO_DISPLAY);
    private final String historyKey;

    @Inject
    public SkillDiaryController(
            EventBusService bus,
            Activity activity,
            @UserAgent Agent userAgent,
            PersistenceService store,
            SessionService session,
            Survey survey,
            SkillDiaryView view) {
        super(bus, activity, userAgent);
        this.store = store;
        this.session = session;
        this.survey = survey;
        this.view = view;

        // Every submitted answer set is appended under this single key.
        this.historyKey = makeStoreKey("history");
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
        // Retain our services and load our existing answers from the store.
        this.store.retain();
        this.session.retain();
        // Loading must precede the marking so that ANSWERED flags saved in an earlier run become
        // NOT_CHANGED and do not by themselves trigger a submission.
        loadAnswersFromStore();
        markAnswersAsNotChanged();
        loadHistoryFromStore();

        // Keep tooltips visible until dismissed and reshow them immediately.
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        ToolTipManager.sharedInstance().setReshowDelay(0);

        // Charts are built on the startup thread before handing off; invokeAndWait then blocks
        // startup until the view holds the survey, history and every answer, and it throws if
        // called from the Swing thread itself.
        final List<JFreeChart> charts = createAllCharts();

        // Make sure we load all of the stored answers into the UI.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                view.setSurvey(survey);
                view.updateHistoryTab(charts);

                // Set the initial question values.
                for (Table.Cell<Section, Question, Answer> cell : answers.cellSet()) {
                    view.setQuestionValue(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
                }
            }
        });
    }

    /**
     * Each answer is stored under a key made from its section id and question id, so a new value
     * overwrites the old one; persistence or XML errors surface as RuntimeException.
     */
    private void saveAnswer(Answer answer) {
        try {
            StringWriter str = new StringWriter();
            XmlWriter out = new XmlWriter(str, "root");
            Answer.VALUE_WRITER.writeXml(out, answer);
            out.close();
            store.setValue(makeStoreKey(answer.getSectionId(), answer.getQuestionId()), str.toString());
        } catch (PersistenceException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every question gets a cell: a question with no stored value gets NOT_KNOW, NEVER_ANSWERED
     * and a null agent.
     */
    private void loadAnswersFromStore() throws PersistenceException, XMLStreamException {
        for (Section section : survey.sections) {
            for (Question question : section.questions) {
                String str = store.getValue(makeStoreKey(section.getId(), question.getId()));
                Answer answer;
                if (str == null) {
                    answer = new Answer(section.getId(), question.getId(),
                        Answer.Value.NOT_KNOW, Answer.ChangeType.NEVER_ANSWERED, null);
                } else {
                    XmlReader in = new XmlReader(new StringReader(str), "root");
                    answer = Answer.VALUE_READER.readXml(in);
                    in.close();
                }

                answers.put(section, question, answer);
            }
        }
    }

    /**
     * The set enters the in-memory queue before the append, so if the append fails the queue still
     * holds it while the exception propagates.
     */
    private void addToHistory(AnswerSet answers) {
        history.add(answers);
        try {
            StringWriter str = new StringWriter();
            XmlWriter out = new XmlWriter(str, "answer-set");
            AnswerSet.VALUE_WRITER.writeXml(out, answers);
            out.close();
            store.appendValue(historyKey, str.toString());
        } catch (PersistenceException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All stored sets are read but the queue keeps only the newest 20; with 25 stored, sets 6
     * through 25 remain.
     */
    private void loadHistoryFromStore() throws PersistenceException, XMLStreamException {
        List<String> values = store.getValues(historyKey);
        for (String value : values) {
            StringReader r = new StringReader(value);
            XmlReader xml = new XmlReader(r, "answer-set");
            AnswerSet set = AnswerSet.readXml(xml);
            xml.close();
            history.add(set);
        }
    }

    /**
     * The published values include the NEVER_ANSWERED defaults as well as real answers.
     */
    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        // Send an update to anyone who needs to know what the existing answers in the skill diary are.
        bus.publish(new SurveyUpdateProtocol.SkillAnswersLoadedEvent(activity, answers.values()));
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
        this.session.release();
        this.store.release();
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    /**
     * Uses the same submit handler with the user agent as actor, so exit only records history when
     * something changed, then signals readiness to exit either way.
     */
    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
        // Submit the survey if any answers have changed.
        handleSubmitSurvey(new SurveyCommandProtocol.SubmitSurveyEvent(activity, userAgent));
        super.notifyReadyToExit();
    }

    /**
     * Replacements are collected in a separate table and applied with putAll, because putting into
     * answers while iterating its cellSet would alter the collection being walked; NEVER_ANSWERED
     * and NOT_CHANGED cells are left as they are.
     */
    private void markAnswersAsNotChanged() {
        Table<Section, Question, Answer> table = HashBasedTable.create();
        for (Table.Cell<Section, Question, Answer> cell : answers.cellSet()) {
            Answer answer = cell.getValue();
            if (answer.getChangeType() == Answer.ChangeType.ANSWERED) {
                table.put(
                    cell.getRowKey(),
                    cell.getColumnKey(),
                    answer.withValue(answer.getValue(), Answer.ChangeType.NOT_CHANGED, null));
            }
        }
        answers.putAll(table);
    }

    @Subscribe
    public void handleSubmitSurvey(SurveyCommandProtocol.SubmitSurveyEvent event) {
        if (!event.activity.equals(activity)) {
            return;
        }

        // The survey is only submitted if at least one of the answers has changed.
        if (anAnswerHasChanged()) {
            // The snapshot time is the session's environment time, which labels this set's bar in
            // each chart.
            final AnswerSet set = new AnswerSet(answers.values(), session.getCurrentEnvironmentTime());
            addToHistory(set);
            view.updateHistoryTab(createAllCharts());

            // Publish the submitted answers.
            bus.publish(new SurveyUpdateProtocol.SurveySubmittedEvent(activity, event.actor, set.answers));

            // Reset the changed flags so the user can resubmit the answers if they change the questions
            // by hand after the submission.
            markAnswersAsNotChanged();
        }
    }

    /**
     * Stops at the first ANSWERED answer; an empty table yields false.
     */
    private boolean anAnswerHasChanged() {
        boolean changed = false;
        for (Answer a : answers.values()) {
            if (a.getChangeType() == Answer.ChangeType.ANSWERED) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    @Override
    public void switchTab(String sectionId) {
        bus.publish(new SurveyUpdateProtocol.SurveyTabSwitchedEvent(activity, userAgent, sectionId));
    }

    @Override
    public void displayOneHistory(final Section section, final Question question) {
        // The chart is built on the calling thread and shown later on the Swing thread; the event
        // is published without waiting for the display.
        final JFreeChart chart = createChart(section, question);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.displayOneHistory(section, question, chart);
            }
        });
        bus.publish(new SurveyUpdateProtocol.AnswerHistoryShownEvent(activity, userAgent, section, question));
    }

    private List<JFreeChart> createAllCharts() {
        List<JFreeChart> charts = Lists.newArrayList();
        for (Section section : survey.sections) {
            for (Question question : section.questions) {
                final JFreeChart chart = createChart(section, question);
                charts.add(chart);
            }
        }

        return charts;
    }

    /**
     * Each history set that holds this section and question adds one bar, keyed by a new
     * CategoryLabel; CategoryLabel does not override equals, so two sets with the same time still
     * get separate columns.
     */
    private JFreeChart createChart(Section section, Question question) {
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (AnswerSet answerSet : history) {
            for (Answer answer : answerSet.answers) {
                if (answer.getSectionId().equals(section.id)
                    && answer.getQuestionId().equals(question.getId())) {
                    double value = answer.getIntValue();
                    // A value of 0 is drawn as 0.06 so that it still shows a thin bar instead of
                    // nothing; a value of 2 stays 2.
                    if (answer.getIntValue() == 0) {
                        value = .06;
                    }
                    dataset.addValue(value, "Answer", new CategoryLabel(answerSet.time));
                }
            }
        }
        // The flags turn the legend off, tooltips on and URLs off.
        JFreeChart chart = ChartFactory.createBarChart(
            question.getTextLabel(),
            "Time Answered",
            "Answer",
            dataset,
            PlotOrientation.VERTICAL,
            false,
            true,
            false
        );

        final CategoryPlot plot = chart.getCategoryPlot();
        plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);

        final ValueAxis rangeAxis = plot.getRangeAxis();
        // The numeric range axis is swapped for a SymbolAxis that labels integer tick i with the
        // i-th Answer.Value label, keeping the original fonts.
        final SymbolAxis newAxis = new SymbolAxis("Answer", Answer.Value.LABELS.toArray(new String[0]));
        newAxis.setLabelFont(rangeAxis.getLabelFont());
        newAxis.setTickLabelFont(rangeAxis.getTickLabelFont());
        plot.setRangeAxis(newAxis);
        final ValueAxis symbolRangeAxis = plot.getRangeAxis();
        // The visible range follows the section's minimum and maximum response values, with
        // integer tick units so that each tick falls on one label.
        symbolRangeAxis.setRange(section.getMinResponseValue(), section.getMaxResponseValue());
        symbolRangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        final BarRenderer renderer = (BarRenderer)plot.getRenderer();
        // Caps each bar at 20 percent of the axis length, so a chart with a single submission does
        // not draw one full-width bar.
        renderer.setMaximumBarWidth(0.2);
        return chart;
    }

    @Override
    public void historyDismissed(Section section, Question question) {
        bus.publish(new SurveyUpdateProtocol.AnswerHistoryDismissedEvent(activity, userAgent, section, question));
    }

    @Override
    public void questionValueChanged(Section section, Question question, int value) {
        handleQuestionValueChange(new SurveyCommandProtocol.SetQuestionValueEvent(activity, userAgent, section,
            question, value));
    }

    @Override
    public void toolTipShown(Section section, Question question, int top, int left, int width, int height) {
        bus.publish(new SurveyUpdateProtocol.ToolTipShownEvent(activity, userAgent, section, question, top, left,
            width, height));
    }

    @Override
    public void toolTipHidden(Section section, Question question) {
        bus.publish(new SurveyUpdateProtocol.ToolTipHiddenEvent(activity, userAgent, section, question));
    }

    @Subscribe
    public void handleTabSwitch(final SurveyCommandProtocol.SwitchSurveyTabEvent event) {
        if (!event.activity.equals(activity)) {
            return;
        }

        // Finds the tab index by section id; an unknown id changes nothing and publishes no event.
        for (int i = 0; i < survey.sections.size(); i++) {
            if (survey.sections.get(i).id.equals(event.sectionId)) {
                final int index = i;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        view.setTab(index);
                    }
                });
                bus.publish(new SurveyUpdateProtocol.SurveyTabSwitchedEvent(activity, event.actor, event.sectionId));
                break;
            }
        }
    }

    @Subscribe
    public void handleQuestionValueChange(SurveyCommandProtocol.SetQuestionValueEvent event) {
        if (!event.activity.equals(activity)) {
            return;
        }

        final Section section = event.section;
        final Question question = event.question;
        final Answer.Value value = Answer.Value.fromInt(event.value);
        Answer answer = answers.get(section, question);
        // A missing cell is logged and a new answer is created; withValue is still applied below
        // so that the actor is recorded.
        if (answer == null) {
            logger.log(Level.WARNING,
                "No previous answer found for section {0}, question {1}.",
                new Object[]{section.id, question.getId()});
            answer = new Answer(section.id, question.getId(), value, Answer.ChangeType.ANSWERED, userAgent);
        }

        Agent agent = event.actor;
        answer = answer.withValue(value, Answer.ChangeType.ANSWERED, agent);
        answers.put(section, question, answer);
        // Saving on every change keeps the value across restarts even before a submission; the
        // event is published only after the save succeeds.
        saveAnswer(answer);
        bus.publish(new SurveyUpdateProtocol.QuestionValueSetEvent(activity, agent, section, question, value));
    }
}
