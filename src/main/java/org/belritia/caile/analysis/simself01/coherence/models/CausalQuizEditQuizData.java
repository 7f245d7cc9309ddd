/*
 * Holds what two quiz attempts reveal about individual causal links: the ids of the two quiz
 * actions plus lists of links proven correct and proven incorrect. The two-quiz constructor
 * compares the two quiz maps by source name, target name and sign. It fills the lists only when
 * the scores differ and one or two links changed; otherwise both lists stay empty, which is also
 * what the no-argument constructor produces. writeXml and readXml handle three collections in a
 * fixed order, the Writer and Reader overloads wrap them in a "quiz-edit-quiz-data" root element,
 * and VALUE_WRITER and VALUE_READER let the record nest inside another element, such as
 * "qeq-data".
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalQuizEditQuizData
{

    /**
     * These fields are public and non-final, but each collection is immutable, so callers replace
     * the whole collection rather than editing it.
     */
    public ImmutableSet<UUID> supportingActionIds;
    public ImmutableList<CausalLink> linksProvenCorrect;
    public ImmutableList<CausalLink> linksProvenIncorrect;
    
    public CausalQuizEditQuizData()
    {
        this.supportingActionIds = ImmutableSet.of();
        this.linksProvenCorrect = ImmutableList.of();
        this.linksProvenIncorrect = ImmutableList.of();
    }
    
    /**
     * quizAction1 is taken as the earlier quiz. If both arguments carry the same id, the set holds
     * a single element.
     */
    public CausalQuizEditQuizData(CausalQuizTakenAction quizAction1, CausalQuizTakenAction quizAction2)
    {
        supportingActionIds = ImmutableSet.of(quizAction1.getId(), quizAction2.getId());
        linksProvenCorrect = ImmutableList.of();
        linksProvenIncorrect = ImmutableList.of();
        
        // The lists are set to empty first, so the early returns inside calculateProvenLinks leave
        // a valid, evidence-free record.
        calculateProvenLinks(quizAction1.quiz, quizAction2.quiz);
    }
    
    private CausalQuizEditQuizData(Set<UUID> supportingActionIds, List<CausalLink> linksProvenCorrect, List<CausalLink> linksProvenIncorrect)
    {
        this.supportingActionIds = ImmutableSet.copyOf(supportingActionIds);
        this.linksProvenCorrect = ImmutableList.copyOf(linksProvenCorrect);
        this.linksProvenIncorrect = ImmutableList.copyOf(linksProvenIncorrect);
    }
    
    public ImmutableSet<UUID> getSupportingActionIds()
    {
        return supportingActionIds;
    }
    
    public List<CausalLink> getLinksProvenCorrect()
    {
        return linksProvenCorrect;
    }
    
    public List<CausalLink> getLinksProvenIncorrect()
    {
        return linksProvenIncorrect;
    }
    
    private void calculateProvenLinks(QuizData quiz1, QuizData quiz2)
    {
        if (quiz1.getScore() == quiz2.getScore()) {
            return; // Can't prove anything, if scores are the same
        }
        
        List<CausalLink> addedLinks = Lists.newArrayList();
        List<CausalLink> deletedLinks = Lists.newArrayList();
        
        // Count links that were deleted
        for (CausalLink link1 : quiz1.getMap().getCausalLinks()) {
            // Links are matched by source name, target name and sign, not by id. A sign change
            // therefore counts as one deletion plus one addition, and the nested scan costs size1
            // × size2 comparisons.
            boolean found = false;
            for (CausalLink link2 : quiz2.getMap().getCausalLinks()) {
                if (link1.hasSameSourceNameTargetNameSignAs(link2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deletedLinks.add(link1);
            }
        }
        
        // Count links that were added
        for (CausalLink link2 : quiz2.getMap().getCausalLinks()) {
            boolean found = false;
            for (CausalLink link1 : quiz1.getMap().getCausalLinks()) {
                if (link2.hasSameSourceNameTargetNameSignAs(link1)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                addedLinks.add(link2);
            }
        }
        
        // Worked example: quiz1 scores 6 and quiz2 scores 4, after A→B(+) became A→B(−). That
        // gives one deletion and one addition, so mutations is 2. A→B(+) is proven correct and
        // A→B(−) is proven incorrect. With three or more changes, or none, nothing is recorded.
        int mutations = addedLinks.size() + deletedLinks.size();
        if (mutations >= 1 && mutations <= 2) {
            if (quiz1.getScore() > quiz2.getScore()) {
                // More points in quiz1 (earlier quiz) means that at least one of the
                // changes was incorrect.  The user deleted correct links, or added
                // incorrect links.
                linksProvenCorrect = ImmutableList.copyOf(deletedLinks);
                linksProvenIncorrect = ImmutableList.copyOf(addedLinks);
            }
            else {
                // More points in quiz2 (later quiz) means that at least one of the
                // changes was correct.  The user added correct links or deleted
                // incorrect links.  In a single edit quiz, there's no way to know
                // which is correct (could be both for that matter), so we just assume
                // the regular case: addition of correct link(s).
                linksProvenCorrect = ImmutableList.copyOf(addedLinks);
                linksProvenIncorrect = ImmutableList.copyOf(deletedLinks);
            }
        }
    }
    
    public void writeXml(XmlWriter out) throws XMLStreamException
    {
        // The element names and their order must match readXml exactly.
        out.writeCollection(supportingActionIds, "supporting-action-ids", "action-id", XmlWriter.UUID_WRITER);
        out.writeCollection(linksProvenCorrect, "links-proven-correct", "link", CausalLink.VALUE_WRITER);
        out.writeCollection(linksProvenIncorrect, "links-proven-incorrect", "link", CausalLink.VALUE_WRITER);
    }
    
    public void writeXml(Writer out) throws XMLStreamException
    {
        XmlWriter xmlOut = new XmlWriter(out, "quiz-edit-quiz-data");
        writeXml(xmlOut);
        // Closing ends the root element that the constructor above opened.
        xmlOut.close();
    }
    
    public static final XmlWriter.ValueWriter<CausalQuizEditQuizData> VALUE_WRITER = new XmlWriter.ValueWriter<CausalQuizEditQuizData>()
    {
        @Override
        public void writeXml(XmlWriter out, CausalQuizEditQuizData data) throws XMLStreamException
        {
            data.writeXml(out);
        }
    };
    
    public static CausalQuizEditQuizData readXml(XmlReader in) throws XMLStreamException
    {
        // A HashSet drops duplicate ids and does not keep their order.
        Set<UUID> supportingActionIds = Sets.newHashSet(in.readCollectionElement("supporting-action-ids", "action-id", XmlReader.UUID_READER).iterator());
        List<CausalLink> linksProvenCorrect = Lists.newArrayList(in.readCollectionElement("links-proven-correct", "link", CausalLink.VALUE_READER).iterator());
        List<CausalLink> linksProvenIncorrect = Lists.newArrayList(in.readCollectionElement("links-proven-incorrect", "link", CausalLink.VALUE_READER));
        return new CausalQuizEditQuizData(supportingActionIds, linksProvenCorrect, linksProvenIncorrect);
    }
    
    public static CausalQuizEditQuizData readXml(Reader in) throws XMLStreamException
    {
        // The root name must match the one used in writeXml(Writer).
        XmlReader xmlIn = new XmlReader(in, "quiz-edit-quiz-data");
        CausalQuizEditQuizData data = readXml(xmlIn);
        xmlIn.close();
        return data;
    }
    
    public static final XmlReader.ValueReader<CausalQuizEditQuizData> VALUE_READER = new XmlReader.ValueReader<CausalQuizEditQuizData>()
    {
        @Override
        public CausalQuizEditQuizData readXml(XmlReader in) throws XMLStreamException
        {
            return CausalQuizEditQuizData.readXml(in);
        }
    };
    
}
