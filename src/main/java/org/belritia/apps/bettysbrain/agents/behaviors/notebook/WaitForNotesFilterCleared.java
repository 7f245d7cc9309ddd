/*
 * Waits on the event bus until the given actor clears the notes filter in the given notebook
 * activity. It calls done() on the first NotesFilterClearedEvent that matches both the activity
 * and the actor.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForNotesFilterCleared extends WaitForEvent {

    private final Activity notebookActivity;
    private final Agent actor;

    public WaitForNotesFilterCleared(EventBusService bus, Activity notebookActivity, Agent actor) {
    	super(bus);
        this.notebookActivity = notebookActivity;
        this.actor = actor;
    }

    @Subscribe
    public void handleNotesFilterCleared(NotebookUpdateProtocol.NotesFilterClearedEvent event) {
        // A clear made by another agent, or in another activity, is ignored and the behavior keeps
        // waiting.
        if (event.activity.equals(notebookActivity) && event.triggerEvent.requester.equals(actor)) {
            done();
        }
    }

}
