/*
 * Waits on the event bus until the given agent applies exactly the expected filter in the given
 * notebook activity. It checks each NotesFilteredEvent and calls done() on the first one that
 * matches.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForNotesFilter extends WaitForEvent {

    private final Activity notebookActivity;
    private final Agent agent;
    private final String expectedFilter;

    public WaitForNotesFilter(EventBusService bus, Activity notebookActivity, Agent agent, String expectedFilter) {
    	super(bus);
        this.notebookActivity = notebookActivity;
        this.agent = agent;
        this.expectedFilter = expectedFilter;
    }

    @Subscribe
    public void handleNotesFiltered(NotebookUpdateProtocol.NotesFilteredEvent event) {
        // The filter is compared with exact string equality. A filter that differs in case or
        // spacing, or one applied by another agent, leaves the wait running.
        if (event.triggerEvent.requester.equals(agent) &&
                event.activity.equals(notebookActivity) &&
                event.filter.equals(expectedFilter)) {
            done();
        }
    }

}
