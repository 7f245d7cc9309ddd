/*
 * Configures the second behavior unit around BEHAVIOR_MAP_2_ACTIVITY: thermoregulation resources,
 * second behavior content, achievements through "Day 3", a seeded causal map with its view, a quiz
 * button for that map, then the AppContext and the palette. A CausalMapSeed annotation instance is
 * built twice, once for Behavior2ContentModule and once for CausalMapActivityModule. Because both
 * are built from the same annotation type, the two modules refer to bindings under the same
 * annotation.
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
import org.belritia.apps.simself.content.thermoregulation.Behavior2ContentModule;
import org.belritia.apps.simself.content.thermoregulation.ThermoregulationResourcesModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.util.Annotations;

public class Module3Behavior2 extends AbstractModule {
  @Override
  protected void configure() {
    install(new ThermoregulationResourcesModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation()));

    // The seed annotation here pairs with the one given to the map module below; a different
    // annotation type on either side would leave the two modules using different Guice keys.
    install(new Behavior2ContentModule(BEHAVIOR_MAP_2_ACTIVITY.getBindingAnnotation(), Annotations.newAnnotationInstance(CausalMapSeed.class)));

    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Day 1", "Day 2",
        "Day 3"));

    // Behavior maps
    install(new CausalMapActivityModule(SimModule.BEHAVIOR_MAP_2_ACTIVITY, Annotations.newAnnotationInstance(CausalMapSeed.class)));
    bindView(binder(), BEHAVIOR_MAP_2_ACTIVITY, CausalMapActivityView.class);

    // Behavior quiz
    install(new CausalMapQuizButtonModule(BEHAVIOR_MAP_QUIZ_ACTIVITY, BEHAVIOR_MAP_2_ACTIVITY));

    // The map slot holds BEHAVIOR_MAP_2_ACTIVITY, while the quiz stays BEHAVIOR_MAP_QUIZ_ACTIVITY,
    // the quiz activity every numbered behavior unit uses.
    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, BEHAVIOR_MAP_2_ACTIVITY, BEHAVIOR_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    install(new FlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            BEHAVIOR_MAP_2_ACTIVITY,
            BEHAVIOR_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
