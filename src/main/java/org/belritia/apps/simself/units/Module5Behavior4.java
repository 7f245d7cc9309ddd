/*
 * Each call in configure that needs a map names BEHAVIOR_MAP_3_ACTIVITY, and none names a fourth
 * map or a fourth content module. Thermoregulation resources, seeded content, achievements, the
 * map with its view, the quiz button, the AppContext and the palette are set up in that order.
 */
package org.belritia.apps.simself.units;

import static org.belritia.apps.simself.SimModule.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.achievements.AchievementsModule;
import org.belritia.apps.simself.causalmap.CausalMapQuizButtonModule;
import org.belritia.apps.simself.content.FlowLinePalette;
import org.belritia.apps.simself.content.thermoregulation.Behavior3ContentModule;
import org.belritia.apps.simself.content.thermoregulation.ThermoregulationResourcesModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.util.Annotations;

/**
 * Wired like Module4Behavior3: the third behavior map, Behavior3ContentModule and the same
 * achievement labels and the same flow-line palette.
 */
public class Module5Behavior4 extends AbstractModule {
  @Override
  protected void configure() {
    install(new ThermoregulationResourcesModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation()));
    // Content is keyed by the third map's annotation and by a CausalMapSeed instance, and the map
    // module three lines below receives a CausalMapSeed instance as well.
    install(new Behavior3ContentModule(BEHAVIOR_MAP_3_ACTIVITY.getBindingAnnotation(), Annotations.newAnnotationInstance(CausalMapSeed.class)));
    // The label list stops at "Day 4", so this unit adds no achievement label of its own.
    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Day 1", "Day 2",
        "Day 3", "Day 4"));
    install(new CausalMapActivityModule(SimModule.BEHAVIOR_MAP_3_ACTIVITY, Annotations.newAnnotationInstance(CausalMapSeed.class)));
    bindView(binder(), BEHAVIOR_MAP_3_ACTIVITY, CausalMapActivityView.class);
    // The quiz button targets the third map too, so the quiz and the view bound just above refer
    // to the same map activity.
    install(new CausalMapQuizButtonModule(BEHAVIOR_MAP_QUIZ_ACTIVITY, BEHAVIOR_MAP_3_ACTIVITY));
    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, BEHAVIOR_MAP_3_ACTIVITY, BEHAVIOR_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    // Five palette entries in fixed order, with the third map and the shared behavior quiz in the
    // middle.
    install(new FlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            BEHAVIOR_MAP_3_ACTIVITY,
            BEHAVIOR_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
