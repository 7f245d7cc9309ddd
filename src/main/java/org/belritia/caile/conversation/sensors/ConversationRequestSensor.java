/*
 * Turns conversation requests from the event bus into a one-shot blackboard flag for one agent.
 * The subscribed handler raises an atomic flag for events addressed to that agent, and the next
 * sense call clears it and writes true under the namespace and CONVO_REQUEST_KEY. initialize
 * creates the flag, so it must run before events arrive or sense is called.
 */
package org.belritia.caile.conversation.sensors;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

public class ConversationRequestSensor extends AbstractEventSensor {

    public static final String CONVO_REQUEST_KEY = "convo-request-key";

    private final String namespace;
    private final Agent addressee;

    private AtomicBoolean newConversationRequest;

    public ConversationRequestSensor(EventBusService eventBusService, String namespace, Agent addressee) {
        super(eventBusService);
        this.namespace = namespace;
        this.addressee = addressee;
    }

    @Override
    public void initialize() {
        super.initialize();
        newConversationRequest = new AtomicBoolean(false);
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // Testing and clearing happen in one atomic step, so several requests between two sense
        // calls produce a single write, and a sense call with nothing pending writes nothing.
        if (newConversationRequest.compareAndSet(true, false)) {
            nextState.set(namespace, CONVO_REQUEST_KEY, true);
        }
    }

    @Subscribe
    public void handleConversationRequest(ConversationCommandProtocol.ConversationRequestEvent event) {
        if (event.addressee.equals(addressee))
            newConversationRequest.set(true);
    }
}
