/*
 * Defines the command events for a survey activity. Each one can be built live from an activity
 * and a user, or rebuilt from XML given its identifier, publish time and reader. Every writeXml
 * calls the superclass first and then writes its own elements in the order the XML constructor
 * reads them back, so the two must be changed together. Question-based commands keep Section and
 * Question objects but serialize only their ids. Those ids are looked up again in a Survey when
 * the event is read, so that survey must be at hand at read time.
 */
package org.belritia.caile.modules.survey.protocols;

import java.util.UUID;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class SurveyCommandProtocol {

    private SurveyCommandProtocol() {}
    
    /**
     * Shared base for commands about one question; subclasses write their own fields after the
     * section and question ids.
     */
    @Immutable
    public static abstract class BaseQuestionCommandEvent extends ActivityEvent {
        public final Section section;
        public final Question question;

        public BaseQuestionCommandEvent(Activity activity, Agent user, Section section, Question question) {
            super(activity, user);
            this.section = section;
            this.question = question;
        }

        /**
         * The question is looked up in the section just resolved, not in the whole survey, so
         * section-id has to be read before question-id.
         */
        public BaseQuestionCommandEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey) 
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
     * Holds the section id as a plain string, so unlike the question commands it can be read back
     * without a Survey.
     */
    @Immutable
    public static class SwitchSurveyTabEvent extends ActivityEvent {
        public final String sectionId;

        public SwitchSurveyTabEvent(Activity activity, Agent user, String sectionId) {
            super(activity, user);
            this.sectionId = sectionId;
        }

        public SwitchSurveyTabEvent(UUID identifier, Long publishTime, XmlReader in)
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


    @Immutable
    public static class SetQuestionValueEvent extends BaseQuestionCommandEvent {
        /**
         * Raw integer value, written and read as the element "value" after the section and
         * question ids of the base class.
         */
        public final int value;

        public SetQuestionValueEvent(Activity activity, Agent user, Section section, Question question, int value) {
            super(activity, user, section, question);
            this.value = value;
        }
        

        public SetQuestionValueEvent(UUID identifier, Long publishTime, XmlReader in, Survey survey)
                throws XMLStreamException {
            super(identifier, publishTime, in, survey);
            this.value = in.readIntegerElement("value");
        }

        @Override
        public void writeXml(XmlWriter out, boolean writeInstant) throws XMLStreamException {
            super.writeXml(out, writeInstant);
            out.writeElement("value", value);
        }
    }

    /**
     * Carries nothing beyond the base event fields, so it needs no writeXml override and reads no
     * elements of its own.
     */
    @Immutable
    public static class SubmitSurveyEvent extends ActivityEvent {
        public SubmitSurveyEvent(Activity activity, Agent user) {
            super(activity, user);
        }
        public SubmitSurveyEvent(UUID identifier, Long publishTime, XmlReader in)
                throws XMLStreamException {
            super(identifier, publishTime, in);
        }
    }
}
