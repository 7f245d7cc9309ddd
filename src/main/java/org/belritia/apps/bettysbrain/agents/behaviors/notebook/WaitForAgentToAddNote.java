/*
 * A WaitForEvent behavior that finishes once the given agent adds a note in the given notebook
 * activity. Its subscribed handler checks each NoteAddedEvent from the bus and calls done() on the
 * first match.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForAgentToAddNote extends WaitForEvent {

    private final Activity notebookActivity;
    private final Agent agent;

    public WaitForAgentToAddNote(EventBusService bus, Activity notebookActivity, Agent agent) {
    	super(bus);
        this.agent = agent;
        this.notebookActivity = notebookActivity;
    }

    @Subscribe
    public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
        // Both tests must hold. A note added by this agent in another activity, or by another
        // agent in this activity, is ignored and the wait continues.
        if (event.triggerEvent.getRequester().equals(agent) && notebookActivity.equals(event.activity)) {
            done();
        }
    }

}
