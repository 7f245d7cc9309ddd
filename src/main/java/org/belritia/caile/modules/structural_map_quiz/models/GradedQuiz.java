package org.belritia.caile.modules.structural_map_quiz.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A structure quiz that records a user's graded answers.
 */
public class GradedQuiz {
    /** The map that was quizzed upon. */
    private final StructuralMap userMap;

    /** The questions in this quiz. */
    private final List<GradedQuestion> questions;

    /** The number of correct links in the map at the time this quiz was taken. */
    private final int numberCorrectLinks;

    /** The number of expert links at the time this quiz was taken. */
    private final int numberExpertLinks;

    /** The number of incorrect links in the map at the time this quiz was
     * taken. */
    private final int numberIncorrectLinks;

    /**
     * Constructor to initialize all member variables.
     */
    public GradedQuiz(StructuralMap userMap, List<GradedQuestion> questions,
                      int numberCorrectLinks, int numberExpertLinks, int numberIncorrectLinks) {
        // The map is kept as given. Only the question list is copied.
        this.userMap = userMap;
        // Copying into an ImmutableList means later edits to the caller's list don't show here,
        // and getQuestions can hand it out directly. Guava throws NullPointerException for a null
        // list or a null element.
        this.questions = ImmutableList.copyOf(questions);

        this.numberCorrectLinks = numberCorrectLinks;
        this.numberExpertLinks = numberExpertLinks;
        this.numberIncorrectLinks = numberIncorrectLinks;
    }

    public StructuralMap getUserMap() {
        return userMap;
    }

    public List<GradedQuestion> getQuestions() {
        return questions;
    }

    /**
     * Computes the percent of questions a student answers correct.
     */
    public double getPercentQuestionsCorrect() {
        int correct = 0;
        for (GradedQuestion question : questions) {
            if (question.getGrade() == GradedQuestion.Grade.CORRECT) {
                correct++;
            }
        }
        // RIGHT_SO_FAR counts as not correct: 3 CORRECT out of 4 gives 0.75. With no questions
        // this is 0/0.0, which is NaN.
        return correct / (double) questions.size();
    }

    /**
     * Computes the percent of correct links a student has on their map.
     */
    public double getPercentCorrectLinks() {
        // Example: 3 correct of 4 expert links gives 0.75. Zero expert links gives NaN or
        // Infinity. More correct than expert links gives a value above 1.
        return numberCorrectLinks / (double) numberExpertLinks;
    }

    public int getNumberIncorrectLinks() {
        return numberIncorrectLinks;
    }

    ///////////
    // I/ O
    ///////////

    public void writeXml(XmlWriter out) throws XMLStreamException {
        // readXml reads these five elements in this exact order, so any change must be made in
        // both places.
        out.writeElement("user-map", userMap, StructuralMap.VALUE_WRITER);
        out.writeCollection(questions, "graded-questions", "graded-question", GradedQuestion.VALUE_WRITER);
        out.writeElement("number-correct-links", numberCorrectLinks);
        out.writeElement("number-expert-links", numberExpertLinks);
        out.writeElement("number-incorrect-links", numberIncorrectLinks);
    }

    /**
     * Wraps the quiz in a graded-structure-quiz root element, which readXml(Reader) expects, and
     * closes the XmlWriter when done.
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "graded-structure-quiz");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static GradedQuiz readXml(XmlReader in) throws XMLStreamException {
        StructuralMap userMap = in.readElement("user-map", StructuralMap.VALUE_READER);
        List<GradedQuestion> questions = Lists.newArrayList();
        // Fills the given list in place rather than returning a new one.
        in.readCollectionElement("graded-questions", "graded-question", GradedQuestion.VALUE_READER, questions);
        int numberCorrectLinks = in.readIntegerElement("number-correct-links");
        int numberExpertLinks = in.readIntegerElement("number-expert-links");
        int numberIncorrectLinks = in.readIntegerElement("number-incorrect-links");

        return new GradedQuiz(userMap, questions, numberCorrectLinks,
                numberExpertLinks, numberIncorrectLinks);
    }

    /**
     * The root element name must match the one used by writeXml(Writer).
     */
    public static GradedQuiz readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "graded-structure-quiz");
        GradedQuiz quiz = GradedQuiz.readXml(xmlIn);
        xmlIn.close();
        return quiz;
    }

    /**
     * A writer that can write a graded quiz as XML.
     */
    public static final XmlWriter.ValueWriter<GradedQuiz> VALUE_WRITER =
            new XmlWriter.ValueWriter<GradedQuiz>() {
                @Override
                public void writeXml(XmlWriter out, GradedQuiz o) throws XMLStreamException {
                    o.writeXml(out);
                }
            };

    /**
     * A reader that can read a graded quiz from XML.
     */
    public static final XmlReader.ValueReader<GradedQuiz> VALUE_READER =
            new XmlReader.ValueReader<GradedQuiz>() {
                @Override
                public GradedQuiz readXml(XmlReader in) throws XMLStreamException {
                    return GradedQuiz.readXml(in);
                }
            };
}
