package org.belritia.caile.modules.structural_map_quiz.models;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.structural_map.reasoning.AnsweredQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A structure question and a user-supplied answer, together with the grade
 * associated with the question.
 */
public class GradedQuestion {
    /** The user-supplied answer to the question. */
    private final AnsweredQuestion question;

    /** The grade associated with the question. */
    private final Grade grade;

    /**
     * Both values are stored as given, with no null checks.
     */
    public GradedQuestion(AnsweredQuestion question, Grade grade) {
        this.question = question;
        this.grade = grade;
    }

    public AnsweredQuestion getQuestion() {
        return question;
    }

    public Grade getGrade() {
        return grade;
    }

    /**
     * The grade to be given to a question. RIGHT_SO_FAR is used when the
     * question is only partially answered; UNKNOWN when the question could
     * not be answered.
     */
    public enum Grade {
        CORRECT ("Right"),
        RIGHT_SO_FAR ("Right so far"),
        INCORRECT ("Wrong"),
        UNKNOWN ("Couldn't answer");

        /**
         * User-facing label returned by toString(), so the display text can change without
         * renaming the constant.
         */
        private final String toString;

        private Grade(String toString) {
            this.toString = toString;
        }

        @Override public String toString() { return toString; }
    }

    ///////////
    // I/ O
    ///////////

    /**
     * A writer that can write a graded question as XML.
     */
    public static final XmlWriter.ValueWriter<GradedQuestion> VALUE_WRITER =
            new XmlWriter.ValueWriter<GradedQuestion>() {
                @Override public void writeXml(XmlWriter out, GradedQuestion o)
                        throws XMLStreamException {
                    // The reader takes answered-question first and grade second, so the two
                    // element orders must stay in step.
                    out.writeElement("answered-question", o.question, AnsweredQuestion.VALUE_WRITER);
                    out.writeElement("grade", o.grade);
                }
            };

    /**
     * A reader that can read a graded question from XML.
     */
    public static final XmlReader.ValueReader<GradedQuestion> VALUE_READER =
            new XmlReader.ValueReader<GradedQuestion>() {
                @Override public GradedQuestion readXml(XmlReader in)
                        throws XMLStreamException {
                    AnsweredQuestion question = in.readElement("answered-question", AnsweredQuestion.VALUE_READER);
                    // Reading needs the same enum type that was written. Renaming a constant can
                    // make older saved grades unreadable.
                    Grade grade = in.readEnumElement(Grade.class, "grade");
                    return new GradedQuestion(question, grade);
                }
            };
}
