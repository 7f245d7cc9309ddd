/*
 * Pairs a submitted causal link with the identifier of the problem it answers, and converts the
 * pair to and from XML. The view controller builds one from the user's link and the current
 * problem's identifier. ReadingProblem.isCorrect compares that identifier before looking at the
 * link. Child elements are link then problem-id, in the same order for reading and writing, and
 * the standalone form is rooted at reading-problem-solution.
 */
package org.belritia.caile.modules.readingtutorial.models;

import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A solution to a reading problem.
 */
public class ReadingProblemSolution {

    private final CausalLink link;
    /**
     * Must equal the identifier of the problem being answered; otherwise isCorrect returns false
     * whatever the link.
     */
    private final UUID problemId;

    public ReadingProblemSolution(CausalLink link, UUID problemId) {
        this.link = link;
        this.problemId = problemId;
    }

    public CausalLink getLink() {
        return link;
    }

    public UUID getProblemId() {
        return problemId;
    }

    // --------------------------------------------------------------------------------------------------------------

    public static ReadingProblemSolution readXml(XmlReader in) throws XMLStreamException {
        // Link comes before problem-id, matching the order in writeXml.
        CausalLink link = in.readElement("link", CausalLink.VALUE_READER);
        // UUID.fromString throws IllegalArgumentException for text that is not a valid UUID.
        UUID problemId = UUID.fromString(in.readStringElement("problem-id"));
        return new ReadingProblemSolution(link, problemId);
    }

    public static ReadingProblemSolution readXml(Reader in) throws XMLStreamException {
        // The root name must match the one written by writeXml(Writer).
        XmlReader xmlIn = new XmlReader(in, "reading-problem-solution");
        ReadingProblemSolution solution = readXml(xmlIn);
        xmlIn.close();
        return solution;
    }

    public static final XmlReader.ValueReader<ReadingProblemSolution> VALUE_READER = new XmlReader.ValueReader<ReadingProblemSolution>() {
        @Override
        public ReadingProblemSolution readXml(XmlReader in) throws XMLStreamException {
            return ReadingProblemSolution.readXml(in);
        }
    };

    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("link", link, CausalLink.VALUE_WRITER);
        // Stored in the UUID's standard text form, which readXml turns back into the same UUID.
        out.writeElement("problem-id", problemId.toString());
    }

    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "reading-problem-solution");
        writeXml(xmlOut);
        xmlOut.close();
    }

    /**
     * Lets a solution be written nested inside another element, with the same child order as
     * writeXml.
     */
    public static final XmlWriter.ValueWriter<ReadingProblemSolution> VALUE_WRITER = new XmlWriter.ValueWriter<ReadingProblemSolution>() {
        @Override
        public void writeXml(XmlWriter out, ReadingProblemSolution solution) throws XMLStreamException {
            solution.writeXml(out);
        }
    };

}
