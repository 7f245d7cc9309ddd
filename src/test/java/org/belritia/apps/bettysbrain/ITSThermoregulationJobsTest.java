package org.belritia.apps.bettysbrain;

import static org.belritia.apps.bettysbrain.BBAppDriver.choose;
import static org.belritia.apps.bettysbrain.BBAppDriver.continueUntil;
import static org.belritia.caile.modules.flowline.GuiDriver.click;

import org.belritia.apps.bettysbrain.units.ITSThermoregulationUnitModule;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ITS workspace on the thermoregulation lesson, started as ITSThermoregulationLocalApp starts
 * it: after each imperfect quiz the mentor gives a hint on one wrong or missing link of the quiz's
 * entity group.
 */
public class ITSThermoregulationJobsTest {
  private static BBAppDriver app;

  @BeforeClass
  public static void launch() throws Exception {
    app = new BBAppDriver(ITSThermoregulationUnitModule.class, "Thermoregulation");
  }

  @AfterClass
  public static void close() throws Exception {
    app.dispose();
  }

  @Test
  public void mentorHintsAtTheWrongLinkAfterAnImperfectQuiz() throws Exception {
    Entity cold = app.addEntity("cold temperature");
    Entity loss = app.addEntity("heat loss");
    Entity body = app.addEntity("body temperature");
    app.addLink(cold, loss, CausalLink.Sign.INCREASE);
    app.addLink(loss, body, CausalLink.Sign.INCREASE);

    click("Start Conversation");
    choose("take a quiz");
    click("Send");
    choose("A quiz on Heat loss");
    app.awaitEvent(QuizUpdateProtocol.QuizAdministeredEvent.class, e -> e.getQuiz().getScore() < 1, () -> click("Send"));
    // the agent sometimes remarks on a low score and asks whether it was ready
    String hint = "Take a look at the concept heat loss. Something's not quite right with it.";
    if (!continueUntil(hint, "Did you really think I was ready").equals(hint)) {
      choose("No. I just wanted you");
      click("Send");
      continueUntil(hint);
    }
    click("Continue");
  }
}
