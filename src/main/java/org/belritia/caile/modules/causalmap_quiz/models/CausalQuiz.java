/*
 * Holds a causal map, the causal questions asked about it, a UTC creation time and an identifier,
 * and moves all four to and from XML. The three-argument constructor gives a new quiz a random
 * identifier. readXml rebuilds a stored quiz through the four-argument constructor, so the saved
 * identifier is kept. The instance writeXml and the static readXml must handle the same elements
 * in the same order.
 */
package org.belritia.caile.modules.causalmap_quiz.models;

import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalQuiz {

    // ==== INSTANCE VARIABLES ================================================

    private List<CausalQuestion> questions; // TODO decide on Set or List
    private final CausalMap map;
    private final DateTime timestamp;
    private final UUID identifier;


    // ==== CONSTRUCTORS ======================================================

    public CausalQuiz(CausalMap map, List<CausalQuestion> questions, DateTime timestamp) {
        this(map, questions, timestamp, UUID.randomUUID());
    }

    /**
     * The question list is kept by reference, so getQuestions returns the caller's own list. Only
     * the timestamp is converted, to the same instant expressed in UTC.
     */
    public CausalQuiz(CausalMap map, List<CausalQuestion> questions, DateTime timestamp, UUID id) {
        this.questions = questions;
        this.map = map;

        // force timestamp to be UTC
        this.timestamp = timestamp.toDateTime(ISOChronology.getInstanceUTC());

        this.identifier = id;
    }


    // ==== READ INTERFACE ====================================================

    public List<CausalQuestion> getQuestions() { return questions; }
    public CausalMap getMap() { return map; }
    public DateTime getTimestamp() { return timestamp; }
    public UUID getIdentifier() { return identifier; }


    // ==== XML =======================================================

    public void writeXml(XmlWriter out) throws XMLStreamException {
        // readXml consumes these elements in exactly this order: map, timestamp, id, questions.
        // Renaming or reordering one here needs the same change there.
        out.writeElement("causal-map", map, CausalMap.VALUE_WRITER);
        out.writeElement("timestamp", timestamp.toString());
        out.writeElement("id", identifier.toString());
        out.writeCollection(questions, "questions", "question", CausalQuestion.VALUE_WRITER);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        // The root name causal-quiz must match the one readXml(Reader) passes to XmlReader.
        XmlWriter xmlOut = new XmlWriter(out, "causal-quiz");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static CausalQuiz readXml(XmlReader in) throws XMLStreamException {
        CausalMap map = in.readElement("causal-map", CausalMap.VALUE_READER);
        // The ISO text from DateTime.toString parses back to the same instant, and the constructor
        // then sets its zone to UTC again.
        DateTime timestamp = DateTime.parse(in.readStringElement("timestamp"));
        UUID id = UUID.fromString(in.readStringElement("id"));
        Collection<CausalQuestion> questions = in.readCollectionElement("questions", "question", CausalQuestion.VALUE_READER);
        // The collection is copied into a new ArrayList to fit the constructor's List parameter.
        return new CausalQuiz(map, Lists.newArrayList(questions), timestamp, id);
    }

    public static CausalQuiz readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "causal-quiz");
        CausalQuiz quiz = readXml(xmlIn);
        xmlIn.close();
        return quiz;
    }

    /**
     * These adapters let a quiz be nested inside other documents through the XmlWriter and
     * XmlReader element and collection calls, just as CausalQuestion's adapters are used above.
     */
    public static final XmlWriter.ValueWriter<CausalQuiz> VALUE_WRITER = new XmlWriter.ValueWriter<CausalQuiz>() {
        @Override public void writeXml(XmlWriter out, CausalQuiz quiz) throws XMLStreamException { quiz.writeXml(out); }
    };

    public static final XmlReader.ValueReader<CausalQuiz> VALUE_READER = new XmlReader.ValueReader<CausalQuiz>() {
        @Override public CausalQuiz readXml(XmlReader in) throws XMLStreamException { return CausalQuiz.readXml(in); }
    };

}
