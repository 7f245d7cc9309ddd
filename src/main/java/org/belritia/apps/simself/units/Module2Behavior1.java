/*
 * Configures the first behavior unit: thermoregulation resources, first behavior content,
 * achievements through "Day 2", a causal map for BEHAVIOR_MAP_1_ACTIVITY with its view, and a quiz
 * button tied to that map, followed by the AppContext and the palette. There is no structure map
 * or structure quiz. Content and map share only BEHAVIOR_MAP_1_ACTIVITY's binding annotation;
 * unlike the two later behavior units, no CausalMapSeed annotation is passed.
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
import org.belritia.apps.simself.content.thermoregulation.Behavior1ContentModule;
import org.belritia.apps.simself.content.thermoregulation.ThermoregulationResourcesModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.util.Annotations;

public class Module2Behavior1 extends AbstractModule {
  @Override
  protected void configure() {
    install(new ThermoregulationResourcesModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation()));

    install(new Behavior1ContentModule(BEHAVIOR_MAP_1_ACTIVITY.getBindingAnnotation()));

    // Labels accumulate across units: Module1Structure passes only "Day 1", and this unit adds
    // "Day 2".
    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Day 1", "Day 2"));

    // Behavior maps
    install(new CausalMapActivityModule(SimModule.BEHAVIOR_MAP_1_ACTIVITY));
    bindView(binder(), BEHAVIOR_MAP_1_ACTIVITY, CausalMapActivityView.class);

    // Behavior quiz
    install(new CausalMapQuizButtonModule(BEHAVIOR_MAP_QUIZ_ACTIVITY, BEHAVIOR_MAP_1_ACTIVITY));

    // Eight activities, with the behavior map and its quiz in the slots where the structure unit
    // places its map and quiz.
    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, BEHAVIOR_MAP_1_ACTIVITY, BEHAVIOR_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    install(new FlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            BEHAVIOR_MAP_1_ACTIVITY,
            BEHAVIOR_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
