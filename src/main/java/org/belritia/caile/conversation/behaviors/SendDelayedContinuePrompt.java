/*
 * Runs a target behavior behind a prompt that is first shown without a button and gains a continue
 * button once the target finishes. State goes from 0 to 1 when the null prompt is confirmed shown,
 * from 1 to 2 when the target ends and the continue prompt is sent, and from 2 to 3 when the user
 * presses continue. update reports SUCCESS only in state 3 and RUNNING before that.
 */
package org.belritia.caile.conversation.behaviors;

import com.google.common.base.Throwables;

import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class SendDelayedContinuePrompt extends Decorator {
	private final EventBusService bus;
	private final Agent actor;
	private final Activity conversationActivity;
	private final Prompt prompt;
	private AtomicInteger state;
	private Status lastTargetStatus;

	public SendDelayedContinuePrompt(
			Behavior target,
			EventBusService bus,
			Agent actor,
			Activity conversationActivity,
			Prompt prompt) {
		super(target);
		this.bus = bus;
		this.actor = actor;
		this.conversationActivity = conversationActivity;
		this.prompt = prompt;
     }

     @Override
     public void onInitialize() {
     	super.onInitialize();
     	// State is reset on every initialize, so the decorator can run again after it has
     	// finished.
     	state = new AtomicInteger(0);
     	lastTargetStatus = Status.INVALID;
     	try {
     		// Subscribing before publishing means the NullPromptShown reply cannot arrive unseen;
     		// the retain here is matched by the release in onTerminate.
     		bus.retain();
     		bus.subscribe(this);
     		bus.publish(new ConversationCommandProtocol.ShowNullPromptEvent(conversationActivity, actor, prompt));
		} catch (Exception e) {
			Throwables.propagate(e);
		}
     }

     @Override
     public Status update() {
     	switch (state.get()) {
     	case 0:
     		/* Prompt is requested, wait for NullPromptShownEvent */
    		return Status.RUNNING;
    	case 1:
    		/* Tick target every update, cleanup when done */
    		lastTargetStatus = target.tick();
    		if (lastTargetStatus == Status.SUCCESS || lastTargetStatus == Status.FAILURE) {
    			cleanup();
    		}
    		return Status.RUNNING;
    	case 2:
    		return Status.RUNNING;
    	case 3:
    		return Status.SUCCESS;
    	default:
    		return Status.FAILURE;
    	}
    }

    private void cleanup() {
    	/* Let ContinueRequested event move us to state 3 */
    	state.compareAndSet(1, 2);
    	bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(
    		conversationActivity,
    		actor,
    		prompt));

    }

    @Override
    public void onTerminate(Status status) {
		try {
			// Undoes the subscription and the retain from onInitialize, so events for this prompt
			// stop reaching the handlers.
			bus.unsubscribe(this);
	    	bus.release();
		} catch (Exception e) {
			Throwables.propagate(e);
		}
    }

    /** Event Handlers */

    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
    	if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
    		/* Move us into the running new state */
    		state.compareAndSet(0, 1);
    	}
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
    	if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
    		/* Move us into succeeded state */
    		state.compareAndSet(2, 3);
    	}
    }
}
