/*
 * Drives one Training session of the SimSelf app through its event bus and GUI, one job per test.
 * A single SimSelfTestApp is started before all tests and shared by them. The tests run in name
 * order, so the two-digit job numbers fix the sequence: job10 sorts after job09, whereas job10
 * would sort before job9. Later jobs rely on what earlier ones left behind: job06 finishes the
 * step planned in job05, job08 grades the map built in job07, and job13 looks for the achievement
 * of the step finished in job06. Each job takes a mark of the recorded events before acting, so
 * its awaits match only events published after that point.
 */
package org.belritia.apps.simself;

import static org.belritia.apps.simself.SimModule.*;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.selectTab;
import static org.belritia.caile.modules.flowline.GuiDriver.showing;
import static org.belritia.caile.modules.flowline.GuiDriver.textOf;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.apps.simself.units.Module0Training;
import org.belritia.caile.Activity;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.protocols.FlowLineCommandProtocol;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapCommandProtocol;
import org.belritia.caile.modules.structural_map.protocols.StructuralMapUpdateProtocol;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizCommandProtocol;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.modules.survey.protocols.SurveyCommandProtocol;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One student session in the Training unit, started as TrainingLocalApp starts it: each test is
 * one job of the app, in the order a student would do them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingJobsTest {
  /**
   * The field is static because JUnit makes a new test instance for each method, and the app, its
   * windows and its recorded events must outlast each test.
   */
  private static SimSelfTestApp app;
  /**
   * The conversation activity that the ChoiceSelectedEvent commands in job06 and job12 are
   * addressed to.
   */
  private static Activity conversation;

  @BeforeClass
  public static void launch() throws Exception {
    // The store file is placed in a fresh temporary folder, so no earlier run's store file is
    // reused.
    app = new SimSelfTestApp("Training", Module0Training.class).start(SimSelfTestApp.storeFile());
    conversation = app.injector.getInstance(Key.get(Activity.class, Names.named(CONVERSATION)));
  }

  @Test
  public void job02StrategyGuideReading() throws Exception {
    // The strategy guide library is looked up by the STRATEGY_GUIDE name, so one of its own pages
    // can be passed to the navigation command.
    ResourceLibrary guide = app.injector.getInstance(Key.get(ResourceLibrary.class, Names.named(STRATEGY_GUIDE)));
    int mark = app.mark();
    app.bus.publish(new ResourceLibraryCommandProtocol.NavigateToPageEvent(STRATEGY_GUIDE_ACTIVITY, app.user,
        guide.getPage("make_a_plan")));
    // The activity test passes over navigation updates from any other library that arrive after
    // the mark.
    app.await(mark, ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent.class,
        e -> e.getActivity().equals(STRATEGY_GUIDE_ACTIVITY));
  }

  @Test
  public void job04SkillDiarySubmittedOnLeavingTheTab() throws Exception {
    Survey survey = app.injector.getInstance(Key.get(Survey.class, SkillDiary.class));
    Section strategies = survey.sections.get(0);
    // The loop makes two passes, first with the section's maximum value and then with 0, so the
    // second pass sets a value different from the first and is a real change.
    for (int value : new int[] {strategies.getMaxResponseValue(), 0}) {
      selectTab("Skill Diary");
      // A new mark for each pass keeps the second pass from matching the first pass's submission.
      int mark = app.mark();
      if (value == 0) {
        // left without a change, the diary submits nothing, so the next submission is of the next change
        selectTab("Notes");
        app.await(mark, SurveyCommandProtocol.SubmitSurveyEvent.class);
        selectTab("Skill Diary");
      }
      app.bus.publish(new SurveyCommandProtocol.SetQuestionValueEvent(SKILL_DIARY_ACTIVITY, app.user, strategies,
          strategies.questions.get(0), value));
      // Waiting for the value to be set before leaving the tab ensures that the submission leaving
      // the tab triggers already contains it.
      app.await(mark, SurveyUpdateProtocol.QuestionValueSetEvent.class);
      selectTab("Notes");
      SurveyUpdateProtocol.SurveySubmittedEvent submitted = app.await(mark, SurveyUpdateProtocol.SurveySubmittedEvent.class);
      assertEquals(SKILL_DIARY_ACTIVITY, submitted.activity);
      // The submitted answers must include the first question of the first section with exactly
      // the value set in this pass.
      assertTrue(submitted.getAnswers().stream().anyMatch(
          a -> a.getQuestionId().equals(strategies.questions.get(0).getId()) && a.getIntValue() == value));
    }
  }

  @Test
  public void job05PlannerPaletteAndPlan() throws Exception {
    Palette palette = app.injector.getInstance(Key.get(Palette.class, FlowLineAnnotation.class));
    // all 3 sections and 7 pages of the training book, 7 activities, 11 strategies
    assertEquals(10, palette.getContent().size());
    assertTrue(palette.getContentTooltips().contains("This page talks about wolves"));
    assertEquals(7, palette.getActivities().size());
    assertEquals(11, palette.getSrl().size());

    int mark = app.mark();
    // The four commands build on each other by index: the goal, then step 0, then activity 0 in
    // step 0, then content 0 in that activity. Their order must therefore stay as written.
    app.bus.publish(new FlowLineCommandProtocol.ChangeGoalEvent(FLOWLINE_ACTIVITY, app.user,
        "Learn about the food chain", GoalTemplate.create(), false));
    app.bus.publish(new FlowLineCommandProtocol.AddStepEvent(FLOWLINE_ACTIVITY, app.user, 0));
    app.bus.publish(new FlowLineCommandProtocol.AddActivityEvent(FLOWLINE_ACTIVITY, app.user, 0, 0,
        ReadingActivity.createEmpty(SCIENCE_RESOURCES_ACTIVITY)));
    app.bus.publish(new FlowLineCommandProtocol.AddContentEvent(FLOWLINE_ACTIVITY, app.user, 0, 0, 0,
        Content.newPage("wolves", "Wolves")));
    // Only the last command's result is awaited; its flowline already holds the single step added
    // above.
    FlowLineUpdateProtocol.ContentAddedEvent added = app.await(mark, FlowLineUpdateProtocol.ContentAddedEvent.class);
    assertEquals(1, added.flowline.getSteps().size());
  }

  @Test
  public void job06MentorPromptsAfterAFinishedStep() throws Exception {
    selectTab("Notes");
    // the step's page read, finishing the step earns the planner's first level
    ResourceLibrary book = app.injector.getInstance(Key.get(ResourceLibrary.class,
        SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation()));
    int mark = app.mark();
    // The page named wolves is the one planned as content in job05, and its read is awaited before
    // the step is finished.
    app.bus.publish(new ResourceLibraryCommandProtocol.NavigateToPageEvent(SCIENCE_RESOURCES_ACTIVITY, app.user,
        book.getPage("wolves")));
    app.await(mark, ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent.class);
    app.bus.publish(new FlowLineCommandProtocol.FinishStepEvent(FLOWLINE_ACTIVITY, app.user, 0));
    // The predicate accepts only the master planner achievement with the level at index 2 reached;
    // other achievement changes after the mark are passed over.
    app.await(mark, AchievementUpdateProtocol.AchievementChangedEvent.class,
        e -> e.achievement.getId().equals("master planner") && e.achievement.getLevels().get(2).isAchieved());
    ConversationUpdateProtocol.ContinuePromptShownEvent praise = app.await(mark,
        ConversationUpdateProtocol.ContinuePromptShownEvent.class);
    assertTrue(praise.getPrompt().getText().startsWith("Nice! You just finished a step"));
    click("Thanks!");
    ConversationUpdateProtocol.MultipleChoicePromptShownEvent progress = app.await(mark,
        ConversationUpdateProtocol.MultipleChoicePromptShownEvent.class);
    // The progress question's first choice is published straight on the bus rather than clicked.
    app.bus.publish(new ConversationCommandProtocol.ChoiceSelectedEvent(conversation, app.user,
        progress.getPrompt(), progress.getChoices().get(0)));
    click("Okay");
    // After Okay the app switches to the Skill Diary tab and the conversation ends; both are
    // awaited from the same mark.
    app.await(mark, SimUpdateProtocol.TabSwitchedEvent.class, switchedTo(SKILL_DIARY_ACTIVITY));
    app.await(mark, ConversationUpdateProtocol.ConversationEndedEvent.class);
  }

  @Test
  public void job07StructureMap() throws Exception {
    StructuralMap expert = app.injector.getInstance(Key.get(StructuralMap.class,
        STRUCTURE_MAP_ACTIVITY.getBindingAnnotation()));
    int mark = app.mark();
    // Each expert entity is added under its own name and at its own centre, copying the expert
    // map.
    for (Entity e : expert.getEntities()) {
      app.bus.publish(new StructuralMapCommandProtocol.AddEntityEvent(STRUCTURE_MAP_ACTIVITY, app.user,
          e.getName(), e.getCenter()));
    }
    final int entities = expert.getEntities().size();
    // The entity adds are published together, so the wait is for the update whose resulting map
    // has as many entities as the expert, which is the last add, not the first.
    StructuralMap built = app.await(mark, StructuralMapUpdateProtocol.EntityAddedEvent.class,
        e -> e.getResultingMap().getEntities().size() == entities).getResultingMap();
    // A new mark ensures the entity events above cannot satisfy the link wait.
    mark = app.mark();
    for (PartOfLink link : expert.getPartOfLinks()) {
      // The link ends are looked up by name in the built map, so each new link joins the entities
      // just created rather than the expert map's own objects.
      app.bus.publish(new StructuralMapCommandProtocol.AddPartOfLinkEvent(STRUCTURE_MAP_ACTIVITY, app.user,
          built.findEntityByName(link.getSource().getName()), built.findEntityByName(link.getTarget().getName()), link.getCenter()));
    }
    final int links = expert.getPartOfLinks().size();
    app.await(mark, StructuralMapUpdateProtocol.PartOfLinkAddedEvent.class,
        e -> e.getResultingMap().getPartOfLinks().size() == links);
  }

  @Test
  public void job08StructureQuiz() throws Exception {
    int mark = app.mark();
    app.bus.publish(new StructureQuizCommandProtocol.TakeQuizEvent(STRUCTURE_MAP_QUIZ_ACTIVITY, app.user));
    StructureQuizUpdateProtocol.QuizTakenEvent taken = app.await(mark, StructureQuizUpdateProtocol.QuizTakenEvent.class);
    // The map copied in job07 is expected to answer all five questions right, giving a fraction of
    // 1.0 within 0.001.
    assertEquals(5, taken.quiz.getQuestions().size());
    assertEquals(1.0, taken.quiz.getPercentQuestionsCorrect(), 0.001);
  }

  /**
   * Mark 0 searches every event recorded since the app started, because the change may have been
   * published during job08, before any mark this test could take.
   */
  @Test
  public void job09AchievementForThePerfectQuiz() throws Exception {
    // the gold level of the quiz achievement, for the structure quiz above
    AchievementUpdateProtocol.AchievementChangedEvent changed = app.await(0,
        AchievementUpdateProtocol.AchievementChangedEvent.class, e -> e.achievement.getLevels().get(0).isAchieved());
    // The change must belong to the Training section.
    assertEquals("Training", changed.section);
  }

  @Test
  public void job10BehaviorMap() throws Exception {
    int mark = app.mark();
    app.bus.publish(new CausalMapCommandProtocol.AddEntityEvent(BEHAVIOR_MAP_1_ACTIVITY, app.user, "rainfall", new Point(90, 40)));
    app.bus.publish(new CausalMapCommandProtocol.AddEntityEvent(BEHAVIOR_MAP_1_ACTIVITY, app.user, "grass", new Point(300, 40)));
    // The wait is for the update that holds both entities, and its resulting map supplies the
    // entity objects the link command needs.
    CausalMapUpdateProtocol.EntityAddedEvent grass = app.await(mark, CausalMapUpdateProtocol.EntityAddedEvent.class,
        e -> e.getResultingMap().getEntities().size() == 2);
    mark = app.mark();
    // An increase link from rainfall to grass, labelled helps grow.
    app.bus.publish(new CausalMapCommandProtocol.AddCausalLinkEvent(BEHAVIOR_MAP_1_ACTIVITY, app.user,
        grass.getResultingMap().findEntityByName("rainfall"), grass.getResultingMap().findEntityByName("grass"),
        CausalLink.Sign.INCREASE, "helps grow", new Point(200, 40)));
    app.await(mark, CausalMapUpdateProtocol.CausalLinkAddedEvent.class);
  }

  @Test
  public void job11TakeQuizButton() throws Exception {
    selectTab("Behavior Quiz");
    int mark = app.mark();
    click("Take Quiz");
    QuizUpdateProtocol.QuizAdministeredEvent quiz = app.await(mark, QuizUpdateProtocol.QuizAdministeredEvent.class);
    // The last quiz in the new list must be the final one, graded, with a score below 1.0 for the
    // one-link map built in job10.
    QuizData last = quiz.getNewQuizList().get(quiz.getNewQuizList().size() - 1);
    assertEquals(QuizData.QuizType.FINAL, last.getQuizType());
    assertFalse(last.getGradedAnswers().isEmpty());
    assertTrue(last.getScore() < 1.0);
  }

  @Test
  public void job12TalkToTheMentor() throws Exception {
    int mark = app.mark();
    click("Talk");
    ConversationUpdateProtocol.MultipleChoicePromptShownEvent topics = app.await(mark,
        ConversationUpdateProtocol.MultipleChoicePromptShownEvent.class);
    assertEquals("Hey, what's up?", topics.getPrompt().getText());
    // The topic menu offers nine choices; index 8, the last, is the one this test treats as
    // cancelling, and choosing it must end the conversation.
    assertEquals(9, topics.getChoices().size());
    Choice cancel = topics.getChoices().get(8);
    app.bus.publish(new ConversationCommandProtocol.ChoiceSelectedEvent(conversation, app.user, topics.getPrompt(), cancel));
    app.await(mark, ConversationUpdateProtocol.ConversationEndedEvent.class);
  }

  @Test
  public void job13SwitchTabs() throws Exception {
    int mark = app.mark();
    selectTab("Achievements");
    // The predicate waits for the switch to the achievements activity, not for just any tab switch
    // after the mark.
    app.await(mark, SimUpdateProtocol.TabSwitchedEvent.class, switchedTo(ACHIEVEMENTS_ACTIVITY));
    // the view shows the tab once the controller's queued change has run on the event thread
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals("Achievements", app.tabs.getTitleAt(app.tabs.getSelectedIndex()));
    // with the levels reached above shown as reached
    waitFor(() -> showing().stream().anyMatch(c -> c instanceof JLabel && c.isEnabled()
        && textOf(c).equals("You completed 1 step in your planner.")));
  }

  /**
   * Builds the tab-switch filter used by job06 and job13, matching on the activity switched to.
   */
  private static Predicate<SimUpdateProtocol.TabSwitchedEvent> switchedTo(Activity activity) {
    return e -> e.getNewActivity().equals(activity);
  }
}
