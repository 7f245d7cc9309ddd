/*
 * Watches the user's causal-map edits and asks for feedback once enough of them match, or fail to
 * match, the expert map. Bus handlers keep two lists: distinct links the user added that agree
 * with the expert map in source name, target name and sign, and distinct links the user deleted
 * that do not. A list growing past three entries raises an atomic flag. The next sense call clears
 * the flag, writes the most recent link of that list as XML under its key, and empties the list.
 * initialize must run before any event arrives, because it creates the lists and flags.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.sensors;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;

public class CorrectLinkFeedbackSensor extends AbstractEventSensor {
    public static final String CORRECT_LINK_FEEDBACK_NEEDED_KEY = "correct-link-feedback-needed-key";
    public static final String INCORRECT_LINK_FEEDBACK_NEEDED_KEY = "incorrect-link-feedback-needed-key";
    private final String namespace;
    private final CausalMap expertMap;
    private final Agent userAgent;
    /**
     * Holds the user's distinct correct additions since the last feedback; sense empties it.
     */
    private List<CausalLink> correctLinksAdded;
    /**
     * Holds the user's distinct deletions of links that the expert map lacks or signs differently;
     * sense empties it.
     */
    private List<CausalLink> incorrectLinksDeleted;
    private AtomicBoolean newLinkAddedData;
    private AtomicBoolean newLinkDeletedData;

    public CorrectLinkFeedbackSensor(Agent owner, BehaviorUtils utils) {
        super(utils.bus);
        this.expertMap = utils.expertMap;
        this.namespace = getNamespaceFor(owner);
        this.userAgent = utils.userAgent;
    }

    @Override
    public void initialize() {
        super.initialize();
        this.correctLinksAdded = Lists.newArrayList();
        this.incorrectLinksDeleted = Lists.newArrayList();
        this.newLinkAddedData = new AtomicBoolean(false);
        this.newLinkDeletedData = new AtomicBoolean(false);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // Only the last link added is serialized. The earlier entries only count toward the
        // threshold and are discarded by clear().
        if(this.newLinkAddedData.compareAndSet(true,false)) {
            try {
                StringWriter stringOut = new StringWriter();
                // An XMLStreamException becomes an unchecked exception, so the other flag is not
                // handled during this call.
                Iterators.getLast(this.correctLinksAdded.iterator()).writeXml(stringOut);
                nextState.set(this.namespace, CORRECT_LINK_FEEDBACK_NEEDED_KEY, stringOut.toString());
                this.correctLinksAdded.clear();
            } catch (XMLStreamException e) {
                throw new RuntimeException("could not write XML in correctlinkfeedbacksensor");
            }
        }
        if(this.newLinkDeletedData.compareAndSet(true,false)) {
            try {
                StringWriter stringOut = new StringWriter();
                Iterators.getLast(this.incorrectLinksDeleted.iterator()).writeXml(stringOut);
                nextState.set(this.namespace, INCORRECT_LINK_FEEDBACK_NEEDED_KEY, stringOut.toString());
                this.incorrectLinksDeleted.clear();
            } catch (XMLStreamException e) {
                throw new RuntimeException("could not write XML in correctlinkfeedbacksensor");
            }
        }
    }

    @Subscribe
    public void handleLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        // The actor is compared by reference, so only the exact agent object taken from utils
        // counts.
        if(event.getActor() == this.userAgent) {
            CausalLink userLink = event.getCausalLink();
            CausalLink expertLink = this.expertMap.findCausalLinkBySourceTargetName(userLink.getSource().getName(), userLink.getTarget().getName());
            // A link missing from the expert map, or present there with a different sign, is
            // ignored here.
            if(expertLink == null || !userLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
                return;
            }
            boolean found = false;
            // Deduplication compares source name, target name and sign, so re-adding the same link
            // after deleting it does not count twice until sense clears the list.
            for(CausalLink link : this.correctLinksAdded) {
                if(link.hasSameSourceNameTargetNameSignAs(userLink)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                this.correctLinksAdded.add(userLink);
                // The threshold is strict: the fourth distinct correct link raises the flag, and
                // every later addition before sense runs keeps it raised.
                if(this.correctLinksAdded.size() > 3) {
                    this.newLinkAddedData.set(true);
                }
            }
        }
    }

    @Subscribe
    public void handleLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        if(event.getActor() == this.userAgent) {
            CausalLink userLink = event.getCausalLink();
            CausalLink expertLink = this.expertMap.findCausalLinkBySourceTargetName(userLink.getSource().getName(), userLink.getTarget().getName());
            // This is the reverse of the add rule: deleting a link that exactly matches the expert
            // map is ignored. Deleting one that is absent, or differently signed, counts.
            if(expertLink != null && userLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
                return;
            }
            boolean found = false;
            for(CausalLink link : this.incorrectLinksDeleted) {
                if(link.hasSameSourceNameTargetNameSignAs(userLink)) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                this.incorrectLinksDeleted.add(userLink);
                // As with additions, the fourth distinct incorrect deletion raises the flag.
                if(this.incorrectLinksDeleted.size() > 3) {
                    this.newLinkDeletedData.set(true);
                }
            }
        }
    }

    /**
     * The namespace is the role joined by a colon to a fixed suffix, for example
     * "mentor:shortcut-link-sensor".
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "shortcut-link-sensor");
    }

}
