package org.belritia.apps.bettysbrain;

import static org.belritia.apps.bettysbrain.BBAppDriver.continueUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.belritia.apps.bettysbrain.units.Unit1PretestUnitModule;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.services.PrefsService;
import org.junit.Test;

/**
 * The unit 1 pre-test, started as Unit1PretestLocalApp starts it with a store file: answers go to
 * the prefs file beside the store, and a second start resumes after the answered problems.
 */
public class Unit1PretestJobsTest {
  @Test
  public void answersAreStoredInPrefsAndTheTestResumesAfterThem() throws Exception {
    // The first app keeps running in this JVM after its window is closed (quitting ends the JVM),
    // so each run gets its own store file; the prefs file beside them is shared, as between runs.
    File folder = Files.createTempDirectory("bb-pretest").toFile();
    folder.deleteOnExit();
    String[] firstArgs = {tempFile(folder, "store-1.csv")};
    String[] secondArgs = {tempFile(folder, "store-2.csv")};
    tempFile(folder, "prefs.csv");
    BBAppDriver first = new BBAppDriver(Unit1PretestUnitModule.class, "Initial Pre-test", firstArgs, true);
    CausalReasoningProblem problem0 = nextProblem(first, "First, we're going to test your causal reasoning skills.");
    CausalReasoningTutorialCommandProtocol.ShowProblemEvent next = first.awaitEvent(
        CausalReasoningTutorialCommandProtocol.ShowProblemEvent.class, e -> true, () -> submitRightAnswer(first, problem0));
    PrefsService prefs = first.getInstance(PrefsService.class);
    assertEquals("true", prefs.getPref("unit1-pretest-key:causal-reasoning-problem0:is-correct"));
    assertNotEquals(problem0.getIdentifier(), next.getProblem().getIdentifier());
    first.dispose();

    BBAppDriver second = new BBAppDriver(Unit1PretestUnitModule.class, "Initial Pre-test", secondArgs, true);
    CausalReasoningProblem resumed = nextProblem(second, "So far, you have completed 1 out of 4 causal reasoning problems");
    assertEquals(next.getProblem().getIdentifier(), resumed.getIdentifier());
    second.dispose();
  }

  private static String tempFile(File folder, String name) {
    File file = new File(folder, name);
    file.deleteOnExit();
    return file.getPath();
  }

  private static CausalReasoningProblem nextProblem(BBAppDriver app, String intro) throws Exception {
    continueUntil(intro);
    return app.advanceUntil(CausalReasoningTutorialCommandProtocol.ShowProblemEvent.class).getProblem();
  }

  private static void submitRightAnswer(BBAppDriver app, CausalReasoningProblem problem) {
    List<UUID> links = Lists.newArrayList();
    for (CausalLink link : problem.getLinksInAnswer()) {
      links.add(link.getId());
    }
    app.publish(new CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent(
        app.activity("causal-reasoning-tutorial"), app.user, problem, new CausalReasoningProblemSolution(
            problem.getIdentifier(), problem.getPathsInAnswer().size(), links, problem.getAnswer())));
  }
}
