/*
 * Counts, for every subject of each unit picked by the climate-change-dks prefix, how many groups
 * of feedback hints carried content and how many were followed within five minutes by an action
 * the hint supports. It writes one CSV row per subject to a file named after the unit offering.
 * main loads the subject's coherence graph and walks it once. That walk records each action's
 * position and splits feedback actions into hint sets, bounded by responses to continue prompts.
 * It then hands the sets to eight counters. Each counter counts sets, not actions, and the support
 * variants call actionProvidesSupport, which searches forward from a hint's recorded position.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.EditSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToContinuePromptAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.conversation.models.Prompt;

public class CalculateHintUseData {
	
	/**
	 * Five minutes (300000 ms), the same span that actionProvidesSupport uses for its forward
	 * search.
	 */
	public static Duration supportWindow = new Duration(300000);
	public static Duration minReadTime = new Duration(10000);

	public static void main(String[] args) {
		try {
			// The manager carries state between calls: coherenceGraph is read right after
			// loadCoherenceGraph, and writeResultsLine and closeResultsFile act on the file opened
			// by the latest createResultsFile.
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			for (Unit u : data.getUnitsStartingWith("climate-change-dks")) {
				// Selects the same store key string that getSubjectsWithStoreKey filters subjects
				// by below.
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				// The ten header names must stay in the same order as the subject id, username and
				// eight counter values appended to each row below.
				data.createResultsFile("hint-use-data-"+u.offeringName+".csv",
					Lists.newArrayList("subject_id", "username", 
									   "num hints received that made potential", "num hints received that provided support",
									   "num general edit supporting hints", "num general edit supporting hints that provided support",
									   "num link correctness hints", "num link correctness hints that provided support",
									   "num read supporting hints", "num read supporting hints that provided support"));
				
				for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
					data.loadCoherenceGraph(u, s);
					
					// Records each action's position in the graph so that a counter can start the
					// five-minute forward search at a hint's own index.
					Map<AbstractAction, Integer> graphIndex = Maps.newHashMap();
					// hintSets holds finished groups, currentSet is the group being filled, and
					// lastPrompt is the prompt of the latest continue-prompt response; it is null
					// until one is seen, so no feedback before the first response is collected.
					List<Set<AbstractAction>> hintSets = Lists.newArrayList();
					Prompt lastPrompt = null;
					Set<AbstractAction> currentSet = Sets.newHashSet();
					for (int i=0; i<data.coherenceGraph.size(); i++) {
						AbstractAction a = data.coherenceGraph.get(i);
						graphIndex.put(a, i);
						
						// A continue-prompt response closes the open group when the previous
						// prompt was its-feedback-prompt. Example: a response to
						// its-feedback-prompt, an edit hint, a link hint, then a response to any
						// prompt yields one set holding both hints.
						if (RespondToContinuePromptAction.class.isInstance(a)) {
							if (lastPrompt != null && lastPrompt.name.equals("its-feedback-prompt") && !currentSet.isEmpty()) {
								// A copy is stored because currentSet is cleared and reused for
								// the next group. Empty groups are not stored, and a group still
								// open when the graph ends is never added.
								hintSets.add(Sets.newHashSet(currentSet));
								currentSet.clear();
							}
							// Updated only after the check, so the check sees the prompt that
							// opened the group rather than the one this response answers.
							lastPrompt = ((RespondToContinuePromptAction)a).getPrompt();
						} else if (lastPrompt != null && lastPrompt.name.equals("its-feedback-prompt") 
								   && (EditSupportingFeedbackAction.class.isInstance(a)
								   	   || LinkCorrectnessFeedbackAction.class.isInstance(a)
								   	   || ReadSupportingFeedbackAction.class.isInstance(a))) {
							// Only the three feedback types are collected; any other action inside
							// the group is ignored.
							currentSet.add(a);
						}
					}
					
					List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
					nextLine.add(Integer.toString(calcNumHintsMakingPotential(hintSets)));
					nextLine.add(Integer.toString(calcNumHintsProvidingSupport(data.coherenceGraph, data.coherenceActionMap, hintSets, graphIndex)));
					nextLine.add(Integer.toString(calcNumEditSupportingHintsMakingPotential(hintSets)));
					nextLine.add(Integer.toString(calcNumEditSupportingHintsProvidingSupport(data.coherenceGraph, data.coherenceActionMap, hintSets, graphIndex)));
					nextLine.add(Integer.toString(calcNumLinkCorrectnessHintsMakingPotential(hintSets)));
					nextLine.add(Integer.toString(calcNumLinkCorrectnessHintsProvidingSupport(data.coherenceGraph, data.coherenceActionMap, hintSets, graphIndex)));
					nextLine.add(Integer.toString(calcNumReadSupportingHintsMakingPotential(hintSets)));
					nextLine.add(Integer.toString(calcNumReadSupportingHintsProvidingSupport(data.coherenceGraph, data.coherenceActionMap, hintSets, graphIndex)));
					data.writeResultsLine(nextLine);
				}
				
				// Runs once per unit, after all of that unit's subjects have been written.
				data.closeResultsFile();
			}
			
			System.out.println("Analysis Complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts hint sets holding at least one read-supporting hint that has page ids and also
	 * supports some action in the five minutes after it. graphIndex.get always finds the hint,
	 * because main indexed every action of the graph.
	 */
	private static int calcNumReadSupportingHintsProvidingSupport(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap, List<Set<AbstractAction>> hintSets, Map<AbstractAction, Integer> graphIndex) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (ReadSupportingFeedbackAction.class.isInstance(a)) {
					ReadSupportingFeedbackAction action = (ReadSupportingFeedbackAction)a;
					
					if (!action.pageIds.isEmpty() && actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						// Leaving the inner loop makes each set add at most one, however many
						// qualifying hints it holds, so HashSet iteration order cannot change the
						// total.
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * Like the count above but without the forward search: a set counts once if any
	 * read-supporting hint in it has a non-empty pageIds.
	 */
	private static int calcNumReadSupportingHintsMakingPotential(List<Set<AbstractAction>> hintSets) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (ReadSupportingFeedbackAction.class.isInstance(a)) {
					ReadSupportingFeedbackAction action = (ReadSupportingFeedbackAction)a;
					
					if (!action.pageIds.isEmpty()) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * A link hint qualifies when at least one of its three proven-link collections is non-empty
	 * and it supports an action within the five-minute window.
	 */
	private static int calcNumLinkCorrectnessHintsProvidingSupport(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap, List<Set<AbstractAction>> hintSets, Map<AbstractAction, Integer> graphIndex) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (LinkCorrectnessFeedbackAction.class.isInstance(a)) {
					LinkCorrectnessFeedbackAction action = (LinkCorrectnessFeedbackAction)a;
					
					if ((!action.linksProvenCorrect.isEmpty() || !action.linksProvenMaybeWrong.isEmpty() || !action.linksProvenIncorrect.isEmpty()) 
						&& actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * A set counts once if any link hint in it has a non-empty proven-correct, maybe-wrong or
	 * incorrect collection; no support check is made.
	 */
	private static int calcNumLinkCorrectnessHintsMakingPotential(List<Set<AbstractAction>> hintSets) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (LinkCorrectnessFeedbackAction.class.isInstance(a)) {
					LinkCorrectnessFeedbackAction action = (LinkCorrectnessFeedbackAction)a;
					
					if (!action.linksProvenCorrect.isEmpty() || !action.linksProvenMaybeWrong.isEmpty() || !action.linksProvenIncorrect.isEmpty()) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * Counts sets holding an edit-supporting hint with non-empty entitiesSupported that also
	 * supports an action within five minutes after it.
	 */
	private static int calcNumEditSupportingHintsProvidingSupport(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap, List<Set<AbstractAction>> hintSets, Map<AbstractAction, Integer> graphIndex) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (EditSupportingFeedbackAction.class.isInstance(a)) {
					EditSupportingFeedbackAction action = (EditSupportingFeedbackAction)a;
					
					if (!action.entitiesSupported.isEmpty() && actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * A set counts once if any edit-supporting hint in it has a non-empty entitiesSupported.
	 */
	private static int calcNumEditSupportingHintsMakingPotential(List<Set<AbstractAction>> hintSets) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (EditSupportingFeedbackAction.class.isInstance(a)) {
					EditSupportingFeedbackAction action = (EditSupportingFeedbackAction)a;
					
					if (!action.entitiesSupported.isEmpty()) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * A set counts once if any hint of the three types has content and supports a later action.
	 * Because checking stops at the first such hint, a set with a qualifying edit hint and a
	 * qualifying read hint adds 1 here but 1 to each per-type count.
	 */
	private static int calcNumHintsProvidingSupport(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap, List<Set<AbstractAction>> hintSets, Map<AbstractAction, Integer> graphIndex) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (EditSupportingFeedbackAction.class.isInstance(a)) {
					EditSupportingFeedbackAction action = (EditSupportingFeedbackAction)a;
					
					if (!action.entitiesSupported.isEmpty() && actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						break;
					}
				} else if (LinkCorrectnessFeedbackAction.class.isInstance(a)) {
					LinkCorrectnessFeedbackAction action = (LinkCorrectnessFeedbackAction)a;
					
					if ((!action.linksProvenCorrect.isEmpty() || !action.linksProvenMaybeWrong.isEmpty() || !action.linksProvenIncorrect.isEmpty()) 
						&& actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						break;
					}
				} else if (ReadSupportingFeedbackAction.class.isInstance(a)) {
					ReadSupportingFeedbackAction action = (ReadSupportingFeedbackAction)a;
					
					if (!action.pageIds.isEmpty() && actionProvidesSupport(graph, actionMap, action, graphIndex.get(action))) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * Combined content-only count: one per set holding any hint of the three types whose payload
	 * collection is non-empty, checked the same way as the per-type versions.
	 */
	private static int calcNumHintsMakingPotential(List<Set<AbstractAction>> hintSets) {
		int numHints = 0;
		
		for (Set<AbstractAction> hintSet : hintSets) {
			for (AbstractAction a : hintSet) {
				if (EditSupportingFeedbackAction.class.isInstance(a)) {
					EditSupportingFeedbackAction action = (EditSupportingFeedbackAction)a;
					
					if (!action.entitiesSupported.isEmpty()) {
						numHints ++;
						break;
					}
				} else if (LinkCorrectnessFeedbackAction.class.isInstance(a)) {
					LinkCorrectnessFeedbackAction action = (LinkCorrectnessFeedbackAction)a;
					
					if (!action.linksProvenCorrect.isEmpty() || !action.linksProvenMaybeWrong.isEmpty() || !action.linksProvenIncorrect.isEmpty()) {
						numHints ++;
						break;
					}
				} else if (ReadSupportingFeedbackAction.class.isInstance(a)) {
					ReadSupportingFeedbackAction action = (ReadSupportingFeedbackAction)a;
					
					if (!action.pageIds.isEmpty()) {
						numHints ++;
						break;
					}
				}
			}
		}
		
		return numHints;
	}
	
	/**
	 * Gets from Functions the actions in the five minutes after the hint, starting at its graph
	 * index, and returns true at the first one the hint's supports method accepts; an empty window
	 * gives false.
	 */
	private static boolean actionProvidesSupport(List<AbstractAction> graph, Map<UUID, AbstractAction> actionMap, AbstractAction action, int index) {
		Duration fiveMins = new Duration(300000);
		
		List<AbstractAction> possibleSupportedActions = Functions.getActionsInTimeWindowAfterAction(graph, action, index, fiveMins);
		for (AbstractAction a : possibleSupportedActions) {
			if (action.supports(a)) return true;
		}
			
		return false;
	}

}
