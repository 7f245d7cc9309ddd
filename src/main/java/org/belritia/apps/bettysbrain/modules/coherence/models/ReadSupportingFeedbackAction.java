/*
 * Records that supporting feedback pointing to a set of pages was delivered. A later page view
 * counts as supported when its page id is in that set. The action judges no other action type and
 * returns false from isSupportedBy and isContradictedBy. The page ids round-trip through XML as a
 * page-ids-supported collection of page-id elements.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ReadSupportingFeedbackAction extends AbstractAction {

    // fields

    public final ImmutableSet<String> pageIds;

    // constructors

    public ReadSupportingFeedbackAction(DateTime timeStamp, Agent actor, BehaviorUtils utils, Set<String> pageIds) {
        // Effectiveness is fixed at NA, and the one time stamp fills both time arguments.
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        // Copied into an immutable set, so later changes to the caller's set don't alter what this
        // action supports; duplicate ids collapse to one.
        this.pageIds = ImmutableSet.copyOf(pageIds);
    }

    public ReadSupportingFeedbackAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.pageIds = ImmutableSet.copyOf(
                in.readCollectionElement("page-ids-supported", "page-id", XmlReader.STRING_READER));
    }

    // public methods

    @Override
    public boolean supports(AbstractAction a) {
        if (a instanceof ViewPageAction) {
            ViewPageAction action = (ViewPageAction) a;
            // Exact string match on the page id; a view of any page outside the set is not
            // supported.
            return pageIds.contains(action.getPageId());
        }
        return false;
    }

    @Override
    public String toString() {
        String string = "Read Supporting Feedback Delivered:";

        for (String pageId : pageIds) {
            // Writes one tab-indented line per page id, in the set's iteration order.
            string += "\n\t" + pageId;
        }

        return string;
    }

    @Override
    public boolean contradicts(AbstractAction a) {
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> actions) {
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        out.writeCollection(pageIds, "page-ids-supported", "page-id", XmlWriter.STRING_WRITER);
    }
}
