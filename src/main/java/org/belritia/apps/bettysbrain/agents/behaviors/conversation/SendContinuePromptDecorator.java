/*
 * Wraps a target behavior between two conversation prompts. First a null prompt must be shown,
 * then the target is ticked until it ends, then a continue prompt is shown, and the decorator
 * succeeds once continue is pressed. state only moves forward through compareAndSet: 0 to 1 on
 * NullPromptShownEvent, 1 to 2 in cleanup, and 2 to 3 on ContinueRequestedEvent, with each event
 * gated on the same activity and prompt. onInitialize subscribes to the bus, and onTerminate
 * unsubscribes and releases it.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.conversation;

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

public class SendContinuePromptDecorator extends Decorator {
    private final EventBusService bus;
    private final Agent actor;
    private final Activity conversationActivity;
    private final Prompt prompt;
    private AtomicInteger state;   // 0 = waitingForNullPrompt, 1 = targetRunning, 2 = waitingForContinue, 3 = done
    private Status lastTargetStatus;


    public SendContinuePromptDecorator(Behavior target, EventBusService bus, Agent actor, Activity conversationActivity, Prompt prompt) {
        super(target);
        this.bus = bus;
        this.actor = actor;
        this.conversationActivity = conversationActivity;
        this.prompt = prompt;
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        // State and last status are reset here rather than in the constructor, so a re-initialized
        // decorator starts again from waiting for the null prompt.
        state = new AtomicInteger(0);
        lastTargetStatus = Status.INVALID;
        try {
            bus.retain();
            // Subscribing happens before publishing, so a NullPromptShownEvent sent back in reply
            // can be received.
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
                // wait for null prompt to appear
                return Status.RUNNING;
            case 1:
                // tick target behavior
                lastTargetStatus = target.tick();

                // if terminated, cleanup
                if (lastTargetStatus == Status.SUCCESS || lastTargetStatus == Status.FAILURE) {
                    cleanup();
                }

                // This stays RUNNING even when the target has succeeded or failed. The decorator's
                // own result waits for the continue step, and in state 3 it returns SUCCESS
                // whatever the target's outcome was.
                return Status.RUNNING;
            case 2:
                // wait for continue request to come back
                return Status.RUNNING;
            case 3:
                // after request, succeed
                return Status.SUCCESS;
            default:
                return Status.FAILURE;
        }
    }

    private void cleanup() {
        // target has terminated, publish continue request
        state.compareAndSet(1, 2);
        bus.publish(new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity, actor, prompt));
    }

    @Override
    public void onTerminate(Status status) {
        try {
            bus.unsubscribe(this);
            bus.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }

    }

    @Subscribe
    public void handleNullPromptShown(ConversationUpdateProtocol.NullPromptShownEvent event) {
        if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
            state.compareAndSet(0, 1);
        }
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
        if (event.getActivity().equals(conversationActivity) && event.getPrompt().equals(prompt)) {
            state.compareAndSet(2, 3);
        }
    }
}
