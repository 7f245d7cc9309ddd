/*
 * Runs one step of an agent behavior that asks for a null prompt to be shown and then waits for
 * confirmation that it was shown. eventState moves from 0 to 1 when act() publishes
 * ShowNullPromptEvent. It moves from 1 to 2 when handleNullPromptShown sees a NullPromptShownEvent
 * for the same prompt id. act() reports RUNNING until state 2 and SUCCESS after it. onInitialize
 * resets the state and subscribes to the channel, which must happen before act() so the
 * confirmation can be received; onTerminate unsubscribes.
 */
package org.belritia.caile.conversation.behaviors;

import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class ShowNullPrompt extends Action {
    private final EventBusService bus;
    private final Channel channel;
    private final Activity activity;
    private final Agent actor;
    private final Prompt prompt;

    /**
     * 0 means not yet published, 1 means waiting for confirmation, 2 means confirmed; only these
     * three values are ever set here.
     */
    private final AtomicInteger eventState = new AtomicInteger(0);

    public ShowNullPrompt(EventBusService bus, Channel channel, Activity activity, Agent actor, Prompt prompt) {
        this.bus = bus;
        this.channel = channel;
        this.activity = activity;
        this.actor = actor;
        this.prompt = prompt;
    }

    @Override
    public void onInitialize() {
        eventState.set(0);
        bus.subscribe(this, channel);
    }

    @Override
    public void onTerminate(Status status) {
        bus.unsubscribe(this, channel);
    }

    @Override
    public Status act() {
        // compareAndSet lets the publish happen only on the first tick after each onInitialize;
        // later ticks fall through to the waiting checks.
        if(eventState.compareAndSet(0, 1)) {
            bus.publish(new ConversationCommandProtocol.ShowNullPromptEvent(activity, actor, prompt));
            return Status.RUNNING;
        } else if(eventState.get() == 1) {
            return Status.RUNNING;
        } else if(eventState.get() == 2) {
            return Status.SUCCESS;
        } else {
            throw new IllegalStateException("unexpected event state: " + eventState.get());
        }
    }

    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
        // Confirmations for other prompts are ignored, and compareAndSet(1, 2) also ignores a
        // matching confirmation that arrives before this behavior has published.
        if(event.prompt.id.equals(prompt.id)) {
            eventState.compareAndSet(1, 2);
        }
    }
}
