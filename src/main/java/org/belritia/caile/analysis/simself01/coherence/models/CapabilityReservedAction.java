/*
 * Records, as an evidence-neutral action, that an agent reserved a capability, and round-trips
 * that record through XML. The reading constructor lets the superclass consume its own elements
 * first and then reads the "capability" element, while writeXml writes in that same order. All
 * four support and contradiction checks return false for any input.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CapabilityReservedAction extends AbstractAction
{
    public final Capability capability;
    
    public CapabilityReservedAction(DateTime startTime, Agent actor, LessonData lessonData, Capability capability)
    {
        // Effectiveness is fixed to NA, and only a start time is passed, through the four-argument
        // superclass form.
        super(startTime, actor, Effectiveness.NA, lessonData);
        this.capability = capability;
    }
    
    public CapabilityReservedAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        // Must run after super(in, ...), because the reader is sequential and the element order
        // has to match writeXml.
        capability = in.readElement("capability", Capability.VALUE_READER);
    }
    
    @Override
    public String toString()
    {
        return ("Capability Reserved by " + getActor().getRole() + ": " + capability.name + " provided by " + capability.provider);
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
        out.writeElement("capability", capability, Capability.VALUE_WRITER);
    }
}
