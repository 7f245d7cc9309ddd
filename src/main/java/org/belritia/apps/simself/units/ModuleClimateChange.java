/*
 * Configures the climate change unit, which defines its own causal map and causal quiz activities
 * instead of using the SimModule behavior-map constants. Climate change content is installed with
 * the science resources and causal map annotations. Then come achievements through "Climate
 * Change", an unseeded causal map with its view, a quiz button, the AppContext and the palette. No
 * thermoregulation resources module is installed here.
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
import org.belritia.apps.simself.content.climate_change.ClimateChangeContentModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.util.Annotations;

public class ModuleClimateChange extends AbstractModule {
  /**
   * Public constant whose binding annotation and name tie together the content module, map module,
   * view, quiz button, AppContext and palette below.
   */
  public static final Activity CAUSAL_MAP_ACTIVITY = new Activity("causal_map", "Causal Map");
  public static final Activity CAUSAL_MAP_QUIZ_ACTIVITY = new Activity("causal_map_quiz", "Causal Quiz");

  @Override
  protected void configure() {
    install(new ClimateChangeContentModule(SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(), CAUSAL_MAP_ACTIVITY.getBindingAnnotation()));
    // Five labels: the four day labels plus this unit's own.
    install(new AchievementsModule(SimModule.ACHIEVEMENTS_ACTIVITY, Annotations.newAnnotationInstance(Achievements.class), "Day 1", "Day 2",
        "Day 3", "Day 4", "Climate Change"));

    // Behavior maps
    install(new CausalMapActivityModule(CAUSAL_MAP_ACTIVITY));
    bindView(binder(), CAUSAL_MAP_ACTIVITY, CausalMapActivityView.class);

    // Behavior quiz
    install(new CausalMapQuizButtonModule(CAUSAL_MAP_QUIZ_ACTIVITY, CAUSAL_MAP_ACTIVITY));

    bind(AppContext.class).toInstance(AppContext.createDefault(SCIENCE_RESOURCES_ACTIVITY, STRATEGY_GUIDE_ACTIVITY, NOTEBOOK_ACTIVITY, CAUSAL_MAP_ACTIVITY, CAUSAL_MAP_QUIZ_ACTIVITY, SKILL_DIARY_ACTIVITY, FLOWLINE_ACTIVITY, ACHIEVEMENTS_ACTIVITY));
    install(new FlowLinePalette<FlowLineAnnotation>(FlowLineAnnotation.class, SCIENCE_RESOURCES_ACTIVITY.getBindingAnnotation(),
        ImmutableList.of(new Activity(SCIENCE_RESOURCES_ACTIVITY.getName(), "Reading the Science Book"),
            new Activity(NOTEBOOK_ACTIVITY.getName(), "Reviewing Notes"),
            CAUSAL_MAP_ACTIVITY,
            CAUSAL_MAP_QUIZ_ACTIVITY,
            new Activity(SKILL_DIARY_ACTIVITY.getName(), "Tracking My Skills")),
        ImmutableSet.of(SCIENCE_RESOURCES_ACTIVITY)));
  }
}
