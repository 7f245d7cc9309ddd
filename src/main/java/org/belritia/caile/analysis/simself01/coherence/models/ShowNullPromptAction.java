/*
 * Records a single moment at which a null prompt was shown, keeping the Prompt alongside the
 * actor, start time and lesson data held by AbstractAction. It is built either directly or from
 * XML. On reading, the superclass reads its part first and a prompt element follows; writeXml
 * writes the same two parts in that order. Each of its four coherence checks returns false, so it
 * neither supports nor contradicts any other action.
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

public class ShowNullPromptAction extends AbstractAction
{
    private final Prompt prompt;

    public ShowNullPromptAction(
            DateTime startTime,
            Agent actor,
            LessonData lessonData,
            Prompt prompt)
    {
        // Unlike the other prompt actions, this calls the superclass constructor that takes only a
        // start time, rather than passing one time twice.
        super(startTime, actor, Effectiveness.NA, lessonData);
        this.prompt = prompt;
    }

    public ShowNullPromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }


    @Override
    public String toString()
    {
        // Reads prompt.text directly, so the prompt must not be null when this is called.
        return "Null Prompt Shown: " + this.prompt.text;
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
