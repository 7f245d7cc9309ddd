/*
 * Wires the training unit into a Guice injector. configure installs content, achievements, a
 * structure map with its view, a structure quiz, a behavior map with its view and a behavior quiz,
 * then binds an AppContext and a flow-line palette over the same activities. Activities come from
 * the statically imported SimModule constants. Their binding annotations are what the content
 * modules and the activity modules share. Guice resolves bindings only after every module has been
 * configured, so the order of these installs sets no dependency order.
 */
package org.belritia.apps.simself.units;

import static org.belritia.apps.simself.SimModule.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.achievements.AchievementsModule;
import org.belritia.apps.simself.causalmap.CausalMapQuizButtonModule;
import org.belritia.apps.simself.content.training.TrainingContentModule;
import org.belritia.apps.simself.content.training.TrainingFlowLinePalette;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.modules.structural_map.StructuralMapActivityModule;
import org.belritia.caile.modules.structural_map.views.StructuralMapActivityView;
import org.belritia.caile.modules.structural_map_quiz.StructureMapQuizModule;
import org.belritia.util.Annotations;

public class Module0Training extends AbstractModule {
  @Override
  protected void configure() {
    // The achievement module gets the single label "Training"; the numbered units instead pass a
    // growing list of day labels.
    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Training"));

    // Resources
    install(new TrainingContentModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        BEHAVIOR_MAP_1_ACTIVITY.getBindingAnnotation(), STRUCTURE_MAP_ACTIVITY.getBindingAnnotation(),
        Annotations.newAnnotationInstance(StructureMapQuizAnnotation.class)));

    // Structure map
    install(new StructuralMapActivityModule(STRUCTURE_MAP_ACTIVITY));
    // bindView receives this module's binder, so the view binding lands in the same injector as
    // the activity module installed just above.
    bindView(binder(), STRUCTURE_MAP_ACTIVITY, StructuralMapActivityView.class);

    // Structure quiz
    install(
        new StructureMapQuizModule(STRUCTURE_MAP_QUIZ_ACTIVITY, Annotations.newAnnotationInstance(StructureMapQuizAnnotation.class), STRUCTURE_MAP_ACTIVITY.getBindingAnnotation()));

    // Behavior maps
    install(new CausalMapActivityModule(SimModule.BEHAVIOR_MAP_1_ACTIVITY));
    bindView(binder(), BEHAVIOR_MAP_1_ACTIVITY, CausalMapActivityView.class);

    // Behavior quiz
    install(new CausalMapQuizButtonModule(BEHAVIOR_MAP_QUIZ_ACTIVITY, BEHAVIOR_MAP_1_ACTIVITY));

    // Ten activities go into the AppContext, including strategy guide, flowline and achievements,
    // which the palette below leaves out. AppContext is bound with no annotation, so any other
    // module in the same injector that binds it too would repeat this Guice key.
    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, STRUCTURE_MAP_ACTIVITY, STRUCTURE_MAP_QUIZ_ACTIVITY, BEHAVIOR_MAP_1_ACTIVITY, BEHAVIOR_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    // The palette list keeps this order. Its science, notebook and skill-diary entries are rebuilt
    // from the constants' names with a different title string, while the map and quiz entries are
    // the constants themselves.
    install(new TrainingFlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            STRUCTURE_MAP_ACTIVITY,
            STRUCTURE_MAP_QUIZ_ACTIVITY,
            BEHAVIOR_MAP_1_ACTIVITY,
            BEHAVIOR_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
