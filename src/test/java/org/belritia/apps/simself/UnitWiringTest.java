/*
 * Builds the injector each SimSelf unit's local launcher uses by wrapping SimModule and the unit
 * module in a LocalLauncherModule. It checks that the launcher, the planner palette bound under
 * FlowLineAnnotation and, where one is listed, the expert causal map all resolve. Both tests build
 * their injectors through the same helper. The second test looks at the behavior4 palette in
 * detail: its content entries, how many carry tooltips, and its activities.
 */
package org.belritia.apps.simself;

import static org.belritia.apps.simself.SimModule.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;

import org.belritia.apps.simself.units.Module0Training;
import org.belritia.apps.simself.units.Module1Structure;
import org.belritia.apps.simself.units.Module2Behavior1;
import org.belritia.apps.simself.units.Module3Behavior2;
import org.belritia.apps.simself.units.Module4Behavior3;
import org.belritia.apps.simself.units.Module5Behavior4;
import org.belritia.apps.simself.units.ModuleClimateChange;
import org.belritia.caile.Activity;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.junit.Test;

/**
 * The injector of every SimSelf local launcher, built as the launchers build it, with the planner
 * palette and the expert behaviour map its unit provides.
 */
public class UnitWiringTest {

  /**
   * Each call creates a separate injector, so singletons bound in one unit's wiring are never
   * shared with another unit's.
   */
  private static Injector injector(String offering, Class<? extends Module> unit) {
    return Guice.createInjector(new LocalLauncherModule("SimSelf", offering, SimModule.class, unit,
        "SimSelf", offering, "v0.1. Copyright 2014 Example Institute"));
  }

  @Test
  public void everyUnitBuildsItsLauncherPaletteAndExpertMap() {
    // Each row holds the offering, the unit module and the Activity whose binding annotation keys
    // that unit's expert causal map. The row is null where no expert map is checked. Training and
    // behavior1 share map 1, and behavior3 and behavior4 share map 3.
    Object[][] units = {
        {"Training", Module0Training.class, BEHAVIOR_MAP_1_ACTIVITY},
        {"structure", Module1Structure.class, null},
        {"behavior1", Module2Behavior1.class, BEHAVIOR_MAP_1_ACTIVITY},
        {"behavior2", Module3Behavior2.class, BEHAVIOR_MAP_2_ACTIVITY},
        {"behavior3", Module4Behavior3.class, BEHAVIOR_MAP_3_ACTIVITY},
        {"behavior4", Module5Behavior4.class, BEHAVIOR_MAP_3_ACTIVITY},
        {"climate_change", ModuleClimateChange.class, ModuleClimateChange.CAUSAL_MAP_ACTIVITY}};
    for (Object[] unit : units) {
      @SuppressWarnings("unchecked")
      Injector injector = injector((String) unit[0], (Class<? extends Module>) unit[1]);
      // Getting the launcher makes Guice build it and all its dependencies, so a missing binding
      // in a unit fails here.
      assertNotNull(injector.getInstance(LocalLauncher.class));
      Palette palette = injector.getInstance(Key.get(Palette.class, FlowLineAnnotation.class));
      // Every unit's palette is expected to report the same 11 entries from getSrl.
      assertEquals(11, palette.getSrl().size());
      assertFalse(palette.getContent().isEmpty());
      if (unit[2] != null) {
        // The key pairs CausalMap with the annotation the row's Activity supplies, so each unit is
        // checked against the map bound for its own activity.
        CausalMap expert = injector.getInstance(Key.get(CausalMap.class, ((Activity) unit[2]).getBindingAnnotation()));
        assertFalse(expert.getCausalLinks().isEmpty());
      }
    }
  }

  @Test
  public void thermoregulationPaletteListsTheBookButTheDictionaryWithDescriptions() {
    Palette palette = injector("behavior4", Module5Behavior4.class)
        .getInstance(Key.get(Palette.class, FlowLineAnnotation.class));
    // sections "Thermoregulation" and "Responding to the Cold" with their 7 pages; every page id
    // has its description in ThermoregulationResourcesModule (sections have none)
    assertEquals(9, palette.getContent().size());
    // Section entries have null tooltips, so 9 content entries minus the 2 sections leaves 7
    // described pages.
    int described = 0;
    for (String tooltip : palette.getContentTooltips()) {
      described += tooltip == null ? 0 : 1;
    }
    assertEquals(7, described);
    assertEquals(5, palette.getActivities().size());
  }
}
