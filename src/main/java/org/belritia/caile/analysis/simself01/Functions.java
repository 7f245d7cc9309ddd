package org.belritia.caile.analysis.simself01;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.analysis.simself01.coherence.models.AbstractAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddCausalEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.AddCausalLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.AppStartedAction;
import org.belritia.caile.analysis.simself01.coherence.models.CausalQuizTakenAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeCausalLinkLabelAction;
import org.belritia.caile.analysis.simself01.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearCausalLinkCorrectnessMarkAction;
import org.belritia.caile.analysis.simself01.coherence.models.ClearCausalLinkMaybeWrongMarkAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteCausalEntityAction;
import org.belritia.caile.analysis.simself01.coherence.models.DeleteCausalLinkAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.caile.analysis.simself01.coherence.models.MarkCausalLinkMaybeWrongAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewCausalQuizQuestionExplanationAction;
import org.belritia.caile.analysis.simself01.coherence.models.ViewPageAction;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;

/**
 * Static helpers over a coherence graph: a list of actions in time order, which the window helpers
 * and the floundering time depend on.
 */
public class Functions {

    // helper method to get the actions in a given duration window before a given action in an action graph
    public static List<AbstractAction> getActionsInTimeWindowBeforeAction(
            List<AbstractAction> graph, AbstractAction a, int actionIndex, Duration timeWindow) {
        List<AbstractAction> actionsInTimeWindow = Lists.newArrayList();
        // Walks backwards and stops at the first action whose gap is not shorter than the window,
        // so the graph must be in time order. The gap runs from that action's end to a's start.
        // Example: window 60 s, earlier action ends 10:00:05, a starts 10:00:50, gap 45 s, so it
        // is included; a gap of exactly 60 s stops the scan. Overlapping actions give a negative
        // gap and are included.
        for (int i = actionIndex - 1; i >= 0; --i) {
            AbstractAction action = graph.get(i);
            Duration timeBetweenActions = new Duration(action.getEndTime(), a.getStartTime());
            if (!timeBetweenActions.isShorterThan(timeWindow)) {
                break;
            }
            actionsInTimeWindow.add(action);
        }
        // Actions were collected newest first; reversing returns them in graph order.
        return Lists.reverse(actionsInTimeWindow);
    }

    public static List<AbstractAction> getActionsInTimeWindowAfterAction(
            List<AbstractAction> graph, AbstractAction a, int actionIndex, Duration timeWindow) {
        List<AbstractAction> actionsInTimeWindow = Lists.newArrayList();
        // Mirrors the backward helper: the gap runs from a's end to the later action's start, and
        // the first gap of at least timeWindow ends the scan.
        for (int i = actionIndex + 1; i < graph.size(); ++i) {
            AbstractAction action = graph.get(i);
            Duration timeBetweenActions = new Duration(a.getEndTime(), action.getStartTime());
            if (!timeBetweenActions.isShorterThan(timeWindow)) {
                break;
            }
            actionsInTimeWindow.add(action);
        }
        return actionsInTimeWindow;
    }

    // helper method to count actions of a given type
    public static int countActionsOfType(List<AbstractAction> graph, Class<? extends AbstractAction> actionType) {
        int numActions = 0;
        for (AbstractAction a : graph) {
            // isInstance also matches subclasses of actionType.
            if (actionType.isInstance(a)) { ++numActions; }
        }
        return numActions;
    }

    // get the causal map after an action is taken
    public static CausalMap getMapAfterAction(AbstractAction a, CausalMap mapBeforeAction) {
        // if the action is an add link action
        if (AddCausalLinkAction.class.isInstance(a)) { return ((AddCausalLinkAction)a).getResultingMap(); }
            // if the action is an add entity action
        else if (AddCausalEntityAction.class.isInstance(a)) { return ((AddCausalEntityAction)a).getResultingMap(); }
            // if the action is an change causal link label action
        else if (ChangeCausalLinkLabelAction.class.isInstance(a)) { return ((ChangeCausalLinkLabelAction)a).getResultingMap(); }
            // if the action is an change causal link sign action
        else if (ChangeCausalLinkSignAction.class.isInstance(a)) { return ((ChangeCausalLinkSignAction)a).getResultingMap(); }
            // if the action is a clear causal link correctness mark action
        else if (ClearCausalLinkCorrectnessMarkAction.class.isInstance(a)) { return ((ClearCausalLinkCorrectnessMarkAction)a).getResultingMap(); }
            // if the action is a clear causal link maybe wrong mark action
        else if (ClearCausalLinkMaybeWrongMarkAction.class.isInstance(a)) { return ((ClearCausalLinkMaybeWrongMarkAction)a).getResultingMap(); }
            // if the action is a delete causal link action
        else if (DeleteCausalLinkAction.class.isInstance(a)) { return ((DeleteCausalLinkAction)a).getResultingMap(); }
            // if the action is a delete causal entity action
        else if (DeleteCausalEntityAction.class.isInstance(a)) { return ((DeleteCausalEntityAction)a).getResultingMap(); }
            // if the action is a mark causal link correct action
        else if (MarkCausalLinkCorrectAction.class.isInstance(a)) { return ((MarkCausalLinkCorrectAction)a).getResultingMap(); }
            // if the action is a mark causal link maybe wrong action
        else if (MarkCausalLinkMaybeWrongAction.class.isInstance(a)) { return ((MarkCausalLinkMaybeWrongAction)a).getResultingMap(); }
        else { return mapBeforeAction; }
    }

    /**
     * Returns the actions within supportWindow after action that are themselves supported; action
     * may be only one of the readings behind them.
     */
    public static List<AbstractAction> getActionsSupportedBy(
            List<AbstractAction> graph, Map<UUID, Integer> actionListPositions,
            AbstractAction action, Duration supportWindow, Duration minReadTime) {
        // get all the actions that occur within the support window immediately after the action
        List<AbstractAction> possibleSupportedActions = getActionsInTimeWindowAfterAction(graph, action,
                actionListPositions.get(action.getId()), supportWindow);
        List<AbstractAction> supportedActions = Lists.newArrayList();
        for (AbstractAction a : possibleSupportedActions) {
            // Each candidate is judged by its own backward window, which holds action and anything
            // else before the candidate, not action alone.
            if (isSupported(graph, actionListPositions.get(a.getId()), a, supportWindow, minReadTime)) {
                supportedActions.add(a);
            }
        }
        return supportedActions;
    }

    /**
     * Supported by long page views or by quiz activity before the action; graphIndex must be the
     * action's position in graph.
     */
    public static boolean isSupported(List<AbstractAction> graph, int graphIndex, AbstractAction action,
                                      Duration supportWindow, Duration minReadTime) {
        // get all the actions that occur within the support window immediately before the action
        List<AbstractAction> possibleSupportingActions = getActionsInTimeWindowBeforeAction(graph, action, graphIndex, supportWindow);

        boolean readingSupported = supportedByViewPageAction(action, possibleSupportingActions, minReadTime);

        boolean quizSupported = supportedByQuiz(action, possibleSupportingActions);

        // action is supported if at least one support predicate is satisfied
        return (readingSupported || quizSupported);
    }

    // returns true if a quiz taking action, or a quiz or question explanation viewing longer than 2 seconds,
    // occurs within the support window and supports 'action'
    public static boolean supportedByQuiz(AbstractAction action, List<AbstractAction> possibleSupportingActions) {
        Set<AbstractAction> quizActions = Sets.newHashSet();
        for (AbstractAction a : possibleSupportingActions) {
            // && binds tighter than ||, so a CausalQuizTakenAction counts whatever its length.
            // Quiz and explanation views must last strictly more than 2000 ms; exactly 2 s does
            // not count.
            if (CausalQuizTakenAction.class.isInstance(a)
                    || (ViewCausalQuizAction.class.isInstance(a) || ViewCausalQuizQuestionExplanationAction.class.isInstance(a))
                    && a.getDuration().isLongerThan(new Duration(2000))) {
                quizActions.add(a);
            }
        }
        return action.isSupportedBy(quizActions);
    }

    // returns true if a sufficiently long ViewPageAction occurs within the support window and directly contributes to the action
    public static boolean supportedByViewPageAction(AbstractAction action, List<AbstractAction> possibleSupportingActions,
                                                    Duration minSupportTime) {
        // get page viewing actions that were more than 10 seconds long
        Set<AbstractAction> readingActions = Sets.newHashSet();
        for (AbstractAction a : possibleSupportingActions) {
            // Strictly longer than 10 s; a view of exactly 10000 ms is ignored even if
            // minSupportTime is lower.
            if (ViewPageAction.class.isInstance(a) && a.getDuration().isLongerThan(new Duration(10000))) {
                readingActions.add(a);
            }
        }
        // if an entity delete removed several links, we need to look at reading that contributes to the ENTIRE action
        if (DeleteCausalEntityAction.class.isInstance(action) && ((DeleteCausalEntityAction) action).getDeletedLinks().size() > 1) {
            DeleteCausalEntityAction deleteAction = (DeleteCausalEntityAction) action;
            // first check that all the links are supported
            if (!action.isSupportedBy(readingActions)) { return false; }
            // then check that there is at least minSupportTime in supporting actions
            Duration supportTime = new Duration(0);
            for (AbstractAction a : readingActions) {
                if (deleteAction.isPartiallySupportedBy(a)) {
                    supportTime = supportTime.plus(a.getDuration());
                }
            }
            // Reaching minSupportTime exactly is enough. Example: views of 12 s and 20 s with
            // minSupportTime 30 s sum to 32 s and pass; a single 25 s view fails.
            return !supportTime.isShorterThan(minSupportTime);
        }
        // we could be looking at an action which contains multiple other actions
        // so we have to sum the support times for all the contributing actions
        else {
            Duration supportTime = new Duration(0);
            for (AbstractAction a : readingActions) {
                if (a.supports(action)) { supportTime = supportTime.plus(a.getDuration()); }
            }
            // Same threshold rule. With no qualifying view the sum stays 0, so this is true only
            // when minSupportTime is zero or less.
            return !supportTime.isShorterThan(minSupportTime);
        }
    }

    public static Set<CausalLink> getLinksProvenCorrect(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions, CausalMap map) {

        // calculate the set of links we believe the student has proven correct based on the quiz questions they got right (or are right so far on)
        Set<CausalLink> linksProvenCorrect = Sets.newHashSet();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            // RIGHT_SO_FAR is treated like CORRECT. Links from all such questions are unioned, so
            // one correct answer is enough to prove a link.
            if (gradedQuestions.get(question) == GradedAnswer.Grade.CORRECT
                    || gradedQuestions.get(question) == GradedAnswer.Grade.RIGHT_SO_FAR) {
                linksProvenCorrect.addAll(CausalReasoner.getLinksInAnswer(map, question));
            }
        }
        return linksProvenCorrect;
    }

    public static Set<CausalLink> getLinksProvenIncorrect(
            Map<CausalQuestion, GradedAnswer.Grade> gradedQuestions,
            Set<CausalLink> linksProvenCorrect, CausalMap map) {

        // calculate the set of links we believe the student has proven incorrect based on the quiz questions they got wrong
        // where only one link in the answer is not known to be correct
        Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();
        for (CausalQuestion question : gradedQuestions.keySet()) {
            if (gradedQuestions.get(question) == GradedAnswer.Grade.INCORRECT) {
                List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
                for (CausalLink link : CausalReasoner.getLinksInAnswer(map, question)) {
                    // A link counts as known correct either through a correctly answered question
                    // or through its own CORRECT confidence.
                    if (!linksProvenCorrect.contains(link) && link.getLinkConfidence() != LinkConfidence.CORRECT) {
                        notCorrectLinksInAnswer.add(link);
                    }
                }
                // if there's only one link in the answer whose correctness isn't known, add it to the proven incorrect set
                if (notCorrectLinksInAnswer.size() == 1) {
                    linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
                }
            }
        }
        return linksProvenIncorrect;
    }

    // counts the number of map editings actions in an action graph
    public static int countCausalMapEdits(List<AbstractAction> graph) {
        int numEdits = 0;
        for (AbstractAction a : graph) {
            // && binds tighter than ||, so the size check applies only to
            // DeleteCausalEntityAction; entity deletes that removed no link are not edits. Label
            // changes, entity adds and marks are not counted.
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a)
                    && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) { ++numEdits; }
        }
        return numEdits;
    }

    // counts the number of repeated map editings actions in an action graph
    public static int countRepeatedCausalMapEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numEdits = 0;
        // list of added/deleted links to keep track of repeats
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) {
                if (isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime)) {
                    ++numEdits;
                }
            }
        }
        return numEdits;
    }

    // returns true if the edit repeats an earlier supported add/delete of the same link, else false
    private static boolean isRepeatedCausalLinkEdit(List<AbstractAction> graph, int graphIndex, AbstractAction a,
                                                    List<CausalLink> addedLinks, List<CausalLink> deletedLinks,
                                                    Duration supportWindow, Duration minReadTime) {
        // Mutates addedLinks and deletedLinks. A link is recorded only when its edit is not a
        // repeat and the action is supported, so an unsupported edit never makes a later one a
        // repeat. Links match on source name, target name and sign. Call this once per action, in
        // graph order: a second call on a supported action would find the link it just recorded
        // and report a repeat.
        boolean repeat = false;
        // if the action is an add link
        if (AddCausalLinkAction.class.isInstance(a)) {
            CausalLink link = ((AddCausalLinkAction)a).getLink();
            // if we've already added a link from the source to target with same sign, we consider this a repeat
            // (even if they maybe it was an intentional repeat and they've since deleted it)
            boolean found = false;
            for (CausalLink addedLink : addedLinks) {
                if (addedLink.hasSameSourceNameTargetNameSignAs(link)) { found = true; break; }
            }
            if (found) { return true; }
            // check support before we add link
            if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                addedLinks.add(link);
            }
        }
        // else if the action is a delete link
        else if (DeleteCausalLinkAction.class.isInstance(a)) {
            CausalLink link = ((DeleteCausalLinkAction)a).getLink();
            // if we've already deleted a link from the source to target with same sign, we consider this a repeat
            // (even if they maybe it was an intentional repeat and they've since re-added it)
            boolean found = false;
            for (CausalLink deletedLink : deletedLinks) {
                if (deletedLink.hasSameSourceNameTargetNameSignAs(link)) { found = true; break; }
            }
            if (found) { return true; }
            // check support before we add deleted link
            if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                deletedLinks.add(link);
            }
        }
        // else if an action is a change sign action, it counts as an add and a delete action, emulate a code structure in that way
        else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
            ChangeCausalLinkSignAction action = (ChangeCausalLinkSignAction) a;
            CausalLink link = action.getLink();
            // Both copies get their sign set explicitly, so they hold the old and new sign
            // whatever sign getLink returns.
            CausalLink oldLink = CausalLink.builder(link).setSign(action.getOldSign()).build();
            CausalLink newLink = CausalLink.builder(link).setSign(action.getNewSign()).build();

            // check the new link repeat
            boolean found = false;
            for (CausalLink addedLink : addedLinks) {
                if (addedLink.hasSameSourceNameTargetNameSignAs(newLink)) { found = true; break; }
            }
            if (found) { repeat = true; }
            else if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                addedLinks.add(newLink);
            }
            // check the old link delete
            found = false;
            for (CausalLink deletedLink : deletedLinks) {
                if (deletedLink.hasSameSourceNameTargetNameSignAs(oldLink)) { found = true; break; }
            }
            // Returning here skips recording oldLink. A repeated new sign at the check above does
            // not return, so the old-sign delete is still checked and recorded. A sign change thus
            // counts as both an add of the new sign and a delete of the old one.
            if (found) { return true; }
            // check support before we add deleted link
            if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                deletedLinks.add(oldLink);
            }
        }
        // an entity delete implicitly counts as a delete link for all the deleted links
        else if (DeleteCausalEntityAction.class.isInstance(a)) {
            // The loop does not stop at the first repeat. Every deleted link is checked, and each
            // non-repeated one is recorded if the action is supported. Because deletedLinks grows
            // inside this loop, two deleted links with the same source name, target name and sign
            // make a supported action a repeat.
            for (CausalLink currentDeletedLink : ((DeleteCausalEntityAction)a).getDeletedLinks()) {
                boolean found = false;
                for (CausalLink previouslyDeletedLink : deletedLinks) {
                    if (currentDeletedLink.hasSameSourceNameTargetNameSignAs(previouslyDeletedLink)) { found = true; break; }
                }
                if (found) {
                    repeat = true;
                }
                // check support before we add deleted link
                else if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                    deletedLinks.add(currentDeletedLink);
                }
            }
        }
        return repeat;
    }

    // counts the number of ineffective, contradicted map editings actions in an action graph
    public static int countContradictedIneffectiveEdits(List<AbstractAction> graph) {
        // Counts edits with at least one contradicting action whose effectiveness is anything but
        // EFFECTIVE, null included.
        int numEdits = 0;
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) {
                // check to see if the action was contradicted
                boolean contradicted = !a.getContradictingActions().isEmpty();
                // check to see if the action was ever effective (Note: uses not-strictly-effective definition)
                boolean effective = a.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE;
                // the action is counted if it was never effective and it was contradicted at least once
                if (contradicted && !effective) {
                    ++numEdits;
                }
            }
        }
        return numEdits;
    }

    // counts the number of supported, non-repeated map editings actions in an action graph
    public static int countSupportedNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of added/deleted links to keep track to make sure we don't count repeats
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        // Each counter keeps its own addedLinks and deletedLinks, so repeat detection starts fresh
        // for every count. The lists are only right if every edit passes through
        // isRepeatedCausalLinkEdit once, in order.
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) {
                // check to see if the action was supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime);
                // the action is counted if it was supported and not a repeat
                if (supported && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of supported, effective, non-repeated map editings actions in an action graph
    // notice that strictly effective = supported and effective
    public static int countSupportedEffectiveNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of added/deleted links to keep track to make sure we don't count repeats
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) {
                // check to see if the action was supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action was ever effective (Note: uses not-strictly-effective definition)
                boolean effective = a.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE;
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks,supportWindow, minReadTime);
                // the action is counted if it was supported, effective, and not a repeat
                if (supported && effective && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of unsupported, non-repeated map editings actions in an action graph
    public static int countNoSupportNoRepeatEdits(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of added/deleted links to keep track to make sure we don't count repeats
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)
                    || ChangeCausalLinkSignAction.class.isInstance(a)
                    || DeleteCausalLinkAction.class.isInstance(a)
                    || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                    ) {
                // check to see if the action was NOT supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCausalLinkEdit(graph, i, a, addedLinks, deletedLinks, supportWindow, minReadTime);
                // the action is counted if it was NOT supported and not a repeat
                if (!supported && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of mark link correct editings actions in an action graph
    public static int countCorrectLinkMarks(List<AbstractAction> graph) {
        return countActionsOfType(graph, MarkCausalLinkCorrectAction.class);
    }

    // counts correct link mark actions that are "ineffective" and contradicted
    public static int countCorrectLinkMarksIneffectiveContradicted(List<AbstractAction> graph) {
        int numActions = 0;
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // check to see if the action was contradicted
                boolean contradicted = !a.getContradictingActions().isEmpty();
                // check to see if the action was ever effective (Note: uses not-strictly-effective definition)
                boolean effective = a.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE;
                // the action is counted if it was never effective and it was contradicted at least once
                if (contradicted && !effective) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of repeated mark link correct editings actions in an action graph
    public static int countCorrectLinkMarksRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of links marked correct to keep track of repeats
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
                // the action is counted if it was a repeat
                if (repeat) {
                    // Unlike the other counters, this one counts the repeats themselves.
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // returns true if repeat else false
    private static boolean isRepeatedCorrectLinkAnnotation(List<AbstractAction> graph, AbstractAction a, int graphIndex,
                                                           List<CausalLink> linksMarkedCorrect, Duration supportWindow, Duration minReadTime) {
        // Only MarkCausalLinkCorrectAction is handled; any other action returns false and leaves
        // the list alone. Only supported, non-repeated marks are recorded, matched on source name,
        // target name and sign, so call this once per action in graph order.
        boolean repeat = false;
        // if the action is a mark link correct
        if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
            CausalLink link = ((MarkCausalLinkCorrectAction)a).getLink();
            // if we've already marked a link from the source to target with same sign as correct, we consider this a repeat
            boolean found = false;
            for (CausalLink markedLink : linksMarkedCorrect) {
                if (markedLink.hasSameSourceNameTargetNameSignAs(link)) { found = true; break; }
            }
            if (found) { return true; }
            // check support before we add link
            if (isSupported(graph, graphIndex, a, supportWindow, minReadTime)) {
                linksMarkedCorrect.add(link);
            }
        }
        return repeat;
    }

    // counts the number of unsupported, non-repeated link annotation actions in an action graph
    public static int countCorrectLinkMarksNoSupportNonRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of links marked correct to keep track to make sure we don't count repeats
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // check to see if the action was NOT supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
                // the action is counted if it was NOT supported and not a repeat
                if (!supported && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of supported, effective, non-repeated link annotation actions in an action graph
    public static int countCorrectLinkMarksSupportedNonRepeatEffective(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of links marked correct to keep track to make sure we don't count repeats
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // check to see if the action was supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
                // check to see if the action was ever effective (Note: uses not-strictly-effective definition)
                boolean effective = a.getEffectiveness() == AbstractAction.Effectiveness.EFFECTIVE;
                // the action is counted if it was supported and is effective and not a repeat
                if (supported && effective && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    // counts the number of supported, non-repeated link annotation actions in an action graph
    public static int countCorrectLinkMarksSupportedNonRepeat(List<AbstractAction> graph, Duration supportWindow, Duration minReadTime) {
        int numActions = 0;
        // list of links marked correct to keep track to make sure we don't count repeats
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList();
        for (int i = 0; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            if (MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // check to see if the action was supported
                boolean supported = isSupported(graph, i, a, supportWindow, minReadTime);
                // check to see if the action is a repeat
                boolean repeat = isRepeatedCorrectLinkAnnotation(graph, a, i, linksMarkedCorrect, supportWindow, minReadTime);
                // the action is counted if it was supported and not a repeat
                if (supported && !repeat) {
                    ++numActions;
                }
            }
        }
        return numActions;
    }

    /**
     * Sums the stretches between edits, link marks, long views or restarts that last at least
     * minFlounderingTime.
     */
    public static Duration calcFlounderingTime(List<AbstractAction> graph, Duration minFlounderingTime) {
        Duration duration = new Duration(0);
        Duration thirtySec = new Duration(30000);
        // An empty graph throws here. The period starts at the first action's start, and that
        // action never ends it, even if it is an edit.
        DateTime flounderingPeriodStartTime = graph.get(0).getStartTime();
        DateTime lastActionEndTime = graph.get(0).getEndTime();
        // stores the current active context, e.g. other apps that can run alongside SimSelf
        String currentContext = AppContext.DEFAULT_NAME;

        for (int i = 1; i < graph.size(); ++i) {
            AbstractAction a = graph.get(i);
            // if the student is not still in a previous context
            // and the action does not start before the current floundering period
            if (!a.getStartTime().isBefore(flounderingPeriodStartTime) && currentContext.equals(AppContext.DEFAULT_NAME)) {
                // if NOT link marking or editing, only continue floundering if the action takes more than 30 seconds
                // need to check that we're in SimSelf just because we don't know what happened elsewhere
                if (ViewPageAction.class.isInstance(a) || ViewCausalQuizAction.class.isInstance(a)
                        || ViewCausalQuizQuestionExplanationAction.class.isInstance(a)) {
                    // Views of 30 s or less do not end the period, so short reading counts as
                    // floundering; exactly 30000 ms is not longer.
                    if (a.getDuration().isLongerThan(thirtySec)) {
                        // learner not floundering during action due to reading
                        Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
                        // Gaps shorter than minFlounderingTime are dropped, but the period still
                        // restarts at this action's end. Example: period starts 10:00:00, edit
                        // starts 10:03:00, minimum 2 min, so 3 min are added; an edit at 10:01:00
                        // adds nothing.
                        if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
                            duration = duration.plus(flounderingDuration);
                        }
                        flounderingPeriodStartTime = a.getEndTime();
                    }
                }
                // if the student has performed an edit, add the flounder time and reset the flounder start
                else if (AddCausalLinkAction.class.isInstance(a)
                        || ChangeCausalLinkSignAction.class.isInstance(a)
                        || DeleteCausalLinkAction.class.isInstance(a)
                        || DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0
                        ) {
                    Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
                    if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
                        duration = duration.plus(flounderingDuration);
                    }
                    flounderingPeriodStartTime = a.getEndTime();
                }
                // else if the student has performed a (link) mark action, add the flounder time and reset the flounder start
                else if (ClearCausalLinkCorrectnessMarkAction.class.isInstance(a)
                        || ClearCausalLinkMaybeWrongMarkAction.class.isInstance(a)
                        || MarkCausalLinkCorrectAction.class.isInstance(a)
                        || MarkCausalLinkMaybeWrongAction.class.isInstance(a)) {
                    Duration flounderingDuration = new Duration(flounderingPeriodStartTime, a.getStartTime());
                    if (!flounderingDuration.isShorterThan(minFlounderingTime)) {
                        duration = duration.plus(flounderingDuration);
                    }
                    flounderingPeriodStartTime = a.getEndTime();
                }
            }
            // if we've reentered SimSelf, add the flounder time and reset the flounder start
            if (AppStartedAction.class.isInstance(a)) {
                // Ends the period at the previous action's end rather than at this start, so the
                // time before the restart is excluded. This check runs even for actions skipped
                // above.
                Duration flounderingDuration = new Duration(flounderingPeriodStartTime, lastActionEndTime);
                if (currentContext.equals(AppContext.DEFAULT_NAME) && !flounderingDuration.isShorterThan(minFlounderingTime)) {
                    duration = duration.plus(flounderingDuration);
                }
                flounderingPeriodStartTime = a.getEndTime();
            }
            // Updated for every action, skipped or not, so the restart check always uses the
            // action just before it.
            lastActionEndTime = a.getEndTime();
        }
        return duration;
    }

    // split the actions into sessions separated by more than an hour without activity
    public static List<List<AbstractAction>> calcPerDayCoherenceGraphs(List<AbstractAction> coherenceGraph) {
        // list of coherence graphs, one per session
        List<List<AbstractAction>> perDayCoherenceGraphs = Lists.newArrayList();
        List<AbstractAction> currentGraph = Lists.newArrayList();
        // An empty list throws here, and every session holds at least one action.
        currentGraph.add(coherenceGraph.get(0));
        DateTime lastActionTime = coherenceGraph.get(0).getEndTime();
        for(int i=1; i<coherenceGraph.size(); i++) {
            AbstractAction action = coherenceGraph.get(i);
            Duration timeBetweenActions = new Duration(lastActionTime, action.getStartTime());
            // The gap runs from the previous action's end, and only a gap strictly over an hour
            // splits. Example: end 10:00:00, next start 11:00:00 stays in the session; 11:00:01
            // begins a new one.
            if(timeBetweenActions.isLongerThan(new Duration(3600000))) { // 3600000 milliseconds is 1 hour so more than 1 hr since last action
                if (!currentGraph.isEmpty()) {
                    perDayCoherenceGraphs.add(currentGraph);
                    currentGraph = Lists.newArrayList();
                }
            }
            currentGraph.add(action);
            lastActionTime = action.getEndTime();
        }
        // add the last coherence graph to the perDayCoherenceGraphs
        if (!currentGraph.isEmpty()) {
            perDayCoherenceGraphs.add(currentGraph);
        }
        return perDayCoherenceGraphs;
    }

    // helper method checks whether an action edits or marks a link of the causal map
    public static boolean isLinkEditAction(AbstractAction a) {
        // Unlike the edit counters, this includes MarkCausalLinkCorrectAction. Other mark and
        // clear actions are excluded, and entity deletes count only when they removed a link.
        return  AddCausalLinkAction.class.isInstance(a) ||
                ChangeCausalLinkSignAction.class.isInstance(a) ||
                DeleteCausalLinkAction.class.isInstance(a) ||
                DeleteCausalEntityAction.class.isInstance(a) && ((DeleteCausalEntityAction) a).getDeletedLinks().size() > 0 ||
                MarkCausalLinkCorrectAction.class.isInstance(a);
    }

}
