/*
 * Records that the user asked for a conversation with another agent. Only the addressee's role is
 * kept in XML. writeXml writes the role as a string, and the reading constructor rebuilds the
 * agent with Agent.forRole. The agent therefore comes back as whatever forRole returns for that
 * role.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class RequestConversationAction extends AbstractAction {

    // fields

    private final Agent addressee;

    // constructors

    public RequestConversationAction(DateTime timeStamp, Agent actor, BehaviorUtils utils, Agent addressee) {
        // Effectiveness is fixed at NA, and the one time stamp fills both time arguments.
        super(timeStamp, timeStamp, actor, Effectiveness.NA, utils);
        this.addressee = addressee;
    }

    public RequestConversationAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        // Rebuilt from its role string, the only part of the agent that writeXml stores.
        this.addressee = Agent.forRole(in.readStringElement("addressee"));
    }

    // public methods

    @Override
    public String toString() {
        return "User requested a conversation with " + addressee.getRole();
    }

    public Agent getAddressee() {
        return addressee;
    }

    @Override
    public boolean supports(AbstractAction action) {
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction action) {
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
        // Writes the role string that the reading constructor passes to Agent.forRole.
        out.writeElement("addressee", addressee.getRole(), XmlWriter.STRING_WRITER);
    }
}
