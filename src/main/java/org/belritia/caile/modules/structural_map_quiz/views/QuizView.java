package org.belritia.caile.modules.structural_map_quiz.views;

import java.util.Collection;

import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;

/**
 * Uses a table to list the questions in a quiz and displays their answers.
 * Shows whether a question was answered correctly, incorrectly, etc. Adds a
 * button to retake the quiz.
 */
public interface QuizView {
    /**
     * Sets the quiz that should be displayed by this view.
     */
    public void setQuiz(GradedQuiz quiz);

    /**
     * Sets the map elements that are highlighted on the map.
     */
    public void highlightMapElements(Collection<Entity> entities,
                                     Collection<PartOfLink> parts,
                                     Collection<SignalLink> signals);

    /**
     * Delegate for the quiz view. Handles requests to take a new quiz and
     * record its score, and to start and end displays highlighting map elements
     * related to a quiz question.
     */
    public interface Delegate {
        /** Generates a new quiz and records its score. */
        public void takeQuiz();

        /**
         * Selects a question to focus on, or clears the selection if -1 is
         * selected.
         */
        public void selectQuestion(int questionIndex);
    }
}
