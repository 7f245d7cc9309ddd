/*
 * Counts, per student and unit, how many causal-map edits in a logged action sequence are backed
 * by graded quiz results or graded-question explanations viewed shortly before, and writes one CSV
 * row of twelve counts per subject. main loads each unit and subject through DataManager, whose
 * shared coherenceGraph field holds the current action list, and passes that list to twelve
 * independent counters. Each counter replays the list in order, keeps its own lists of
 * already-seen links so repeated edits count once, and fetches the actions in a five-minute window
 * before each effective edit. Quiz counters test grades in ViewGradedQuestionsAction entries
 * through the helpers at the bottom; explanation counters group explanation views by quiz and let
 * the edit action judge support.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction.Effectiveness;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractCausalLinkEditAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer.Grade;

/**
 * All members are static, so the whole analysis runs from main without an instance; the counters
 * share no state except the two Duration fields below.
 */
public class CalculateQuizSkillUse {
    
    /**
     * Window passed to Functions.isSupported when deciding whether an edit enters a counter's
     * repeat-tracking lists: 1000 * 60 * 5 = 300000 ms. The lookups that feed the counts build
     * their own five-minute Duration literal instead, so changing this field alone leaves those
     * windows unchanged. The field is public, static and not final, so assigning it before main's
     * loop changes every counter at once.
     */
    public static Duration supportWindow = new Duration(1000 * 60 * 5); //5 minutes
    /**
     * Minimum read time, 1000 * 10 = 10000 ms, used only as the last argument to
     * Functions.isSupported; it is separate from the two-second quiz-view threshold written into
     * the link-proven helpers near the end.
     */
    public static Duration minReadTime = new Duration(1000 * 10); //10 seconds
    
    /**
     * Command-line arguments are ignored. Each unit returned for the two prefixes gets its own
     * CSV, and the order in which the twelve counters are appended to a row must match the header
     * order: two identifier columns, six quiz counts, then six explanation counts.
     */
    public static void main(String[] args) {
        try {
            // DataManager is built from three fixed location names; if construction throws, the
            // catch below ends the run before any unit is processed.
            DataManager data = new DataManager("data" , "content", "tutorial-problems");
            // Sets.newHashSet gives the prefixes no defined iteration order; the order of units
            // comes from what getUnitsStartingWith returns.
            for(Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
                // Sets the store key to the same string later passed to getSubjectsWithStoreKey,
                // so the two literals must stay identical for subjects to be found.
                data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
                
                // The file name is built from the unit's offeringName, so two units sharing an
                // offeringName would target the same file name. Fourteen headers follow:
                // subject_id, username, then the twelve counts in exactly the order nextLine
                // receives them below.
                data.createResultsFile(
                  "quiz-skill-use-" + u.offeringName + ".csv",
                  Lists.newArrayList(
                    "subject_id",
                    "username",
                    "quiz: num add edits/annotations supported by correct questions",
                    "quiz: num add edits/annotations supported by right-so-far questions",
                    "quiz: num delete edits supported by incorrect questions",
                    "quiz: num delete edits supported by inferences from correct and incorrect questions",
                    "quiz: num delete edits supported by inferences from right-so-far and incorrect questions",
                    "quiz: num delete edits supported by inferences from correct, right-so-far, and incorrect questions",
                    "expls: num add edits/annotations supported by correct questions",
                    "expls: num add edits/annotations supported by right-so-far questions",
                    "expls: num delete edits supported by incorrect questions",
                    "expls: num delete edits supported by inferences from correct and incorrect questions",
                    "expls: num delete edits supported by inferences from right-so-far and incorrect questions",
                    "expls: num delete edits supported by inferences from correct, right-so-far, and incorrect questions"));
                
                // Subjects without the coherence-graph store key produce no row in the file at all
                // rather than a row of zeros.
                for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    // The counters all read data.coherenceGraph, which this call fills for the
                    // current subject, so the load has to come before any counter call in this
                    // iteration.
                    data.loadCoherenceGraph(u, s);
                    // The row starts with the two identifier columns; each counter appends one
                    // decimal string, giving fourteen cells to line up with the header.
                    List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
                    
                    // Quiz-based add counts: first edits whose link is among those derived from a
                    // CORRECT answer, then from a RIGHT_SO_FAR answer. An edit can appear in both
                    // columns.
                    nextLine.add(Integer.toString(calcNumAddsSupportedByCorrectQuestionInQuiz(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumAddsSupportedByRightSoFarQuestionInQuiz(data.coherenceGraph)));
                    
                    // Quiz-based delete counts, in header order: incorrect answers alone,
                    // incorrect plus correct, incorrect plus right-so-far, and the all-types test.
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectQuestionInQuiz(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectAndCorrectQuestionsInQuiz(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectAndRightSoFarQuestionsInQuiz(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByAllQuestionTypesInQuiz(data.coherenceGraph)));
                    
                    // Explanation-based add counts, correct then right-so-far, each judged by the
                    // edit action from explanation views grouped by quiz.
                    nextLine.add(Integer.toString(calcNumAddsSupportedByCorrectExpls(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumAddsSupportedByRightSoFarExpls(data.coherenceGraph)));
                    
                    // Explanation-based delete counts in the same four-way order as the quiz
                    // delete columns above.
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectExpls(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectAndCorrectExpls(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByIncorrectAndRightSoFarExpls(data.coherenceGraph)));
                    nextLine.add(Integer.toString(calcNumDeletesSupportedByAllExpls(data.coherenceGraph)));
                    
                    // Each counter recomputes from scratch over the same list with its own repeat
                    // lists, so the call order above matters only for matching the columns.
                    data.writeResultsLine(nextLine);
                }
                // Closed before the loop moves to the next unit and creates that unit's file.
                data.closeResultsFile();
            }
            
            // Printed only when no exception escaped the unit and subject loops.
            System.out.println("Analysis Complete");
        } catch(Exception e) {
            // Any exception, whether from loading data or from a counter, abandons every remaining
            // unit and subject; the stack trace is printed and main then returns normally.
            e.printStackTrace();
        }
    }

    /***CALCULATE ADDS SUPPORTED***/
    
    private static int calcNumAddsSupportedByCorrectQuestionInQuiz(List<AbstractAction> graph) {
        // Replays the actions in order and counts effective, non-repeated adds, sign changes and
        // mark-correct edits whose link matches a link derived from a CORRECT answer on a quiz
        // viewed in the five minutes before the edit. Plain deletes and entity deletions are never
        // counted here; they only fill deletedLinks so that a sign change whose old-sign link was
        // already deleted counts as a repeat. Example: an effective add of A→B with a correct
        // answer covering A→B in the window gives 1; a later add of A→B, after the first was
        // recorded, is skipped.
        int numEditsSupported = 0;
        
        // Holds links whose add or sign change passed Functions.isSupported; an edit matching one
        // of these by source name, target name and sign is treated as a repeat and skipped
        // entirely, counted or not.
        List<CausalLink> addedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> deletedLinks = Lists.newArrayList(); //prevent repeat edits
        // Kept apart from addedLinks, so marking a link correct after adding it is not treated as
        // a repeat of the add.
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList(); //prevent repeat edits
        
        // An index loop rather than for-each, because Functions needs the position i to find the
        // actions that precede this one.
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // The repeat check comes before the support test, and an add is recorded only if
                // isSupported holds; an unsupported first add therefore leaves the list unchanged
                // and a later identical add is still evaluated and may count.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks)) {
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    
                    // Only edits marked EFFECTIVE are tested for quiz support; an ineffective add
                    // may still have been recorded in addedLinks just above.
                    if(addLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // The literal is 300000 ms, equal in length to supportWindow but a
                        // separate value; the list holds whatever Functions returns as the actions
                        // before index i inside that window.
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, addLinkAction, i, new Duration(1000 * 60 * 5));
                        // Adds at most one per edit; the helper returns on the first matching link
                        // in any qualifying quiz view.
                        if(linkProvenCorrectByCorrectQuestionOnQuiz(possibleSupportingActions, addLinkAction.getLink()))
                            numEditsSupported++;
                    }
                }
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Deletes add nothing to this count; recording supported ones lets a later sign
                // change that removes the same link with the same sign be treated as a repeat.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                // A sign change is modelled as deleting the link with its old sign and adding it
                // with its new sign; both copies start from the action's link through the builder
                // and differ only in sign.
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                // The add side and delete side are checked independently: if the new-sign link was
                // already added, repeat is set, yet the old-sign link can still be recorded as
                // deleted below, and the reverse holds too.
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                // isSupported runs a second time with the same arguments, so whenever both sides
                // are unrepeated they are recorded together or not at all.
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                // A change is counted only if neither side was a repeat; only the new-sign link is
                // then tested against correct answers, because that is the link the change leaves
                // in the map.
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    if(linkProvenCorrectByCorrectQuestionOnQuiz(possibleSupportingActions, newLink))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                // Reached only for entity deletions that removed at least one link; the instanceof
                // test before && keeps the cast in the condition from running on other action
                // types.
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Unlike the single-link branches, repeats are filtered per link and only after
                // the whole action passes isSupported; an unsupported entity deletion records none
                // of its links.
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks))
                            deletedLinks.add(deletedLink);
                }
            } else if(MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // Mark-correct edits feed the same count as adds when their link matches a correct
                // answer in the window.
                MarkCausalLinkCorrectAction markLinkCorrectAction = (MarkCausalLinkCorrectAction)a;
                // Deduplicated only against earlier mark-correct edits with the same source name,
                // target name and sign, never against adds.
                if(!markLinkCorrectIsRepeated(markLinkCorrectAction.getLink(), linksMarkedCorrect)) {
                    if(Functions.isSupported(graph, i, markLinkCorrectAction, supportWindow, minReadTime))
                        linksMarkedCorrect.add(markLinkCorrectAction.getLink());
                    
                    // Same EFFECTIVE gate and five-minute lookup as the add branch; the mark is
                    // recorded before the test, so a counted mark is never evaluated again.
                    if(markLinkCorrectAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, markLinkCorrectAction, i, new Duration(1000 * 60 * 5));
                        if(linkProvenCorrectByCorrectQuestionOnQuiz(possibleSupportingActions, markLinkCorrectAction.getLink()))
                            numEditsSupported++;
                    }
                }
            }
        }
        
        return numEditsSupported;
    }

    /**
     * Same replay and repeat tracking as the correct-question counter; support here means a
     * RIGHT_SO_FAR answer whose derived links include the edited link. Neither add counter
     * excludes the other, so an edit backed by both a correct and a right-so-far answer is counted
     * in both columns.
     */
    private static int calcNumAddsSupportedByRightSoFarQuestionInQuiz(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        // Fresh lists per call, so repeat state never carries over from another counter even
        // though all read the same action list.
        List<CausalLink> addedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> deletedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList(); //prevent repeat edits
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Repeats are measured only against adds that passed isSupported, as in the
                // correct-question counter.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks)) {
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    
                    if(addLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // The lookup window here is again the 300000 ms literal, not
                        // supportWindow.
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, addLinkAction, i, new Duration(1000 * 60 * 5));
                        // The right-so-far helper applies the same strict two-second viewing
                        // threshold to each quiz view before checking its answers.
                        if(linkProvenCorrectByRightSoFarQuestionOnQuiz(possibleSupportingActions, addLinkAction.getLink()))
                            numEditsSupported++;
                    }
                }
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                // Example: changing A→B to a new sign after an earlier supported add of A→B with
                // that new sign makes addIsRepeated true, so repeat is set and the change is not
                // counted even if effective.
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                // The repeat flag covers both sides, so a previously deleted old-sign link also
                // blocks the count.
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    // Tested against the new-sign link only, matching the correct-question
                    // counter.
                    if(linkProvenCorrectByRightSoFarQuestionOnQuiz(possibleSupportingActions, newLink))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                // Entity deletions only extend deletedLinks here; they never add to the count.
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks))
                            deletedLinks.add(deletedLink);
                }
            } else if(MarkCausalLinkCorrectAction.class.isInstance(a)) {
                // Mark-correct edits use the right-so-far helper behind the same repeat check and
                // EFFECTIVE gate.
                MarkCausalLinkCorrectAction markLinkCorrectAction = (MarkCausalLinkCorrectAction)a;
                if(!markLinkCorrectIsRepeated(markLinkCorrectAction.getLink(), linksMarkedCorrect)) {
                    if(Functions.isSupported(graph, i, markLinkCorrectAction, supportWindow, minReadTime))
                        linksMarkedCorrect.add(markLinkCorrectAction.getLink());
                    
                    if(markLinkCorrectAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, markLinkCorrectAction, i, new Duration(1000 * 60 * 5));
                        if(linkProvenCorrectByRightSoFarQuestionOnQuiz(possibleSupportingActions, markLinkCorrectAction.getLink()))
                            numEditsSupported++;
                    }
                }
            }
        }
        
        return numEditsSupported;
    }

    /**
     * Counts effective, non-repeated adds, sign changes and mark-correct edits that the edit
     * action judges supported by correct explanations viewed in the five minutes before it. Repeat
     * tracking matches the quiz counters; what changes is the evidence: only
     * ViewGradedCausalQuestionExplanationAction entries from the window are collected, grouped by
     * the graded-questions view they belong to, and the decision is delegated to the edit's own
     * support method.
     */
    private static int calcNumAddsSupportedByCorrectExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        List<CausalLink> addedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> deletedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList(); //prevent repeat edits

        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Same rule as elsewhere: only adds passing isSupported are recorded, so a repeat
                // means a repeat of a supported add.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks)) {
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    
                    if(addLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // A fresh multimap per edit; ArrayListMultimap keeps every explanation
                        // view under its quiz id, duplicates included, in the order Functions
                        // returns them. When no explanation views fall in the window the map is
                        // empty and the outcome rests on the action's own method.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, addLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                // Keying by getViewGradedQuestionsActionId keeps explanations
                                // opened from different quiz views apart, so evidence is grouped
                                // per quiz.
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                            
                        // The support rule lives in the action class; this counter only supplies
                        // the grouped evidence and tallies the result.
                        if(addLinkAction.isSupportedByCorrectExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                    }
                }
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                // Old-sign and new-sign copies are built exactly as in the quiz counters, so the
                // repeat lists behave the same.
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                // Counted only when neither side repeated and the change is EFFECTIVE.
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                        
                    // Sign changes use the add-side variant,
                    // addIsSupportedByCorrectExplanationActions, paralleling how the quiz counters
                    // test the new-sign link.
                    if(changeLinkSignAction.addIsSupportedByCorrectExplanationActions(explActionsByQuiz))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Entity deletions only feed deletedLinks, recorded per link after the action
                // passes isSupported.
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks))
                            deletedLinks.add(deletedLink);
                }
            } else if(MarkCausalLinkCorrectAction.class.isInstance(a)) {
                MarkCausalLinkCorrectAction markLinkCorrectAction = (MarkCausalLinkCorrectAction)a;
                if(!markLinkCorrectIsRepeated(markLinkCorrectAction.getLink(), linksMarkedCorrect)) {
                    if(Functions.isSupported(graph, i, markLinkCorrectAction, supportWindow, minReadTime))
                        linksMarkedCorrect.add(markLinkCorrectAction.getLink());
                    
                    if(markLinkCorrectAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // The multimap is rebuilt for each mark-correct edit from its own window,
                        // never reused from an earlier edit.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, markLinkCorrectAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                            
                        // The mark-correct action decides support from the same grouped
                        // explanations.
                        if(markLinkCorrectAction.isSupportedByCorrectExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                    }
                }
            }
        }
        
        return numEditsSupported;
    }

    /**
     * Same structure as the correct-explanation counter but delegating to the right-so-far
     * variants of the support methods; neither explanation add counter excludes the other, so an
     * edit can appear in both columns.
     */
    private static int calcNumAddsSupportedByRightSoFarExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        List<CausalLink> addedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> deletedLinks = Lists.newArrayList(); //prevent repeat edits
        List<CausalLink> linksMarkedCorrect = Lists.newArrayList(); //prevent repeat edits
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Repeats are judged only against supported adds recorded earlier in this same
                // call.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks)) {
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    
                    if(addLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // Grouping is rebuilt per edit over the 300000 ms window ending at index
                        // i.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, addLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                            
                        // Right-so-far variant on the add action itself.
                        if(addLinkAction.isSupportedByRightSoFarExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                    }
                }
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                // As in every counter, a repeat on either side of the change sets repeat and
                // suppresses the count.
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                        
                    // Add-side right-so-far variant, judging the new sign.
                    if(changeLinkSignAction.addIsSupportedByRightSoFarExplanationActions(explActionsByQuiz))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                // Entity deletions only update deletedLinks in this counter.
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks))
                            deletedLinks.add(deletedLink);
                }
            } else if(MarkCausalLinkCorrectAction.class.isInstance(a)) {
                MarkCausalLinkCorrectAction markLinkCorrectAction = (MarkCausalLinkCorrectAction)a;
                if(!markLinkCorrectIsRepeated(markLinkCorrectAction.getLink(), linksMarkedCorrect)) {
                    if(Functions.isSupported(graph, i, markLinkCorrectAction, supportWindow, minReadTime))
                        linksMarkedCorrect.add(markLinkCorrectAction.getLink());
                    
                    if(markLinkCorrectAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // Same per-edit grouping for mark-correct edits as for adds.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, markLinkCorrectAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                            
                        // Right-so-far variant on the mark-correct action.
                        if(markLinkCorrectAction.isSupportedByRightSoFarExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                    }
                }
            }
        }
        
        return numEditsSupported;
    }

    /***CALCULATE DELETES SUPPORTED***/
    
    private static int calcNumDeletesSupportedByIncorrectQuestionInQuiz(List<AbstractAction> graph) {
        // Counts effective, non-repeated link deletions, sign changes and entity deletions backed
        // by an incorrect quiz answer viewed in the five minutes before. No branch handles
        // mark-correct edits, so they are ignored and no marked-correct list is kept. Adds only
        // fill addedLinks, which lets a sign change whose new-sign link was already added be
        // treated as a repeat.
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        // Holds only deletions that passed isSupported, whether from single-link deletes, sign
        // changes or entity deletions.
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Adds are never counted here; supported ones are only recorded for the repeat
                // check on sign changes.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Repeat check on the deleted link; as with adds, an unsupported deletion is not
                // recorded, so a later identical one is evaluated again.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    // Only EFFECTIVE deletions are tested against the quiz evidence.
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5));
                        // linkProvenIncorrectByIncorrectQuestionOnQuiz asks
                        // AbstractCausalLinkEditAction.deleteIncorrectOnlySupported about each
                        // quiz view in the window and stops at the first acceptance.
                        if(linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                            numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    // For a sign change the delete side is tested: the old-sign link is the one
                    // the change removes.
                    if(linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, oldLink))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                // Example: an entity deletion removing L1 and L2 where L1 was already recorded. If
                // the action passes isSupported, L2 is recorded and allLinksRepeated becomes
                // false, so the action is evaluated; if it fails isSupported, nothing is recorded,
                // allLinksRepeated stays true and the action is never counted.
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                // Evaluated once per entity deletion, so the action adds at most one to the count
                // no matter how many links it removed.
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5));
                    // Every deleted link must be proven incorrect, including links already
                    // recorded by earlier deletions; the loop does not stop early. Example: L1
                    // proven and L2 not leaves allLinksSupported false and the count unchanged.
                    boolean allLinksSupported = true;
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deletedLink))
                            allLinksSupported = false;
                    
                    // One per entity deletion, independent of its link count.
                    if(allLinksSupported)
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Counts deletions that combined incorrect and correct quiz answers prove, provided incorrect
     * answers alone do not. Any single-link deletion or sign change the incorrect-only test
     * accepts is therefore left to that column and never counted here.
     */
    private static int calcNumDeletesSupportedByIncorrectAndCorrectQuestionsInQuiz(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Adds are only recorded for the repeat check, as in every delete counter.
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Repeat tracking is identical to the incorrect-only counter, so both counters
                // evaluate the same set of deletions.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5));
                        // The exclusion runs first; both helpers scan every quiz view in the
                        // window independently, so acceptance by the incorrect-only test on any
                        // one view excludes the deletion here.
                        if(!linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                            if(linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                                numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                // Counted only when neither side repeated and the change is EFFECTIVE.
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    // Same exclusion, applied to the old-sign link.
                    if(!linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, oldLink))
                        if(linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, oldLink))
                            numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                // Entity deletions go through the same repeat bookkeeping as in the incorrect-only
                // counter before the per-link test below.
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5));
                    boolean allLinksSupported = true;
                    // The rule applies to each deleted link: it must fail the incorrect-only test
                    // and pass the combined test. A single link accepted by the incorrect-only
                    // test makes allLinksSupported false here, whatever the other links show.
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deletedLink)
                                || !linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, deletedLink))
                            allLinksSupported = false;
                    
                    // At most one per entity deletion.
                    if(allLinksSupported)
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /**
     * Same exclusion pattern with right-so-far in place of correct: counts deletions proven by
     * incorrect plus right-so-far answers but not by incorrect answers alone. This counter does
     * not exclude the incorrect-and-correct combination, so one deletion can be counted both here
     * and in that column.
     */
    private static int calcNumDeletesSupportedByIncorrectAndRightSoFarQuestionsInQuiz(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Repeat check identical to the other delete counters.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5));
                        // Excluded when the incorrect-only test accepts the link; only then is the
                        // right-so-far combination consulted.
                        if(!linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                            if(linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                                numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    // Same two-step test on the old-sign link of a sign change.
                    if(!linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, oldLink))
                        if(linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, oldLink))
                            numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Entity deletions are evaluated only when at least one of their links was newly
                // recorded after passing isSupported.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5));
                    boolean allLinksSupported = true;
                    // Any link accepted by incorrect answers alone, or not proven by the
                    // incorrect-and-right-so-far combination, clears the flag for the whole
                    // action.
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(linkProvenIncorrectByIncorrectQuestionOnQuiz(possibleSupportingActions, deletedLink)
                                || !linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, deletedLink))
                            allLinksSupported = false;
                    
                    // One per qualifying entity deletion.
                    if(allLinksSupported)
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Counts deletions accepted by the all-types helper, deleteCorrectAndRightSoFarSupported,
     * provided neither two-type combination accepts them. The incorrect-only test is not consulted
     * here, unlike the two preceding counters, so a deletion can appear both here and in the
     * incorrect-only column.
     */
    private static int calcNumDeletesSupportedByAllQuestionTypesInQuiz(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Same repeat tracking as the other delete counters.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5));
                        // The nested ifs form one conjunction: rejected by incorrect-and-correct,
                        // rejected by incorrect-and-right-so-far, accepted by the all-types
                        // helper. Each helper rescans the whole window, so an effective deletion
                        // may cost three passes over it.
                        if(!linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                        if(!linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                        if(linkProvenIncorrectByAllQuestionsInQuiz(possibleSupportingActions, deleteLinkAction.getLink()))
                            numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5));
                    // Same three-way conjunction on the old-sign link.
                    if(!linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, oldLink))
                    if(!linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, oldLink))
                    if(linkProvenIncorrectByAllQuestionsInQuiz(possibleSupportingActions, oldLink))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Entity deletions are evaluated only when the action passed isSupported and
                // recorded at least one new link.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions = Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5));
                    boolean allLinksSupported = true;
                    // Per link: acceptance by either two-type combination, or rejection by the
                    // all-types helper, clears the flag for the whole action.
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(possibleSupportingActions, deletedLink)
                                || linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(possibleSupportingActions, deletedLink)
                                || !linkProvenIncorrectByAllQuestionsInQuiz(possibleSupportingActions, deletedLink))
                            allLinksSupported = false;
                    
                    // At most one per entity deletion.
                    if(allLinksSupported)
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /**
     * Explanation counterpart of the incorrect-only quiz delete counter: evidence is the
     * explanation views in the window grouped by quiz, and each delete action decides through its
     * incorrect-explanation support method. Mark-correct edits are ignored here as well, and adds
     * only fill addedLinks.
     */
    private static int calcNumDeletesSupportedByIncorrectExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Repeat handling matches the quiz delete counters, so the same deletions are
                // evaluated in both.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // A fresh multimap per deletion, built from the 300000 ms window before
                        // index i.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                        
                        // The delete action itself judges support from the grouped explanations.
                        if(deleteLinkAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                // Counted only when neither side of the change repeated and it is EFFECTIVE.
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // The delete-side variant is used, paralleling how the quiz counters test the
                    // old-sign link.
                    if(changeLinkSignAction.deleteIsSupportedByIncorrectExplanationActions(explActionsByQuiz))
                        numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Same entity bookkeeping as the quiz delete counters: no newly recorded link
                // means no evaluation.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    // One multimap is built per entity deletion and shared by all of its links.
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Links are judged one at a time by the entity action; the action counts only
                    // when every link is accepted. Example: three deleted links with two accepted
                    // gives 2, not equal to 3, so no count. The branch requires a non-empty link
                    // list, so 0 == 0 never counts an action.
                    int numLinksExplanationSupported = 0;
                    for(CausalLink link : deleteEntityAction.getDeletedLinks())
                        if(deleteEntityAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz, link))
                            numLinksExplanationSupported++;
                    
                    if(numLinksExplanationSupported == deleteEntityAction.getDeletedLinks().size())
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /**
     * Explanation counterpart of the incorrect-and-correct quiz counter: an edit counts only when
     * incorrect explanations alone do not support it and incorrect plus correct explanations do,
     * so it never shares a single-link deletion or sign change with the incorrect-only explanation
     * column.
     */
    private static int calcNumDeletesSupportedByIncorrectAndCorrectExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Repeat tracking identical to the other explanation delete counters.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // Grouping rebuilt for this deletion from its own window.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                        
                        // Exclusion first, then the combined incorrect-and-correct test, both on
                        // the same grouped explanations.
                        if(!deleteLinkAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz))
                            if(deleteLinkAction.isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz))
                                numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Same two-step test through the sign change's delete-side methods.
                    if(!changeLinkSignAction.deleteIsSupportedByIncorrectExplanationActions(explActionsByQuiz))
                        if(changeLinkSignAction.deleteIsSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Entity deletions follow the same record-then-evaluate bookkeeping as in every
                // delete counter.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Each link must fail the incorrect-only explanation test and pass the
                    // combined test; the tally must reach the full link count for the action to
                    // count.
                    int numLinksExplanationSupported = 0;
                    for(CausalLink link : deleteEntityAction.getDeletedLinks())
                        if(!deleteEntityAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz, link))
                            if(deleteEntityAction.isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz, link))
                                numLinksExplanationSupported++;
                    
                    if(numLinksExplanationSupported == deleteEntityAction.getDeletedLinks().size())
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /**
     * Same exclusion pattern with right-so-far explanations in place of correct ones; this column
     * does not exclude the incorrect-and-correct explanation column, so one deletion can appear in
     * both.
     */
    private static int calcNumDeletesSupportedByIncorrectAndRightSoFarExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Same repeat check; only supported deletions enter deletedLinks.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // Grouped per quiz view id, rebuilt for each deletion.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                        
                        // Left to the incorrect-only column when incorrect explanations alone
                        // support it.
                        if(!deleteLinkAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz))
                            if(deleteLinkAction.isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz))
                                numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Same test through the sign change's delete-side right-so-far methods.
                    if(!changeLinkSignAction.deleteIsSupportedByIncorrectExplanationActions(explActionsByQuiz))
                        if(changeLinkSignAction.deleteIsSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz))
                            numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Entity deletions are evaluated only when at least one link was newly recorded
                // after passing isSupported.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Each link must fail the incorrect-only test and pass the
                    // incorrect-and-right-so-far test to be tallied; one failing link stops the
                    // action from counting.
                    int numLinksExplanationSupported = 0;
                    for(CausalLink link : deleteEntityAction.getDeletedLinks())
                        if(!deleteEntityAction.isSupportedByIncorrectExplanationActions(explActionsByQuiz, link))
                            if(deleteEntityAction.isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz, link))
                                numLinksExplanationSupported++;
                    
                    if(numLinksExplanationSupported == deleteEntityAction.getDeletedLinks().size())
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /**
     * Explanation counterpart of the all-types quiz counter: counts deletions supported by all
     * explanation types but by neither two-type combination. Like its quiz counterpart it never
     * consults the incorrect-only test, so a deletion can appear both here and in the
     * incorrect-only explanation column.
     */
    private static int calcNumDeletesSupportedByAllExpls(List<AbstractAction> graph) {
        int numEditsSupported = 0;
        
        //Prevent repeats of the same link
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        for(int i = 0; i < graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if(AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if(!addIsRepeated(addLinkAction.getLink(), addedLinks))
                    if(Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
            } else if(DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // Same repeat tracking as the other delete counters.
                if(!deleteIsRepeated(deleteLinkAction.getLink(), deletedLinks)) {
                    if(Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                    
                    if(deleteLinkAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                        // Grouping rebuilt for this deletion.
                        ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                        for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteLinkAction, i, new Duration(1000 * 60 * 5)))
                            if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                                ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                                explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                            }
                        
                        // Three-way conjunction: rejected by both combinations, accepted by the
                        // all-types method.
                        if(!deleteLinkAction.isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz))
                            if(!deleteLinkAction.isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz))
                                if(deleteLinkAction.isSupportedByAllExplanationActions(explActionsByQuiz))
                                    numEditsSupported++;
                    }
                }
            } else if(ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                
                if(addIsRepeated(newLink, addedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                
                if(deleteIsRepeated(oldLink, deletedLinks))
                    repeat = true;
                else if(Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                
                if(!repeat && changeLinkSignAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, changeLinkSignAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Same conjunction through the sign change's delete-side methods.
                    if(!changeLinkSignAction.deleteIsSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz))
                        if(!changeLinkSignAction.deleteIsSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz))
                            if(changeLinkSignAction.deleteIsSupportedByAllExplanationActions(explActionsByQuiz))
                                numEditsSupported++;
                }
            } else if(DeleteEntityAction.class.isInstance(a) && !((DeleteEntityAction)a).getDeletedLinks().isEmpty()) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                
                // Same entity bookkeeping; no newly recorded link means the action is never
                // evaluated.
                boolean allLinksRepeated = true; //Default to true, will be overwritten if any links are not repeated
                                                 //If allLinksRepeated is false, it means that all of the links are
                                                 //in deleteLinks. This makes sense since the only way a deletion
                                                 //action can be supported is if ALL of the links it deletes are supported.
                
                if(Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime)) {
                    //Add all dependent links that weren't repeats
                    for(CausalLink deletedLink : deleteEntityAction.getDeletedLinks())
                        if(!deleteIsRepeated(deletedLink, deletedLinks)) {
                            deletedLinks.add(deletedLink);
                            allLinksRepeated = false; //One of the deletes on this entity is not a repeat
                        }
                }
                
                if(!allLinksRepeated && deleteEntityAction.getEffectiveness() == Effectiveness.EFFECTIVE) {
                    ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
                    for(AbstractAction supportingAction : Functions.getActionsInTimeWindowBeforeAction(graph, deleteEntityAction, i, new Duration(1000 * 60 * 5)))
                        if(ViewGradedCausalQuestionExplanationAction.class.isInstance(supportingAction)) {
                            ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) supportingAction;
                            explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
                        }
                    
                    // Per link, the same three-way conjunction; the action counts only when every
                    // deleted link passes it.
                    int numLinksExplanationSupported = 0;
                    for(CausalLink link : deleteEntityAction.getDeletedLinks())
                        if(!deleteEntityAction.isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz, link))
                            if(!deleteEntityAction.isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz, link))
                                if(deleteEntityAction.isSupportedByAllExplanationActions(explActionsByQuiz, link))
                                    numLinksExplanationSupported++;
                    
                    if(numLinksExplanationSupported == deleteEntityAction.getDeletedLinks().size())
                        numEditsSupported++;
                }
            }
        }

        return numEditsSupported;
    }
    
    /***UTILITIES***/

    private static boolean addIsRepeated(CausalLink addedLink, List<CausalLink> previouslyAddedLinks) {
        // Linear scan using hasSameSourceNameTargetNameSignAs; an empty list returns false, so the
        // first occurrence of any link is never a repeat. Each check is proportional to the number
        // of recorded links, so a long action list makes the counters roughly quadratic.
        for(CausalLink previouslyAddedLink : previouslyAddedLinks) {
            if(addedLink.hasSameSourceNameTargetNameSignAs(previouslyAddedLink))
                return true;
        }
        return false;
    }

    /**
     * Same comparison as addIsRepeated, applied to the marked-correct list used only by the add
     * counters.
     */
    private static boolean markLinkCorrectIsRepeated(CausalLink markedLink, List<CausalLink> linksPreviouslyMarkedCorrect) {
        for(CausalLink previouslyMarkedCorrect : linksPreviouslyMarkedCorrect) {
            if(markedLink.hasSameSourceNameTargetNameSignAs(previouslyMarkedCorrect))
                return true;
        }
        return false;
    }

    /**
     * Same comparison for deletions: the same endpoints with a different sign do not match, so
     * deleting a link, then deleting it again after a sign change, records both.
     */
    private static boolean deleteIsRepeated(CausalLink deletedLink, List<CausalLink> previouslyDeletedLinks) {
        for(CausalLink previouslyDeletedLink : previouslyDeletedLinks) {
            if(deletedLink.hasSameSourceNameTargetNameSignAs(previouslyDeletedLink))
                return true;
        }
        return false;
    }
    
    /**
     * Returns true as soon as any quiz view in the list, viewed for over two seconds, has a
     * CORRECT answer whose links, as CausalReasoner.getLinksInAnswer derives them from that view's
     * map and question, include one matching the link by source name, target name and sign. Other
     * action types are skipped, and an empty list gives false.
     */
    private static boolean linkProvenCorrectByCorrectQuestionOnQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // isLongerThan is strict: a view of exactly 2000 ms is skipped, while 2001 ms
                // qualifies.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    for(GradedAnswer gradedAnswer : questionsAction.getGradedAnswers())
                        if(gradedAnswer.getGrade() == Grade.CORRECT)
                            for(CausalLink provenLink : CausalReasoner.getLinksInAnswer(questionsAction.getMap(), gradedAnswer.getQuestion().getQuestion()))
                                if(provenLink.hasSameSourceNameTargetNameSignAs(link))
                                    return true;
            }
        }
        return false;
    }

    /**
     * Same search restricted to RIGHT_SO_FAR answers; correct answers in the same view are ignored
     * here.
     */
    private static boolean linkProvenCorrectByRightSoFarQuestionOnQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // Same strict two-second threshold as the correct-answer search.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    for(GradedAnswer gradedAnswer : questionsAction.getGradedAnswers())
                        if(gradedAnswer.getGrade() == Grade.RIGHT_SO_FAR)
                            for(CausalLink provenLink : CausalReasoner.getLinksInAnswer(questionsAction.getMap(), gradedAnswer.getQuestion().getQuestion()))
                                if(provenLink.hasSameSourceNameTargetNameSignAs(link))
                                    return true;
            }
        }
        return false;
    }
    
    /**
     * For each quiz view over two seconds, passes its question-to-grade map, the link and the
     * view's map to AbstractCausalLinkEditAction.deleteIncorrectOnlySupported; the first
     * acceptance ends the search. Views are judged one at a time, so evidence spread across two
     * separate quiz views is never combined.
     */
    private static boolean linkProvenIncorrectByIncorrectQuestionOnQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // getGradedQuestions builds a new map for every qualifying view on every call.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    if(AbstractCausalLinkEditAction.deleteIncorrectOnlySupported(getGradedQuestions(questionsAction), link, questionsAction.getMap()))
                        return true;
            }
        }
        return false;
    }
    
    /**
     * Same per-view search, delegating to deleteCorrectSupported.
     */
    private static boolean linkProvenIncorrectByIncorrectAndCorrectQuestionsInQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // A view of exactly two seconds is skipped here too.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    if(AbstractCausalLinkEditAction.deleteCorrectSupported(getGradedQuestions(questionsAction), link, questionsAction.getMap()))
                        return true;
            }
        }
        return false;
    }
    
    /**
     * Same per-view search, delegating to deleteRightSoFarSupported.
     */
    private static boolean linkProvenIncorrectByIncorrectAndRightSoFarQuestionsInQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // Same strict two-second threshold.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    if(AbstractCausalLinkEditAction.deleteRightSoFarSupported(getGradedQuestions(questionsAction), link, questionsAction.getMap()))
                        return true;
            }
        }
        return false;
    }
    
    /**
     * Same per-view search, delegating to deleteCorrectAndRightSoFarSupported; used only by the
     * all-types counter.
     */
    private static boolean linkProvenIncorrectByAllQuestionsInQuiz(List<AbstractAction> possibleSupportingActions, CausalLink link) {
        for(AbstractAction possibleSupportingAction : possibleSupportingActions) {
            if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction)) {
                ViewGradedQuestionsAction questionsAction = (ViewGradedQuestionsAction)possibleSupportingAction;
                // Same strict two-second threshold.
                if(questionsAction.getDuration().isLongerThan(new Duration(1000 * 2))) //Quiz was viewed for longer than two seconds
                    if(AbstractCausalLinkEditAction.deleteCorrectAndRightSoFarSupported(getGradedQuestions(questionsAction), link, questionsAction.getMap()))
                        return true;
            }
        }
        return false;
    }
    
    /**
     * Builds a question-to-grade map from one view's graded answers in a new HashMap. If two
     * answers share a question by CausalQuestion equality, the later grade overwrites the earlier
     * one; an empty answer list gives an empty map.
     */
    private static Map<CausalQuestion, Grade> getGradedQuestions(ViewGradedQuestionsAction questionsAction) {
        Map<CausalQuestion, Grade> gradedQuestions = Maps.newHashMap();
        for(GradedAnswer answer : questionsAction.gradedAnswers) {
            gradedQuestions.put(answer.getQuestion().getQuestion(), answer.getGrade());
        }
        return gradedQuestions;
    }
    
}
