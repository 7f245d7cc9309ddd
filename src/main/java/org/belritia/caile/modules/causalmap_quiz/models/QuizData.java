/*
 * Holds the graded answers from one sitting of a quiz on a causal map, plus its name, type, entity
 * group name, time and identifier. The private constructor derives a score, its percentage text
 * and two display labels once, so they reflect the answer list and timestamp as they were at
 * construction. The public constructor gives a new result a random identifier. readXml goes
 * through the private constructor with the saved identifier and recomputes the derived values.
 * getNumCorrectAnswers, getNumNotCorrectAnswers and isPerfect instead count over the list on every
 * call.
 */
package org.belritia.caile.modules.causalmap_quiz.models;

import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class QuizData {
    
    /**
     * The type is stored in XML by constant name and read back with valueOf, so renaming a
     * constant stops existing data from being read.
     */
    public enum QuizType { SUB_SECTION, FINAL }
    
    
    // ==== INSTANCE VARIABLES ================================================

    private List<GradedAnswer> gradedAnswers;
    private final CausalMap map;
    private final DateTime timestamp;
    private final String label;
    private final UUID identifier;
    /**
     * For a non-empty list, this is the fraction of answers graded CORRECT, from 0 to 1. It is
     * never written to XML; it is recomputed whenever an object is built.
     */
    private final double score;
    private final String quizName;
    private final String scoreAsString;
    private final String shortLabel;
    private final QuizType type;
    private final String entityGroupName;


    // ==== CONSTRUCTORS ======================================================

    private QuizData(CausalMap map, List<GradedAnswer> gradedAnswers, DateTime timestamp, UUID id, QuizType type,
            String quizName, String entityGroupName) {
        // The list is kept by reference. Changing it afterwards changes what the counting methods
        // return, but not score, scoreAsString or shortLabel.
        this.gradedAnswers = gradedAnswers; // TODO decide on Set or List
        this.map = map;
        this.timestamp = timestamp;
        this.identifier = id;
        // Order matters here. score must be set before scoreAsString, and scoreAsString before
        // shortLabel, because each is computed from the one before it. label uses the quizName
        // parameter because the field is not assigned yet.
        this.label = createLabel(timestamp, quizName);
        this.score = calculateScore(gradedAnswers);
        this.quizName = quizName;
        this.scoreAsString = getScoreAsString(score);
        this.shortLabel = createShortLabel(quizName, timestamp, scoreAsString);
        this.type = type;
        this.entityGroupName = entityGroupName;
    }

    public QuizData(CausalMap map, List<GradedAnswer> gradedAnswers, DateTime timestamp, QuizType type,
            String quizName, String entityGroupName) {
        this(map, gradedAnswers, timestamp, UUID.randomUUID(), type, quizName, entityGroupName);
    }


    // ==== READ INTERFACE ====================================================

    public List<GradedAnswer> getGradedAnswers() { return gradedAnswers; }
    public CausalMap getMap() { return map; }
    public DateTime getTimestamp() { return timestamp; }
    public UUID getIdentifier() { return identifier; }
    /** generates a string describing the quiz, nicer than identifier */
    public String getLabel() { return label; }
    /** generates a short string describing the quiz, more concise than regular label */
    public String getShortLabel() { return shortLabel; }
    public double getScore() { return score; } // TODO for report, should be getName + Score
    public String getScoreAsString() { return scoreAsString; }
    public String getName() { return quizName; }
    public QuizType getQuizType() { return type; }
    public String getEntityGroupName() { return entityGroupName; }

    public int getNumCorrectAnswers() {
        int numCorrect = 0;
        for(GradedAnswer ga : this.gradedAnswers) {
            if(ga.getGrade() == GradedAnswer.Grade.CORRECT) {
                numCorrect++;
            }
        }
        return numCorrect;
    }

    public int getNumNotCorrectAnswers() {
        // Every answer not graded CORRECT counts here, so INCORRECT and RIGHT_SO_FAR are both
        // included. For example, 5 answers with 3 correct give 2.
        return this.gradedAnswers.size() - this.getNumCorrectAnswers();
    }



    // ==== XML ============================================
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // readXml reads these seven elements in exactly this order. The score and labels are left
        // out because the constructor rebuilds them.
        out.writeElement("id", identifier.toString());
        out.writeElement("map", map, CausalMap.VALUE_WRITER);
        out.writeElement("quiz-name", quizName);
        out.writeElement("timestamp", timestamp.toString());
        out.writeElement("quiz-type", type.name());
        out.writeCollection(gradedAnswers, "graded-answers", "graded-answer", GradedAnswer.VALUE_WRITER);
        out.writeElement("entity-group-name", entityGroupName);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "quiz-data");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static QuizData readXml(XmlReader in) throws XMLStreamException {
        UUID id = UUID.fromString(in.readStringElement("id"));
        CausalMap map = in.readElement("map", CausalMap.VALUE_READER);
        String quizName = in.readStringElement("quiz-name");
        // The parsed time keeps the offset given in its ISO text; unlike CausalQuiz, no conversion
        // to UTC is made.
        DateTime timestamp = DateTime.parse(in.readStringElement("timestamp"));
        QuizType quizType = QuizType.valueOf(in.readStringElement("quiz-type"));
        Collection<GradedAnswer> questions = in.readCollectionElement("graded-answers", "graded-answer", GradedAnswer.VALUE_READER);
        String entityGroupName = in.readStringElement("entity-group-name");
        return new QuizData(map, Lists.newArrayList(questions), timestamp, id, quizType, quizName, entityGroupName);
    }

    public static QuizData readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "quiz-data");
        QuizData data = readXml(xmlIn);
        xmlIn.close();
        return data;
    }

    public static final XmlWriter.ValueWriter<QuizData> VALUE_WRITER = new XmlWriter.ValueWriter<QuizData>() {
        @Override public void writeXml(XmlWriter out, QuizData data) throws XMLStreamException { data.writeXml(out); }
    };

    public static final XmlReader.ValueReader<QuizData> VALUE_READER = new XmlReader.ValueReader<QuizData>() {
        @Override public QuizData readXml(XmlReader in) throws XMLStreamException { return QuizData.readXml(in); }
    };

    /**
     * generates a string describing the quiz, nicer than identifier
     * will display the time in the default time zone
     */
    public static String createLabel(DateTime timestamp, String name) {
        // convert the timestamp to the default time zone's local hour/date
        DateTime time = timestamp.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        // The patterns give the full weekday, the full month name and a two-digit day, then the
        // hour without padding, the minutes and an AM/PM marker, with names in the default locale.
        // The result reads as "name taken on weekday, month day at h:mm AM/PM".
        DateTimeFormatter formatter1 = DateTimeFormat.forPattern("EEEE, MMMM dd");
        DateTimeFormatter formatter2 = DateTimeFormat.forPattern("h:mm a");
        return name + " taken on " + formatter1.print(time) + " at " + formatter2.print(time);
    }

    /**
     * Counts CORRECT grades and divides by the list size in floating point; 3 correct out of 4
     * gives 0.75.
     */
    private static double calculateScore(List<GradedAnswer> gradedAnswers) {
        int numCorrectQuestions = 0;
        for (GradedAnswer answer : gradedAnswers) {
            if (answer.getGrade().equals(GradedAnswer.Grade.CORRECT)) numCorrectQuestions++;
        }
        return ((double) numCorrectQuestions) / ((double) gradedAnswers.size());
    }

    private static String getScoreAsString(double score) {
        // The percent pattern multiplies by 100 and rounds to a whole number, so 0.75 becomes
        // "75%" and 2/3 becomes "67%".
        NumberFormat formatter = new DecimalFormat("#0%");
        return formatter.format(score);
    }

    public static String createShortLabel(String name, DateTime timestamp, String score) {
        // Like createLabel, this uses the default time zone, so the weekday matches the long
        // label. With a 75% score the result reads as "name taken weekday (75%)".
        DateTime time = timestamp.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE");

        return name + " taken " + formatter.print(time) + " (" + score + ")";
    }

    // TODO: this is a very quick method which we should make more useful
    public boolean isPerfect(){
        // Repeats the count from calculateScore on the current list and returns true only when
        // that count equals the list size.
        int numCorrectQuestions = 0;
        for (GradedAnswer answer : gradedAnswers) {
            if (answer.getGrade().equals(GradedAnswer.Grade.CORRECT)) numCorrectQuestions++;
        }
        return numCorrectQuestions == gradedAnswers.size();
    }
}
