/*
 * Drives the Control workspace of the practice lesson through its Swing windows, with one
 * BBAppDriver started before all tests and disposed after them. The tests depend on each other's
 * state: the map taught in e_ is quizzed and edited later, the link kept in markedCorrect is
 * deleted in hb_ and its source reused in hc_, and j_ depends on the conversation left open by
 * ia_. Each step acts as a student would (tab selection, clicks, combo choices, typed text) or
 * publishes a causal map command, then waits for the resulting bus event or visible text and
 * asserts on it.
 */
package org.belritia.apps.bettysbrain;

import static org.belritia.apps.bettysbrain.BBAppDriver.choose;
import static org.belritia.apps.bettysbrain.BBAppDriver.fill;
import static org.belritia.apps.bettysbrain.BBAppDriver.waitForText;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.clickForDialog;
import static org.belritia.caile.modules.flowline.GuiDriver.selectTab;
import static org.belritia.caile.modules.flowline.GuiDriver.showing;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestion;
import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestions;
import org.belritia.apps.bettysbrain.units.ControlPracticeUnitModule;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.flowline.GuiDriver;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.notebook.views.NotePanel;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.services.PrefsService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Control workspace on the practice lesson, started as ControlPracticeLocalApp starts it.
 * The tests run in name order on one app: reading and notes first, then teaching, the quiz last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlPracticeJobsTest {
  /**
   * Shared by every test, so a test run on its own may not find the app state the earlier tests
   * leave.
   */
  private static BBAppDriver app;
  /**
   * Set in e_ to the foxes-to-rabbits link as it stands after its sign flip and confidence change;
   * hb_ deletes this link and hc_ reads its source entity.
   */
  private static CausalLink markedCorrect;

  @BeforeClass
  public static void launch() throws Exception {
    // The two-argument constructor also presses "Launch application" and waits for the app frame,
    // so the window shows before the first test.
    app = new BBAppDriver(ControlPracticeUnitModule.class, "Climate Change");
  }

  @AfterClass
  public static void close() throws Exception {
    app.dispose();
  }

  @Test
  public void a_workspaceShowsTheDefaultContextTabs() throws Exception {
    // Several tabbed panes may show; the context tabs are the one holding a "Causal Map" tab.
    JTabbedPane tabs = (JTabbedPane) waitFor(() -> {
      for (Component c : showing()) {
        if (c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab("Causal Map") >= 0) {
          return c;
        }
      }
      return null;
    });
    String[] expected = {"Causal Map", "Science Book", "Notes", "Quiz Results", "Teacher's Guide"};
    // Both the number of tabs and their order are checked, so an added or moved tab fails here.
    assertEquals(expected.length, tabs.getTabCount());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], tabs.getTitleAt(i));
    }
  }

  @Test
  public void b_scienceBookShowsTheLessonAndFindsPagesBySearch() throws Exception {
    selectTab("Science Book");
    waitForText("A meadow is a field covered with grass");
    // awaitEvent notes the event count before typing, so only results published after "hunters" is
    // entered count; with no dialog showing, fill also fires the field's action event.
    ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent results = app.awaitEvent(
        ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent.class, e -> true, () -> fill("hunters"));
    assertFalse(results.hits.isEmpty());
    // The best hit for "hunters" must be the page with id "pr-people".
    assertEquals("pr-people", results.hits.get(0).getPage().getId());

    // the first hit opens its page; clearing the search shows the index again
    JList<?> hits = (JList<?>) waitFor(() -> {
      // The hit list is told apart from other lists by having exactly as many rows as the event's
      // hits and a SearchHit as its first element.
      for (Component c : showing()) {
        if (c instanceof JList && ((JList<?>) c).getModel().getSize() == results.hits.size()
            && ((JList<?>) c).getModel().getElementAt(0) instanceof SearchHit) {
          return c;
        }
      }
      return null;
    });
    // Selection is changed on the event thread and waited for, before the page text is looked for.
    SwingUtilities.invokeAndWait(() -> hits.setSelectedIndex(0));
    waitForText("Some people hunt foxes.");
    waitFor(() -> {
      for (Component c : showing()) {
        // The clear button is found by component name, and only once enabled; waitFor keeps
        // polling while the lambda returns null.
        if ("clearSearch".equals(c.getName()) && c.isEnabled()) {
          ((AbstractButton) c).doClick();
          return true;
        }
      }
      return null;
    });
    // Once the search is cleared the hit list is no longer showing.
    waitFor(() -> !hits.isShowing());
  }

  @Test
  public void c_teachersGuideOpensAtItsFirstSection() throws Exception {
    selectTab("Teacher's Guide");
    waitForText("Science process pages");
    // The Teacher's Guide runs its own search: "shortcut" must rank "tg-tip-2" first.
    ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent results = app.awaitEvent(
        ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent.class, e -> true, () -> fill("shortcut"));
    assertEquals("tg-tip-2", results.hits.get(0).getPage().getId());
  }

  @Test
  public void d_noteTakesTextAndTagsWithTheCurrentTabPreAdded() throws Exception {
    selectTab("Science Book");
    click("Add a note");
    waitForText("Add Note");
    // Three fields in screen order: note text, a null that keeps the pre-filled tag field, and the
    // tag "animals"; before.get(1) is what that second field held, the current tab's name.
    List<String> before = fill("Foxes decrease rabbits.", null, "animals");
    assertEquals("Science Book", before.get(1));
    NotebookUpdateProtocol.NoteAddedEvent added = app.awaitEvent(NotebookUpdateProtocol.NoteAddedEvent.class,
        e -> true, () -> click("Add Note"));
    assertEquals("Foxes decrease rabbits.", added.getNote().getText());
    // The note keeps both the typed tag and the tab tag added for it.
    assertTrue(added.getNote().getTags().contains("animals"));
    assertTrue(added.getNote().getTags().contains("Science Book"));
    click("Add a note");
    waitForText("Add Note");
    // A second note without the "animals" tag, so the filter below has something to hide.
    fill("Rain helps grass.");
    app.awaitEvent(NotebookUpdateProtocol.NoteAddedEvent.class, e -> true, () -> click("Add Note"));

    // a tag from the Filter by Tag popup shows only its notes, until the filter is cleared
    selectTab("Notes");
    AbstractButton filter = (AbstractButton) waitForText("Filter by Tag");
    // The Filter by Tag button gets a raw left mouse press at (5, 5), dispatched on the event
    // thread, instead of a doClick.
    SwingUtilities.invokeAndWait(() -> filter.dispatchEvent(new MouseEvent(filter, MouseEvent.MOUSE_PRESSED, 0, 0,
        5, 5, 1, false, MouseEvent.BUTTON1)));
    NotebookUpdateProtocol.NotesFilteredEvent filtered = app.awaitEvent(
        NotebookUpdateProtocol.NotesFilteredEvent.class, e -> true, () -> click("animals"));
    assertEquals("animals", filtered.filter);
    // With the "animals" filter on, the untagged note disappears while the tagged one stays.
    BBAppDriver.waitForTextGone("Rain helps grass.");
    waitForText("Foxes decrease rabbits.");
    app.awaitEvent(NotebookUpdateProtocol.NotesFilterClearedEvent.class, e -> true, () -> click("Clear Filter"));
    waitForText("Rain helps grass.");

    // the note's edit and delete icons
    Container note = SwingUtilities.getAncestorOfClass(NotePanel.class, waitForText("Foxes decrease rabbits."));
    // The edit and delete icons are looked up inside the panel of this one note, found as the
    // NotePanel ancestor of its text.
    clickForDialog(note, "Edit this note");
    fill("More foxes, fewer rabbits.");
    app.awaitEvent(NotebookUpdateProtocol.NoteTextUpdatedEvent.class, e -> true, () -> click("Change Note"));
    waitForText("More foxes, fewer rabbits.");
    clickForDialog(note, "Delete this note");
    // Deleting asks for confirmation; the removal event comes only after "Yes".
    app.awaitEvent(NotebookUpdateProtocol.NoteRemovedEvent.class, e -> true, () -> click("Yes"));
    BBAppDriver.waitForTextGone("More foxes, fewer rabbits.");
  }

  @Test
  public void e_teachTheMapThenQuizOnAGroup() throws Exception {
    // addEntity retries the add while the map is held by an agent, up to eleven tries of two
    // seconds each.
    Entity rainfall = app.addEntity("rainfall");
    Entity grass = app.addEntity("grass");
    Entity rabbits = app.addEntity("rabbits");
    Entity foxes = app.addEntity("foxes");
    app.addLink(rainfall, grass, CausalLink.Sign.INCREASE);
    app.addLink(grass, rabbits, CausalLink.Sign.INCREASE);
    // Created as INCREASE and flipped next, so the sign change event itself is tested.
    CausalLink foxLink = app.addLink(foxes, rabbits, CausalLink.Sign.INCREASE);
    CausalMapUpdateProtocol.CausalLinkSignChangedEvent flipped = app.awaitEvent(
        CausalMapUpdateProtocol.CausalLinkSignChangedEvent.class, e -> true,
        () -> app.publish(new CausalMapCommandProtocol.ChangeCausalLinkEffectEvent(app.activity("causal_map"), app.user,
            foxLink, CausalLink.Sign.DECREASE)));
    // foxLink still holds the old sign; the updated link is read from the event's resulting map by
    // id.
    CausalLink foxesDecreaseRabbits = flipped.getResultingMap().findCausalLink(foxLink.getId());
    assertEquals(CausalLink.Sign.DECREASE, foxesDecreaseRabbits.getSign());
    CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent marked = app.awaitEvent(
        CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent.class, e -> true,
        () -> app.publish(new CausalMapCommandProtocol.ChangeCausalLinkConfidenceEvent(app.activity("causal_map"),
            app.user, foxesDecreaseRabbits, LinkConfidence.CORRECT)));
    // Read from the resulting map so the stored link carries both the DECREASE sign and CORRECT
    // confidence.
    markedCorrect = marked.getResultingMap().findCausalLink(foxLink.getId());
    assertEquals(LinkConfidence.CORRECT, markedCorrect.getLinkConfidence());

    // Control: more than four map edits without a quiz bring the mentor's reminder to quiz
    waitForText("It's important to take a quiz every once in a while.");
    // The reminder must be dismissed before a conversation can be started.
    click("Okay. Thanks.");

    click("Start Conversation");
    choose("take a quiz");
    click("Send");
    choose("A quiz on Plants and rain");
    QuizUpdateProtocol.QuizAdministeredEvent quiz = app.awaitEvent(QuizUpdateProtocol.QuizAdministeredEvent.class,
        e -> true, () -> click("Send"));
    assertEquals("Plants and rain", quiz.getQuiz().getEntityGroupName());
    assertFalse(quiz.getQuiz().getGradedAnswers().isEmpty());
    // Every graded answer must be correct, so the quiz score below reads 100%.
    for (GradedAnswer a : quiz.getQuiz().getGradedAnswers()) {
      assertEquals(GradedAnswer.Grade.CORRECT, a.getGrade());
    }
    waitForText("Quiz Score: 100%");
    // a perfect quiz on one group still needs the quiz on everything
    waitForText("you're not done until");
    click("Ok. Great!");

    // clicking a graded question in Quiz Results selects it, so its links light up on the map
    javax.swing.JTable questions = (javax.swing.JTable) waitFor(() -> {
      for (Component c : showing()) {
        if (c instanceof javax.swing.JTable && ((javax.swing.JTable) c).getRowCount() > 0) {
          return c;
        }
      }
      return null;
    });
    // Selecting a row is posted with invokeLater; awaitEvent then waits for the selection event
    // the table publishes.
    QuizUpdateProtocol.QuizQuestionSelectedEvent selected = app.awaitEvent(
        QuizUpdateProtocol.QuizQuestionSelectedEvent.class, e -> true,
        () -> SwingUtilities.invokeLater(() -> questions.setRowSelectionInterval(0, 0)));
    // The selected question must be the first graded one, compared by the name of its source
    // entity.
    assertEquals(quiz.getQuiz().getGradedAnswers().get(0).getQuestion().getQuestion().getSourceEntity().getName(),
        selected.getSelectedQuestion().getSourceEntity().getName());
  }

  @Test
  public void f_afterTheFirstQuizTheMentorAsksAboutQuizzesUntilAnsweredRight() throws Exception {
    waitForText("you've just finished your first quiz");
    click("Okay.");
    MultipleChoiceQuestion first = MultipleChoiceQuestions.QUIZ_QUESTIONS.get(0);
    waitForText(first.questionText.substring(0, 40));
    // Picks a wrong answer: choice 0, unless choice 0 is the correct one, in which case choice 1.
    Choice wrong = first.choices.get(first.choices.get(0).getName().equals(first.correctChoiceName) ? 1 : 0);
    choose(wrong.getText());
    click("Send");
    waitForText("Try again.");
    // After "Try again." every quiz question, the first included, is answered with its correct
    // choice and the response checked by its first 30 characters.
    for (MultipleChoiceQuestion asked : MultipleChoiceQuestions.QUIZ_QUESTIONS) {
      waitForText(asked.questionText);
      for (Choice c : asked.choices) {
        if (c.getName().equals(asked.correctChoiceName)) {
          choose(c.getText());
        }
      }
      click("Send");
      // Only a prefix is matched, so the check holds however the rest of the response is laid out.
      waitForText(asked.correctChoiceResponseText.substring(0, 30));
      click("Continue");
    }
    waitForText("you should read about the concepts");
    click("Continue");
    waitForText("just click on the question");
    click("Continue");
  }

  @Test
  public void g_agentRecitesTheLinksInAndOutOfAConcept() throws Exception {
    click("Start Conversation");
    choose("what you know about a concept");
    click("Send");
    choose("grass");
    click("Send");
    waitForText("Here's what I know about grass:");
    click("Continue");
    // The links into grass are recited before the links out of it, one per Continue.
    waitForText("rainfall causes grass to increase");
    click("Continue");
    waitForText("grass causes rabbits to increase");
    click("Continue");
    waitForText("And that's everything I know about grass.");
    click("Continue");
  }

  @Test
  public void h_agentAnswersACauseAndEffectQuestionAndTheMentorChecksIt() throws Exception {
    click("Start Conversation");
    choose("cause-and-effect question");
    click("Send");
    waitForText("Okay. What is it?");
    // Three combo boxes in screen order: cause, direction of change, effect.
    BBAppDriver.chooseAt(0, "rainfall");
    BBAppDriver.chooseAt(1, "increase");
    BBAppDriver.chooseAt(2, "rabbits");
    click("Send");
    // The agent answers through the chain rainfall, grass, rabbits, though no direct
    // rainfall-to-rabbits link was taught.
    waitForText("I think that if rainfall increases, rabbits will increase.");
    choose("Hey Mr. Davis, is this right?");
    click("Send");
    // continueUntil clicks "Continue" until the text shows, so prompts in between need not be
    // listed.
    BBAppDriver.continueUntil("rainfall -> grass -> rabbits");
    BBAppDriver.continueUntil("got it right!");
    BBAppDriver.continueUntil("I'll let you two keep working.");
    click("Continue");
    choose("I think we're done for now.");
    click("Send");
    BBAppDriver.waitForTextGone("Now what?");
  }

  @Test
  public void hb_deletingALinkMarkedRightMakesTheAgentAskWhyAndOfferUndo() throws Exception {
    // Deleting the link that was marked CORRECT is what starts the agent's question.
    app.publish(new CausalMapCommandProtocol.DeleteCausalLinkEvent(app.activity("causal_map"), app.user,
        markedCorrect));
    waitForText("Why did you just delete the link from foxes to rabbits? You had marked it as being right.");
    choose("Maybe I shouldn't have deleted it.");
    click("Send");
    waitForText("Sounds good.");
    // The undo re-adds the link with its source, DECREASE sign and CORRECT confidence kept.
    CausalMapUpdateProtocol.CausalLinkAddedEvent restored = app.awaitEvent(
        CausalMapUpdateProtocol.CausalLinkAddedEvent.class, e -> true, () -> click("Yeah, me too"));
    assertEquals("foxes", restored.getCausalLink().getSource().getName());
    assertEquals(CausalLink.Sign.DECREASE, restored.getCausalLink().getSign());
    assertEquals(LinkConfidence.CORRECT, restored.getCausalLink().getLinkConfidence());
  }

  @Test
  public void hc_aPerfectQuizOnEverythingEndsTheUnit() throws Exception {
    // Adds one more concept and link before the quiz on everything, which must then be perfect.
    Entity hunters = app.addEntity("hunters");
    Entity foxes = markedCorrect.getSource();
    app.addLink(hunters, foxes, CausalLink.Sign.DECREASE);
    click("Start Conversation");
    choose("take a quiz");
    click("Send");
    choose("A quiz on everything");
    QuizUpdateProtocol.QuizAdministeredEvent quiz = app.awaitEvent(QuizUpdateProtocol.QuizAdministeredEvent.class,
        e -> true, () -> click("Send"));
    assertTrue(quiz.getQuiz().isPerfect());
    waitForText("Congratulations! You've successfully taught Betty everything she needs to know!");
    click("Awesome! Thanks :)");
    click("Um...aren't you forgetting someone?");
    // continueUntil skips any prompts before the thanks.
    BBAppDriver.continueUntil("Thank you, User.");
    click("You're welcome.");
    BBAppDriver.continueUntil("Alright, you're all done.");
    click("Continue");
  }

  @Test
  public void i_mentorAnswersAQuestionAboutReading() throws Exception {
    // Clicks the "Start Conversation" button at index 1 instead of the first one.
    GuiDriver.clickNth("Start Conversation", 1);
    choose("I have a question about reading the science book.");
    click("Send");
    choose("What is a dictionary page?");
    click("Send");
    BBAppDriver.continueUntil("The end of the science book always has a dictionary");
  }

	@Test
	public void ia_withAMaleAgentTheMentorSaysHisAnswer() throws Exception {
		// The gender pref is changed while the mentor's conversation is open; later answers then
		// refer to the agent as "him".
		app.getInstance(PrefsService.class).setPref("agent-gender", "MALE");
		// Clicks "Continue" until the "Go back." choice shows.
		BBAppDriver.continueUntil("Go back.");
		choose("Go back.");
		click("Send");
		choose("making sure I've taught");
		click("Send");
		choose("How can I see which links");
		click("Send");
		waitForText("you can ask him to explain his answer.");
	}

  @Test
  public void j_closingTheWindowDuringAConversationIsRefused() throws Exception {
    // the mentor's conversation from the previous test is still open
    SwingUtilities.invokeLater(() -> app.frame.dispatchEvent(
        new java.awt.event.WindowEvent(app.frame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    // The close request is refused with this message while a conversation is open.
    waitForText("You need to finish your conversation before you can exit the program.");
    click("OK");
    // After "OK" the app window must still be showing.
    assertTrue(app.frame.isShowing());
  }
}
