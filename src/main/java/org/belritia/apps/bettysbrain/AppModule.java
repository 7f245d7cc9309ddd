/*
 * Configures the Guice injector for the application. It binds the three role agents, the singleton
 * controllers and views, and the agent-kit services. It builds one Activity object per screen and
 * groups them into named AppContexts. Each activity gets its own installed module and an entry in
 * an Activity-to-SwingView map. Each Activity instance is created once and used both for its
 * module and for its view key, so the binding annotations match. Provider methods read the
 * teacher's guide library and the pre/post test problem lists from XML files on the classpath.
 */
package org.belritia.apps.bettysbrain;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;
import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.avatars.BettysBrainAgentAvatarService;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.teachableagent.TeachableAgentService;
import org.belritia.apps.bettysbrain.controllers.AppMasterController;
import org.belritia.apps.bettysbrain.controllers.AppViewController;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.modules.coherence.CoherenceGraphModule;
import org.belritia.apps.bettysbrain.view.AppMasterView;
import org.belritia.apps.bettysbrain.view.MasterView;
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
import org.belritia.caile.modules.causalmap.CausalMapActivityModule;
import org.belritia.caile.modules.causalmap.views.CausalMapActivityView;
import org.belritia.caile.modules.causalmap_quiz.CausalMapQuizActivityModule;
import org.belritia.caile.modules.causalmap_quiz.views.CausalMapQuizActivityView;
import org.belritia.caile.modules.causalmapquiztutorial.CausalMapQuizTutorialActivityModule;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.views.CausalMapQuizTutorialActivityView;
import org.belritia.caile.modules.causalreasoningtutorial.CausalReasoningTutorialActivityModule;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.views.CausalReasoningTutorialActivityView;
import org.belritia.caile.modules.eventlogger.EventLoggerModule;
import org.belritia.caile.modules.notebook.NotebookActivityModule;
import org.belritia.caile.modules.notebook.views.NotebookActivityView;
import org.belritia.caile.modules.readingtutorial.ReadingTutorialActivityModule;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.views.ReadingTutorialActivityView;
import org.belritia.caile.modules.resourcelibrary.ResourceLibraryActivityModule;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.views.ResourceLibraryActivityView;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.DefaultCapabilityService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

public class AppModule extends AbstractModule {

  public static final String TUTORIAL_CONTEXT_NAME = "tutorial-context";
  public static final String CAUSAL_REASONING_TUTORIAL_CONTEXT_NAME = "causal-reasoning-tutorial-context-name";
  public static final String CAUSAL_MAP_QUIZ_TUTORIAL_CONTEXT_NAME = "causal-map-quiz-tutorial-context-name";
  public static final String READING_TUTORIAL_CONTEXT_NAME = "reading-tutorial-context-name";
  
  public static final String CONVERSATION_MODULE_NAME = "conversation";
  public static final String CAUSAL_REASONING_TUTORIAL_MODULE_NAME = "causal-reasoning-tutorial";
  public static final String CAUSALMAP_MODULE_NAME = "causal_map";
  public static final String CAUSALMAP_QUIZ_MODULE_NAME = "causal_map_quiz";
  public static final String CAUSALMAP_QUIZ_TUTORIAL_MODULE_NAME = "causal-map-quiz-tutorial";
  public static final String NOTEBOOK_MODULE_NAME = "notebook";
  public static final String READING_TUTORIAL_MODULE_NAME = "reading-tutorial";
  public static final String SCIENCE_RESOURCES_MODULE_NAME = "science_resources";
  public static final String TEACHER_GUIDE_MODULE_NAME = "teacher_guide";

  public static final String MENTOR_AGENT_SERVICE_NAME = "mentor_agent_service";

  @Override
  protected void configure() {
    // requireBinding makes injector creation fail unless some other module combined with this one
    // binds these services, since nothing here binds them.
    requireBinding(PersistenceService.class);
    requireBinding(SessionService.class);

    // The three Agent instances differ only by binding annotation: UserAgent, the
    // TeachableAgentAnnotation declared below, and the mentor name constant. An injection point
    // must carry the matching annotation to get the right role.
    bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
    bind(Agent.class).annotatedWith(TeachableAgentAnnotation.class).toInstance(Agent.forRole("teachableagent"));
    bind(Agent.class).annotatedWith(Names.named(MENTOR_AGENT_SERVICE_NAME)).toInstance(Agent.forRole("mentoragent"));
    // The concrete classes are scoped as singletons here, so the interface bindings below that
    // link to them share those single instances. For example, MasterView.Delegate and
    // AppViewController resolve to the same object.
    bind(AppMasterController.class).in(Singleton.class);
    bind(AppViewController.class).in(Singleton.class);
    bind(AppMasterView.class).in(Singleton.class);
    bind(BettysBrainAgentAvatarService.class).in(Singleton.class);
    bind(AgentAvatarService.class).to(BettysBrainAgentAvatarService.class);
    bind(MasterView.Delegate.class).to(AppViewController.class);
    bind(MasterView.class).to(AppMasterView.class);
    bind(MasterController.class).to(AppMasterController.class);

    // Multibinder and MapBinder merge contributions from every module in the injector, so
    // installed activity modules may add to the same controller set or view map. An Activity key
    // added twice to the map would fail at injector creation.
    Multibinder<Controller> controllers =
        Multibinder.newSetBinder(binder(), Controller.class);
    MapBinder<Activity, SwingView> activityViews =
        MapBinder.newMapBinder(binder(), Activity.class, SwingView.class);

    // app activities
    Activity conversation = new Activity(CONVERSATION_MODULE_NAME, "Conversation");
    // Each Activity pairs a module-name constant with a display title; the conversation activity
    // above is not placed in any context below.
    Activity teacher_guide = new Activity(TEACHER_GUIDE_MODULE_NAME, "Teacher's Guide");
    Activity science_resources = new Activity(SCIENCE_RESOURCES_MODULE_NAME, "Science Book");
    Activity causal_map = new Activity(CAUSALMAP_MODULE_NAME, "Causal Map");
    Activity causal_map_quiz = new Activity(CAUSALMAP_QUIZ_MODULE_NAME, "Quiz Results");
    Activity notebook = new Activity(NOTEBOOK_MODULE_NAME, "Notes");
    
    Activity causal_reasoning_tutorial = new Activity(CAUSAL_REASONING_TUTORIAL_MODULE_NAME, "Causal Reasoning Challenge");
    Activity causal_map_quiz_tutorial = new Activity(CAUSALMAP_QUIZ_TUTORIAL_MODULE_NAME, "Quiz Challenge");
    Activity reading_tutorial = new Activity(READING_TUTORIAL_MODULE_NAME, "Reading Challenge");
    
    // The default context is built without a name argument and holds the five main screens in the
    // listed order.
    AppContext defaultContext =
        new AppContext(ImmutableList.of(causal_map, science_resources, notebook,
            causal_map_quiz, teacher_guide));
    // Activities may sit in several contexts. The tutorial context groups the three challenges,
    // while each single-challenge context below pairs one challenge with the teacher's guide.
    AppContext tutorialContext =
        new AppContext(TUTORIAL_CONTEXT_NAME, ImmutableList.of(
                                                causal_reasoning_tutorial,
                                                causal_map_quiz_tutorial,
                                                reading_tutorial
                                                ));
    AppContext causalReasoningTutorialContext =
        new AppContext(CAUSAL_REASONING_TUTORIAL_CONTEXT_NAME, ImmutableList.of(
                                                  causal_reasoning_tutorial,
                                                  teacher_guide
                                                  ));
    AppContext causalMapQuizTutorialContext =
        new AppContext(CAUSAL_MAP_QUIZ_TUTORIAL_CONTEXT_NAME, ImmutableList.of(
                                                    causal_map_quiz_tutorial,
                                                    teacher_guide
                                                    ));
    AppContext readingTutorialContext =
        new AppContext(READING_TUTORIAL_CONTEXT_NAME, ImmutableList.of(
                                                    reading_tutorial,
                                                    teacher_guide
                                                    ));
    
    // A HashSet is used, so iteration order depends on AppContext hashing rather than the order
    // written here.
    Set<AppContext> contexts = Sets.newHashSet(defaultContext, 
                                               tutorialContext, 
                                               causalReasoningTutorialContext,
                                               causalMapQuizTutorialContext,
                                               readingTutorialContext);
    bind(new TypeLiteral<Set<AppContext>>() {}).toInstance(contexts);
    
    // Agent kit
    Multibinder<AgentService> agentServices =
        Multibinder.newSetBinder(binder(), AgentService.class);
    // The service is a singleton, so the instance contributed to the AgentService set is the same
    // one injected directly by type.
    bind(TeachableAgentService.class).in(Singleton.class);
    agentServices.addBinding().to(TeachableAgentService.class);

    bind(AgentDirectorController.class).in(Singleton.class);
    controllers.addBinding().to(AgentDirectorController.class);
    // The literal carries the l suffix, so the constant is bound as a long under the TickRate
    // annotation.
    bindConstant().annotatedWith(AgentDirectorController.TickRate.class).to(28l);

    bind(BlackboardService.class).in(Singleton.class);

    bind(BehaviorUtils.class).in(Singleton.class);

    bind(DefaultCapabilityService.class).in(Singleton.class);
    bind(CapabilityService.class).to(DefaultCapabilityService.class);
    
    // Teacher's Guide (Library)
    install(new ResourceLibraryActivityModule(teacher_guide));
    activityViews.addBinding(teacher_guide).to(
        Key.get(ResourceLibraryActivityView.class, teacher_guide.getBindingAnnotation()));

    // Resources (Library)
    install(new ResourceLibraryActivityModule(science_resources));
    activityViews.addBinding(science_resources).to(
        Key.get(ResourceLibraryActivityView.class, science_resources.getBindingAnnotation()));

    // Causal Map
    install(new CausalMapActivityModule(causal_map));
    activityViews.addBinding(causal_map).to(
        Key.get(CausalMapActivityView.class, causal_map.getBindingAnnotation()));

    // Causal Map Quiz
    install(new CausalMapQuizActivityModule(causal_map_quiz));
    activityViews.addBinding(causal_map_quiz).to(
        Key.get(CausalMapQuizActivityView.class, causal_map_quiz.getBindingAnnotation()));

    // Notebook
    install(new NotebookActivityModule(notebook));
    activityViews.addBinding(notebook).to(
        Key.get(NotebookActivityView.class, notebook.getBindingAnnotation()));

    // Causal Reasoning Tutorial
    install(new CausalReasoningTutorialActivityModule(causal_reasoning_tutorial));
    activityViews.addBinding(causal_reasoning_tutorial).to(
        Key.get(CausalReasoningTutorialActivityView.class, causal_reasoning_tutorial.getBindingAnnotation()));

    // Causal Map Quiz Tutorial
    install(new CausalMapQuizTutorialActivityModule(causal_map_quiz_tutorial));
    activityViews.addBinding(causal_map_quiz_tutorial).to(
        Key.get(CausalMapQuizTutorialActivityView.class, causal_map_quiz_tutorial.getBindingAnnotation()));

    // Reading Tutorial
    install(new ReadingTutorialActivityModule(reading_tutorial));
    activityViews.addBinding(reading_tutorial).to(
        Key.get(ReadingTutorialActivityView.class, reading_tutorial.getBindingAnnotation()));

    // Conversation
    install(new ConversationActivityModule(conversation));

    // install the CoherenceGraph module
    install(new CoherenceGraphModule());

    // install the EventLogger module
    install(new EventLoggerModule());
  }

  /**
   * The provider is singleton-scoped, so the XML is parsed once, on first request. getResource
   * resolves the path relative to this class's package and throws IllegalArgumentException if the
   * file is absent. The opened stream is handed to readXml together with a loader for the same
   * class.
   */
  @Provides
  @Singleton
  @Named(TEACHER_GUIDE_MODULE_NAME)
  public ResourceLibrary getTeacherGuide() throws XMLStreamException, IOException {
    URL resourcesXmlUrl = Resources.getResource(getClass(), "teachers_guide/teachers_guide.xml");
    ResourceLoader loader = new ClassPathResourceLoader(getClass());
    return ResourceLibrary.readXml(Resources.asCharSource(resourcesXmlUrl, Charsets.UTF_8)
        .openStream(), loader);
  }

  /**
   * This qualifier separates the teachable agent's Agent binding. Runtime retention is needed for
   * Guice to see it.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface TeachableAgentAnnotation {
  }

  /**
   * The method is unscoped, so every injection re-reads the file and returns a fresh list.
   * Throwables.propagate always throws, wrapping the checked exception in a RuntimeException, so
   * the final return is reached only after a successful parse.
   */
  @Provides
  @PrePostTest
  public List<CausalReasoningProblem> loadPrePostCausalReasoningProblems() {
    List<CausalReasoningProblem> problems = Lists.newArrayList();

    try {
      ClassPathResourceLoader loader =
          new ClassPathResourceLoader(getClass());

      try (Reader in = loader.getResourceAsReader("pre-post-causal-reasoning-problems.xml", Charsets.UTF_8)) {
        XmlReader reader = new XmlReader(in, "causal-reasoning-problem-list");

        // The reader collects each "problem" child of the "problems" element through VALUE_READER.
        // The iterator is copied into a new ArrayList, so callers get a modifiable list.
        problems =
            Lists.newArrayList(reader.readCollectionElement("problems", "problem",
                CausalReasoningProblem.VALUE_READER).iterator());
        reader.close();
      }
    } catch (IOException | XMLStreamException e) {
      Throwables.propagate(e);
    }
    return problems;
  }

  /**
   * This follows the same load pattern for quiz problems, with the same root element name as the
   * causal reasoning file.
   */
  @Provides
  @PrePostTest
  public List<CausalMapQuizProblem> loadPrePostCausalQuizProblems() {
    List<CausalMapQuizProblem> problems = Lists.newArrayList();

    try {
      ClassPathResourceLoader loader =
          new ClassPathResourceLoader(getClass());
      try (Reader in = loader.getResourceAsReader("pre-post-causal-quiz-problems.xml", Charsets.UTF_8)) {
        XmlReader reader = new XmlReader(in, "causal-reasoning-problem-list");
        problems =
            Lists.newArrayList(reader.readCollectionElement("problems", "problem",
                CausalMapQuizProblem.VALUE_READER).iterator());
        reader.close();
      }
    } catch (IOException | XMLStreamException e) {
      Throwables.propagate(e);
    }
    return problems;
  }

  /**
   * This follows the same load pattern for reading problems, whose file root is
   * "reading-problem-list".
   */
  @Provides
  @PrePostTest
  public List<ReadingProblem> loadPrePostReadingProblems() {
    List<ReadingProblem> problems = Lists.newArrayList();

    try {
      ClassPathResourceLoader loader =
          new ClassPathResourceLoader(getClass());
      try (Reader in = loader.getResourceAsReader("pre-post-reading-problems.xml", Charsets.UTF_8)) {
        XmlReader reader = new XmlReader(in, "reading-problem-list");

        problems =
            Lists.newArrayList(reader.readCollectionElement("problems", "problem",
                ReadingProblem.VALUE_READER).iterator());
        reader.close();
      }
    } catch (IOException | XMLStreamException e) {
      Throwables.propagate(e);
    }
    return problems;
  }

  /**
   * One qualifier serves all three pre/post providers, because Guice tells them apart by the List
   * element type in the key.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface PrePostTest {}

}
