/*
 * Waits on the event bus until the given agent adds a note in the given notebook activity that
 * carries every expected tag. A note from another agent or another activity, or one missing any
 * tag, leaves the wait running.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.notebook;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.WaitForEvent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class WaitForAgentToAddTaggedNote extends WaitForEvent {

    private final Activity notebookActivity;
    private final Agent agent;
    private final ImmutableList<String> expectedTags;

    public WaitForAgentToAddTaggedNote(EventBusService bus, Activity notebookActivity, Agent agent, List<String> expectedTags) {
    	super(bus);
        this.notebookActivity = notebookActivity;
        this.agent = agent;
        // The tags are copied into an immutable list, so later changes to the caller's list do not
        // alter what is awaited. ImmutableList.copyOf throws on a null list or a null element.
        this.expectedTags = ImmutableList.copyOf(expectedTags);
    }

    @Subscribe
    public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
        if (event.triggerEvent.getRequester().equals(agent) && event.activity.equals(notebookActivity)) {
            // With an empty tag list, any note from this agent in this activity finishes the wait.
            // Extra tags on the note are allowed; for example, expecting [a] accepts a note tagged
            // [a, b].
            for (String tag : expectedTags) {
                if (!event.getNote().getTags().contains(tag)) {
                    return;
                }
            }
            this.done();
        }
    }

}
