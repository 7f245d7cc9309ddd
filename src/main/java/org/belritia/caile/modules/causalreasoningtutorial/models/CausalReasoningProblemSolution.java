/*
 * Holds a learner's answer to one causal reasoning problem: the identifier of the problem it
 * answers, a count of causal paths, the set of selected link identifiers and a yes/no answer. All
 * fields are final and the links are kept in an ImmutableSet, so an instance cannot change after
 * construction. CausalReasoningProblem checks each field against the answer it derives from its
 * own map and question. The four fields are written to XML and read back in the same fixed order.
 * VALUE_WRITER and VALUE_READER let a solution be nested inside other XML, such as the
 * solution-submitted event.
 */
package org.belritia.caile.modules.causalreasoningtutorial.models;

import com.google.common.collect.ImmutableSet;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalReasoningProblemSolution {

    // ===================================[ CONSTRUCTORS ]===================================

    private final UUID problemId;
    /**
     * Any int is accepted here, including zero or a negative value; the problem compares it for
     * exact equality with the number of paths it finds.
     */
    private final int numCausalPaths;
    /**
     * Order is not significant and each link id appears at most once, which the problem's
     * size-then-membership check relies on.
     */
    private final ImmutableSet<UUID> linksInAnswer;
    private final AnsweredQuestion.Answer answer;

    public CausalReasoningProblemSolution(UUID problemId, int numCausalPaths, Collection<UUID> linksInAnswer, AnsweredQuestion.Answer answer) {
        this.problemId = problemId;
        this.numCausalPaths = numCausalPaths;
        // Copying removes duplicates, so an input of [a, a, b] is stored as two ids; Guava's
        // ImmutableSet.copyOf also rejects null elements with an exception.
        this.linksInAnswer = ImmutableSet.copyOf(linksInAnswer);
        this.answer = answer;
    }

    // ===================================[ ACCESSORS ]===================================

    public UUID getProblemId() {
        return problemId;
    }

    public int getNumCausalPaths() {
        return numCausalPaths;
    }

    /**
     * The set is returned directly; it cannot be modified, so callers cannot alter the stored
     * solution through it.
     */
    public ImmutableSet<UUID> getLinksInAnswer() {
        return linksInAnswer;
    }

    public AnsweredQuestion.Answer getAnswer() {
        return answer;
    }

    // ===================================[ XML SERIALIZATION ]===================================

    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("problem-id", this.problemId.toString());
        // The value is widened to long for writing and read back as an int by readIntegerElement.
        out.writeElement("num-causal-paths", (long) this.numCausalPaths);
        out.writeCollection(this.linksInAnswer, "links-in-answer", "link-id", XmlWriter.UUID_WRITER);
        // The enum is stored by its constant name, which readXml turns back into a constant with
        // valueOf.
        out.writeElement("answer", answer.name());
    }

    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "causal-reasoning-problem-solution");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static CausalReasoningProblemSolution readXml(XmlReader in) throws XMLStreamException {
        // Elements are read in the order writeXml emits them; a malformed identifier makes
        // UUID.fromString throw IllegalArgumentException.
        UUID problemId = UUID.fromString(in.readStringElement("problem-id"));
        int numCausalPaths = in.readIntegerElement("num-causal-paths");
        Collection<UUID> linksInAnswer = in.readCollectionElement("links-in-answer", "link-id", XmlReader.UUID_READER);
        // valueOf throws IllegalArgumentException if the stored text matches no Answer constant.
        AnsweredQuestion.Answer answer = AnsweredQuestion.Answer.valueOf(in.readStringElement("answer"));

        return new CausalReasoningProblemSolution(problemId, numCausalPaths, linksInAnswer, answer);
    }

    public static CausalReasoningProblemSolution readXml(Reader in) throws XMLStreamException {
        // The root element name must match the one used in writeXml(Writer) for a written solution
        // to read back.
        XmlReader xmlIn = new XmlReader(in, "causal-reasoning-problem-solution");
        CausalReasoningProblemSolution solution = readXml(xmlIn);
        xmlIn.close();
        return solution;
    }

    public static final XmlWriter.ValueWriter<CausalReasoningProblemSolution> VALUE_WRITER = new XmlWriter.ValueWriter<CausalReasoningProblemSolution>() {
        @Override
        public void writeXml(XmlWriter out, CausalReasoningProblemSolution solution) throws XMLStreamException {
            solution.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<CausalReasoningProblemSolution> VALUE_READER = new XmlReader.ValueReader<CausalReasoningProblemSolution>() {
        @Override
        public CausalReasoningProblemSolution readXml(XmlReader in) throws XMLStreamException {
            return CausalReasoningProblemSolution.readXml(in);
        }
    };
}
