/*
 * Builds the Guice setup for the simself application. The event bus, persistence and session
 * services must come from another module. This module binds the session agents, the avatar
 * service, and the master controller and view, then installs the module for each activity:
 * resource libraries, notebook, skill diary, planner, achievements, conversation, skill survey and
 * event logger. Views are attached to activities through one map binding keyed by Activity, which
 * bindView fills. Controllers and agent services are gathered into set bindings, so every
 * contributor adds to the same Set<Controller> or Set<AgentService>.
 */
package org.belritia.apps.simself;

import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.simself.agents.MentorAgentService;
import org.belritia.apps.simself.content.MySkillsQuestions;
import org.belritia.apps.simself.controllers.SimMasterController;
import org.belritia.apps.simself.controllers.SimViewController;
import org.belritia.apps.simself.services.SimSelfAgentAvatarService;
import org.belritia.apps.simself.skilldiary.SkillSubmitModule;
import org.belritia.apps.simself.views.SimMasterView;
import org.belritia.apps.simself.views.SimMasterViewInterface;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.MasterController;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.agentkit.AgentDirectorController;
import org.belritia.caile.agentkit.AgentService;
import org.belritia.caile.agentkit.memory.BlackboardService;
import org.belritia.caile.conversation.ConversationActivityModule;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.modules.achievements.AchievementsActivityModule;
import org.belritia.caile.modules.achievements.MiniAchievementsModule;
import org.belritia.caile.modules.eventlogger.EventLoggerModule;
import org.belritia.caile.modules.flowline.FlowlineModule;
import org.belritia.caile.modules.notebook.NotebookActivityModule;
import org.belritia.caile.modules.notebook.views.NotebookActivityView;
import org.belritia.caile.modules.resourcelibrary.ResourceLibraryActivityModule;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.views.ResourceLibraryActivityView;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.DefaultCapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.Annotations;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class SimModule extends AbstractModule {

  /**
   * Holds the same id string that SCIENCE_RESOURCES_ACTIVITY is built with below.
   */
  public static final String SCIENCE_RESOURCES = "science_resources";

  @Override
  protected void configure() {
    // Guice refuses just-in-time bindings from here on, so every class that is injected, or used
    // as a binding target, needs its own bind line (for example SimViewController).
    binder().requireExplicitBindings();

    // Required top-level dependencies.
    requireBinding(EventBusService.class);
    requireBinding(PersistenceService.class);
    requireBinding(SessionService.class);

    // Top-level singleton services.
    bind(CapabilityService.class).to(DefaultCapabilityService.class).in(Singleton.class);

    // Agents important for the session.
    bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
    bind(Agent.class).annotatedWith(MentorAgent.class).toInstance(Agent.forRole("mentoragent"));

    {
      // All agents in the session.
      Multibinder<Agent> agents = Multibinder.newSetBinder(binder(), Agent.class);
      // Targeting the annotated key, rather than a new instance, makes the set hold the same Agent
      // object that @MentorAgent injections receive.
      agents.addBinding().to(Key.get(Agent.class, MentorAgent.class));
    }

    // Configure conversation agent avatars.
    bind(SimSelfAgentAvatarService.class).in(Singleton.class);
    bind(AgentAvatarService.class).to(SimSelfAgentAvatarService.class);

    // Default top-level scripting classes for simself.
    bind(MasterController.class).to(SimMasterController.class).in(Singleton.class);
    bind(SimMasterViewInterface.class).to(SimMasterView.class).in(Singleton.class);
    // The same pattern as the avatar service: one SimViewController instance serves as the view's
    // Delegate and as a member of the controller set.
    bind(SimViewController.class).in(Singleton.class);
    bind(SimMasterViewInterface.Delegate.class).to(SimViewController.class);
    {
      // All controllers added to the framework.
      Multibinder<Controller> controllers = Multibinder.newSetBinder(binder(), Controller.class);
      controllers.addBinding().to(SimViewController.class);
    }

    // Resource Readers.
    {
      // Each library module is keyed by its Activity; bindView then looks up the view under the
      // activity's binding annotation, so that annotated view binding must exist in the injector.
      install(new ResourceLibraryActivityModule(SCIENCE_RESOURCES_ACTIVITY));
      bindView(SCIENCE_RESOURCES_ACTIVITY, ResourceLibraryActivityView.class);
    }

    {
      // getStrategyGuide below provides a ResourceLibrary named "strategy_guide", the same id this
      // activity is built with.
      install(new ResourceLibraryActivityModule(STRATEGY_GUIDE_ACTIVITY));
      bindView(STRATEGY_GUIDE_ACTIVITY, ResourceLibraryActivityView.class);
    }

    // NOTEBOOKS
    {
      install(new NotebookActivityModule(NOTEBOOK_ACTIVITY));
      bindView(NOTEBOOK_ACTIVITY, NotebookActivityView.class);
    }

    // SKILL DIARY
    {
      // Annotations.newAnnotationInstance builds a runtime instance of the marker, and this
      // SkillDiary marker is shared with the skill survey installed further down.
      install(new SkillSubmitModule(SKILL_DIARY_ACTIVITY,
          Annotations.newAnnotationInstance(SkillDiary.class)));
    }

    // PLANNER
    {
      install(new FlowlineModule(FLOWLINE_ACTIVITY,
          Annotations.newAnnotationInstance(FlowLineAnnotation.class)));
    }

    // ACHIEVEMENTS
    {
      // Both achievement modules get the same activity and the same Achievements annotation.
      install(new AchievementsActivityModule(ACHIEVEMENTS_ACTIVITY,
          Annotations.newAnnotationInstance(Achievements.class)));
      install(new MiniAchievementsModule(ACHIEVEMENTS_ACTIVITY,
          Annotations.newAnnotationInstance(Achievements.class)));
    }

    // Conversation.
    Activity conversation = new Activity(CONVERSATION, "Conversation");
    {
      install(new ConversationActivityModule(conversation));
    }

    // SKILL SURVEY
    {
       install(new MySkillsQuestions(SkillDiary.class));           
    }

    //AGENT DIRECTOR
    {
	// The agent director pieces are the blackboard as a singleton and a tick rate of 10 under
	// TickRate, as a long constant. The director is added to the shared controller set, and the
	// mentor service to the AgentService set.
	bind(BlackboardService.class).in(Singleton.class);
	bindConstant().annotatedWith(AgentDirectorController.TickRate.class).to(10L);
	{
	    Multibinder<Controller> controllers = Multibinder.newSetBinder(binder(), Controller.class);
	    controllers.addBinding().to(AgentDirectorController.class).in(Singleton.class);
	}
	{
	    Multibinder<AgentService> services = Multibinder.newSetBinder(binder(), AgentService.class);
	    services.addBinding().to(MentorAgentService.class).in(Singleton.class);
	}

    }

    //EVENT LOGGER
    {
	install(new EventLoggerModule());
    }
  }

  /**
   * Marks the mentor's Agent binding; runtime retention lets Guice read the annotation by
   * reflection when it matches keys.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface MentorAgent {}

  /**
   * The first Activity argument is the id and the second is the label shown; the three behavior
   * map activities share a label but keep distinct ids.
   */
  public static final Activity SCIENCE_RESOURCES_ACTIVITY =
      new Activity("science_resources", "Science Book");

  public static final String STRATEGY_GUIDE = "strategy_guide";
  public static final Activity STRATEGY_GUIDE_ACTIVITY =
      new Activity(STRATEGY_GUIDE, "Strategy Guide");
  
  public static final String NOTEBOOK = "notebook";
  public static final Activity NOTEBOOK_ACTIVITY =
      new Activity(NOTEBOOK, "Notes");

  public static final String STRUCTURE_MAP = "structure_map";
  public static final Activity STRUCTURE_MAP_ACTIVITY =
      new Activity(STRUCTURE_MAP, "Structure Map");

  public static final Activity STRUCTURE_MAP_QUIZ_ACTIVITY =
      new Activity("structure_map_quiz", "Structure Quiz");

  public static final Activity BEHAVIOR_MAP_1_ACTIVITY =
      new Activity("behavior_map_1", "Behavior Map");

  public static final Activity BEHAVIOR_MAP_2_ACTIVITY =
      new Activity("behavior_map_2", "Behavior Map");

  public static final Activity BEHAVIOR_MAP_3_ACTIVITY =
      new Activity("behavior_map_3", "Behavior Map");

  public static final Activity BEHAVIOR_MAP_QUIZ_ACTIVITY =
      new Activity("behavior_map_quiz", "Behavior Quiz");
  
  public static final Activity SKILL_DIARY_ACTIVITY =
      new Activity("skill_diary", "Skill Diary");

  public static final Activity FLOWLINE_ACTIVITY =
      new Activity("flowline", "Planner");
  
  public static final Activity ACHIEVEMENTS_ACTIVITY =
      new Activity("achievements", "Achievements");
  
  public static final String CONVERSATION = "CONVERSATION";

  /**
   * Guice's MapBinder rejects duplicate keys at injector creation unless duplicates are permitted,
   * so each Activity may be given only one view.
   */
  private void bindView(Activity activity, Class<? extends SwingView> view) {
    Preconditions.checkNotNull(activity);
    Preconditions.checkNotNull(view);
    Annotation annotation = activity.getBindingAnnotation();

    MapBinder<Activity, SwingView> activityViews =
        MapBinder.newMapBinder(binder(), Activity.class, SwingView.class);
    activityViews.addBinding(activity).to(Key.get(view, annotation));
  }

  /**
   * The static form lets other modules add entries to the same Activity-to-SwingView map with
   * their own binder.
   */
  public static void bindView(Binder binder, Activity activity, Class<? extends SwingView> view) {
    Preconditions.checkNotNull(binder);
    Preconditions.checkNotNull(activity);
    Preconditions.checkNotNull(view);
    Annotation annotation = activity.getBindingAnnotation();

    MapBinder<Activity, SwingView> activityViews =
        MapBinder.newMapBinder(binder, Activity.class, SwingView.class);
    activityViews.addBinding(activity).to(Key.get(view, annotation));
  }

  /**
   * Parsed once per injector, because of the singleton scope. The reader decodes the classpath
   * resource as UTF-8, and the same loader is handed to readXml. The finally block closes the
   * reader even if parsing throws. XMLStreamException and IOException propagate, and Guice reports
   * them as provision errors.
   */
  @Provides
  @Singleton
  @Named(STRATEGY_GUIDE)
  public ResourceLibrary getStrategyGuide() throws XMLStreamException, IOException {
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    Reader in = new InputStreamReader(loader.getResourceAsStream("strategy_guide/strategy_guide.xml"), StandardCharsets.UTF_8);
    try {
      return ResourceLibrary.readXml(in, loader);
    } finally {
      in.close();
    }
  }

  /**
   * This marker keys both the skill diary module and the skill survey questions.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SkillDiary {}

  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface FlowLineAnnotation {}
  
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Achievements {}

  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface CausalMapSeed {}

  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface StructureMapQuizAnnotation {}
}
