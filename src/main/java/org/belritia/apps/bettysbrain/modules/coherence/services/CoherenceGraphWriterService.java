package org.belritia.apps.bettysbrain.modules.coherence.services;

import java.util.List;

import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.caile.services.RetainedService;

/**
 * Write side of the coherence graph. insertAction appends one action, while setCoherenceGraph
 * replaces the whole list at once.
 */
public interface CoherenceGraphWriterService extends RetainedService {

    /**
     * Inserts an action into the coherence graph
     *
     * @param newAction the action to be appended onto the coherence graph list
     */
    public void insertAction(AbstractAction newAction);

    /**
     * Sets the actions in the coherence graph from a list of coherence graph actions.
     *
     * @param actions the list of coherence graph actions
     */
    public void setCoherenceGraph(List<AbstractAction> actions);

}
