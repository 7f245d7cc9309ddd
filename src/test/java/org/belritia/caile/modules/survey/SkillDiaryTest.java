/*
 * Builds the skill diary module and the event logger in a Guice injector that shares an in-memory
 * store, starts every controller, publishes an app start event and shows the diary view in a
 * frame. Tests drive the Swing view, then poll the store. Answers sit under
 * "skill_diary:section:question" keys, and log entries are counted by event class name in their
 * XML. Calling tearDown then start restarts the screen on the same store, which is how saved
 * answers are checked.
 */
package org.belritia.caile.modules.survey;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.showing;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.awt.Point;
import java.awt.Robot;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.time.LocalDateTime;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.eventlogger.EventLoggerModule;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.modules.survey.views.SwingSkillDiaryView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The skill diary as the simself app wires it, with the event logger the app installs beside it.
 */
public class SkillDiaryTest {
	/**
	 * Ties the survey binding to the diary view key used in start.
	 */
	private static final Annotation DIARY = Names.named("diary");
	/**
	 * Store key whose values the logged helper scans for event entries.
	 */
	private static final String LOG = "eventLog.default";

	private final Activity diary = new Activity("skill_diary", "Skill Diary");
	/**
	 * Two sections with three questions; only goal has a third argument, and goal is the label
	 * hovered in the tooltip test.
	 */
	private final Survey survey = new Survey(ImmutableList.of(
			new Section("planning", "How do you plan?", ImmutableList.of(
					new Question("goal", "I set a goal", "Before I start, I decide what to learn."),
					new Question("steps", "I plan steps"))),
			new Section("reading", "How do you read?", ImmutableList.of(
					new Question("notes", "I take notes")))));
	private final InMemoryPersistenceService store = new InMemoryPersistenceService();
	private DefaultEventBusService bus;
	/**
	 * Kept so tearDown stops exactly the controllers that start launched.
	 */
	private Set<Controller> controllers;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		// The store outlives a restart of the screen, as the saved data of a user does.
		store.retain();
		start();
	}

	private void start() throws Exception {
		// A fresh session and bus are made on every start, so a restart rebuilds them while the
		// retained store keeps its data.
		final DefaultSessionService session = new DefaultSessionService();
		bus = new DefaultEventBusService(session);
		Injector injector = Guice.createInjector(new SkillDiaryActivityModule(diary, DIARY),
				new EventLoggerModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(Survey.class).annotatedWith(DIARY).toInstance(survey);
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(store);
				bind(SessionService.class).toInstance(session);
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		// The set holds every controller bound by the installed modules, the diary's and the
		// logger's.
		controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		final SwingSkillDiaryView view = injector.getInstance(Key.get(SwingSkillDiaryView.class, DIARY));
		// Paired with bus.release in tearDown.
		bus.retain();
		for (Controller controller : controllers) {
			// Each controller is awaited, so all are running before the start event below is
			// published.
			controller.startAsync().awaitRunning();
		}
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		// The frame is built and shown on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Skill Diary");
			frame.add(view.getComponent());
			frame.setBounds(0, 0, 700, 400);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception {
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void sliderAnswerIsSavedAndShownAgainAfterRestart() throws Exception {
		// The first slider in the frame belongs to goal; as the assertion shows, value 2 is saved
		// as YES.
		SwingUtilities.invokeAndWait(() -> slider(0).setValue(2));
		// Saving happens after setValue returns, so the test polls until the key exists.
		waitFor(() -> store.getValue("skill_diary:planning:goal") != null);
		assertEquals(Answer.Value.YES, savedAnswer("skill_diary:planning:goal").value);

		// Restarts on the retained store; the new frame's first slider must come back at 2 from
		// the saved answer.
		tearDown();
		start();
		waitFor(() -> slider(0).getValue() == 2);
	}

	@Test
	public void switchedTabIsShownAndLogged() throws Exception {
		// The component tree is read on the event thread.
		final JTabbedPane tabs = onEdt(() -> all(JTabbedPane.class, frame).get(0));
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		// Requires both the shown tab and exactly one logged switch event.
		waitFor(() -> tabs.getSelectedIndex() == 1 && logged("SurveyTabSwitchedEvent") == 1);
	}

	@Test
	public void hoveredQuestionShowsItsTooltipAndIsLogged() throws Exception {
		Point label = onEdt(() -> {
			JLabel goal = all(JLabel.class, frame).stream()
					.filter(l -> "I set a goal".equals(l.getText())).findFirst().get();
			Point p = new Point(goal.getWidth() / 2, goal.getHeight() / 2);
			SwingUtilities.convertPointToScreen(p, goal);
			return p;
		});
		// A real pointer is needed for Swing's tooltip to appear.
		Robot robot = new Robot();
		// Moving from 3 pixels left onto the centre makes a real move onto the label, even if the
		// pointer started at the centre.
		robot.mouseMove(label.x - 3, label.y);
		robot.mouseMove(label.x, label.y);
		waitFor(() -> logged("ToolTipShownEvent") == 1);
		// 150 pixels down leaves the label, so the tooltip hides.
		robot.mouseMove(label.x, label.y + 150);
		waitFor(() -> logged("ToolTipHiddenEvent") == 1);
	}

	@Test
	public void historyButtonShowsTheQuestionsChartAndIsLogged() throws Exception {
		click("History");
		// waitFor returns the first non-null result, here the chart dialog once it shows.
		JDialog chart = waitFor(() -> showing().stream().filter(c -> c instanceof JDialog)
				.map(c -> (JDialog) c).findFirst().orElse(null));
		waitFor(() -> logged("AnswerHistoryShownEvent") == 1);
		// Disposing the dialog is what must produce the dismissed event.
		SwingUtilities.invokeAndWait(() -> chart.dispose());
		waitFor(() -> logged("AnswerHistoryDismissedEvent") == 1);
	}

	private JSlider slider(int index) {
		return all(JSlider.class, frame).get(index);
	}

	private Answer savedAnswer(String key) throws Exception {
		// The stored value is read inside a wrapper named "root" and parsed by the answer's value
		// reader.
		XmlReader in = new XmlReader(new StringReader(store.getValue(key)), "root");
		Answer answer = Answer.VALUE_READER.readXml(in);
		in.close();
		return answer;
	}

	private long logged(String eventClass) {
		// Counts the logged entries whose XML text holds the given class name.
		return store.getValues(LOG).stream().filter(xml -> xml.contains(eventClass)).count();
	}
}
