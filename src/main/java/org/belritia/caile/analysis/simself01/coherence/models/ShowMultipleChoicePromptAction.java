/*
 * Records a single moment at which a multiple choice prompt was shown, keeping the Prompt and the
 * list of choices offered with it. It is built directly or from XML. On reading, the superclass
 * fields come first, then a prompt element, then a choices collection; writeXml writes them in
 * that same order. Each of the four coherence checks returns false, so the action never counts for
 * or against another.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ShowMultipleChoicePromptAction extends AbstractAction
{
    private final Prompt prompt;
    private final ImmutableList<Choice> choices;

    public ShowMultipleChoicePromptAction(
            DateTime time,
            Agent actor,
            LessonData lessonData,
            Prompt prompt,
            List<Choice> choices)
    {
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.prompt = prompt;
        // ImmutableList.copyOf takes a fixed copy, so later changes to the caller's list do not
        // show here, and a null element throws NullPointerException.
        this.choices = ImmutableList.copyOf(choices);
    }

    public ShowMultipleChoicePromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
        this.choices = ImmutableList.copyOf(in.readCollectionElement("choices", "choice", Choice.VALUE_READER));
    }

    @Override
    public String toString()
    {
        return "Multiple Choice Prompt Shown: " + this.prompt.text;
    }

    public Prompt getPrompt()
    {
        return this.prompt;
    }

    /**
     * Returns the immutable copy itself; a caller that tries to add or remove through it gets
     * UnsupportedOperationException.
     */
    public List<Choice> getChoices()
    {
        return this.choices;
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

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException
    {
        super.writeXml(out);
        out.writeElement("prompt", this.prompt, Prompt.VALUE_WRITER);
        // Each choice becomes one choice element inside a choices wrapper, written after the
        // prompt so the XmlReader constructor can read them back in the same sequence.
        out.writeCollection(this.choices, "choices", "choice", Choice.VALUE_WRITER);
    }
}
