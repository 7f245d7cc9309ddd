/*
 * Configures the structure-only unit: thermoregulation resources, structure content, a structure
 * map with its view and a structure quiz, then the AppContext and the flow-line palette. No causal
 * map or behavior quiz is installed, so neither appears in the AppContext or the palette.
 * StructureContentModule and StructureMapQuizModule both receive the structure map's binding
 * annotation and an annotation built from StructureMapQuizAnnotation, so both address bindings
 * under the same two annotations.
 */
package org.belritia.apps.simself.units;

import static org.belritia.apps.simself.SimModule.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.achievements.AchievementsModule;
import org.belritia.apps.simself.content.FlowLinePalette;
import org.belritia.apps.simself.content.thermoregulation.StructureContentModule;
import org.belritia.apps.simself.content.thermoregulation.ThermoregulationResourcesModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.structural_map.StructuralMapActivityModule;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView;
import org.belritia.caile.modules.structural_map_quiz.StructureMapQuizModule;
import org.belritia.util.Annotations;

public class Module1Structure extends AbstractModule {
  @Override
  protected void configure() {
    install(new ThermoregulationResourcesModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation()));

    install(new StructureContentModule(STRUCTURE_MAP_ACTIVITY.getBindingAnnotation(), Annotations.newAnnotationInstance(StructureMapQuizAnnotation.class)));

    // Only "Day 1" is listed here; each later numbered unit repeats the earlier day labels and
    // appends its own.
    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Day 1"));

    // Structure map
    install(new StructuralMapActivityModule(STRUCTURE_MAP_ACTIVITY));
    bindView(binder(), STRUCTURE_MAP_ACTIVITY, StructuralMapActivityView.class);

    // Structure quiz
    install(new StructureMapQuizModule(STRUCTURE_MAP_QUIZ_ACTIVITY, Annotations.newAnnotationInstance(StructureMapQuizAnnotation.class), STRUCTURE_MAP_ACTIVITY.getBindingAnnotation()));

    // Eight activities: the training unit's ten minus the behavior map and behavior quiz.
    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, STRUCTURE_MAP_ACTIVITY, STRUCTURE_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    // Uses the general FlowLinePalette rather than the training variant. Its five entries run
    // reading, notes, map, quiz, skills, and the science resources activity is also passed alone
    // in the closing set.
    install(new FlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            STRUCTURE_MAP_ACTIVITY,
            STRUCTURE_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
