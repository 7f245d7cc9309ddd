/*
 * Rebuilds each subject's coherence graph from the event log and causal map history in each unit's
 * store CSV, and writes a new store CSV per unit to the working directory. main loads subjects,
 * sessions, units, tutorial problems and the teacher guide once. For each unit it reads
 * data/store-<offeringName>.csv and, per subject, copies keys through while holding back the event
 * log and map history. When a subject has both, the maps are parsed and events are rebuilt by
 * reflection against shared lookup state (eventMap, quizzes, maps, libraries), then linked and
 * passed to CoherenceGraphConstructor, whose actions replace the old graph. Every row has the
 * columns user, offeringName, appName, key, index, value.
 */
package org.belritia.caile.analysis.bb50.launchers.store_manip;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Throwables;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.Activity;
import org.belritia.caile.analysis.bb50.utils.BettysBrainUnitManager;
import org.belritia.caile.analysis.bb50.utils.CoherenceGraphConstructor;
import org.belritia.caile.analysis.bb50.utils.TutorialProblemManager;
import org.belritia.caile.analysis.models.StoreData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.utils.SessionManager;
import org.belritia.caile.analysis.utils.SubjectManager;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.util.ResourceLoader;
import org.belritia.util.UrlRelativeResourceLoader;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class BuildCoherenceGraphFromEvents
{
	
	public static void main(String[] args)
	{
		try
		{
			/*
			 * Load basic data
			 */
			System.out.println("***Analysis Starting***\nLoading Subjects");
			// Subjects, sessions, units and tutorial problems are read once here and shared by
			// every unit processed below; all paths are relative to the working directory.
			SubjectManager subjects = SubjectManager.loadSubjects(new File("data/subjects.csv"));
			System.out.println("Loading Sessions");
			SessionManager sessions = SessionManager.loadSessions(new File("data/sessions.csv"));
			System.out.println("Loading Units");
			BettysBrainUnitManager units = BettysBrainUnitManager.loadUnits(new File("data/units.csv"), new File("content"));
			System.out.println("Loading Tutorial Problems");
			// problems supplies the quiz, causal reasoning and reading problem maps that some
			// event constructors below look up by UUID.
			TutorialProblemManager problems = TutorialProblemManager.loadTutorialProblems(new UrlRelativeResourceLoader(new File("tutorial-problems/").toURI().toURL()));
			
			System.out.println("Loading Teacher Guide");
			ResourceLoader teacherGuideLoader = new UrlRelativeResourceLoader(new File("content/teachers_guide/").toURI().toURL());
			Reader teacherGuideReader = new InputStreamReader(teacherGuideLoader.getResourceAsStream("teachers_guide.xml"), StandardCharsets.UTF_8);
			ResourceLibrary teacherGuide = ResourceLibrary.readXml(teacherGuideReader, teacherGuideLoader);
			// teacherGuide is one object reused for every unit; only the science book library is
			// looked up per unit.
			teacherGuideReader.close();
			
			System.out.println("***Initial Load Complete***\nAnalyzing Unit Stores");
			/*
			 * For each lesson, go through each subject's store,
			 */
			for(Unit u : units.units)
			{
				System.out.println("***processing unit: " + u.name + "...Results will be saved in {project-root}/store-" + u.offeringName + ".csv");
				
				Activity teacherGuideActivity = new Activity("teacher_guide", "Teacher's Guide");
				Activity scienceResourcesActivity = new Activity("science_resources", "Science Book");
				
				// libraries is passed to event constructors that take a Map<Activity,
				// ResourceLibrary>, so they can resolve resources by activity.
				Map<Activity, ResourceLibrary> libraries = Maps.newHashMap();
				libraries.put(teacherGuideActivity, teacherGuide);
			
				libraries.put(scienceResourcesActivity, units.findResourcesByLessonName(u.lessonName));
				
				// The output file lives in the working directory, is named after the unit's
				// offering, and stays open until all subjects of the unit are written.
				CSVWriter writer = new CSVWriter(new FileWriter(new File("store-" + u.offeringName + ".csv")));
				/*
				 * {"user", "offeringName", "appName", "key", "index", "value"}
				 */
				String[] headers = {"user", "offeringName","appName", "key", "index", "value"};
				
				writer.writeNext(headers);
				System.out.print("***Loading Store Data...");
				// Each subject's StoreData holds, per store key, an ordered list of values; a
				// value's position in that list becomes the index column.
				Map<Subject, StoreData> data = StoreData.loadStoreData(subjects, u, new File("data/store-" + u.offeringName + ".csv"));
				System.out.println("Data Loaded!");
				for(Subject s : subjects.subjects)
				{
					System.out.println("\tprocessing subject: " + s.subjectId);
					// keys is a snapshot taken before any lists are cleared or the rebuilt graph
					// is added, and the later passes over this subject reuse it.
					List<String> keys = Lists.newArrayList(data.get(s).data.keySet());
					for(String key : keys)
					{
						// The event log is held back here; if the subject has no causal map
						// history, the final pass at the end of the subject loop writes it
						// unchanged.
						if(key.equals("eventLog.default"))
						{
							continue;
						}
						/*
						 * if this was the causal map history, which  we need to process the eventLog, skip it and we'll output it in a minute
						 */
						if(key.equals("causal_map.causal-map-history"))
						{
							continue;
						}
						// When either source is missing, the stored graph is not rebuilt and the
						// code below writes it as is.
						if(key.equals("default.coherence-graph") && data.get(s).data.containsKey("eventLog.default") && data.get(s).data.containsKey("causal_map.causal-map-history"))
						{
							// the graph for this subject is rebuilt from its events below
							data.get(s).data.get(key).clear();
							continue;
						}
						List<String> values = data.get(s).data.get(key);
						for(int i = 0; i < values.size(); i++)
						{
							String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
							writer.writeNext(nextLine);
						}
						// Clearing after writing keeps the final pass over all keys from writing
						// these rows a second time.
						data.get(s).data.get(key).clear();
						
					}
					// Only subjects with both an event log and a map history get a rebuilt graph.
					if(data.get(s).data.containsKey("eventLog.default") && data.get(s).data.containsKey("causal_map.causal-map-history"))
					{
						// eventMap and quizzes fill up as the log is read in order, so a
						// constructor sees only the events and quizzes that came before it; maps
						// is complete before any event is read.
						Map<UUID, Event> eventMap = Maps.newHashMap();
						List<Event> allEvents = Lists.newArrayList();
						List<Event> sessionEvents = Lists.newArrayList();
						int sessionNumber = 0;
						
						List<QuizData> quizzes = Lists.newArrayList();
						List<CausalMap> maps = Lists.newArrayList();
						
						System.out.print("\t\tloading causal map history...");
						// Each history entry is one causal map XML document, and maps keeps them
						// in stored order for the map-taking event constructors.
						for(String mapString : data.get(s).data.get("causal_map.causal-map-history"))
						{
							StringReader reader = new StringReader(mapString);
							maps.add(CausalMap.readXml(reader));
							reader.close();
						}
						
						// Writing the history now means each such subject's rows come out as other
						// keys, then history, then event log, then graph.
						for(String key : keys)
						{
							if(key.equals("causal_map.causal-map-history"))
							{
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++)
								{
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();	
							}
							else
							{
								continue;
							}
						}
						System.out.println("done!");
						
						System.out.print("\t\tloading events...");
						//builds a list of events for this subject
						for(String eventString : data.get(s).data.get("eventLog.default"))
						{
							Event event = null;
							// Each entry is an XML document with root element event; identifier,
							// publish-time and type are read first, and the reader, now past them,
							// is handed to the constructor for the event-specific fields.
							XmlReader in = new XmlReader(new StringReader(eventString), "event");
							
							//pull generic values (common to all events)
							UUID identifier = UUID.fromString(in.readStringElement("identifier"));
							Long publishTime = new Long(in.readLongElement("publish-time"));
							String typeString = in.readStringElement("type");
							try
							{
								// type holds a fully qualified class name; an unknown name or a
								// class that is not an Event ends the run through the catches
								// below.
								Class<? extends Event> eventClass = Class.forName(typeString).asSubclass(Event.class);
								@SuppressWarnings("unchecked")
								Constructor<Event>[] constructors = (Constructor<Event>[]) eventClass.getConstructors();
								// Public constructors are tried in the order reflection returns
								// them; the first one that yields an event wins and the loop
								// breaks, and if none fits the event is dropped.
								for(Constructor<Event> c : constructors)
								{
									Invokable<Event, Event> invokable = Invokable.from(c);
									//is not the right event constructor if first param isn't UUID
									List<Parameter> parameters = invokable.getParameters();
									if(parameters.size() <= 0 || !parameters.get(0).getType().getRawType().equals(UUID.class))
									{
										continue;
									}
									//check to see if this is a constructor we are going to use: three, four or five arg constructors that are event-specific

									if(parameters.size() == 3)
									{
										event = invokable.invoke(null, identifier, publishTime, in);
									}
									else if(parameters.size() == 4)
									{
										// With four parameters, the last one's full generic type
										// picks which shared context is passed (List<CausalMap>
										// and List<QuizData> compare unequal); an unmatched type
										// leaves event null, and the next constructor is tried.
										TypeToken<?> type = parameters.get(3).getType();
										if(type.equals(new TypeToken<List<CausalMap>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, maps);
										}
										else if(type.equals(new TypeToken<List<QuizData>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, quizzes);
										}
										else if(type.equals(new TypeToken<Map<UUID, CausalMapQuizProblem>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, problems.quizProblems);
										}
										else if(type.equals(new TypeToken<Map<UUID, CausalReasoningProblem>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, problems.causalReasoningProblems);
										}
										else if(type.equals(new TypeToken<Map<UUID, Event>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, eventMap);
										}
										else if(type.equals(new TypeToken<Map<UUID, ReadingProblem>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, problems.readingProblems);
										}
										else if(type.equals(new TypeToken<Map<Activity, ResourceLibrary>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, libraries);
										}
									}
									else if(parameters.size() == 5)
									{
										// With five parameters, the fourth parameter's type picks
										// the context, and the fifth argument is a first-session
										// flag, the quiz list or the event map.
										TypeToken<?> type = parameters.get(3).getType();
										if(type.equals(new TypeToken<List<CausalMap>>(){}))
										{
											// For subject A01 the flag is also true at session 7,
											// and from session 7 on only the maps from index 174
											// onward are passed.
											if(s.subjectId.equals("A01"))
											{
												boolean firstSession = (sessionNumber == 1 || sessionNumber == 7);
												if(sessionNumber >= 7)
												{
													List<CausalMap> mapsForA01 = maps.subList(174, maps.size());
													event = invokable.invoke(null, identifier, publishTime, in, mapsForA01, firstSession);
												}
												else
												{
													event = invokable.invoke(null, identifier, publishTime, in, maps, firstSession);
												}
											}
											else
											{
												// sessionNumber is 1 only between the first and
												// second AppStartedEvent, so for example a map event
												// after the second app start gets firstSession
												// false.
												boolean firstSession = sessionNumber == 1;
												event = invokable.invoke(null, identifier, publishTime, in, maps, firstSession);
											}
										}
										else if(type.equals(new TypeToken<Map<UUID, Event>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, eventMap, quizzes);
										}
										else if(type.equals(new TypeToken<Map<Activity, ResourceLibrary>>(){}))
										{
											event = invokable.invoke(null, identifier, publishTime, in, libraries, eventMap);
										}
									}
									
									if(event == null)
									{
										continue;
									}
									// Registering the event at once lets later constructors in
									// this log look it up by its identifier.
									eventMap.put(event.getIdentifier(), event);
									//add appropriate events to the quiz list
									//if a new session started, save the list of events
									if(QuizUpdateProtocol.QuizAdministeredEvent.class.isInstance(event))
									{
										QuizUpdateProtocol.QuizAdministeredEvent quizEvent = (QuizUpdateProtocol.QuizAdministeredEvent) event;
										quizzes.add(quizEvent.getQuiz());
									}
									else if(AppLifeCycleProtocol.AppStartedEvent.class.isInstance(event))
									{
										// An AppStartedEvent closes the previous session: those
										// events are sorted by publish time and appended to
										// allEvents, and the AppStartedEvent itself starts the new
										// batch. Sessions stay in log order, and only events
										// within one session are reordered.
										sessionNumber++;
										if(!sessionEvents.isEmpty())
										{
											Collections.sort(sessionEvents, Event.PublishTimeComparator);
											allEvents.addAll(sessionEvents);
											sessionEvents.clear();
										}
									}
									
									sessionEvents.add(event);
									break;
								}	
							}
							catch(ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
							{
								// propagate rethrows the exception unchecked, so the outer catch
								// prints it and no further units are processed.
								Throwables.propagate(e);
							}
						}
						
						//add the last session's events
						Collections.sort(sessionEvents, Event.PublishTimeComparator);
						// The last session has no later AppStartedEvent to flush it, so it is
						// sorted and appended here.
						allEvents.addAll(sessionEvents);
						sessionEvents.clear();
						

						//operate on the events once they're all loaded
						for(Event event : allEvents)
						{
							// Links between events are set only after the whole log is loaded, so
							// an event can refer to one that appears later in the log.
							if(QuizAdministrationProtocol.QuizModuleBusyEvent.class.isInstance(event))
							{
								((QuizAdministrationProtocol.QuizModuleBusyEvent) event).setInReplyTo(eventMap);
							}
							else if(QuizUpdateProtocol.QuizAdministeredEvent.class.isInstance(event))
							{
								((QuizUpdateProtocol.QuizAdministeredEvent) event).setInReplyTo(eventMap);
							}
							else if(NotebookUpdateProtocol.BaseUpdateEvent.class.isInstance(event))
							{
								((NotebookUpdateProtocol.BaseUpdateEvent)event).setTriggerEvent(eventMap);
							}
							else if(ResourceLibraryUpdateProtocol.BaseUpdateEvent.class.isInstance(event))
							{
								((ResourceLibraryUpdateProtocol.BaseUpdateEvent)event).setTriggerEvent(eventMap);
							}
						}

						System.out.println(allEvents.size() + " events loaded!");
						for(String key : keys)
						{
							// The event log rows are written after the history and before the
							// graph.
							if(key.equals("eventLog.default"))
							{
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++)
								{
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();	
							}
							else
							{
								continue;
							}
						}
						
						/*
						 * build the list of actions
						 */
						
						BehaviorUtils utils = new BehaviorUtils(
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									null,
									units.findExpertMapByLessonName(u.lessonName),
									u.lessonName,
									units.findResourcesByLessonName(u.lessonName),
									units.findResourceMetaDataByLessonName(u.lessonName)
								);
						
						System.out.println("\t\tbuilding coherence graph...");
						// CoherenceGraphConstructor gets the time-ordered events, the lesson's
						// expert map, the sessions and a BehaviorUtils built with only the expert
						// map, lesson name, resources and resource metadata, all other arguments
						// null.
						CoherenceGraphConstructor coherenceGraphConstructor = new CoherenceGraphConstructor(allEvents, units.findExpertMapByLessonName(u.lessonName), sessions, utils);
						//the events are no longer needed once the graph is built
						allEvents.clear();
						// The actions are sorted by start time before they are serialized.
						Collections.sort(coherenceGraphConstructor.getGraph(), AbstractAction.StartTimeComparator);

						
						
						/*
						 * store coherence graph
						 */
						System.out.print("\t\t" + coherenceGraphConstructor.getGraph().size() + " actions constructed!\n\t\tSaving new data...");
						// Each action becomes its own XML document with root element action and is
						// added as one more value under default.coherence-graph, whose old values
						// were cleared in the first pass.
						for(AbstractAction action : coherenceGraphConstructor.getGraph())
						{
							try
							{
								StringWriter stringOut = new StringWriter();
								XmlWriter xmlOut = new XmlWriter(stringOut, "action");
								action.writeXml(xmlOut);
								xmlOut.close();
								data.get(s).data.put("default.coherence-graph", stringOut.toString());
							}
							catch(XMLStreamException e)
							{
								Throwables.propagate(e);
							}
						}
						
						// This pass finds default.coherence-graph only if the subject already had
						// it; otherwise the final pass below writes the new graph.
						for(String key : keys)
						{
							if(key.equals("default.coherence-graph"))
							{
								List<String> values = data.get(s).data.get(key);
								for(int i = 0; i < values.size(); i++)
								{
									String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
									writer.writeNext(nextLine);
								}
								data.get(s).data.get(key).clear();	
							}
							else
							{
								continue;
							}
						}
						
					}
					System.out.print("\t\tSaving New Store Data...");
					// This pass walks the live key set, so it writes everything not yet cleared,
					// including keys held back above and a graph added under a new key; cleared
					// keys add no rows.
					for(String key : data.get(s).data.keySet())
					{
						List<String> values = data.get(s).data.get(key);
						for(int i = 0; i < values.size(); i++)
						{
							String[] nextLine = {s.userName, u.offeringName, u.appName, key, Integer.toString(i), values.get(i)};
							writer.writeNext(nextLine);
						}
					}
					System.out.println("done!");
					

				}
				
				writer.close();
				System.out.println("Data Saved to {project-root}/store-" + u.offeringName + ".csv"  +"\nAnalysis of " + u.name + " complete!");
			}
			System.out.println("Analysis Complete");
		}
		catch(Exception e)
		{
			// Any failure, including one rethrown by propagate, prints its trace here and ends the
			// whole run.
			e.printStackTrace();
		}
	}
}
