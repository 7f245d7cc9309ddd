/*
 * Static helpers that measure a list of recorded actions, each with start and end times, and count
 * edits to a causal map by how they are supported, repeated, contradicted or effective. The window
 * helpers collect the actions just before or after a given index, and isSupported uses the earlier
 * window to ask the feedback, reading and quiz tests whether any of them backs the action. The
 * edit and link-mark counters walk the list from first to last and keep per-call lists of links
 * already added, deleted or marked, so the verdict for an action depends on everything before it.
 * calcFlounderingTime and calcPerDayCoherenceGraphs work on the same list through time gaps and
 * context switches.
 */
package org.belritia.caile.analysis.bb50;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction.Effectiveness;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkCorrectnessMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ClearCausalLinkMaybeWrongMarkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ContextSwitchAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.EditSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.LinkCorrectnessFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkMaybeWrongAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadSupportingFeedbackAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer.Grade;

public class Functions {
	/**
	 * Walks backwards from the action just before actionIndex and collects each action whose end
	 * lies less than window before the start of a. The first action outside the window stops the
	 * walk, so the result is the full set of nearby actions only when the list is in time order.
	 * An earlier action that ends after a starts gives a negative gap and is included. With
	 * actionIndex 0 the loop does not run and the list is empty.
	 */
	public static List<AbstractAction> getActionsInTimeWindowBeforeAction(List<AbstractAction> graph, AbstractAction a, int actionIndex, Duration window) {
		List<AbstractAction> actionsInTimeWindow = Lists.newArrayList();
		for (int i=actionIndex-1; i>=0; i--) {
			AbstractAction action = graph.get(i);
			Duration timeBetweenActions = new Duration(action.getEndTime(), a.getStartTime());
			if (timeBetweenActions.isShorterThan(window)) {
				actionsInTimeWindow.add(action);
			} else {
				break;
			}
		}
		// Actions were gathered newest first, and the reversed view returns them oldest first, in
		// list order.
		return Lists.reverse(actionsInTimeWindow);
	}

	/**
	 * Mirrors the method above: walks forward from actionIndex+1 and keeps each action that starts
	 * less than window after a ends, stopping at the first that does not. Results are already in
	 * list order, and for the last index the result is empty.
	 */
	public static List<AbstractAction> getActionsInTimeWindowAfterAction(List<AbstractAction> graph, AbstractAction a, int actionIndex, Duration window) {
		List<AbstractAction> actionsInTimeWindow = Lists.newArrayList();
		for (int i=actionIndex+1; i<graph.size(); i++) {
			AbstractAction action = graph.get(i);
			Duration timeBetweenActions = new Duration(a.getEndTime(), action.getStartTime());
			if (timeBetweenActions.isShorterThan(window)) {
				actionsInTimeWindow.add(action);
			} else {
				break;
			}
		}
		return actionsInTimeWindow;
	}
	
	/**
	 * Uses isInstance, so subclasses of actionType are counted as well; an empty list gives 0.
	 */
	public static int countActionsOfType(List<AbstractAction> graph, Class<? extends AbstractAction> actionType) {
		int numActions = 0;
		for (AbstractAction a: graph) {
			if (actionType.isInstance(a)) {
				numActions++;
			}
		}
		return numActions;
	}
	
	/**
	 * For ten action types the map produced by the action is returned. For any other action
	 * mapBeforeAction comes back as is, so a caller can thread a map through a list of actions by
	 * feeding each result into the next call.
	 */
	public static CausalMap getMapAfterAction(AbstractAction a, CausalMap mapBeforeAction) {
		if (AddCausalLinkAction.class.isInstance(a)) {
			return ((AddCausalLinkAction)a).getResultingMap();
		} else if (AddEntityAction.class.isInstance(a)) {
			return ((AddEntityAction)a).getResultingMap();
		} else if (ChangeCausalLinkLabelAction.class.isInstance(a)) {
			return ((ChangeCausalLinkLabelAction)a).getResultingMap();
		} else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
			return ((ChangeCausalLinkSignAction)a).getResultingMap();
		} else if (ClearCausalLinkCorrectnessMarkAction.class.isInstance(a)) {
			return ((ClearCausalLinkCorrectnessMarkAction)a).getResultingMap();
		} else if (ClearCausalLinkMaybeWrongMarkAction.class.isInstance(a)) {
			return ((ClearCausalLinkMaybeWrongMarkAction)a).getResultingMap();
		} else if (DeleteCausalLinkAction.class.isInstance(a)) {
			return ((DeleteCausalLinkAction)a).getResultingMap();
		} else if (DeleteEntityAction.class.isInstance(a)) {
			return ((DeleteEntityAction)a).getResultingMap();
		} else if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
			return ((MarkCausalLinkCorrectAction)a).getResultingMap();
		} else if (MarkCausalLinkMaybeWrongAction.class.isInstance(a)) {
			return ((MarkCausalLinkMaybeWrongAction)a).getResultingMap();
		} else {
			return mapBeforeAction;
		}
	}
	
	/**
	 * Only actions inside supportWindow before the action at graphIndex are considered, so
	 * graphIndex must be the position of action in graph. The three tests receive the same
	 * candidate list, and any one of them passing is enough.
	 */
	public static boolean isSupported(List<AbstractAction> graph, int graphIndex, AbstractAction action, Duration supportWindow, Duration minReadTime) {
		List<AbstractAction> possibleSupportingActions = getActionsInTimeWindowBeforeAction(graph, action, graphIndex, supportWindow);
		boolean feedbackSupported = supportedByFeedback(action, possibleSupportingActions);
		boolean readingSupported = supportedByViewPageAction(action, possibleSupportingActions, minReadTime);
		boolean quizSupported = supportedByQuiz(action, possibleSupportingActions);
		return (feedbackSupported || readingSupported || quizSupported);
	}
	
	/**
	 * Keeps the candidates that are edit, read or link-correctness feedback actions and leaves the
	 * decision to the action's own isSupportedBy on that set. With no feedback in the window, the
	 * set passed is empty.
	 */
	public static boolean supportedByFeedback(AbstractAction action, List<AbstractAction> possibleSupportingActions) {
		Set<AbstractAction> feedbackActions = Sets.newHashSet();
		for (AbstractAction a: possibleSupportingActions) {
			if (EditSupportingFeedbackAction.class.isInstance(a) || LinkCorrectnessFeedbackAction.class.isInstance(a) || ReadSupportingFeedbackAction.class.isInstance(a)) {
				feedbackActions.add(a);
			}
		}
		return (action.isSupportedBy(feedbackActions));
	}
	
	/**
	 * A taken quiz counts whatever its length. Viewing graded questions or a question explanation
	 * counts only when it lasted strictly more than 2000 ms, so a 2000 ms view is left out. The
	 * decision on the filtered set is again left to isSupportedBy.
	 */
	public static boolean supportedByQuiz(AbstractAction action, List<AbstractAction> possibleSupportingActions) {
		Set<AbstractAction> quizActions = Sets.newHashSet();
		for (AbstractAction a: possibleSupportingActions) {
			if (QuizTakenAction.class.isInstance(a) || ((ViewGradedQuestionsAction.class.isInstance(a) || ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) && a.getDuration().isLongerThan(new Duration(2000)))) {
				quizActions.add(a);
			}
		}
		return (action.isSupportedBy(quizActions));
	}
	
	/**
	 * Only page views lasting strictly more than 10000 ms count as reading. The summed length of
	 * the reading that backs the action must reach minSupportTime, and equal counts as enough:
	 * with pages of 12 s and 15 s backing an edit and minSupportTime of 20 s, the total of 27 s
	 * passes, while a single 12 s page fails.
	 */
	public static boolean supportedByViewPageAction(AbstractAction action, List<AbstractAction> possibleSupportingActions, Duration minSupportTime) {
		Set<AbstractAction> readingActions = Sets.newHashSet();
		for (AbstractAction a: possibleSupportingActions) {
			if (ViewPageAction.class.isInstance(a) && a.getDuration().isLongerThan(new Duration(10000))) {
				readingActions.add(a);
			}
		}
		// An entity deletion that removed more than one link must first be supported by the
		// reading set as a whole; then the time of every page that backs part of it is added up.
		if (DeleteEntityAction.class.isInstance(action) && ((DeleteEntityAction)action).getDeletedLinks().size() > 1) {
			DeleteEntityAction deleteAction = (DeleteEntityAction) action;
			if (action.isSupportedBy(readingActions)) {
				Duration supportTime = new Duration(0);
				for (AbstractAction a: readingActions) {
					if (deleteAction.isPartiallySupportedBy(a)) {
						supportTime = supportTime.plus(a.getDuration());
					}
				}
				return !supportTime.isShorterThan(minSupportTime);
			} else {
				return false;
			}
		} else {
			// Other actions add up the time of each reading action that supports them. If
			// minSupportTime is zero, this path returns true even with no reading at all, since a
			// zero total is not shorter than zero.
			Duration supportTime = new Duration(0);
			for (AbstractAction a: readingActions) {
				if (a.supports(action)) {
					supportTime = supportTime.plus(a.getDuration());
				}
			}
			return !supportTime.isShorterThan(minSupportTime);
		}
	}

	/**
	 * For each question graded CORRECT or RIGHT_SO_FAR, every link the reasoner uses to answer it
	 * from map is taken as proven correct. Results are gathered in a set, so a link used by
	 * several questions appears once.
	 */
	public static Set<CausalLink> getLinksProvenCorrect(Map<CausalQuestion, Grade> gradedQuestions, CausalMap map) {
		Set<CausalLink> linksProvenCorrect = Sets.newHashSet();
		for (CausalQuestion question: gradedQuestions.keySet()) {
			if (gradedQuestions.get(question) == Grade.CORRECT || gradedQuestions.get(question) == Grade.RIGHT_SO_FAR) {
				linksProvenCorrect.addAll(CausalReasoner.getLinksInAnswer(map, question));
			}
		}
		return linksProvenCorrect;
	}
	
	/**
	 * A question graded INCORRECT proves a link wrong only when exactly one link in its answer is
	 * neither in linksProvenCorrect nor has CORRECT link confidence. Example: an answer chain of
	 * three links with two already known correct blames the third, while with two unknown links
	 * left nothing is concluded for that question.
	 */
	public static Set<CausalLink> getLinksProvenIncorrect(Map<CausalQuestion, Grade> gradedQuestions, Set<CausalLink> linksProvenCorrect, CausalMap map) {
		Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();
		for (CausalQuestion question: gradedQuestions.keySet()) {
			if (gradedQuestions.get(question) == Grade.INCORRECT) {
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink link: CausalReasoner.getLinksInAnswer(map, question)) {
                    if (!(linksProvenCorrect.contains(link)) && link.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(link);
                    }
                }
                if (notCorrectLinksInAnswer.size() == 1) {
                    linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
                }
			}
		}

		return linksProvenIncorrect;
	}
	
	/**
	 * An edit is adding a link, changing a link's sign, deleting a link, or deleting an entity
	 * that took at least one link with it. Label changes, entity additions and marks are not
	 * counted.
	 */
	public static int countCausalMapEdits(List<AbstractAction> graph) {
		int numEdits = 0;
		for (AbstractAction a: graph) {
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				numEdits++;
			}
		}
		return numEdits;
	}
	
	/**
	 * addedLinks and deletedLinks start empty here and grow as the list is walked in order, so the
	 * same action can be a repeat in one list order and not in another.
	 */
	public static int countRepeatedCausalMapEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numEdits = 0;
		List<CausalLink> addedLinks = Lists.newArrayList(); 
		List<CausalLink> deletedLinks = Lists.newArrayList();
		for (int i=0; i<graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				if (isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime)) {
					numEdits++;
				}
			}
		}
		return numEdits;
	}
	
	/**
	 * Returns whether the edit redoes an earlier supported edit of the same kind, comparing links
	 * with hasSameSourceNameTargetNameSignAs. Only supported edits are recorded in addedLinks or
	 * deletedLinks, which the caller owns and this method updates. Example: an unsupported add of
	 * a link followed by a supported add of the same link is not a repeat and records the link,
	 * and a third add of it is a repeat. Deleting a link does not remove it from addedLinks, so
	 * adding it again after a delete still counts as a repeat.
	 */
	private static boolean isRepeatedCausalLinkEdit(List<AbstractAction> graph, int graphIndex, AbstractAction a, List<CausalLink> addedLinks, List<CausalLink> deletedLinks, Duration supportWindow, Duration minReadTime) {
		boolean repeat = false;
		if (AddCausalLinkAction.class.isInstance(a)) {
			CausalLink link = ((AddCausalLinkAction)a).getLink();
			boolean found = false;
			for (CausalLink addedLink: addedLinks) {
				if (addedLink.hasSameSourceNameTargetNameSignAs(link)) {
					found = true;
					break;
				}
			}
			if (found) {
				repeat = true;
			} else {
				if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
					addedLinks.add(link);
				}
			}
		} else if (DeleteCausalLinkAction.class.isInstance(a)) {
			CausalLink link = ((DeleteCausalLinkAction)a).getLink();
			boolean found = false;
			for (CausalLink deletedLink: deletedLinks) {
				if (deletedLink.hasSameSourceNameTargetNameSignAs(link)) {
					found = true;
					break;
				}
			}
			if (found) {
				repeat = true;
			} else {
				if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
					deletedLinks.add(link);
				}
			}
		} else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
			// A sign change is treated as adding the link with the new sign and deleting it with
			// the old sign. Both checks run, and a match in either makes the change a repeat.
			ChangeCausalLinkSignAction action = (ChangeCausalLinkSignAction)a;
			CausalLink link = action.getLink();
			CausalLink oldLink = CausalLink.builder(link).setSign(action.getOldSign()).build();
			CausalLink newLink = CausalLink.builder(link).setSign(action.getNewSign()).build();
			boolean found = false;
			for (CausalLink addedLink: addedLinks) {
				if (addedLink.hasSameSourceNameTargetNameSignAs(newLink)) {
					found = true;
					break;
				}
			}
			if (found) {
				repeat = true;
			} else {
				if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
					addedLinks.add(newLink);
				}
			}
			// Reset so that the deletion check does not inherit the outcome of the addition check
			// above.
			found = false;
			for (CausalLink deletedLink: deletedLinks) {
				if (deletedLink.hasSameSourceNameTargetNameSignAs(oldLink)) {
					found = true;
					break;
				}
			}
			if (found) {
				repeat = true;
			} else {
				if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
					deletedLinks.add(oldLink);
				}
			}
		} else if (DeleteEntityAction.class.isInstance(a)) {
			// Every link removed with the entity is checked on its own. One earlier supported
			// deletion of any of them makes the whole action a repeat, and each new link is
			// recorded only if the deletion is supported.
			for (CausalLink currentDeletedLink: ((DeleteEntityAction)a).getDeletedLinks()) {
				boolean found = false;
				for (CausalLink previouslyDeletedLink: deletedLinks) {
					if (currentDeletedLink.hasSameSourceNameTargetNameSignAs(previouslyDeletedLink)) {
						found = true;
						break;
					}
				}
				if (found) {
					repeat = true;
				} else {
					if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
						deletedLinks.add(currentDeletedLink);
					}
				}
			}
		}
		return repeat;
	}
	
	/**
	 * Counts edits, as defined in countCausalMapEdits, that have at least one contradicting action
	 * and whose effectiveness is anything other than EFFECTIVE.
	 */
	public static int countContradictedIneffectiveEdits(List<AbstractAction> graph) {
		int numEdits = 0;
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				boolean contradicted = !a.getContradictingActions().isEmpty();
				boolean effective = (a.getEffectiveness() == Effectiveness.EFFECTIVE);
				if (contradicted && !effective) {
					numEdits++;
				}
			}
		}
		return numEdits;
	}
	
	/**
	 * Each call starts with empty link histories, so its result does not depend on earlier calls.
	 * isRepeatedCausalLinkEdit runs for every edit, supported or not, because the history it
	 * builds decides repeats for the edits after it.
	 */
	public static int countSupportedNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> addedLinks = Lists.newArrayList(); 
		List<CausalLink> deletedLinks = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime);
				
				if (supported && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	public static int countSupportedEffectiveNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> addedLinks = Lists.newArrayList(); 
		List<CausalLink> deletedLinks = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean effective = (a.getEffectiveness() == Effectiveness.EFFECTIVE);
				// The repeat check runs for every edit even when support or effectiveness already
				// rule it out, so the history matches the one built in the other counters.
				boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime);
				
				if (supported && effective && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Counts edits with no support in the window that are also not repeats of an earlier supported
	 * edit.
	 */
	public static int countNoSupportNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> addedLinks = Lists.newArrayList(); 
		List<CausalLink> deletedLinks = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
					(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime);
				
				if (!supported && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	public static int countCorrectLinkMarks(List<AbstractAction> graph) {
		return countActionsOfType(graph, MarkCausalLinkCorrectAction.class);
	}
	
	/**
	 * Applies the same contradicted-and-not-effective test as countContradictedIneffectiveEdits,
	 * but only to marks that set a link as correct.
	 */
	public static int countCorrectLinkMarksIneffectiveContradicted(List<AbstractAction> graph) {
		int numActions = 0;
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
				boolean contradicted = !a.getContradictingActions().isEmpty();
				boolean effective = (a.getEffectiveness() == Effectiveness.EFFECTIVE);
				if (contradicted && !effective) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Counts correct-marks on a link that was already marked correct earlier with support; the
	 * marked-link history is local to this call.
	 */
	public static int countCorrectLinkMarksRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
				if (isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime)) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Works like isRepeatedCausalLinkEdit with a single list: a mark matching an earlier recorded
	 * link is a repeat, and a new link is recorded only if the mark is supported. Actions of other
	 * types return false and leave the list unchanged.
	 */
	private static boolean isRepeatedCorrectLinkAnnotation(List<AbstractAction> graph, AbstractAction a, int graphIndex, List<CausalLink> linksMarkedCorrect, Duration supportWindow, Duration minReadTime) {
		boolean repeat = false;
		if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
			CausalLink link = ((MarkCausalLinkCorrectAction)a).getLink();
			boolean found = false;
			for (CausalLink markedLink : linksMarkedCorrect) {
				if (markedLink.hasSameSourceNameTargetNameSignAs(link)) {
					found = true;
					break;
				}
			}
			if (found) {
				repeat = true;
			} else {
				if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
					linksMarkedCorrect.add(link);
				}
			}
		}
		return repeat;
	}
	
	/**
	 * Counts correct-marks that have no support and do not repeat an earlier supported mark.
	 */
	public static int countCorrectLinkMarksNoSupportNonRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
				
				if (!supported && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Counts correct-marks that are supported, rated EFFECTIVE and not repeats. The repeat check
	 * runs even when the other tests fail, so the history keeps every supported mark.
	 */
	public static int countCorrectLinkMarksSupportedNonRepeatEffective(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
				boolean effective = (a.getEffectiveness() == Effectiveness.EFFECTIVE);
				if (supported && effective && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Counts correct-marks that are supported and not repeats, whatever their effectiveness.
	 */
	public static int countCorrectLinkMarksSupportedNonRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
		int numActions = 0;
		List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
		for (int i = 0; i < graph.size(); i++) {
			AbstractAction a = graph.get(i);
			if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
				boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
				boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
				if (supported && !repeat) {
					numActions++;
				}
			}
		}
		return numActions;
	}
	
	/**
	 * Adds up stretches of time spent in the default context without a productive action. A
	 * stretch opens at the first action's start and closes when a productive action starts: a
	 * page, graded-question or explanation view lasting more than 30 s, an edit as defined in
	 * countCausalMapEdits, or setting or clearing a link mark. A stretch counts only if it is at
	 * least minFlounderingTime long, and the next one opens at that action's end. Example: a
	 * stretch opening at t=0 and closed by an edit at t=180 s adds 180 s when the minimum is 120 s
	 * and nothing when it is 200 s. The list must be non-empty, since its first element is read
	 * without a guard.
	 */
	public static Duration calcFlounderingTime(List<AbstractAction> graph, Duration minFlounderingTime) {
		Duration duration = new Duration(0);
		Duration thirtySec = new Duration(30000);
		
		DateTime flounderingPeriodStartTime = graph.get(0).getStartTime();
		DateTime lastActionEndTime = graph.get(0).getEndTime();
		String currentContext = AppContext.DEFAULT_NAME;
		for (int i=1; i<graph.size(); i++) {
			AbstractAction a = graph.get(i);
			
			// Actions that start before the current stretch opened cannot close it again. The
			// app-start and context-switch handling below runs regardless of this test.
			if (!a.getStartTime().isBefore(flounderingPeriodStartTime)) {
				if (currentContext.equals(AppContext.DEFAULT_NAME)) {
					// Views of 30 s or less leave the stretch open.
					if (ViewPageAction.class.isInstance(a) || ViewGradedQuestionsAction.class.isInstance(a) || ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
						if (a.getDuration().isLongerThan(thirtySec)) {
							Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
							if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
								duration = duration.plus(flounderingDuration);
							}
							flounderingPeriodStartTime = a.getEndTime();
						}
					} else if (AddCausalLinkAction.class.isInstance(a) || ChangeCausalLinkSignAction.class.isInstance(a) || DeleteCausalLinkAction.class.isInstance(a) ||
						(DeleteEntityAction.class.isInstance(a) && ((DeleteEntityAction)a).getDeletedLinks().size() > 0)) {
						Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
						if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
							duration = duration.plus(flounderingDuration);
						}
						flounderingPeriodStartTime = a.getEndTime();
					} else if (ClearCausalLinkCorrectnessMarkAction.class.isInstance(a) || ClearCausalLinkMaybeWrongMarkAction.class.isInstance(a) || MarkCausalLinkCorrectAction.class.isInstance(a) || MarkCausalLinkMaybeWrongAction.class.isInstance(a)) {
						Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
						if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
							duration = duration.plus(flounderingDuration);
						}
						flounderingPeriodStartTime = a.getEndTime();
					}
				}
			}
			// A restart of the app closes the stretch at the end of the action before it, so time
			// while the app was not running is not counted. That stretch is added only in the
			// default context, and a new one opens once the app has started.
			if (AppStartedAction.class.isInstance(a)) {
				Duration flounderingDuration = new Duration(flounderingPeriodStartTime, lastActionEndTime);
				if (currentContext.equals(AppContext.DEFAULT_NAME)) {
					if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
						duration = duration.plus(flounderingDuration);
					}
				}
				flounderingPeriodStartTime = a.getEndTime();
			} else if (ContextSwitchAction.class.isInstance(a)) {
				currentContext = ((ContextSwitchAction)a).getNewAppContext().getName();
				if (((ContextSwitchAction)a).getOldAppContext().getName().equals(AppContext.DEFAULT_NAME)) {
					Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
					if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
						duration = duration.plus(flounderingDuration);
					}
				}
				flounderingPeriodStartTime = a.getEndTime();
			}
			// Tracked for the app-start case above, which needs the end of the action before the
			// restart.
			lastActionEndTime = a.getEndTime();
		}
		return duration;
	}
	
	/**
	 * Splits the list into consecutive sessions at long idle gaps. Each gap is measured from the
	 * previous action's end to the next action's start, and a gap of exactly one hour keeps the
	 * actions together. Splitting goes by idle time rather than by calendar day, so a session
	 * running past midnight stays in one list. Each action lands in exactly one sublist, in its
	 * original order. The input must be non-empty, since its first element is read without a
	 * guard.
	 */
	public static List<List<AbstractAction>> calcPerDayCoherenceGraphs(List<AbstractAction> coherenceGraph) {
		List<List<AbstractAction>> perDayCoherenceGraphs = Lists.newArrayList();
		List<AbstractAction> currentGraph = Lists.newArrayList();
		currentGraph.add(coherenceGraph.get(0));
		// The end time is used, so a long-running action does not itself open a false gap before
		// the next one.
		DateTime lastActionTime = coherenceGraph.get(0).getEndTime();
		for (int i=1; i<coherenceGraph.size(); i++) {
			AbstractAction action = coherenceGraph.get(i);
			Duration timeBetweenActions = new Duration(lastActionTime, action.getStartTime());
			// a gap of more than one hour starts a new graph
			if (timeBetweenActions.isLongerThan(new Duration(3600000))) {
				if (!currentGraph.isEmpty()) {
					perDayCoherenceGraphs.add(currentGraph);
					currentGraph = Lists.newArrayList();
				}
			}
			currentGraph.add(action);
			lastActionTime = action.getEndTime();
		}
		if (!currentGraph.isEmpty()) {
			perDayCoherenceGraphs.add(currentGraph);
		}
		return perDayCoherenceGraphs;
	}
}
