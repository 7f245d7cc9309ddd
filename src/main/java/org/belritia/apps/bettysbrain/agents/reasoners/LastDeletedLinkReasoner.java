/*
 * Reads the XML of the last deleted causal link that the LastDeletedLink sensor put on the
 * blackboard and, when that link had been marked correct, writes a flag and the same XML under
 * this reasoner's own namespace. The namespace is built once in the constructor from the owner's
 * role. Other components can rebuild it through getNamespaceFor to find these keys.
 */
package org.belritia.apps.bettysbrain.agents.reasoners;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.sensors.causalmap.LastDeletedLink;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.Reasoner;
import org.belritia.caile.agentkit.memory.BlackboardReader;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;

public class LastDeletedLinkReasoner implements Reasoner {

    public static final String LINK_MARKED_CORRECT_DELETED = "link-marked-correct-deleted";
    public static final String LINK_MARKED_CORRECT = "link-marked-correct";

    private final Agent owner;
    private final String namespace;

    public LastDeletedLinkReasoner(Agent owner) {
        this.owner = owner;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public void update(BlackboardReader currentState, BlackboardWriter nextState) {
        // The key here is a literal, so it must match the key LastDeletedLink writes under its
        // namespace. A null scalar means nothing has been published yet, and the update does
        // nothing.
        Scalar linkScalar = currentState.get(LastDeletedLink.getNamespaceFor(owner), "deleted-link-key");
        if(linkScalar == null) return;
        CausalLink link;
        try {
            link = CausalLink.readXml(new StringReader(linkScalar.asString()));
            // Only links whose confidence is CORRECT lead to a write; for any other confidence
            // nothing is set.
            if(link.getLinkConfidence() == LinkConfidence.CORRECT) {
                nextState.set(namespace, LINK_MARKED_CORRECT_DELETED, true);
                nextState.set(namespace, LINK_MARKED_CORRECT, linkScalar.asString());
            }
        } catch (XMLStreamException e) {
            // Malformed XML leaves update as an unchecked exception, because Throwables.propagate
            // rethrows it wrapped.
            Throwables.propagate(e);
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(
                agent.getRole(),
                "last-deleted-link-reasoner");
    }
}
