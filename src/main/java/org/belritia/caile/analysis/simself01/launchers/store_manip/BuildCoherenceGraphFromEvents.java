/*
 * Rebuilds per-subject coherence graphs from logged events and rewrites each unit's store data as
 * a CSV. For every unit it loads the store file and copies each subject's plain keys straight to
 * the output. When a subject has an event log, it first parses that subject's causal and
 * structural map histories, then rebuilds each logged event by reflection, giving each constructor
 * the shared map lists, quiz list, event index, libraries or survey it asks for. Events are
 * grouped into sessions split at app-start events, sorted by publish time within a session,
 * cross-linked, and passed to CoherenceGraphConstructor, whose actions are serialized back into
 * the store under the coherence-graph key. Each key's values are written as rows and the list is
 * then cleared, so the closing pass emits only what is still unwritten.
 */
package org.belritia.caile.analysis.simself01.launchers.store_manip;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.Invokable;
import com.google.common.reflect.Parameter;
import com.google.common.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.simself.SimModule;
import org.belritia.caile.Activity;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.analysis.simself01.utils.CoherenceGraphConstructor;
import org.belritia.caile.analysis.simself01.utils.SimSelfUnitManager;
import org.belritia.caile.analysis.utils.SessionManager;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Command-line entry point with no instance state: all work happens in main, and getSurvey
 * supplies the fixed survey that survey-based event constructors need.
 */
public class BuildCoherenceGraphFromEvents {

	/**
	 * Paths are relative to the working directory: inputs come from data/ and content/, and each
	 * unit's output goes to store-<offeringName>.csv in the working directory itself. The
	 * unchecked warning comes from casting the constructor array to Constructor<Event>[]. Any
	 * exception, including those rethrown while parsing events, reaches the outer catch, which
	 * prints the trace and stops processing all remaining units.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args){
		try{
			System.out.println("***Analysis Starting***\nLoading Subjects");
			// Subjects, sessions and units are loaded once and reused for every unit; sessions are
			// used only by the coherence graph constructor.
			SubjectManager subjects = SubjectManager.loadSubjects(new File("data/subjects.csv"));
			System.out.println("Loading Sessions");
			SessionManager sessions = SessionManager.loadSessions(new File("data/sessions.csv"));
			System.out.println("Loading Units");
			SimSelfUnitManager units = SimSelfUnitManager.loadUnits(new File("data/units.csv"), new File("content"));
			System.out.println("Loading Strategy Guide");
			// Resources are looked up relative to the content/strategy_guide directory, and the
			// same loader is handed to readXml.
			ResourceLoader teacherGuideLoader = new UrlRelativeResourceLoader(new File("content/strategy_guide/").toURI().toURL());
			// The strategy guide is decoded as UTF-8, whatever the platform default encoding is.
			Reader teacherGuideReader = new InputStreamReader(teacherGuideLoader.getResourceAsStream("strategy_guide.xml"), StandardCharsets.UTF_8);
			ResourceLibrary strategyGuide = ResourceLibrary.readXml(teacherGuideReader, teacherGuideLoader);
			teacherGuideReader.close();
				
			System.out.println("***Initial Load Complete***\nAnalyzing Unit Stores");
			for(Unit u: units.units){
				System.out.println("***processing unit: " + u.name + "...Results will be saved in {project-root}/store-" + u.offeringName + ".csv");

				Activity strategyGuideActivity = SimModule.STRATEGY_GUIDE_ACTIVITY;
				Activity scienceResourcesActivity = SimModule.SCIENCE_RESOURCES_ACTIVITY;
				// This map is shared by every event constructor whose fourth parameter is
				// Map<Activity, ResourceLibrary>; the strategy guide is the same for all units,
				// while the science resources follow the unit's lesson.
				Map<Activity, ResourceLibrary> libraries = Maps.newHashMap();
				libraries.put(strategyGuideActivity, strategyGuide);
				libraries.put(scienceResourcesActivity, units.findResourcesByLessonName(u.lessonName));
				
				
				// The output name matches the input store file, but it is written to the working
				// directory rather than data/, so the source file is not overwritten.
				CSVWriter writer = new CSVWriter(new FileWriter(new File("store-" + u.offeringName + ".csv")));
				String[] headers = {"user", "offeringName", "appName", "key", "index", "value"};
				writer.writeNext(headers);
				System.out.print("***Loading Store Data...");
				// Each subject's entry maps a store key to its list of string values.
				Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, u, new File("data/store-" + u.offeringName + ".csv"));
				System.out.println("Data Loaded!");
				for(Subject s: subjects.subjects){
					System.out.println("\tprocessing subject: " + s.subjectId);
					// Keys are copied into a list before any values change, so the later passes
					// iterate a fixed snapshot; keys that are not in it are written only by the
					// final pass over keySet.
					List<String> keys = Lists.newArrayList(data.get(s).data.keySet());
					for(String key: keys){
						// These three keys are held back here: with an event log they are written
						// below in the order causal history, structural history, event log;
						// without one, the final pass writes them.
						if(key.equals("eventLog.default") || key.equals("causal_map.causal-map-history") || key.equals("structure_map.structural-map-history")){
							continue;
						}
						// When there is no event log, the old graph is kept and written like any
						// other key.
						if(key.equals("default.coherence-graph") && data.get(s).data.containsKey("eventLog.default")){
							// the graph for this subject is rebuilt from its events below
							data.get(s).data.get(key).clear();
							continue;
						}
						List<String> values = data.get(s).data.get(key);
						// Each value becomes one row, with i as its position in the key's list; a
						// key with three values yields rows indexed 0, 1 and 2.
						for(int i = 0; i < values.size(); i++){
							String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
							writer.writeNext(nextLine);
						}
						// Clearing marks the key as written, so the final pass over keySet emits
						// no more rows for it.
						data.get(s).data.get(key).clear();
					}
					if(data.get(s).data.containsKey("eventLog.default")){
						// eventMap indexes every rebuilt event by identifier; constructors that
						// take it can look up events parsed earlier, and reply and trigger links
						// are resolved against it once all events are loaded.
						Map<UUID,Event> eventMap = Maps.newHashMap();
						List<Event> allEvents = Lists.newArrayList();
						List<Event> sessionEvents = Lists.newArrayList();
						// Counts the app-start events seen so far: it is 0 before the first one
						// and 1 during the first session.
						int sessionNumber = 0;
						
						// Quizzes are appended as quiz-administered events are rebuilt, so a
						// constructor sees only the quizzes administered before its event in log
						// order.
						List<QuizData> causalQuizzes = Lists.newArrayList();
						List<CausalMap> causalMaps = Lists.newArrayList();
						List<StructuralMap> structureMaps = Lists.newArrayList();
						System.out.print("\t\tloading causal map history...");
						// The map histories are parsed before any event, because event
						// constructors receive these lists.
						for(String mapString: data.get(s).data.get("causal_map.causal-map-history")){
							StringReader reader = new StringReader(mapString);
							causalMaps.add(CausalMap.readXml(reader));
							reader.close();
						}
						// Written only after parsing, since clearing empties the list that the
						// loop above reads.
						for(String key: keys){
							if(key.equals("causal_map.causal-map-history")){
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++){
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();
							}
						}
						System.out.println("done!");
						
						System.out.print("\t\tloading structure map history...");
						for(String mapString: data.get(s).data.get("structure_map.structural-map-history")){
							StringReader reader = new StringReader(mapString);
							structureMaps.add(StructuralMap.readXml(reader));
							reader.close();
						}
						for(String key: keys){
							if(key.equals("structure_map.structural-map-history")){
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++){
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();
							}
						}
						System.out.println("done!");
						System.out.print("\t\tloading events...");
						// Events are rebuilt in log order, not publish-time order; sorting happens
						// per session below.
						for(String eventString: data.get(s).data.get("eventLog.default")){
							Event event = null;
							
							// Each event's identifier, publish time and class name are read first,
							// and the same reader is then handed to the chosen constructor.
							XmlReader in = new XmlReader(new StringReader(eventString), "event");
							UUID identifier = UUID.fromString(in.readStringElement("identifier"));
							Long publishTime = new Long(in.readLongElement("publish-time"));
							String typeString = in.readStringElement("type");
						
							try {
								// The type element holds a fully qualified class name; a class
								// that cannot be loaded stops the run through the outer catch.
								Class<? extends Event> eventClass = Class.forName(typeString).asSubclass(Event.class);
								Constructor<Event>[] constructors = (Constructor<Event>[]) eventClass.getConstructors();
								for (Constructor<Event> c : constructors) {
									Invokable<Event,Event> invokable = Invokable.from(c);
									List<Parameter> parameters = invokable.getParameters();
									// Only public constructors whose first parameter is a UUID are
									// tried; all others are skipped.
									if (!(parameters.size() > 0 && parameters.get(0).getType().getRawType().equals(UUID.class))) {
										continue;
									}
									
									// Three parameters means the event needs nothing beyond its
									// identifier, publish time and XML reader.
									if(parameters.size()==3){
										event = invokable.invoke(null, identifier, publishTime, in);
									}
									else if(parameters.size()==4){
										// With four parameters, the full generic type of the
										// fourth picks the context; TypeToken equality compares
										// type arguments too, so List<CausalMap> and
										// List<StructuralMap> are told apart.
										TypeToken<?> type = parameters.get(3).getType();
										if(type.equals(new TypeToken<List<CausalMap>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, causalMaps);
										}
										else if(type.equals(new TypeToken<List<QuizData>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, causalQuizzes);
										}
										else if(type.equals(new TypeToken<Map<UUID, Event>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, eventMap);
										}
										else if(type.equals(new TypeToken<Map<Activity, ResourceLibrary>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, libraries);
										}
										else if(type.equals(new TypeToken<List<StructuralMap>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, structureMaps);
										}
										else if(type.equals(new TypeToken<Survey>(){})){
											// A fresh Survey from getSurvey is built for each such
											// event.
											event = invokable.invoke(null, identifier, publishTime, in, getSurvey());
										}
										
									}
									else if(parameters.size()==5){
										// With five parameters the fourth type still decides, and
										// that choice fixes the fifth argument: the first-session
										// flag, the quiz list or the event index.
										TypeToken<?> type = parameters.get(3).getType();
										if(type.equals(new TypeToken<List<CausalMap>>(){})){
											// True only between the first and second app-start
											// events; events logged before any app-start see
											// sessionNumber 0 and get false.
											boolean firstSession = sessionNumber==1;
											event = invokable.invoke(null, identifier, publishTime, in, causalMaps, firstSession);
										}
										else if(type.equals(new TypeToken<Map<UUID, Event>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, eventMap, causalQuizzes);
										}
										else if(type.equals(new TypeToken<Map<Activity, ResourceLibrary>>(){})){
											event = invokable.invoke(null, identifier, publishTime, in, libraries, eventMap);
										}
									}
									
									// No branch matched this constructor's signature, so the next
									// one is tried; if none matches, the event is dropped and
									// never registered.
									if(event == null){
										continue;
									}
									// Registered before session handling, so events rebuilt later
									// can find it through eventMap.
									eventMap.put(event.getIdentifier(), event);
									if(QuizUpdateProtocol.QuizAdministeredEvent.class.isInstance(event)){
										QuizUpdateProtocol.QuizAdministeredEvent quizEvent = (QuizUpdateProtocol.QuizAdministeredEvent)event;
										causalQuizzes.add(quizEvent.getQuiz());
									}
									else if(AppLifeCycleProtocol.AppStartedEvent.class.isInstance(event)){
										sessionNumber++;
										if(!sessionEvents.isEmpty()){
											Collections.sort(sessionEvents, Event.PublishTimeComparator);
											allEvents.addAll(sessionEvents);
											sessionEvents.clear();
										}
									}
									sessionEvents.add(event);
									// Stops at the first constructor that produced an event.
									break;
								}
								
							}catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
								// Throwables.propagate rethrows the exception unchecked, ending
								// the run through the outer catch.
								Throwables.propagate(e);
							}
						}
						
						// Flushes the last session, which no later app-start closes.
						Collections.sort(sessionEvents, Event.PublishTimeComparator);
						allEvents.addAll(sessionEvents);
						sessionEvents.clear();
						// Reply and trigger links are set only now, when eventMap holds every
						// event, so an event can refer to one logged after it.
						for(Event event: allEvents){
							if(QuizAdministrationProtocol.QuizModuleBusyEvent.class.isInstance(event)){
								((QuizAdministrationProtocol.QuizModuleBusyEvent)event).setInReplyTo(eventMap);
							}
							else if(QuizUpdateProtocol.QuizAdministeredEvent.class.isInstance(event)){
								((QuizUpdateProtocol.QuizAdministeredEvent)event).setInReplyTo(eventMap);
							}
							else if(NotebookUpdateProtocol.BaseUpdateEvent.class.isInstance(event)){
								((NotebookUpdateProtocol.BaseUpdateEvent)event).setTriggerEvent(eventMap);
							}
							else if(ResourceLibraryUpdateProtocol.BaseUpdateEvent.class.isInstance(event)){
								((ResourceLibraryUpdateProtocol.BaseUpdateEvent)event).setTriggerEvent(eventMap);
							}
						}
						System.out.println(allEvents.size() + " events loaded!");
						// The raw event log is written unchanged once it has been parsed.
						for(String key: keys){
							if(key.equals("eventLog.default")){
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++){
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();
							}
						}
						
						// Lesson data comes from the unit's lesson: the expert causal and
						// structural maps, plus the resources and their metadata.
						LessonData lessonData = new LessonData(units.findExpertCausalMapByLessonName(u.lessonName), units.findExpertStructuralMapByLessonName(u.lessonName), units.findResourcesByLessonName(u.lessonName), units.findResourceMetaDataByLessonName(u.lessonName));
						
						System.out.println("\t\tbuilding coherence graph...");
						// Events reach the constructor grouped by session and sorted by time
						// within each session.
						CoherenceGraphConstructor coherenceGraphConstructor = new CoherenceGraphConstructor(allEvents, sessions, lessonData);
						allEvents.clear();
						//write each coherence graph action as xml into the subject's store data
						
						Collections.sort(coherenceGraphConstructor.getGraph(), AbstractAction.StartTimeComparator);
						System.out.print("\t\t" + coherenceGraphConstructor.getGraph().size() + " actions constructed!\n\t\tSaving new data...");
							// The graph list was sorted in place by start time, so each action's
							// XML is stored in that order and its row index below follows it.
							for(AbstractAction action: coherenceGraphConstructor.getGraph()){
								StringWriter stringOut;
								try {
									stringOut = new StringWriter();
									XmlWriter xmlOut = new XmlWriter(stringOut, "action");
									action.writeXml(xmlOut);
									xmlOut.close();
									// Each action's XML is added as another value under the
									// coherence-graph key, whose old values were cleared in the
									// first pass.
									data.get(s).data.put("default.coherence-graph", stringOut.toString());
									} 
								catch (XMLStreamException e) {
									Throwables.propagate(e);
									}
								}
							// This pass writes the new graph only if the key was in the snapshot;
							// otherwise the final pass over keySet writes it.
							for(String key: keys){
								if(key.equals("default.coherence-graph")){
									List<String> values = data.get(s).data.get(key);
									for(int i = 0; i < values.size(); i++){
										String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
										writer.writeNext(nextLine);
									}
									data.get(s).data.get(key).clear();
								}
							}
						}
					System.out.print("\t\tSaving New Store Data...");
					// Writes whatever is still unwritten: the held-back history and event keys of
					// subjects without an event log, plus any key absent from the snapshot. Keys
					// already written were cleared, so they add no rows.
					for(String key: data.get(s).data.keySet()){
						List<String> values = data.get(s).data.get(key);
						for(int i = 0; i < values.size(); i++){
							String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
							writer.writeNext(nextLine);
						}
					}
					System.out.println("done!");
				}
			
				// Closing flushes this unit's CSV before the next unit opens its own file.
				writer.close();
				System.out.println("Data Saved to {project-root}/store-" + u.offeringName + ".csv" + "\nAnalysis of " + u.name + " complete!");
			}
			System.out.println("Analysis Complete");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new fixed self-report survey on each call. Its four sections are listed in the
	 * order learning strategies, control of learning, feelings, motivation, though their titles
	 * are numbered 1, 3, 2, 4. Question ids q1 to q7 appear in both the feelings and motivation
	 * sections, so an id alone does not tell those sections apart.
	 */
	public static Survey getSurvey() {
		List<Section> sections = Lists.newArrayList();
		sections.add(new Section(
				"Learning Strategies", "1. My Strategies for Learning",
				ImmutableList.of(
						new Question("COIS", "Checking Pictures When Reading",
								"Have I done a good job of using the reading and the pictures together?"),
								new Question("PKA", "Thinking Back",
										"Have I done a good job stopping to think about what I already know about the things I am reading?"),
										new Question("Rereading", "Re-Reading",
												"Have I made sure to read something again when I don't understand it?"),
												new Question("Summarizing", "Making Summaries",
														"Have I done a good job remembering to make summaries about what I just learned?"),
														new Question("Taking Notes", "Taking Notes",
																"Have I done a good job of taking short notes that explain the most important parts of what I am reading?"))));
		sections.add(new Section(
				"Control of Learning", "3. Taking Control of my Learning",
				ImmutableList.of(
						new Question("CE", "Evaluating the Material",
								"Have I been making sure to only read things that are important for my goal?"),
								new Question("FOK", "Skimming Material You Know",
										"Have I remembered to think about if I know the things I am reading about? Have I done a good job skimming the pages that I already know?"),
										new Question("JOL", "Checking Your Learning",
												"Have I done a good job of asking myself \"Can I explain what I just read?\""),
												new Question("MPTG", "Checking Your Progress",
														"Have I done a good job making sure that I am still getting closer to reaching my goal?"),
														new Question("Goals", "Setting Goals and Planning",
																"Have I done a good job of setting goals for myself? Have I made step-by-step plans that explain how I will reach my goal?"),
																new Question("Reflection", "Checking Your Plans and Strategies",
																		"Have I done a good job thinking about if my learning strategies are working?"))));
		sections.add(new Section(
				"Feelings", "2. My Feelings",
				ImmutableList
				.of(new Question("q1", "Anxious",
						"Am I nervous or worried about something?"),
						new Question("q2", "Bored",
								"Am I having a hard time staying interested in my learning?"),
								new Question("q3", "Confused",
										"Am I having a hard time understanding the things I am reading?"),
										new Question("q4", "Curious",
												"Do I want to learn more about the things I am reading?"),
												new Question("q5", "Pleased",
														"Am I enjoying myself right now?"),
														new Question("q6", "Frustrated",
																"Am I feeling annoyed and upset right now?"),
																new Question("q7", "Neutral",
																		"Am I not feeling any strong feelings right now?"))));
		sections.add(new Section(
				"Motivation", "4. Motivation",
				ImmutableList
				.of(new Question("q1", "Taking Responsibility",
						"Do I think that my ability to learn depends on my attitude?"),
						new Question("q2", "Making an Effort",
								"Am I putting in a lot of effort right now?"),
								new Question("q3", "My Interest",
										"Am I interested in the things I am learning about?"),
										new Question("q4", "Motivated to Learn",
												"Am I working hard at this task because I want to learn?"),
												new Question("q5", "Motivated for a Grade",
														"Am I working hard at this task because I want a good grade?"),
														new Question("q6", "Believing in Myself",
																"Do I believe that I can finish the SimSelf task?"),
																new Question("q7", "I think SimSelf is difficult",
																		"Do I think the SimSelf task is hard?"),
																		new Question("q8", "I think SimSelf is helpful",
																				"Do I think that the working on SimSelf helps me?"))));
		return new Survey(sections);
	}
}
