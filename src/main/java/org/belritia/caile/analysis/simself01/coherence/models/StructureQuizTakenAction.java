/*
 * Records that a structural map quiz was taken, holding the GradedQuiz. It reads or writes the
 * quiz as a quiz element that follows the superclass's XML. Every coherence check returns false,
 * so the action never counts for or against another.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class StructureQuizTakenAction extends AbstractAction
{
    /**
     * Exposed as a public final field instead of through a getter. The reference cannot change,
     * but the GradedQuiz passed to the constructor is stored as given, not copied.
     */
    public final GradedQuiz quiz;

    public StructureQuizTakenAction(
            DateTime time,
            Agent actor,
            LessonData lessonData,
            GradedQuiz quiz)
    {
        // Start and end are given the same time, and effectiveness is always NA.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.quiz = quiz;
    }

    public StructureQuizTakenAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        this.quiz = in.readElement("quiz", GradedQuiz.VALUE_READER);
    }

    @Override
    public String toString()
    {
        return "Quiz Taken";
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException
    {
        super.writeXml(out);
        out.writeElement("quiz", this.quiz, GradedQuiz.VALUE_WRITER);
    }

    @Override
    public boolean supports(AbstractAction action)
    {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action)
    {
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions)
    {
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions)
    {
        return false;
    }
}
