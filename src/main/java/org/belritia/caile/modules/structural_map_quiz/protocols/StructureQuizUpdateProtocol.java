/*
 * Defines the events published about graded structure quizzes, each carrying a GradedQuiz that is
 * written and read as a "graded-quiz" element after the ActivityEvent fields. BaseEvent holds the
 * quiz serialization shared by the taken, question-selected and selection-cleared events, and
 * QuizQuestionSelectedEvent appends a "question-index" element after it. QuizLoadedEvent extends
 * ActivityEvent directly and repeats the same quiz field and XML handling, so it is not a
 * BaseEvent.
 */
package org.belritia.caile.modules.structural_map_quiz.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Updates related to structural map quizzes.
 */
public class StructureQuizUpdateProtocol {

    /**
     * The private constructor keeps this class a namespace for its nested event types.
     */
    private StructureQuizUpdateProtocol() {
    }

    /**
     * Base class for events that involve a graded quiz.
     */
    public abstract static class BaseEvent extends ActivityEvent {
        public final GradedQuiz quiz;

        public BaseEvent(Activity activity, Agent actor, GradedQuiz quiz) {
            super(activity, actor);
            this.quiz = quiz;
        }

        /**
         * The quiz element is read after super reads the base fields, mirroring writeXml, which
         * writes it after super.writeXml; changing either order breaks round-tripping.
         */
        public BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            quiz = in.readElement("graded-quiz", GradedQuiz.VALUE_READER);
        }

        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("graded-quiz", quiz, GradedQuiz.VALUE_WRITER);
        }
    }

    /**
     * Event signalling that a quiz has been loaded.
     */
    public static class QuizLoadedEvent extends ActivityEvent {
        /**
         * This duplicates BaseEvent's quiz field, so instanceof BaseEvent checks do not match
         * loaded events.
         */
        public final GradedQuiz quiz;

        public QuizLoadedEvent(Activity activity, Agent actor, GradedQuiz quiz) {
            super(activity, actor);
            this.quiz = quiz;
        }

        public QuizLoadedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            quiz = in.readElement("graded-quiz", GradedQuiz.VALUE_READER);
        }

        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("graded-quiz", quiz, GradedQuiz.VALUE_WRITER);
        }
    }

    /**
     * Event signalling that the user has taken a quiz.
     */
    public static class QuizTakenEvent extends BaseEvent {
        /**
         * Adds nothing to BaseEvent; its type alone tells listeners the quiz was just taken, as
         * opposed to a question being selected or cleared.
         */
        public QuizTakenEvent(Activity activity, Agent actor, GradedQuiz quiz) {
            super(activity, actor, quiz);
        }

        public QuizTakenEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }

    /**
     * Event signalling that a map quiz question has been selected.
     */
    public static class QuizQuestionSelectedEvent extends BaseEvent {

        /** Index of the newly active question. n-1 indicates the nth question. */
        public final int questionIndex;

        public QuizQuestionSelectedEvent(Activity activity, Agent actor, GradedQuiz quiz,
                                          int questionIndex) {
            super(activity, actor, quiz);
            this.questionIndex = questionIndex;
        }

        /**
         * Reads question-index only after super has consumed the graded-quiz element, matching the
         * order writeXml emits: base fields, graded-quiz, then question-index.
         */
        public QuizQuestionSelectedEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            this.questionIndex = in.readIntegerElement("question-index");
        }

        @Override public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
            super.writeXml(out, compact);
            out.writeElement("question-index", questionIndex);
        }
    }

    /**
     * Event signalling that no quiz question is selected and no quiz question
     * should be active.
     */
    public static class QuizQuestionSelectionClearedEvent extends BaseEvent {
        /**
         * Carries the quiz but no index; the cleared state is signalled by the event type itself.
         */
        public QuizQuestionSelectionClearedEvent(Activity activity, Agent actor,
                                                   GradedQuiz quiz) {
            super(activity, actor, quiz);
        }

        public QuizQuestionSelectionClearedEvent(UUID identifier, Long publishTime,
                                                   XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }
}
