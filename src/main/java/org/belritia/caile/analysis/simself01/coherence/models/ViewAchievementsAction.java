/*
 * Records that the achievements view was opened, carrying only what AbstractViewAction holds,
 * including the trigger passed to it. Its XML form is just the superclass's, because writeXml adds
 * nothing and the XmlReader constructor reads nothing more. All four coherence checks return
 * false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewAchievementsAction extends AbstractViewAction
{
    public ViewAchievementsAction(
            DateTime startTime,
            Agent actor,
            LessonData lessonData,
            Trigger trigger)
    {
        super(startTime, actor, Effectiveness.NA, lessonData, trigger);
    }

    public ViewAchievementsAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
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
        // Writes nothing beyond the superclass fields, which keeps it in step with the XmlReader
        // constructor that reads nothing extra.
        super.writeXml(out);
    }
}
