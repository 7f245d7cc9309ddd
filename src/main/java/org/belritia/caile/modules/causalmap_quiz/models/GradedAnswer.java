/*
 * Records one answered question with the grade it received and an integer answer distance, and
 * serializes these three values to and from XML. The constructor is private, so instances come
 * only from the nested Builder or from readXml. The static builder methods are shortcuts for the
 * Builder constructors. The Builder's setters return the Builder itself, so calls can be chained
 * before build. In XML a grade is stored by its enum constant name, not by its human-readable
 * name.
 */
package org.belritia.caile.modules.causalmap_quiz.models;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class GradedAnswer {

    // ==== INSTANCE VARIABLES ================================================

    private final AnsweredQuestion question;
    private final Grade grade;
    private final int answerDistance;


    // ==== BUILDER ===========================================================

    public static class Builder {
        /**
         * The question and grade stay null unless a constructor or setter fills them in. build
         * does no checking and passes whatever is set at that moment to the private constructor.
         */
        private AnsweredQuestion question;
        private Grade grade;
        private int answerDistance;

        public Builder() {
            /* distance -1 indicates no distance information:
             * should only be received as zero or positive value
             */
            this.answerDistance = -1;
        }

        public Builder(AnsweredQuestion question, Grade grade) {
            this.question = question;
            this.grade = grade;
            this.answerDistance = -1;
        }

        public Builder(GradedAnswer answer) {
            this.question = answer.getQuestion();
            this.grade = answer.getGrade();
            this.answerDistance = -1;
        }

        public Builder setQuestion(AnsweredQuestion question) {
            this.question = question;
            return this;
        }

        public Builder setGrade(Grade grade) {
            this.grade = grade;
            return this;
        }

        public Builder setAnswerDistance(int answerDistance) {
            this.answerDistance = answerDistance;
            return this;
        }

        /**
         * Each call creates a new GradedAnswer, so one Builder can produce several instances that
         * differ in whatever was set between calls.
         */
        public GradedAnswer build() {
            return new GradedAnswer(question, grade, answerDistance);
        }
    }


    private GradedAnswer(AnsweredQuestion question, Grade grade, int answerDistance) {
        this.question = question;
        this.grade = grade;
        this.answerDistance = answerDistance;
    }


    // ==== READ INTERFACE ====================================================

    public AnsweredQuestion getQuestion() { return question; }
    public Grade getGrade() { return grade; }
    public int getAnswerDistance() { return answerDistance; }


    // ==== GLOBAL METHODS & FIELDS ===========================================

    /** how the quiz grades questions */
    public static enum Grade {
        CORRECT("correct"), INCORRECT("incorrect"), RIGHT_SO_FAR("right so far");

        /**
         * This text is returned by getName. XML uses name() instead, so changing this text does
         * not change stored data.
         */
        private final String name_; // human-readable name

        private Grade(String name) { this.name_ = name; }

        public String getName() { return name_; }
    }


    // ==== XML ===============================================================

    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("answered-question", question, AnsweredQuestion.VALUE_WRITER);
        // The constant name, such as RIGHT_SO_FAR, is written here. readXml maps it back with
        // Grade.valueOf, which throws IllegalArgumentException for text that matches no constant,
        // so renaming a constant stops older stored answers from being read.
        out.writeElement("grade", grade.name());
        // The -1 marker for "no distance information" is written like any other value.
        out.writeElement("answer-distance", answerDistance);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        // The root name graded-answer must match the one readXml(Reader) passes to XmlReader.
        XmlWriter xmlOut = new XmlWriter(out, "graded-answer");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static GradedAnswer readXml(XmlReader in) throws XMLStreamException {
        AnsweredQuestion question = in.readElement("answered-question", AnsweredQuestion.VALUE_READER);
        Grade grade = Grade.valueOf(in.readStringElement("grade"));
        int answerDistance = in.readIntegerElement("answer-distance");
        // This goes straight to the private constructor, so the stored distance is kept as read,
        // including -1.
        return new GradedAnswer(question, grade, answerDistance);
    }

    public static GradedAnswer readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "graded-answer");
        GradedAnswer answer = readXml(xmlIn);
        xmlIn.close();
        return answer;
    }

    /**
     * These adapters are used when a GradedAnswer is written or read as a nested element, as
     * QuizData does for its graded-answers collection.
     */
    public static final XmlWriter.ValueWriter<GradedAnswer> VALUE_WRITER = new XmlWriter.ValueWriter<GradedAnswer>() {
        @Override public void writeXml(XmlWriter out, GradedAnswer answer) throws XMLStreamException { answer.writeXml(out); }
    };

    public static final XmlReader.ValueReader<GradedAnswer> VALUE_READER = new XmlReader.ValueReader<GradedAnswer>() {
        @Override public GradedAnswer readXml(XmlReader in) throws XMLStreamException { return GradedAnswer.readXml(in); }
    };


    /** builder accessor */
    public static Builder builder() { return new Builder(); }
    /** builder accessor */
    public static Builder builder(AnsweredQuestion question, Grade grade) { return new Builder(question, grade); }
    /** builder accessor */
    public static Builder builder(GradedAnswer answer) { return new Builder(answer); }

}
