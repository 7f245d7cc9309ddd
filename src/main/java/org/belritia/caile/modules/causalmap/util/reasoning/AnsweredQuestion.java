/*
 * Pairs a CausalQuestion with one of four answer values and builds a display sentence from them
 * once, at construction. The XML form holds the question as a nested "causal-question" element,
 * followed by an "answer" element with the constant's name. readXml reads these back in the same
 * order and rebuilds the sentence through the constructor. VALUE_WRITER and VALUE_READER wrap
 * these methods so the type can be passed to generic XmlWriter and XmlReader element helpers.
 */
package org.belritia.caile.modules.causalmap.util.reasoning;

import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AnsweredQuestion {

    public enum Answer {
        INCREASE, DECREASE, DEPENDS, UNKNOWN;
    }

    private final CausalQuestion question;
    private final Answer answer;
    /**
     * Derived from question and answer and never written to XML, so it is regenerated on every
     * read.
     */
    private final String answerString;

    public AnsweredQuestion(CausalQuestion question, Answer answer) {
        this.question = question;
        this.answer = answer;
        this.answerString = buildAnswerString(question, answer);
    }

    public CausalQuestion getQuestion() {
        return question;
    }

    public Answer getAnswer() {
        return answer;
    }

    public String getAnswerString() {
        return answerString;
    }

    /**
     * INCREASE and DECREASE start with the target entity's name and bold the verb; e.g. target
     * "Rain" with INCREASE gives "Rain will <b>increase</b>.". The other answers ignore the
     * question.
     */
    public static String buildAnswerString(CausalQuestion question, Answer answer) {
        switch (answer) {
            case INCREASE:
                return question.getTargetEntity().getName() + " will <b>increase</b>.";
            case DECREASE:
                return question.getTargetEntity().getName() + " will <b>decrease</b>.";
            case DEPENDS:
                return "The answer depends.";
            case UNKNOWN:
                return "I don't know";
            default:
                return "I don't know";

        }
    }

    public void writeXml(XmlWriter out) throws XMLStreamException {

        out.writeElement("causal-question", question, CausalQuestion.VALUE_WRITER);
        out.writeElement("answer", answer.name());

    }

    /**
     * Wraps the elements in an "answered-question" root and closes the writer after them.
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "answered-question");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static AnsweredQuestion readXml(XmlReader in) throws XMLStreamException {
        CausalQuestion question = in.readElement("causal-question", CausalQuestion.VALUE_READER);
        // valueOf throws IllegalArgumentException unless the text is exactly one of the four
        // constant names.
        Answer answer = Answer.valueOf(in.readStringElement("answer"));
        return new AnsweredQuestion(question, answer);
    }

    public static final XmlWriter.ValueWriter<AnsweredQuestion> VALUE_WRITER = new XmlWriter.ValueWriter<AnsweredQuestion>() {
        @Override
        public void writeXml(XmlWriter out, AnsweredQuestion question) throws XMLStreamException {
            question.writeXml(out);
        }
    };
    public static final XmlReader.ValueReader<AnsweredQuestion> VALUE_READER = new XmlReader.ValueReader<AnsweredQuestion>() {
        @Override
        public AnsweredQuestion readXml(XmlReader in) throws XMLStreamException {
            return AnsweredQuestion.readXml(in);
        }
    };
}
