/*
 * Records a viewing of a causal map, holding the CausalMap that was shown alongside the start
 * time, actor, lesson data and trigger kept by AbstractViewAction. The XmlReader constructor reads
 * a map element after the superclass fields, and writeXml writes it in the same place. toString
 * renders the view's duration as a compact day, hour, minute and second string. Every coherence
 * check returns false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ViewCausalMapAction extends AbstractViewAction
{
    private final CausalMap map;

    public ViewCausalMapAction(
            DateTime startTime,
            Agent actor,
            LessonData lessonData,
            CausalMap map,
            Trigger trigger)
    {
        super(startTime, actor, Effectiveness.NA, lessonData, trigger);
        this.map = map;
    }

    public ViewCausalMapAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        this.map = in.readElement("map", CausalMap.VALUE_READER);
    }


    public CausalMap getMap()
    {
        return this.map;
    }


    @Override
    public String toString()
    {
        String s = "View Causal Map for ";
        // A new formatter is built on each call. Under the builder's default zero handling,
        // zero-valued fields are skipped unless all are zero, and milliseconds are dropped. A 1
        // minute 30 second view therefore prints as View Causal Map for 1m30s, and a zero duration
        // as 0s.
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix("d")
                .appendHours().appendSuffix("h")
                .appendMinutes().appendSuffix("m")
                .appendSeconds().appendSuffix("s")
                .toFormatter();
        s += formatter.print(this.getDuration().toPeriod());
        return s;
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
        out.writeElement("map", this.map, CausalMap.VALUE_WRITER);
    }
}
