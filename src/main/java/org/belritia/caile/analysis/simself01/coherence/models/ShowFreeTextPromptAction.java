/*
 * Records a single moment at which a free text prompt was shown, keeping the Prompt alongside the
 * actor, time and lesson data held by AbstractAction. It is built either directly from those
 * values or from XML. On reading, the superclass reads its part first and a prompt element
 * follows; writeXml emits the same two parts in the same order. Each of its four coherence checks
 * returns false, so it neither supports nor contradicts any other action.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ShowFreeTextPromptAction extends AbstractAction
{
    private final Prompt prompt;

    public ShowFreeTextPromptAction(
            DateTime time,
            Agent actor,
            LessonData lessonData,
            Prompt prompt)
    {
        // The same time is passed as both of the superclass's first two arguments, and
        // effectiveness is always NA for this kind of action.
        super(time, time, actor, Effectiveness.NA, lessonData);
        this.prompt = prompt;
    }

    public ShowFreeTextPromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    @Override
    public String toString()
    {
        // Reads prompt.text directly, so the prompt must not be null when this is called.
        return "Free Text Prompt Shown: " + this.prompt.text;
    }

    public Prompt getPrompt()
    {
        return this.prompt;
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
    }
}
