package org.belritia.caile.modules.causalreasoningtutorial.models;

import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalPath;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A causal map paired with a question about it. The correct answer, its paths and its links are
 * never stored; every accessor and check asks CausalReasoner again from the map and question.
 */
public class CausalReasoningProblem {

    // ===================================[ CONSTRUCTORS ]===================================

    private final UUID identifier;
    private final CausalMap map;
    private final CausalQuestion question;

    /**
     * Keeps the given identifier, so a problem read back from XML still matches solutions and
     * events that name its id.
     */
    private CausalReasoningProblem(UUID identifier, CausalMap map, CausalQuestion question) {
        this.identifier = identifier;
        this.map = map;
        this.question = question;
    }

    /**
     * Each new problem gets a random identifier. Two problems built from the same map and question
     * are therefore distinct, and a solution for one fails isCorrect on the other.
     */
    public CausalReasoningProblem(CausalMap map, CausalQuestion question) {
        this(UUID.randomUUID(), map, question);
    }

    // ===================================[ ACCESSORS ]===================================

    public UUID getIdentifier() {
        return identifier;
    }

    public CausalMap getMap() {
        return map;
    }

    public CausalQuestion getQuestion() {
        return question;
    }

    public List<CausalPath> getPathsInAnswer() {
        return CausalReasoner.getPathsInAnswer(this.map, this.question);
    }

    public List<CausalLink> getLinksInAnswer() {
        return CausalReasoner.getLinksInAnswer(this.map, this.question);
    }

    public AnsweredQuestion.Answer getAnswer() {
        return CausalReasoner.getAnswer(this.map, this.question);
    }

    // ===================================[ INTERACTION ]===================================

    public boolean isCorrect(CausalReasoningProblemSolution solution) {
        // Returns true if the solution is for this problem and is 100% correct...

        // The solution must be for this problem...
        if (!solution.getProblemId().equals(this.identifier)) return false;

        // The number of causal paths in answer must match this problem's...
        if (solution.getNumCausalPaths() != CausalReasoner.getPathsInAnswer(this.map, this.question).size()) return false;

        // The YES/NO answer must match this problem's...
        if (solution.getAnswer() != CausalReasoner.getAnswer(this.map, this.question)) return false;

        // The links in the answer must match this problem's...
        if (solution.getLinksInAnswer().size() != CausalReasoner.getLinksInAnswer(map, question).size()) return false;
        // The size check above rules out extra selected ids. For example, 3 answer links and 4
        // selected ids fails even if all 3 are found. This holds as long as the answer lists each
        // link once, since the selected ids form a set and cannot repeat.
        for (CausalLink link : CausalReasoner.getLinksInAnswer(map, question)) {
            boolean found = false;
            for (UUID id : solution.getLinksInAnswer()) {
                if (link.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }

        // All passed, solution is correct!
        return true;
    }

    /**
     * Unlike isCorrect, this does not check that the solution names this problem. Enum constants
     * compare safely by identity.
     */
    public boolean answerIsCorrect(CausalReasoningProblemSolution solution) {
        // Returns true if the YES/NO answer is the same as the correct answer to this problem...:
        return (solution.getAnswer() == CausalReasoner.getAnswer(this.map, this.question));
    }

    /**
     * This is the same link test as isCorrect, without the problem id, answer or path-count
     * checks.
     */
    public boolean answerHasCorrectLinksSelected(CausalReasoningProblemSolution solution) {
        // Returns true if the set of Links in the answer is exactly the CAUSAL links of this problem...:
        if (solution.getLinksInAnswer().size() != CausalReasoner.getLinksInAnswer(this.map, this.question).size()) return false;
        for (CausalLink link : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
            boolean found = false;
            for (UUID id : solution.getLinksInAnswer()) {
                if (link.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Only the count of paths is compared; the solution carries no path contents.
     */
    public boolean answerHasCorrectNumCausalPaths(CausalReasoningProblemSolution solution) {
        // Return true if the number of causal paths matches that of this problem:
        return (solution.getNumCausalPaths() == CausalReasoner.getPathsInAnswer(this.map, this.question).size());
    }

    /**
     * The result follows the order of the reasoner's answer links. It is empty when no selected id
     * is in the answer.
     */
    public Collection<CausalLink> getCorrectSelectedLinks(CausalReasoningProblemSolution solution) {
        // Returns all Links that appear in both the answer for this question and in the solution's Set of selected
        // Links:
        List<CausalLink> links = Lists.newArrayList();
        for (CausalLink link : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
            boolean found = false;
            for (UUID id : solution.getLinksInAnswer()) {
                if (link.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (found) links.add(link);
        }
        return links;
    }

    /**
     * This walks the selected ids, so the result follows the solution's set order. Each extra id
     * is looked up in this problem's map.
     */
    public Collection<CausalLink> getIncorrectSelectedLinks(CausalReasoningProblemSolution solution) {
        // Returns all Links that appear that are in the solution's set of selected Links but that are not in
        // the correct answer for this Problem:
        List<CausalLink> links = Lists.newArrayList();
        for (UUID id : solution.getLinksInAnswer()) {
            boolean found = false;
            for (CausalLink link : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
                if (link.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) links.add(this.map.findCausalLink(id));
        }
        return links;
    }

    /**
     * Answer links missing from the selection. The result is empty exactly when every answer link
     * was selected.
     */
    public Collection<CausalLink> getUnselectedCorrectLinks(CausalReasoningProblemSolution solution) {
        // Returns all Links that are in this problem's correct answer and that were NOT selected as part
        // of the solution:
        List<CausalLink> links = Lists.newArrayList();
        for (CausalLink link : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
            boolean found = false;
            for (UUID id : solution.getLinksInAnswer()) {
                if (link.getId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) links.add(link);
        }
        return links;
    }

    // ===================================[ XML SERIALIZATION ]===================================

    public void writeXml(XmlWriter out) throws XMLStreamException {
        // Element order must match readXml: identifier, then causal-map, then causal-question.
        out.writeElement("identifier", identifier.toString());
        out.writeElement("causal-map", map, CausalMap.VALUE_WRITER);
        out.writeElement("causal-question", this.question, CausalQuestion.VALUE_WRITER);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        // The root element name must match the one readXml(Reader) expects.
        XmlWriter xmlOut = new XmlWriter(out, "causal-reasoning-problem");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static CausalReasoningProblem readXml(XmlReader in) throws XMLStreamException {
        // UUID.fromString throws IllegalArgumentException on a malformed identifier.
        UUID id = UUID.fromString(in.readStringElement("identifier"));
        CausalMap map = in.readElement("causal-map", CausalMap.VALUE_READER);
        CausalQuestion question = in.readElement("causal-question", CausalQuestion.VALUE_READER);
        // Reuses the stored identifier rather than making a new one, so saved solutions and events
        // still find this problem.
        return new CausalReasoningProblem(id, map, question);
    }

    public static CausalReasoningProblem readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "causal-reasoning-problem");
        CausalReasoningProblem problem = readXml(xmlIn);
        xmlIn.close();
        return problem;
    }

    /**
     * Adapters so a problem can be nested as an element inside other XML documents.
     */
    public static final XmlWriter.ValueWriter<CausalReasoningProblem> VALUE_WRITER = new XmlWriter.ValueWriter<CausalReasoningProblem>() {
        @Override
        public void writeXml(XmlWriter out, CausalReasoningProblem problem) throws XMLStreamException {
            problem.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<CausalReasoningProblem> VALUE_READER = new XmlReader.ValueReader<CausalReasoningProblem>() {
        @Override
        public CausalReasoningProblem readXml(XmlReader in) throws XMLStreamException {
            return CausalReasoningProblem.readXml(in);
        }
    };
}
