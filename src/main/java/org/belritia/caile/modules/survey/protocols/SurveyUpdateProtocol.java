/*
 * Defines the update events that report changes in a survey activity, using the same
 * two-constructor scheme as the command events: a live constructor and one that rebuilds the event
 * from XML. Each writeXml writes the superclass fields and then its own elements, in the order its
 * XML constructor reads them back. Question-based updates serialize only the section and question
 * ids and resolve them against a Survey when read. Collections of answers are copied into an
 * ImmutableList on construction, so later changes to the caller's collection do not reach the
 * event.
 */
package org.belritia.caile.modules.survey.protocols;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SurveyUpdateProtocol {

    private SurveyUpdateProtocol() {}

    
    /**
     * Base for updates tied to one question; it stores resolved Section and Question objects but
     * writes only their ids.
     */
    @Immutable
    public static abstract class BaseQuestionUpdateEvent extends ActivityEvent {
        public final Section section;
        public final Question question;

        public BaseQuestionUpdateEvent(Activity activity, Agent user, Section section, Question question) {
            super(activity, user);
            this.section = section;
            this.question = question;
        }

        /**
         * The question id is resolved in the section found from section-id, so the two elements
         * must stay in this order here and in writeXml.
         */
        public BaseQuestionUpdateEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey) 
                throws XMLStreamException {
           super(identifier, publishTime, in);
           String sectionId = in.readStringElement("section-id");
           this.section = survey.findSectionById(sectionId);
           String questionId = in.readStringElement("question-id");
           this.question = section.findQuestionById(questionId);
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            
            out.writeElement("section-id", section.id);
            out.writeElement("question-id", question.getId());
        }
    }
    

    /**
     * Extends Event rather than ActivityEvent, so it carries no user, and in XML the activity is
     * kept only by its name.
     */
    @Immutable
    public static class SkillAnswersLoadedEvent extends Event {
        public final Activity activity;
        public final ImmutableList<Answer> answers;
        /**
         * ImmutableList.copyOf rejects a null collection or null elements with a
         * NullPointerException, and the copy detaches the event from the caller's collection.
         */
        public SkillAnswersLoadedEvent(Activity activity, Collection<Answer> answers) {
            super();
            this.activity = activity;
            this.answers = ImmutableList.copyOf(answers);
        }
        public SkillAnswersLoadedEvent(UUID identifier, Long publishTime, XmlReader in) 
                throws XMLStreamException {
            super(identifier, publishTime);
            // Only the activity name is stored, and it is passed as both constructor arguments of
            // the rebuilt Activity.
            String activity = in.readStringElement("activity");
            this.activity = new Activity(activity, activity);
            // Answers are read from a wrapper element "answers" holding one "answer" element per
            // entry, through Answer.VALUE_READER, matching writeCollection below.
            this.answers = ImmutableList.copyOf(
                    in.readCollectionElement("answers", "answer", Answer.VALUE_READER));
        }
        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeElement("activity", activity.getName());
            out.writeCollection(answers, "answers", "answer", Answer.VALUE_WRITER);
        }
    }

    @Immutable
    public static class QuestionValueSetEvent extends BaseQuestionUpdateEvent {
        /**
         * Unlike the int of SetQuestionValueEvent, the value here is the Answer.Value enum, read
         * back with readEnumElement.
         */
        public final Answer.Value value;

        public QuestionValueSetEvent(Activity activity, Agent user, Section section, Question question,
                Answer.Value value) {
            super(activity, user, section, question);
            this.value = value;
        }
        
        /**
         * The base constructor consumes section-id and question-id first, so "value" must follow
         * them in the stream.
         */
        public QuestionValueSetEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
            this.value = in.readEnumElement(Answer.Value.class, "value");
        }

        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeElement("value", value);
        }
    }

    /**
     * Carries only the section and question; the event's class alone tells that the history was
     * shown.
     */
    @Immutable
    public static class AnswerHistoryShownEvent extends BaseQuestionUpdateEvent {

        public AnswerHistoryShownEvent(Activity activity, Agent user, Section section, Question question) {
            super(activity, user, section, question);
        }

        public AnswerHistoryShownEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
        }
    }

    /**
     * Counterpart of AnswerHistoryShownEvent, with the same two fields and the same serialization.
     */
    @Immutable
    public static class AnswerHistoryDismissedEvent extends BaseQuestionUpdateEvent {

        public AnswerHistoryDismissedEvent(Activity activity, Agent user, Section section, Question question) {
            super(activity, user, section, question);
        }

        public AnswerHistoryDismissedEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
        }
    }

    /**
     * Records where the tooltip of a question label appeared and its size, as four ints.
     */
    @Immutable
    public static class ToolTipShownEvent extends BaseQuestionUpdateEvent {
        public final int top, left, width, height;

        public ToolTipShownEvent(Activity activity, Agent user, Section section, Question question,
                int top, int left, int width, int height) {
            super(activity, user, section, question);
            this.top = top;
            this.left = left;
            this.width = width;
            this.height = height;
        }
        
        /**
         * Reads top, left, width and height in the same order that writeXml writes them.
         */
        public ToolTipShownEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
            this.top = in.readIntegerElement("top");
            this.left = in.readIntegerElement("left");
            this.width = in.readIntegerElement("width");
            this.height = in.readIntegerElement("height");
        }

        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeElement("top", top);
            out.writeElement("left", left); 
            out.writeElement("width", width); 
            out.writeElement("height", height); 
        }
    }

    /**
     * Like AnswerHistoryDismissedEvent, it carries only the base section and question.
     */
    @Immutable
    public static class ToolTipHiddenEvent extends BaseQuestionUpdateEvent {
        public ToolTipHiddenEvent(Activity activity, Agent user, Section section, Question question) {
            super(activity, user, section, question);
        }
        public ToolTipHiddenEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
        }
    }

    /**
     * Answers are kept private and exposed through getAnswers, which returns the immutable list
     * itself, so callers cannot modify the event's answers.
     */
    @Immutable
    public static class SurveySubmittedEvent extends ActivityEvent {
        private final ImmutableList<Answer> answers;
        public SurveySubmittedEvent(Activity activity, Agent user, List<Answer> answers) {
            super(activity, user);
            this.answers = ImmutableList.copyOf(answers);    
        }
        public SurveySubmittedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
            super(identifier, publishTime, in);
            this.answers = ImmutableList.copyOf(
                    in.readCollectionElement("answers", "answer", Answer.VALUE_READER));
        }
        public List<Answer> getAnswers() {
            return answers;
        }
        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeCollection(answers, "answers", "answer", Answer.VALUE_WRITER);
        }
        /**
         * Lists only the answers, not the activity, user or identifier of the base event.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("answers", answers)
                .toString();
        }
    }

    /**
     * Same section-id payload as SwitchSurveyTabEvent, and readable without a Survey because the
     * id stays a string.
     */
    @Immutable
    public static class SurveyTabSwitchedEvent extends ActivityEvent {
        public final String sectionId;
        
        public SurveyTabSwitchedEvent(Activity activity, Agent user, String sectionId) {
            super(activity, user);
            this.sectionId = sectionId;
        }
        
        public SurveyTabSwitchedEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
            this.sectionId = in.readStringElement("section-id");
        }
        
        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeElement("section-id", sectionId);
        }
    }
}
