/*
 * Records a change to a causal link's label, keeping the old and new labels. The link, resulting
 * map and serial number are handled by the superclass. The reading constructor reads "old-label"
 * and then "new-label" after the superclass elements, matching writeXml. The action counts as
 * supported when the page views in a set together mention both endpoint names of the link, and it
 * is never contradicted.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ChangeCausalLinkLabelAction extends AbstractCausalLinkEditAction
{
    private final String oldLabel;
    private final String newLabel;
    
    public ChangeCausalLinkLabelAction(DateTime time, Agent actor, LessonData lessonData, CausalLink link, CausalMap resultingMap, long resultingMapSerialNumber, String oldLabel, String newLabel)
    {
        super(time, actor, Effectiveness.NA, lessonData, link, resultingMap, resultingMapSerialNumber);
        this.oldLabel = oldLabel;
        this.newLabel = newLabel;
    }
    
    public ChangeCausalLinkLabelAction(XmlReader in, LessonData lessonData) throws XMLStreamException
    {
        super(in, lessonData);
        oldLabel = in.readStringElement("old-label");
        newLabel = in.readStringElement("new-label");
    }
    
    @Override
    public String toString()
    {
        return ("Change label of " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName() + " from " + oldLabel + " to " + newLabel);
    }
    
    public String getOldLabel()
    {
        return oldLabel;
    }
    
    public String getNewLabel()
    {
        return newLabel;
    }
    
    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions)
    {
        boolean sourceEntityReadSupported = false;
        boolean targetEntityReadSupported = false;
        for (AbstractAction a : actions)
        {
            if (a instanceof ViewPageAction)
            {
                ViewPageAction action = (ViewPageAction)a;
                // Only page views are considered, and each one contributes the entities listed for
                // its text page.
                for (Entity e : lessonData.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
                    // Both flags persist across pages. For example, if page 1 lists the source and
                    // page 2 lists the target, the check succeeds while page 2 is being processed.
                    if (e.getName().equals(link.getSource().getName()))
                        sourceEntityReadSupported = true;
                    else if (e.getName().equals(link.getTarget().getName()))
                        targetEntityReadSupported = true;
                }
                // Returns as soon as both names have been seen, skipping the remaining actions.
                if (sourceEntityReadSupported && targetEntityReadSupported) return true;
                
            }
        }
        // An empty set, or one with no qualifying page views, yields false.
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
        out.writeElement("old-label", oldLabel);
        out.writeElement("new-label", newLabel);
    }
}
