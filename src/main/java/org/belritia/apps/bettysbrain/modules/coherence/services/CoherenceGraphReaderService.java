package org.belritia.apps.bettysbrain.modules.coherence.services;

import java.util.List;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.models.KnowledgeEstimates;
import org.belritia.apps.bettysbrain.models.SkillEstimates;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.services.RetainedService;

/**
 * Read side of the coherence graph. The action list it queries is filled through
 * CoherenceGraphWriterService, so every count and attempt number here reflects only the actions
 * inserted or set so far. Time units differ across methods: secondsSinceLastQuiz answers in
 * seconds, while supportingActionsOf takes its window in milliseconds. For example, a 30 second
 * window must be passed as 30000. The quiz-based counts take a QuizData as their reference point,
 * and causalMapEditsSince takes a DateTime, so callers choose the method that matches the anchor
 * they hold. Estimates come back as the most recent SkillEstimates and KnowledgeEstimates objects
 * rather than a history.
 */
public interface CoherenceGraphReaderService extends RetainedService {

    /**
     * Gets the full graph instance
     *
     * @return a list of actions that were written so far in the session
     */
    public List<AbstractAction> getCoherenceGraph();

    /**
     * Retrieves the most recent skill estimates of the agent
     *
     * @return skill estimates of the agent
     */
    public SkillEstimates getSkillEstimates();

    /**
     * Retrieves the most recent knowledge estimates of the agent
     *
     * @return knowledge estimates of the agent
     */
    public KnowledgeEstimates getKnowledgeEstimates();

    /**
     * Retrieves the number of causal map editing actions between a range of quiz actions
     *
     * @param before the quiz to refer to
     * @return the number of editing actions inserted between the range
     */
    public int causalMapEditsBetweenQuizzes(QuizData before);

    /**
     * Returns the number of seconds since the last quiz action occurred
     *
     * @param since the quiz to refer to
     * @return the number of seconds since the last quiz last occurred
     */
    public int secondsSinceLastQuiz(QuizData since);

    /**
     * Retrieves the number of causal map editing actions since a certain start time
     *
     * @param since the start time to retrieve coherence graph actions after
     * @return the number of editing actions inserted after the specified start time
     */
    public int causalMapEditsSince(DateTime since);

    /**
     * Retrieves the supporting actions that took place at most <code>duration</code> milliseconds
     * before the specified action.
     *
     * @param action   the coherence graph action to inspect for supporting actions
     * @param duration the duration (in milliseconds) supporting actions can occur before the action
     * @return the list of all actions that support the action
     */
    public List<AbstractAction> supportingActionsOf(AbstractAction action, long duration);

    /**
     * Retrieves the number of times a user has attempted a particular causal reasoning problem.
     *
     * @param problem the causal reasoning problem to inspect for the most recent number of attempts
     * @return the number of times a user has attempted a particular causal reasoning problem
     */
    public int getNumAttemptsOnMostRecentCausalReasoningProblem(CausalReasoningProblem problem);

    /**
     * Retrieves the number of times a user has attempted a particular reading problem.
     *
     * @param problem the reading problem to inspect for the most recent number of attempts
     * @return the number of times a user has attempted a particular reading problem
     */
    public int getNumAttemptsOnMostRecentReadingProblem(ReadingProblem problem);

    /**
     * Retrieves the number of times a user has attempted a particular quiz problem.
     *
     * @param problem the quiz problem to inspect for the most recent number of attempts
     * @return the number of times a user has attempted a particular quiz problem
     */
    public int getNumAttemptsOnMostRecentQuizProblem(CausalMapQuizProblem problem);
}
