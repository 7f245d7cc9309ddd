package org.belritia.apps.bettysbrain;

import static org.belritia.apps.bettysbrain.BBAppDriver.continueUntil;
import static org.belritia.apps.bettysbrain.BBAppDriver.fill;
import static org.belritia.apps.bettysbrain.BBAppDriver.waitForText;
import static org.belritia.caile.modules.flowline.GuiDriver.click;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertEquals;

import org.belritia.apps.bettysbrain.units.IntroPracticeUnitModule;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.services.PrefsService;
import org.junit.Test;

/**
 * IntroPractice, started as IntroPracticeLocalApp starts it: preferences are set from the main
 * menu before launch, and the guided tour greets the student by that name and waits for the
 * student to follow each step.
 */
public class IntroPracticeJobsTest {
  @Test
  public void preferencesThenGuidedTourThatWaitsForTheFirstNote() throws Exception {
    BBAppDriver app = new BBAppDriver(IntroPracticeUnitModule.class, "Intro and Practice", new String[0], false);
    click("Change preferences");
    waitForText("Set Preferences");
    fill("Sam", "Max");
    click("Set Preferences");
    PrefsService prefs = app.getInstance(PrefsService.class);
    waitFor(() -> "Sam".equals(prefs.getPref("user-name")));
    assertEquals("Max", prefs.getPref("agent-name"));
    app.launch();

    waitForText("Well hi there, Sam!");
    continueUntil("Try adding a note now.");
    click("Add a note");
    fill("Foxes eat rabbits.");
    app.awaitEvent(NotebookUpdateProtocol.NoteAddedEvent.class, e -> true, () -> click("Add Note"));
    waitForText("Now, try adding another note. This time, make sure that you add the tag animals");
    app.dispose();
  }
}
