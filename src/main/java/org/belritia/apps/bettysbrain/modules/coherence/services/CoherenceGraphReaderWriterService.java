/*
 * Keeps an in-memory, time-ordered log of learner actions, links each new action to earlier ones
 * in the same session that support or contradict it, and appends each action as XML to a
 * persistence store on a background thread. Writers call insertAction, which updates the graph
 * under a write lock and then hands the action to a queue. A self-rescheduling runnable on a
 * single-thread executor drains that queue in order, holding back any action that has no end time
 * yet. Readers take the read lock and walk the graph from newest to oldest to count edits,
 * attempts and elapsed time, or to estimate skills from recent first-try success, falling back to
 * pre/post-test answers stored in preferences. startUp must run before any action is inserted,
 * since it creates the executor; shutDown stamps and flushes whatever is still queued.
 */
package org.belritia.apps.bettysbrain.modules.coherence.services;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.models.KnowledgeEstimates;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillEstimates;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.QuizTakenAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemSolutionSubmittedAction;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalPath;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion.Effect;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes.CausalVocabulary;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes.Presentation;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes.Voice;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.RetainedIdleService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlWriter;

/**
 * Serves both the reader and the writer interface from one shared graph, so the query methods see
 * the actions recorded by insertAction. As a retained idle service it acquires its session, store
 * and prefs dependencies in startUp and releases them in shutDown.
 */
public class CoherenceGraphReaderWriterService extends RetainedIdleService implements CoherenceGraphReaderService, 
        CoherenceGraphWriterService {
    /**
     * Builds the store key from the injected name, so a name of "app" gives "app.coherence-graph".
     * The pre/post problem lists are kept for the skill estimate fallbacks.
     */
    @Inject 
    public CoherenceGraphReaderWriterService(SessionService session, PersistenceService store, PrefsService prefs,
            @AppModule.PrePostTest List<CausalReasoningProblem> prePostCausalReasoningProblems,
            @AppModule.PrePostTest List<CausalMapQuizProblem> prePostCausalMapQuizProblems,
            @AppModule.PrePostTest List<ReadingProblem> prePostReadingProblems,
            @Named("science_resources") ScienceResourcesMetaData resourcesMetaData, @Named("name") String name) { 
        this.session = session;
        this.store = store;
        this.prefs = prefs;
        coherenceGraphKey = name + ".coherence-graph";
        this.prePostCausalMapQuizProblems = prePostCausalMapQuizProblems;
        this.prePostCausalReasoningProblems = prePostCausalReasoningProblems;
        this.prePostReadingProblems = prePostReadingProblems;
    }
    
    // CoherenceGraphWriterService
    
    @Override
    public void insertAction(AbstractAction newAction) {
        // Holds the write lock while scanning and appending so readers never see a half-linked
        // action. The scan runs newest to oldest and stops at the most recent AppStartedAction, so
        // only actions of the current session are linked.
        lock.writeLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction action = actionMap.get(graph.get(i));
                if (action instanceof AppStartedAction) break;
                // A link is recorded when either side's test succeeds, and it is stored on both
                // actions: the older one lists the new id as supported, and the new one lists the
                // older id among its supporters. Each test is given a one-element set, so only
                // pairwise relations are detected here.
                if (action.supports(newAction) || 
                        newAction.isSupportedBy(Sets.newHashSet(action))) {
                    action.addSupportedAction(newAction.getId());
                    newAction.addSupportingActions(Sets.newHashSet(action.getId()));
                }
                // Contradiction is checked independently of support, so one earlier action can end
                // up both supporting and contradicting the new one if both tests pass.
                if (action.contradicts(newAction) || 
                        newAction.isContradictedBy(Sets.newHashSet(action))) {
                    action.addContradictedAction(newAction.getId());
                    newAction.addContradictingActions(Sets.newHashSet(action.getId()));
                }
            }
            // The new action is appended last, keeping graph in insertion order. Every backward
            // walk in this class relies on that order to treat higher indexes as more recent.
            graph.add(newAction.getId());
            actionMap.put(newAction.getId(), newAction);
        } finally {
            lock.writeLock().unlock();
        }
        // Queuing happens after the write lock is released, so persistence does not hold up
        // readers. It needs executor, which stays null until startUp has run.
        queueAction(newAction);
    }
    
    /**
     * Each insert submits one drain attempt. The runnable writes at most the head of the queue and
     * chains further writes itself, so submitting it once per action is what restarts draining
     * after it stopped at an action without an end time.
     */
    private void queueAction(AbstractAction newAction) {
        synchronized(queue) {
            queue.offer(newAction);
            executor.submit(writeActionsToPersistenceRunnable);
        }
    }
    
    @Override
    public void setCoherenceGraph(List<AbstractAction> newGraph) {
        // Replaces the graph wholesale with the given list in its order. It computes no support or
        // contradiction links and queues nothing for persistence. An id that appears twice is
        // listed twice in graph but maps to the later instance.
        lock.writeLock().lock();
        try {
            graph.clear();
            actionMap.clear();
            for (AbstractAction action : newGraph) {
                graph.add(action.getId());
                actionMap.put(action.getId(), action);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    // CoherenceGraphReaderService

    @Override
    public List<AbstractAction> getCoherenceGraph() {
        // Returns a fresh list in graph order, oldest first, so callers cannot reorder the
        // internal id list. The action objects themselves are the same instances held in
        // actionMap, which insertAction keeps mutating.
        lock.readLock().lock();
        try {
            List<AbstractAction> actions = Lists.newArrayList();
            for (UUID id : graph) {
                actions.add(actionMap.get(id));
            }
            return actions;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public List<AbstractAction> supportingActionsOf(AbstractAction testAction, long millis) {
        // This public entry takes the read lock; the private helper assumes the lock is already
        // held.
        lock.readLock().lock();
        try {
            return getSupportingActionsOf(testAction, millis);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Collects, newest first, the earlier actions that support testAction and ended no more than
     * millis before it started. The walk stops at the session's AppStartedAction or at the first
     * action whose gap is too large. With millis = 30000, an action that ended 45 s before
     * testAction's start gives 45000 > 30000 and ends the search, so nothing older is examined.
     */
    private List<AbstractAction> getSupportingActionsOf(AbstractAction testAction, long millis) {
        List<AbstractAction> actions = Lists.newArrayList();
        for (int i = graph.size() - 1; i >= 0; i--) { 
            AbstractAction action = actionMap.get(graph.get(i));
            if (action instanceof AppStartedAction) break;
            // The duration runs from the action's end to the test action's start. An action that
            // ends after testAction starts therefore gives a negative gap and never stops the
            // walk.
            Duration duration = new Duration(action.getEndTime(), testAction.getStartTime());
            if (duration.getMillis() > millis) {
                break;
            }
            if (action.supports(testAction) || testAction.isSupportedBy(Sets.newHashSet(action))) {
                actions.add(action);
            }
        }
        return actions;
    }
    
    /**
     * Counts causal-link edits made since the last different quiz on the same entity group,
     * walking back from the newest action. Adding, deleting or re-signing a link each count one.
     * Example: newest-first actions AddCausalLink, ChangeCausalLinkSign, then a QuizTaken for the
     * same group with another identifier gives 2.
     */
    @Override public int causalMapEditsBetweenQuizzes(QuizData lastQuiz) {
        int numEdits = 0;
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (AppStartedAction.class.isInstance(a)) {
                    // we've hit the beginning of the current session, so don't go back any further
                    return numEdits;
                }
                if (QuizTakenAction.class.isInstance(a)) {
                    // we've hit another quiz
                    QuizTakenAction action = (QuizTakenAction)a;
                    // A quiz on another entity group, or a repeat of lastQuiz itself, does not end
                    // the walk; only a quiz of the same group with a different identifier does.
                    if(action.quiz.getEntityGroupName().equals(lastQuiz.getEntityGroupName()) && 
                            !action.quiz.getIdentifier().equals(lastQuiz.getIdentifier())) {
                        // all previously added links are coming from prior quizzes
                        return numEdits;
                    }
                } else if (AddCausalLinkAction.class.isInstance(a) || 
                        ChangeCausalLinkSignAction.class.isInstance(a) || 
                        DeleteCausalLinkAction.class.isInstance(a)) {
                    numEdits++;
                } else if (DeleteEntityAction.class.isInstance(a)) {
                    DeleteEntityAction action = (DeleteEntityAction)a;
                    // An entity deletion counts as one edit when it removed any links, however
                    // many, so three removed links still add 1. A deletion that removed no links
                    // adds nothing.
                    if (action.getDeletedLinks().size() > 0) {
                        numEdits++;
                    }
                }
            }
            // Reached only when the graph holds no AppStartedAction and no matching earlier quiz,
            // in which case every edit in the graph is counted.
            return numEdits;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts the same kinds of edits as causalMapEditsBetweenQuizzes, but stops at the first
     * action, walking backwards, that started before time. Session boundaries do not stop it. The
     * result relies on graph order matching start-time order.
     */
    @Override public int causalMapEditsSince(DateTime time) {
        int numEdits = 0;
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (a.getStartTime().isBefore(time)) {
                    return numEdits;
                }
                if (AddCausalLinkAction.class.isInstance(a) || 
                        ChangeCausalLinkSignAction.class.isInstance(a) || 
                        DeleteCausalLinkAction.class.isInstance(a)) {
                    numEdits++;
                } else if (DeleteEntityAction.class.isInstance(a)) {
                    DeleteEntityAction action = (DeleteEntityAction)a;
                    if (action.getDeletedLinks().size() > 0) {
                        numEdits++;
                    }
                }
            }
            return numEdits;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public int secondsSinceLastQuiz(QuizData lastQuiz) {
        // Finds the newest QuizTakenAction whose quiz identifier differs from lastQuiz and returns
        // the whole seconds from its start to now. If there is none, both ends are taken at about
        // the same moment and the result is 0. Example: that quiz started 95.7 s ago gives 95.
        // Unlike the edit counts, this walk ignores session starts and entity groups.
        DateTime startTime = new DateTime();
        DateTime endTime = new DateTime();
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (QuizTakenAction.class.isInstance(a)) {
                    QuizTakenAction action = (QuizTakenAction)a;
                    if(!action.quiz.getIdentifier().equals(lastQuiz.getIdentifier())) {
                        startTime = action.getStartTime();
                        break;
                    }
                } 
            }
            return (int)new Duration(startTime, endTime).getStandardSeconds();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected void startUp() throws Exception {
        // Retains the three shared services for the lifetime of this one; shutDown releases them
        // in the same order.
        session.retain();
        store.retain();
        prefs.retain();
        // A single worker thread runs every persistence task in submission order, which keeps the
        // appended XML in the order the actions were drained.
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }
    
    @Override 
    protected void shutDown() throws Exception {
        // Any action still queued, including one blocking the drain for lack of an end time, is
        // stamped with the session's current time. It is then submitted directly, bypassing the
        // end-time check in the drain runnable.
        synchronized(queue) {
            DateTime now = session.getCurrentTime();
            while (!queue.isEmpty()) {
                AbstractAction action = queue.poll(); 
                if (action.getEndTime() == null) action.setEndTime(now);
                executor.submit(new WriteAction(action));
            }
        }
        // The following waits for any previous tasks to finish executing
        // before going any further.
        ListenableFuture<?> future = executor.submit(new Runnable() {
            @Override public void run() {}
        });
        // Blocks until the empty task has run. Because the executor has one thread and runs tasks
        // in order, every write submitted before it has finished by then. A failed write surfaces
        // only in its own future, not here.
        future.get();
        executor.shutdown();
        // Waits at most five seconds for the executor to terminate, then continues even if it has
        // not.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        
        // The dependencies are released only after the writes are flushed, since WriteAction uses
        // store.
        session.release();
        store.release();
        prefs.release();
    }
    
    /**
     * Derives supported-action links from each action's supporting-action sets, the reverse
     * direction of what insertAction records on the new action. setCoherenceGraph copies actions
     * without touching these links. It holds the write lock because it mutates actions that
     * readers share.
     */
    public void setForwardLinks() {
        lock.writeLock().lock();
        try {
            for (UUID actionId : graph) {
                AbstractAction action = actionMap.get(actionId);
                // getSupportingActions yields a collection of id sets, and each id in each set
                // gets this action added as one it supports.
                Iterator<? extends Set<UUID>> iterator = action.getSupportingActions().iterator();
                while (iterator.hasNext()) {
                    Set<UUID> supportingActionSet = iterator.next();
                    for (UUID supportingActionId: supportingActionSet) {
                        if (actionMap.get(supportingActionId) != null) {
                            actionMap.get(supportingActionId).addSupportedAction(actionId);
                        } else {
                            // A supporter id missing from the map is logged and skipped rather
                            // than failing the whole pass, so links to actions outside the loaded
                            // graph are dropped.
                            logger.warning("Unable to find action " + supportingActionId.toString() 
                                    + " in the coherence graph, though this action is listed as providing support for "
                                    + action.getId().toString());
                        }
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Serializes one action and appends it to the store under coherenceGraphKey. Instances are
     * submitted to the executor by the drain runnable and by shutDown.
     */
    private class WriteAction implements Runnable {
        private AbstractAction action;
        
        public WriteAction(AbstractAction action) {
            this.action = action;
        }

        @Override public void run() {
            try {
                StringWriter stringOut = new StringWriter();
                // Each action becomes its own document with an "action" root element, appended as
                // a separate value. The stored graph is therefore a sequence of such fragments in
                // write order.
                XmlWriter xmlOut = new XmlWriter(stringOut, "action");
                action.writeXml(xmlOut);
                // stringOut is read only after the writer is closed, so the appended text includes
                // everything the writer emitted.
                xmlOut.close();
                store.appendValue(coherenceGraphKey, stringOut.toString());
                System.out.println("Writing action " + action.getClass() + ".");
                System.out.flush();
            } catch (XMLStreamException | PersistenceException e) {
                logger.severe("Unable to write action " + action.getId() + " to the store: " + e);
                // The checked exception is rethrown unchecked, which fails this task's future. The
                // drain listener still fires on a failed future, so later queued actions are still
                // written.
                Throwables.propagate(e);
            }
        }

    }

    @Override public KnowledgeEstimates getKnowledgeEstimates() {
        KnowledgeEstimates estimates = new KnowledgeEstimates();
        lock.readLock().lock();
        try {
            // No knowledge estimates are computed yet; an empty set is returned.
            return estimates;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Fills one estimate per skill, each a fraction in [0, 1]. All helper calls share one
     * read-lock hold, so the estimates come from a single consistent state of the graph. The calc
     * helpers take no lock themselves and must only be called with it held.
     */
    @Override public SkillEstimates getSkillEstimates() {
        SkillEstimates estimates = new SkillEstimates();
        lock.readLock().lock();
        try {
            estimates.skillEstimates.put(Skill.READING_STANDARD_INCREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.STANDARD, Effect.INCREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_IF_THEN_INCREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.IF_THEN, Effect.INCREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_THEN_IF_INCREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.THEN_IF, Effect.INCREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));

            estimates.skillEstimates.put(Skill.READING_STANDARD_DECREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.STANDARD, Effect.DECREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_STANDARD_INCREASE_PASSIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.STANDARD, Effect.INCREASES, Voice.PASSIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_STANDARD_INCREASE_ACTIVE_SITUATION, 
                    calcReadingSkillEstimate(Presentation.STANDARD, Effect.INCREASES, Voice.ACTIVE, CausalVocabulary.INDEPENDENT));

            estimates.skillEstimates.put(Skill.READING_STANDARD_DECREASE_PASSIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.STANDARD, Effect.DECREASES, Voice.PASSIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_IF_THEN_INCREASE_PASSIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.IF_THEN, Effect.INCREASES, Voice.PASSIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_THEN_IF_INCREASE_PASSIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.THEN_IF, Effect.INCREASES, Voice.PASSIVE, CausalVocabulary.STANDARD));

            estimates.skillEstimates.put(Skill.READING_IF_THEN_DECREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.IF_THEN, Effect.DECREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));
            estimates.skillEstimates.put(Skill.READING_THEN_IF_DECREASE_ACTIVE_BASIC, 
                    calcReadingSkillEstimate(Presentation.THEN_IF, Effect.DECREASES, Voice.ACTIVE, CausalVocabulary.STANDARD));

            // The transform reading skill has no calculation and is always reported as 0.0.
            estimates.skillEstimates.put(Skill.READING_TRANSFORM_INCREASE_ACTIVE_BASIC, 0.0);

            estimates.skillEstimates.put(Skill.SINGLE_LINK_REASONING_INCREASE_INCREASE, 
                    calcSingleLinkReasoning(Effect.INCREASES, Sign.INCREASE));
            estimates.skillEstimates.put(Skill.SINGLE_LINK_REASONING_INCREASE_DECREASE, 
                    calcSingleLinkReasoning(Effect.INCREASES, Sign.DECREASE));
            estimates.skillEstimates.put(Skill.SINGLE_LINK_REASONING_DECREASE_INCREASE, 
                    calcSingleLinkReasoning(Effect.DECREASES, Sign.INCREASE));
            estimates.skillEstimates.put(Skill.SINGLE_LINK_REASONING_DECREASE_DECREASE, 
                    calcSingleLinkReasoning(Effect.DECREASES, Sign.DECREASE));
            estimates.skillEstimates.put(Skill.SINGLE_CHAIN_REASONING, 
                    calcSingleChainReasoning());
            estimates.skillEstimates.put(Skill.MULTI_CHAIN_RESULTS_AGGREGATION, 
                    calcMultiChainResultsAggregation());
            // The three flags require the quiz problem to contain a correct, a right-so-far or an
            // incorrect question respectively. A false flag places no constraint, so level 1 with
            // only needsCorrectQuestion also accepts problems that have other question kinds.
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_1_CORRECT, 
                    calcQuizReasoning(1, true, false, false));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_1_RIGHT_SO_FAR, 
                    calcQuizReasoning(1, false, true, false));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_1_INCORRECT, 
                    calcQuizReasoning(1, false, false, true));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_2_CORRECT_INCORRECT, 
                    calcQuizReasoning(2, true, false, true));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT, 
                    calcQuizReasoning(2, false, true, true));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_3_CORRECT_INCORRECT, 
                    calcQuizReasoning(3, true, false, true));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_3_RIGHT_SO_FAR_INCORRECT, 
                    calcQuizReasoning(3, false, true, true));
            estimates.skillEstimates.put(Skill.QUIZ_REASONING_INF_3_CORRECT_RIGHT_SO_FAR_INCORRECT, 
                    calcQuizReasoning(3, true, true, true));
            return estimates;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Scores recent quiz problems at one inference level whose question kinds include every
     * flagged kind. Submissions are grouped by problem id as the walk goes newest to oldest. A
     * group is scored when the walk meets a different matching problem, and it scores true only
     * for a single submission whose answer was correct. The graph supplies at most ten scores
     * before the code falls back to stored test answers.
     */
    private double calcQuizReasoning(int inferenceLevel, boolean needsCorrectQuestion, 
            boolean needsRightSoFarQuestion, boolean needsIncorrectQuestion) {
        List<Boolean> responses = Lists.newArrayList();
        int numCorrect = 0;
        int numSolutions = 0;
        UUID currentProblemId = null;
        boolean finalAnswerIsCorrect = false;
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction a = actionMap.get(graph.get(i));
            if (CausalMapQuizProblemSolutionSubmittedAction.class.isInstance(a)) {
                CausalMapQuizProblemSolutionSubmittedAction action = (CausalMapQuizProblemSolutionSubmittedAction)a;
                // Each flag clause reads as: if the flag is set, the problem must have that
                // question kind; otherwise the clause passes.
                if (action.getProblem().getInferenceLevel() == inferenceLevel &&
                        ((needsCorrectQuestion && action.getProblem().hasCorrectQuestion()) || !needsCorrectQuestion) && 
                        ((needsRightSoFarQuestion && action.getProblem().hasRightSoFarQuestion()) || !needsRightSoFarQuestion) &&
                        ((needsIncorrectQuestion && action.getProblem().hasIncorrectQuestion()) || !needsIncorrectQuestion)) { 
                    if (currentProblemId == null) {
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                        // Since the walk is backwards, the first submission seen for a problem is
                        // its latest, so finalAnswerIsCorrect holds the result of the last
                        // attempt. With a single submission that attempt is also the first.
                        finalAnswerIsCorrect = action.isCorrect();
                    } else if (currentProblemId.equals(action.getProblem().getIdentifier())) {
                        numSolutions++;
                    } else {
                        // We have just hit the first attempt on the next problem. 
                        if (numSolutions == 1 && finalAnswerIsCorrect) {
                            // The first solution was correct
                            responses.add(true);
                            numCorrect++;
                        } else {
                            // Two or more submissions score false even if the last one was right,
                            // so wrong-then-right gives false.
                            responses.add(false);
                        }
                        // The cap keeps only the latest ten scored problems. The problem being
                        // tracked when the walk ends is not added to responses, because scoring
                        // happens only on reaching a different problem. If the graph has
                        // submissions on just one matching problem, the graph contributes no
                        // scores.
                        if (responses.size() == 10) {
                            break;
                        }
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                        finalAnswerIsCorrect = action.isCorrect();
                    }
                }
            }
        }
        // If we don't have enough data, check the pre/post test
        if (responses.size() < 10 && 
                prefs.getPref("unit2-pretest-key:quiz-problem" + Integer.toString(0) + ":is-correct") != null) {
            // This block runs only when fewer than ten scores exist and the unit 2 pretest stored
            // an answer for problem 0, which is taken as the sign that the test was recorded. It
            // then adds every matching pre/post problem, so responses can pass ten: 8 graph scores
            // plus 4 matches gives 12.
            for (int i = 0; i < prePostCausalMapQuizProblems.size(); i++) {
                CausalMapQuizProblem problem = prePostCausalMapQuizProblems.get(i);
                if (problem.getInferenceLevel() == inferenceLevel &&
                        ((needsCorrectQuestion && problem.hasCorrectQuestion()) || !needsCorrectQuestion) && 
                        ((needsRightSoFarQuestion && problem.hasRightSoFarQuestion()) || !needsRightSoFarQuestion) &&
                        ((needsIncorrectQuestion && problem.hasIncorrectQuestion()) || !needsIncorrectQuestion)) { 
                    // Pref keys are built by problem index, so prePostCausalMapQuizProblems must
                    // be in the order the answers were stored. A missing pref parses as false and
                    // counts as incorrect.
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit2-pretest-key:quiz-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-posttest-key:quiz-problem" + Integer.toString(0) + ":is-correct") != null) {
            // The unit 1 posttest is consulted next and the unit 1 pretest last, each only if
            // fewer than ten scores are still held. The unit 2 pretest is therefore preferred over
            // unit 1 results.
            for (int i = 0; i < prePostCausalMapQuizProblems.size(); i++) {
                CausalMapQuizProblem problem = prePostCausalMapQuizProblems.get(i);
                if (problem.getInferenceLevel() == inferenceLevel &&
                        ((needsCorrectQuestion && problem.hasCorrectQuestion()) || !needsCorrectQuestion) && 
                        ((needsRightSoFarQuestion && problem.hasRightSoFarQuestion()) || !needsRightSoFarQuestion) &&
                        ((needsIncorrectQuestion && problem.hasIncorrectQuestion()) || !needsIncorrectQuestion)) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-posttest-key:quiz-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-pretest-key:quiz-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalMapQuizProblems.size(); i++) {
                CausalMapQuizProblem problem = prePostCausalMapQuizProblems.get(i);
                if (problem.getInferenceLevel() == inferenceLevel &&
                        ((needsCorrectQuestion && problem.hasCorrectQuestion()) || !needsCorrectQuestion) && 
                        ((needsRightSoFarQuestion && problem.hasRightSoFarQuestion()) || !needsRightSoFarQuestion) &&
                        ((needsIncorrectQuestion && problem.hasIncorrectQuestion()) || !needsIncorrectQuestion)) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-pretest-key:quiz-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        // With fewer than three scores the divisor stays 3, damping estimates built on little
        // evidence. Two correct out of two gives 0.667 rather than 1.0, and no data gives 0.
        if (responses.size() < 3) {
            return numCorrect / 3.;
        }
        // Otherwise the estimate is the plain fraction, so 7 correct of 12 gives about 0.583.
        return numCorrect / (double)responses.size();
    }
    
    /**
     * Scores causal reasoning problems whose answer spans more than one causal path. It uses the
     * same grouping, ten-score cap, test fallback and damping as calcQuizReasoning. Here a problem
     * scores true whenever it has a single submission, without checking whether that submission
     * was right.
     */
    private double calcMultiChainResultsAggregation() {
        List<Boolean> responses = Lists.newArrayList();
        int numCorrect = 0;
        int numSolutions = 0;
        UUID currentProblemId = null;
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction a = actionMap.get(graph.get(i));
            if (CausalReasoningProblemSolutionSubmittedAction.class.isInstance(a)) {
                CausalReasoningProblemSolutionSubmittedAction action = 
                        (CausalReasoningProblemSolutionSubmittedAction)a;
                List<CausalPath> pathsInAnswer = action.getProblem().getPathsInAnswer();
                if (pathsInAnswer.size() > 1) { 
                    if (currentProblemId == null) {
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    } else if (currentProblemId.equals(action.getProblem().getIdentifier())) {
                        numSolutions++;
                    } else {
                        // We have just hit the first attempt on the next problem. 
                        if (numSolutions == 1) {
                            // The first solution was correct
                            responses.add(true);
                            numCorrect++;
                        } else {
                            responses.add(false);
                        }
                        if (responses.size() == 10) {
                            break;
                        }
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    }
                }
            }
        }
        // If we don't have enough data, check the pre/post test
        if (responses.size() < 10 && 
                prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            // Reads the causal-reasoning answers from the same three tests, keyed by index into
            // prePostCausalReasoningProblems, with the same presence check on problem 0.
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                if (pathsInAnswer.size() > 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                if (pathsInAnswer.size() > 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                if (pathsInAnswer.size() > 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        // The same damping applies: one correct out of one gives 0.333.
        if (responses.size() < 3) {
            return numCorrect / 3.;
        }
        return numCorrect / (double)responses.size();
    }
    
    /**
     * Scores causal reasoning problems with more than one link but a single path, that is, one
     * chain of several links. These never overlap with the multi-chain problems, which need more
     * than one path, nor with single-link problems, which need exactly one link. A single
     * submission scores true.
     */
    private double calcSingleChainReasoning() {
        List<Boolean> responses = Lists.newArrayList();
        int numCorrect = 0;
        int numSolutions = 0;
        UUID currentProblemId = null;
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction a = actionMap.get(graph.get(i));
            if (CausalReasoningProblemSolutionSubmittedAction.class.isInstance(a)) {
                CausalReasoningProblemSolutionSubmittedAction action = 
                        (CausalReasoningProblemSolutionSubmittedAction)a;
                List<CausalLink> linksInAnswer = action.getProblem().getLinksInAnswer();
                List<CausalPath> pathsInAnswer = action.getProblem().getPathsInAnswer();
                if (linksInAnswer.size() > 1 && pathsInAnswer.size() == 1) { 
                    if (currentProblemId == null) {
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    } else if (currentProblemId.equals(action.getProblem().getIdentifier())) {
                        numSolutions++;
                    } else {
                        // We have just hit the first attempt on the next problem. 
                        if (numSolutions == 1) {
                            // The first solution was correct
                            responses.add(true);
                            numCorrect++;
                        } else {
                            responses.add(false);
                        }
                        if (responses.size() == 10) {
                            break;
                        }
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    }
                }
            }
        }
        // If we don't have enough data, check the pre/post test
        if (responses.size() < 10 && 
                prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                // The same link and path filter is applied to the pre/post problems, so each
                // stored answer feeds this estimate only if its problem is a single multi-link
                // chain.
                if (linksInAnswer.size() > 1 && pathsInAnswer.size() == 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                if (linksInAnswer.size() > 1 && pathsInAnswer.size() == 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                List<CausalPath> pathsInAnswer = problem.getPathsInAnswer();
                if (linksInAnswer.size() > 1 && pathsInAnswer.size() == 1) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        // With fewer than three scores the result is the share of three, so two correct gives
        // 0.667.
        if (responses.size() < 3) {
            return numCorrect / 3.;
        }
        return numCorrect / (double)responses.size();
    }
    
    /**
     * Scores problems whose answer is exactly one link with the given sign and whose question asks
     * about the given effect. For example, Effect.DECREASES with Sign.INCREASE selects single
     * increasing links asked about as a decrease. The four sign/effect combinations split
     * single-link problems across the four skills that call this.
     */
    private double calcSingleLinkReasoning(Effect effect, Sign sign) {
        List<Boolean> responses = Lists.newArrayList();
        int numCorrect = 0;
        int numSolutions = 0;
        UUID currentProblemId = null;
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction a = actionMap.get(graph.get(i));
            if (CausalReasoningProblemSolutionSubmittedAction.class.isInstance(a)) {
                CausalReasoningProblemSolutionSubmittedAction action = 
                        (CausalReasoningProblemSolutionSubmittedAction)a;
                List<CausalLink> linksInAnswer = action.getProblem().getLinksInAnswer();
                // The size check comes first, so get(0) is never called on an empty link list.
                if (linksInAnswer.size() == 1 && linksInAnswer.get(0).getSign() == sign &&
                        action.getProblem().getQuestion().getEffect() == effect) { 
                    if (currentProblemId == null) {
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    } else if (currentProblemId.equals(action.getProblem().getIdentifier())) {
                        numSolutions++;
                    } else {
                        // We have just hit the first attempt on the next problem. 
                        if (numSolutions == 1) {
                            // The first solution was correct
                            responses.add(true);
                            numCorrect++;
                        } else {
                            responses.add(false);
                        }
                        if (responses.size() == 10) {
                            break;
                        }
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    }
                }
            }
        }
        // If we don't have enough data, check the pre/post test
        if (responses.size() < 10 && 
                prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            // The fallback applies the same sign and effect filter to the pre/post problems.
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                if (linksInAnswer.size() == 1 && linksInAnswer.get(0).getSign() == sign &&
                        problem.getQuestion().getEffect() == effect) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit2-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                if (linksInAnswer.size() == 1 && linksInAnswer.get(0).getSign() == sign &&
                        problem.getQuestion().getEffect() == effect) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-posttest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostCausalReasoningProblems.size(); i++) {
                CausalReasoningProblem problem = prePostCausalReasoningProblems.get(i);
                List<CausalLink> linksInAnswer = problem.getLinksInAnswer();
                if (linksInAnswer.size() == 1 && linksInAnswer.get(0).getSign() == sign &&
                        problem.getQuestion().getEffect() == effect) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-pretest-key:causal-reasoning-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 3) {
            return numCorrect / 3.;
        }
        return numCorrect / (double)responses.size();
    }

    /**
     * Selects reading problems whose presentation, source effect, voice and vocabulary all equal
     * the requested ones. A problem that differs in any one attribute counts toward another skill
     * or none.
     */
    private double calcReadingSkillEstimate(Presentation presentation, Effect effect, 
            Voice voice, CausalVocabulary vocab) {
        // Walks back through the most recent problems of the given type (up to ten); a problem
        // counts as correct when it was solved with a single submission.
        List<Boolean> responses = Lists.newArrayList();
        int numCorrect = 0;
        int numSolutions = 0;
        UUID currentProblemId = null;
        for (int i = graph.size() - 1; i >= 0; i--) {
            AbstractAction a = actionMap.get(graph.get(i));
            if (ReadingProblemSolutionSubmittedAction.class.isInstance(a)) {
                ReadingProblemSolutionSubmittedAction action = (ReadingProblemSolutionSubmittedAction)a;
                if (action.getProblem().getAttributes().getPresentation() == presentation && 
                        action.getProblem().getAttributes().getSourceEffect() == effect && 
                        action.getProblem().getAttributes().getVoice() == voice && 
                        action.getProblem().getAttributes().getVocabulary() == vocab) { 
                    if (currentProblemId == null) {
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    } else if (currentProblemId.equals(action.getProblem().getIdentifier())) {
                        numSolutions++;
                    } else {
                        // We have just hit the first attempt on the next problem. 
                        if (numSolutions == 1) {
                            // The first solution was correct
                            responses.add(true);
                            numCorrect++;
                        } else {
                            responses.add(false);
                        }
                        if (responses.size() == 10) {
                            break;
                        }
                        currentProblemId = action.getProblem().getIdentifier();
                        numSolutions = 1;
                    }
                }
            }
        }
        // If we don't have enough data, check the pre/post test
        if (responses.size() < 10 && 
                prefs.getPref("unit2-pretest-key:reading-problem" + Integer.toString(0) + ":is-correct") != null) {
            // Reading answers are keyed by index into prePostReadingProblems under the
            // reading-problem prefix of each test, so that list's order must match the stored
            // keys.
            for (int i = 0; i < prePostReadingProblems.size(); i++) {
                ReadingProblem problem = prePostReadingProblems.get(i);
                if (problem.getAttributes().getPresentation() == presentation && 
                        problem.getAttributes().getSourceEffect() == effect && 
                        problem.getAttributes().getVoice() == voice && 
                        problem.getAttributes().getVocabulary() == vocab) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit2-pretest-key:reading-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-posttest-key:reading-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostReadingProblems.size(); i++) {
                ReadingProblem problem = prePostReadingProblems.get(i);
                if (problem.getAttributes().getPresentation() == presentation && 
                        problem.getAttributes().getSourceEffect() == effect && 
                        problem.getAttributes().getVoice() == voice && 
                        problem.getAttributes().getVocabulary() == vocab) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-posttest-key:reading-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        if (responses.size() < 10 && 
                prefs.getPref("unit1-pretest-key:reading-problem" + Integer.toString(0) + ":is-correct") != null) {
            for (int i = 0; i < prePostReadingProblems.size(); i++) {
                ReadingProblem problem = prePostReadingProblems.get(i);
                if (problem.getAttributes().getPresentation() == presentation && 
                        problem.getAttributes().getSourceEffect() == effect && 
                        problem.getAttributes().getVoice() == voice && 
                        problem.getAttributes().getVocabulary() == vocab) { 
                    Boolean bool = Boolean.parseBoolean(prefs.getPref("unit1-pretest-key:reading-problem" + 
                            Integer.toString(i) + ":is-correct"));
                    if (bool) numCorrect++;
                    responses.add(bool);
                }
            }
        }
        // With fewer than three scores the result is capped at the share of three, so one correct
        // gives 0.333.
        if (responses.size() < 3) {
            return numCorrect / 3.;
        }
        return numCorrect / (double)responses.size();
    }

    /**
     * Counts submissions on this problem since it was last shown. Walking back, each matching
     * submission adds one and the newest matching shown action ends the count. Example: shown,
     * wrong, wrong, right gives 3, and submissions on other problems are skipped. If the problem
     * was never shown, every matching submission in the graph is counted.
     */
    @Override public int getNumAttemptsOnMostRecentCausalReasoningProblem(CausalReasoningProblem problem) {
        int numAttempts = 0;
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (CausalReasoningProblemSolutionSubmittedAction.class.isInstance(a)) {
                    CausalReasoningProblemSolutionSubmittedAction action = 
                            (CausalReasoningProblemSolutionSubmittedAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        numAttempts++;
                    }
                } else if (CausalReasoningProblemShownAction.class.isInstance(a)) {
                    CausalReasoningProblemShownAction action = (CausalReasoningProblemShownAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        return numAttempts;
                    }
                }
            }
            return numAttempts;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Uses the same counting as for causal reasoning problems, with reading submission and shown
     * actions.
     */
    @Override public int getNumAttemptsOnMostRecentReadingProblem(ReadingProblem problem) {
        int numAttempts = 0;
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (ReadingProblemSolutionSubmittedAction.class.isInstance(a)) {
                    ReadingProblemSolutionSubmittedAction action = (ReadingProblemSolutionSubmittedAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        numAttempts++;
                    }
                } else if (ReadingProblemShownAction.class.isInstance(a)) {
                    ReadingProblemShownAction action = (ReadingProblemShownAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        return numAttempts;
                    }
                }
            }
            return numAttempts;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Uses the same counting for causal map quiz problems; a quiz problem shown again restarts the
     * count from that showing.
     */
    @Override public int getNumAttemptsOnMostRecentQuizProblem(CausalMapQuizProblem problem) {
        int numAttempts = 0;
        lock.readLock().lock();
        try {
            for (int i = graph.size() - 1; i >= 0; i--) {
                AbstractAction a = actionMap.get(graph.get(i));
                if (CausalMapQuizProblemSolutionSubmittedAction.class.isInstance(a)) {
                    CausalMapQuizProblemSolutionSubmittedAction action = (CausalMapQuizProblemSolutionSubmittedAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        numAttempts++;
                    }
                } else if (CausalMapQuizProblemShownAction.class.isInstance(a)) {
                    CausalMapQuizProblemShownAction action = (CausalMapQuizProblemShownAction)a;
                    if (problem.getIdentifier().equals(action.getProblem().getIdentifier())) {
                        return numAttempts;
                    }
                }
            }
            return numAttempts;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Field-injected, so it is set only after construction. It is used by setForwardLinks and
     * WriteAction, not by the constructor.
     */
    @Inject protected Logger logger;
    
    /**
     * Store key under which every action's XML is appended, derived from the injected name.
     */
    public final String coherenceGraphKey;
    private final SessionService session;
    private final PersistenceService store;
    private final PrefsService prefs;
    /**
     * Created in startUp and shut down in shutDown; it is null before startUp.
     */
    private ListeningExecutorService executor;
    // Must lock the graph before accessing, in case another thread is writing.
    private List<UUID> graph = Lists.newArrayList();
    /**
     * Maps each id in graph to its action: graph gives the order and this map gives the lookup.
     * Both change together under the write lock.
     */
    private Map<UUID, AbstractAction> actionMap = Maps.newHashMap();
    /**
     * The read lock guards queries; the write lock guards any change to graph, actionMap or the
     * actions' link sets.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Actions waiting to be persisted, oldest first. Every access is synchronized on the queue
     * itself, independent of the graph lock.
     */
    private final Queue<AbstractAction> queue = Queues.newArrayDeque();
    /**
     * Pre/post test problems, in the index order used by the stored preference keys.
     */
    private final List<CausalReasoningProblem> prePostCausalReasoningProblems;
    private final List<CausalMapQuizProblem> prePostCausalMapQuizProblems;
    private final List<ReadingProblem> prePostReadingProblems;

    /**
     * Drains the queue one action per run. It writes the head only once the head has an end time,
     * and the write's completion listener reruns this runnable on the same executor to try the
     * next. An action without an end time holds back every action queued after it until a later
     * insert resubmits the drain once it has an end time, or until shutDown stamps it.
     */
    private final Runnable writeActionsToPersistenceRunnable = new Runnable() {
        @Override public void run() {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    // do nothing
                } else if (queue.peek().getEndTime() != null) {
                    // The head is polled only after the check, so a head without an end time stays
                    // in place and the order is preserved.
                    AbstractAction action = queue.poll();
                    ListenableFuture<?> future = executor.submit(new WriteAction(action));
                    // The listener fires whether the write succeeded or failed, keeping the drain
                    // going after an error.
                    future.addListener(writeActionsToPersistenceRunnable, executor);
                } else {
                    // do nothing
                }
            }
        }
    };
}
