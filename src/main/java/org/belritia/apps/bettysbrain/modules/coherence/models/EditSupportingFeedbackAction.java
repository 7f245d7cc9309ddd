/*
 * Records feedback that names a list of entities; it exists only to support later causal map
 * edits. Its supports method matches edits by entity name: an added, re-signed or deleted link
 * qualifies when either endpoint is named. An entity deletion qualifies only when each of its
 * deleted links touches a named entity. The action is created with Effectiveness.NA and is never
 * supported or contradicted.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class EditSupportingFeedbackAction extends AbstractAction {
    /**
     * Public but immutable, a copy of the caller's list, written and read as the
     * entities-supported element.
     */
    public final ImmutableList<Entity> entitiesSupported;
    
    public EditSupportingFeedbackAction(DateTime now, Agent actor, BehaviorUtils utils, List<Entity> entitiesSupported) {
        // The same instant is passed for both superclass times.
        super(now, now, actor, Effectiveness.NA, utils);
        this.entitiesSupported = ImmutableList.copyOf(entitiesSupported);
    }

    public EditSupportingFeedbackAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        super(in, utils);
        this.entitiesSupported = ImmutableList.copyOf(in.readCollectionElement(
            "entities-supported",
            "entity",
            Entity.VALUE_READER));
    }

    @Override
    public String toString() {
        String text = "Edit Supporting Feedback Delivered...supports the following entities";
        for(Entity e : entitiesSupported) {
            text += "\n\t" + e.getName();
        }
        return text;
    }

    @Override
    public boolean supports(AbstractAction a) {
        // AddCausalLinkAction
        if (AddCausalLinkAction.class.isInstance(a)) {
            AddCausalLinkAction action = (AddCausalLinkAction)a;
            for(Entity e : entitiesSupported) {
                // Names are compared with String.equals, so matching is exact and case-sensitive;
                // one named endpoint is enough.
                if (e.getName().equals(action.getLink().getSource().getName()) ||
                    e.getName().equals(action.getLink().getTarget().getName()))
                {
                    return true;
                }
            }
        }
        // ChangeCausalLinkSignAction
        else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
            ChangeCausalLinkSignAction action = (ChangeCausalLinkSignAction)a;
            for(Entity e : entitiesSupported) {
                if (e.getName().equals(action.getLink().getSource().getName()) ||
                    e.getName().equals(action.getLink().getTarget().getName()))
                {
                    return true;
                }
            }
        }
        // DeleteCausalLinkAction
        else if (DeleteCausalLinkAction.class.isInstance(a)) {
            DeleteCausalLinkAction action = (DeleteCausalLinkAction)a;
            for(Entity e : entitiesSupported) {
                if (e.getName().equals(action.getLink().getSource().getName()) ||
                    e.getName().equals(action.getLink().getTarget().getName()))
                {
                    return true;
                }
            }
        }
        // DeleteEntityAction
        else if (DeleteEntityAction.class.isInstance(a)) {
            DeleteEntityAction action = (DeleteEntityAction)a;
            //If there are no incident links, then there is no support.
            //If there is at least one link where neither end points are among the entities supported, then there is no support.
            if (action.getDeletedLinks().size() == 0) {
                return false;
            }
            for(CausalLink deletedLink : action.getDeletedLinks()) {
                boolean sourceSupported = false;
                boolean targetSupported = false;
                for(Entity e : entitiesSupported) {
                    // The |= keeps a flag true once any named entity matches, so every supported
                    // entity is compared against each link.
                    sourceSupported |= e.getName().equals(deletedLink.getSource().getName());
                    targetSupported |= e.getName().equals(deletedLink.getTarget().getName());
                }
                // Fails if any link touches no named entity: with entities {A}, links A to B and B
                // to A pass, but adding a link C to D makes the whole deletion unsupported.
                if (!sourceSupported && !targetSupported) {
                    return false;
                }
            }
            // Every deleted link had at least one named endpoint.
            return true;
        }
        return false;
    }

    @Override
    public boolean contradicts(AbstractAction a) {
        // there are no actions that contradict this action
        return false;
    }

    @Override
    public boolean isSupportedBy(Set<AbstractAction> previousActions) {
        // this action supports other actions, but is not supported by others
        return false;
    }

    @Override
    public boolean isContradictedBy(Set<AbstractAction> previousActions) {
        // there are no actions that contradict this action
        return false;
    }

    @Override
    public void writeXml(XmlWriter out) throws XMLStreamException {
        super.writeXml(out);
        // Written after the superclass fields, matching what the XML constructor reads.
        out.writeCollection(entitiesSupported, "entities-supported", "entity", Entity.VALUE_WRITER);
    }
}
