/*
 * Checks that each of the three demo units moves past a problem once it is answered correctly.
 * Each test builds a driver for one demo unit module and waits for the first ShowProblemEvent. It
 * then publishes a SolutionSubmittedEvent whose solution is built from that problem's own answer
 * data, waits for the next ShowProblemEvent and compares the two identifiers. Each test owns its
 * driver and disposes of it at the end.
 */
package org.belritia.apps.bettysbrain;

import static org.junit.Assert.assertNotEquals;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.belritia.apps.bettysbrain.units.DemoCausalReasoningITSUnitModule;
import org.belritia.apps.bettysbrain.units.DemoQuizzingITSUnitModule;
import org.belritia.apps.bettysbrain.units.DemoReadingITSUnitModule;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.junit.Test;

/**
 * The three demos, each started as its launcher starts it: the mentor shows a challenge problem of
 * the pre/post set, and a right answer moves on to the next one.
 */
public class DemoJobsTest {
  @Test
  public void causalReasoningDemoMovesOnAfterARightAnswer() throws Exception {
    BBAppDriver app = new BBAppDriver(DemoCausalReasoningITSUnitModule.class, "Causal Reasoning Tutorial Demo");
    CausalReasoningProblem first = app.advanceUntil(CausalReasoningTutorialCommandProtocol.ShowProblemEvent.class)
        .getProblem();
    // The causal reasoning solution takes link ids, not link objects, so the ids of the answer's
    // links are gathered first, in the order getLinksInAnswer returns them.
    List<UUID> links = Lists.newArrayList();
    for (CausalLink link : first.getLinksInAnswer()) {
      links.add(link.getId());
    }
    // Every field of the solution comes from the problem itself: its identifier, the count of
    // answer paths, the answer link ids and the answer. The submission therefore matches the
    // expected answer exactly.
    app.publish(new CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent(
        app.activity(AppModule.CAUSAL_REASONING_TUTORIAL_MODULE_NAME), app.user, first,
        new CausalReasoningProblemSolution(first.getIdentifier(), first.getPathsInAnswer().size(), links,
            first.getAnswer())));
    CausalReasoningProblem next = app.advanceUntil(CausalReasoningTutorialCommandProtocol.ShowProblemEvent.class)
        .getProblem();
    // If the mentor showed the same problem again after the submission, the identifiers would
    // match and the test would fail.
    assertNotEquals(first.getIdentifier(), next.getIdentifier());
    app.dispose();
  }

  @Test
  public void quizDemoMovesOnAfterTheLinksAreMarkedRight() throws Exception {
    BBAppDriver app = new BBAppDriver(DemoQuizzingITSUnitModule.class, "Quiz Interpretation Tutorial Demo");
    CausalMapQuizProblem first = app.advanceUntil(CausalMapQuizTutorialCommandProtocol.ShowProblemEvent.class)
        .getProblem();
    // Here the solution copies the problem's stored solution, and the identifier is the second
    // argument, the reverse of the causal reasoning solution's argument order.
    app.publish(new CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent(
        app.activity(AppModule.CAUSALMAP_QUIZ_TUTORIAL_MODULE_NAME), app.user, first,
        new CausalMapQuizProblemSolution(first.getSolution(), first.getIdentifier())));
    CausalMapQuizProblem next = app.advanceUntil(CausalMapQuizTutorialCommandProtocol.ShowProblemEvent.class)
        .getProblem();
    assertNotEquals(first.getIdentifier(), next.getIdentifier());
    app.dispose();
  }

  @Test
  public void readingDemoMovesOnAfterTheLinkInThePassageIsFound() throws Exception {
    BBAppDriver app = new BBAppDriver(DemoReadingITSUnitModule.class, "Reading Tutorial Demo");
    ReadingProblem first = app.advanceUntil(ReadingTutorialCommandProtocol.ShowProblemEvent.class).getProblem();
    // As with the quiz, the reading solution is the problem's own solution followed by its
    // identifier, addressed to the reading tutorial's activity.
    app.publish(new ReadingTutorialCommandProtocol.SolutionSubmittedEvent(
        app.activity(AppModule.READING_TUTORIAL_MODULE_NAME), app.user, first,
        new ReadingProblemSolution(first.getSolution(), first.getIdentifier())));
    ReadingProblem next = app.advanceUntil(ReadingTutorialCommandProtocol.ShowProblemEvent.class).getProblem();
    assertNotEquals(first.getIdentifier(), next.getIdentifier());
    app.dispose();
  }
}
