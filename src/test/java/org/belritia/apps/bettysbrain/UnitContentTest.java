/*
 * Builds each unit's injector as the local launcher does and checks the lesson content it binds.
 * The first test walks a fixed list of unit modules and, for each, reads the named book, expert
 * causal map and book metadata. It checks that the teacher guide and the pre/post causal reasoning
 * problems are bound, and that every expert link is referenced by at least one text-page location
 * resolving to a paragraph. The second test loads the skill-training problems directly and checks
 * that each skill of every skill set has a problem of some kind.
 */
package org.belritia.apps.bettysbrain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.List;
import java.util.Set;

import org.belritia.apps.bettysbrain.conditions.skill.SkillTrainingConditionModule;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.apps.bettysbrain.models.TextPageLocation;
import org.belritia.apps.bettysbrain.models.TutorialProblems;
import org.belritia.apps.bettysbrain.units.*;
import org.belritia.caile.environments.local.LocalLauncherModule;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Paragraph;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.junit.Test;

/**
 * Every unit as its launcher wires it (LocalLauncherModule with AppModule and the unit module):
 * the injector builds and the lesson's files load and agree with each other.
 */
public class UnitContentTest {
  /**
   * A generic array of Class<? extends Module> cannot be created directly, so a raw Class array is
   * assigned and the unchecked warning is suppressed. The list holds twenty unit modules.
   */
  @SuppressWarnings("unchecked")
  private static final Class<? extends Module>[] UNITS = new Class[] {
      ControlClimateChangeUnitModule.class, ControlEcocolumnUnitModule.class, ControlPracticeUnitModule.class,
      ControlThermoregulationUnitModule.class, ITSClimateChangeUnitModule.class, ITSEcocolumnUnitModule.class,
      ITSPracticeUnitModule.class, ITSThermoregulationUnitModule.class, SkillTrainingClimateChangeUnitModule.class,
      SkillTrainingEcocolumnUnitModule.class, SkillTrainingPracticeUnitModule.class,
      SkillTrainingThermoregulationUnitModule.class, IntroPracticeUnitModule.class, Unit1PretestUnitModule.class,
      Unit1PosttestUnitModule.class, Unit2PretestUnitModule.class, Unit2PosttestUnitModule.class,
      DemoCausalReasoningITSUnitModule.class, DemoQuizzingITSUnitModule.class, DemoReadingITSUnitModule.class};

  @Test
  public void everyUnitLoadsALessonWhoseExpertLinksTheBookStatesInAParagraph() {
    for (Class<? extends Module> unit : UNITS) {
      // A fresh injector per unit keeps one unit's bindings and singletons from carrying over into
      // the next unit's checks.
      Injector injector = Guice.createInjector(new LocalLauncherModule("Betty's Brain", "test", AppModule.class, unit,
          "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
      // The book and its metadata share the name science_resources; the keys differ by type, so
      // they are separate bindings.
      ResourceLibrary book = injector.getInstance(Key.get(ResourceLibrary.class, Names.named("science_resources")));
      CausalMap expert = injector.getInstance(Key.get(CausalMap.class, Names.named("causal_map")));
      ScienceResourcesMetaData meta = injector.getInstance(
          Key.get(ScienceResourcesMetaData.class, Names.named("science_resources")));
      assertNotNull(injector.getInstance(Key.get(ResourceLibrary.class, Names.named("teacher_guide"))));
      // The anonymous TypeLiteral subclass keeps the full List<CausalReasoningProblem> type, so
      // Guice can find the binding qualified by PrePostTest.
      assertFalse(injector.getInstance(Key.get(new TypeLiteral<List<CausalReasoningProblem>>() {},
          AppModule.PrePostTest.class)).isEmpty());

      // sub-quizzes and the ITS mentor work per entity group
      assertFalse(unit.getSimpleName(), expert.getEntityGroups().isEmpty());
      // the ITS hint for a missing link points to the paragraph of a text page that states it
      for (CausalLink link : expert.getCausalLinks()) {
        List<TextPageLocation> locations = meta.textPageLocationsReferencing(link);
        // The message names the unit and the link, so a failure shows which link of which lesson
        // has no text-page location.
        assertFalse(unit.getSimpleName() + " " + link, locations.isEmpty());
        for (TextPageLocation location : locations) {
          Page page = book.getPage(location.textPageId);
          // instanceof is false for null as well, so a page id missing from the book also fails
          // here, before the cast on the next line.
          assertTrue(location.toString(), page instanceof TextPage);
          assertTrue(location.toString(), ((TextPage) page).getBlock(location.paragraphId) instanceof Paragraph);
        }
      }
    }
  }

  @Test
  public void skillTrainingHasAProblemForEverySkillOfEverySkillSet() {
    // The condition module is used on its own, without an injector, only to load the three problem
    // lists.
    SkillTrainingConditionModule condition = new SkillTrainingConditionModule(Names.named("mentor_agent_service"));
    // TutorialProblems is built from the three loaded lists and an in-memory persistence service
    // rather than from a launched app.
    TutorialProblems problems = new TutorialProblems(condition.loadCausalReasoningProblems(),
        condition.loadReadingProblems(), condition.loadCausalMapQuizProblems(), new InMemoryPersistenceService());
    for (Set<Skill> set : SkillSets.values()) {
      for (Skill skill : set) {
        // Each lookup asks for one problem and reads element 0, and a null there counts as no
        // problem of that kind. The || operator skips the later lookups once one kind has a
        // problem.
        boolean found = problems.getCausalReasoningProblemsForSkill(skill, 1).get(0) != null
            || problems.getReadingProblemsForSkill(skill, 1).get(0) != null
            || problems.getQuizProblemsForSkill(skill, 1).get(0) != null;
        // The message is the skill's name, so a failure names the skill that has no problem.
        assertTrue(skill.name(), found);
      }
    }
  }
}
