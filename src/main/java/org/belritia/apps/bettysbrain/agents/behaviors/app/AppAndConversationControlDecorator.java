/*
 * Runs a target behavior as a conversation while holding the app control capability, and locks
 * parts of the app view for the conversation's duration once a delay has passed. The static create
 * methods build an inner tree and wrap it in this decorator. That tree resets a finished flag on
 * the blackboard, then in parallel runs the conversation and a wait-then-lock branch that watches
 * the flag. The decorator requests the control capability in onInitialize and ticks the inner tree
 * only after the grant callback; progress lives in an AtomicInteger shared between the service
 * callbacks and update(). The event bus and capability service are retained at initialization and
 * released in onTerminate.
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.belritia.apps.bettysbrain.controllers.AppMasterController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Decorator;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.behavior.actions.SetKeyValue;
import org.belritia.caile.agentkit.behavior.actions.Wait;
import org.belritia.caile.agentkit.behavior.composites.Parallel;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.ValueEquals;
import org.belritia.caile.agentkit.behavior.decorators.BeforeAndAfterDecorator;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.conversation.behaviors.ConversationStartEndDecorator;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

public class AppAndConversationControlDecorator extends Decorator implements CapabilityService.CapabilityRequester {
    // A constant key for use internally to the decorator
    private static final String CONVERSATION_FINISHED_KEY = "conversation-finished-key";
    private final EventBusService bus;
    private final CapabilityService capabilities;
    private final Agent actor;

    private final long timeValue;
    private final TimeUnit timeUnit;

    /**
     * States: 0 waiting for the control grant, 1 granted and ticking the target, 2 finished after
     * the target ended, 3 failed by timeout or by termination mid-run.
     */
    private AtomicInteger state;
    /**
     * Holds the last tick result of the inner tree and is reset to INVALID on each initialization.
     */
    private Status lastTargetStatus;
    /**
     * Blackboard namespace used by cleanup. The factory passes the actor's role here.
     */
    private final String namespace;

    /**
     * Uses a one-second wait for the control capability and a one-millisecond lock delay, so the
     * view lock follows almost at once.
     */
    public static AppAndConversationControlDecorator create(final EventBusService bus,
                                                            final Activity conversationActivity,
                                                            final Behavior targetBehavior,
                                                            final CapabilityService capabilities,
                                                            final Agent actor,
                                                            final boolean lockNotes) {
        return create(bus, conversationActivity, targetBehavior, capabilities, actor,
                1, TimeUnit.SECONDS,
                1, TimeUnit.MILLISECONDS,
                lockNotes);
    }

    /**
     * The caller sets the control-capability timeout, and the lock delay stays at one millisecond.
     */
    public static AppAndConversationControlDecorator createWithTimeout(final EventBusService bus,
                                                                       final Activity conversationActivity,
                                                                       final Behavior targetBehavior,
                                                                       final CapabilityService capabilities,
                                                                       final Agent actor,
                                                                       final long timeoutTimeValue,
                                                                       final TimeUnit timeoutTimeUnit,
                                                                       final boolean lockNotes) {
        return create(bus, conversationActivity, targetBehavior, capabilities, actor,
                timeoutTimeValue, timeoutTimeUnit,
                1, TimeUnit.MILLISECONDS,
                lockNotes);
    }

    /**
     * The caller sets how long to wait before locking the view, and the control-capability timeout
     * stays at one second. Example: with a 3-second delay and a conversation that ends after 1
     * second, the wait branch ends when the flag turns true rather than after the full 3 seconds.
     */
    public static AppAndConversationControlDecorator createWithLockDelay(final EventBusService bus,
                                                                         final Activity conversationActivity,
                                                                         final Behavior targetBehavior,
                                                                         final CapabilityService capabilities,
                                                                         final Agent actor,
                                                                         final long lockInterfaceDelayTimeValue,
                                                                         final TimeUnit lockInterfaceDelayTimeUnit,
                                                                         final boolean lockNotes) {
        return create(bus, conversationActivity, targetBehavior, capabilities, actor,
                1, TimeUnit.SECONDS,
                lockInterfaceDelayTimeValue, lockInterfaceDelayTimeUnit,
                lockNotes);
    }

    /**
     * Both flag writes and both flag checks use getNamespaceFor(actor) with the same key. The
     * branches of the Parallel therefore communicate only through that one blackboard entry.
     */
    public static AppAndConversationControlDecorator create(final EventBusService bus,
                                                            final Activity conversationActivity,
                                                            final Behavior targetBehavior,
                                                            final CapabilityService capabilities,
                                                            final Agent actor,
                                                            final long timeoutTimeValue,
                                                            final TimeUnit timeoutTimeUnit,
                                                            final long lockInterfaceDelayTimeValue,
                                                            final TimeUnit lockInterfaceDelayTimeUnit,
                                                            final boolean lockNotes) {

        // Build the complete behavior here and hand it to the decorator, which acquires the app control cap
        // before running it.
        //
        // Reset the conversation-finished flag to false before anything else runs
        Behavior setFlagBehavior = new SetKeyValue(getNamespaceFor(actor), CONVERSATION_FINISHED_KEY, Scalar.newBoolean(false));
        // Run the target behavior as a conversation; once it completes, set the conversation-finished flag to true
        Behavior conversationBehavior =
                BeforeAndAfterDecorator.after(ConversationStartEndDecorator.create(targetBehavior, bus, actor, conversationActivity),
                        new SetKeyValue(getNamespaceFor(actor), CONVERSATION_FINISHED_KEY, Scalar.newBoolean(true)));

        // Under FIRST_FINISHED, whichever child ends first ends this wait. With the default 1 ms
        // delay, the Wait child normally ends it well before the conversation sets the flag.
        Behavior waitBehavior =
                new Parallel(
                        Lists.newArrayList(
                                // Finishes early once the conversation-finished flag is set
                                new ValueEquals(true, getNamespaceFor(actor), CONVERSATION_FINISHED_KEY, false),
                                // Otherwise finishes after the lock delay
                                new Wait(lockInterfaceDelayTimeValue, lockInterfaceDelayTimeUnit)),
                        Parallel.CompletionPolicy.FIRST_FINISHED);

        // First wait for the lock delay, then lock the app view until the conversation is done, then unlock it
        Sequence lockAppViewBehavior =
                new Sequence(
                        Lists.newArrayList(
                                waitBehavior,
                                new LockAppViewDecorator(
                                        new ValueEquals(true, getNamespaceFor(actor), CONVERSATION_FINISHED_KEY, false),
                                        bus, capabilities, actor, lockNotes)));

        // The conversation and lock branches run side by side under ALL_SUCCEED. The flag write at
        // the end of the conversation branch is what lets the lock branch's watched condition, and
        // so the view lock, come to an end.
        List<Behavior> parallelBehaviors = Lists.newArrayList();
        parallelBehaviors.add(conversationBehavior);
        parallelBehaviors.add(lockAppViewBehavior);

        // The Sequence puts the flag reset first, so a true value left by an earlier run cannot
        // end the wait or the lock early. The control-capability timeout is handed to the private
        // constructor for the request made in onInitialize.
        return new AppAndConversationControlDecorator(bus,
                new Sequence(
                        Lists.newArrayList(
                                setFlagBehavior,
                                new Parallel(parallelBehaviors, Parallel.CompletionPolicy.ALL_SUCCEED))),
                capabilities, actor, actor.getRole(), timeoutTimeValue, timeoutTimeUnit);

    }

    /**
     * Example: an agent whose role is r yields r:app-and-conversation-control-decorator. Agents
     * that share a role therefore share the conversation-finished flag.
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "app-and-conversation-control-decorator");
    }

    private AppAndConversationControlDecorator(final EventBusService bus,
                                               final Behavior targetBehavior,
                                               final CapabilityService capabilities,
                                               final Agent actor,
                                               final String namespace,
                                               final long timeValue,
                                               final TimeUnit timeUnit
                                               ) {
        super(targetBehavior);
        this.bus = bus;
        this.capabilities = capabilities;
        this.actor = actor;
        this.namespace = namespace;
        this.timeValue = timeValue;
        this.timeUnit = timeUnit;
    }

    @Override
    public void onInitialize() {
        // The state counter is created before the request so that a grant or timeout arriving
        // during request() finds it. The bus and the service are retained before they are used.
        super.onInitialize();
        state = new AtomicInteger(0);
        lastTargetStatus = Status.INVALID;
        try {
            bus.retain();
            bus.subscribe(this);
            capabilities.retain();
            capabilities.request(AppMasterController.CONTROL_CAP, actor, timeValue, timeUnit, this);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public Status update() {

        // In state 0 the tree stays RUNNING without ticking the target until the control grant
        // arrives.
        switch (state.get()) {
            case 0:
                return Status.RUNNING;
            case 1:
                // When the inner tree ends with either SUCCESS or FAILURE, cleanup releases the
                // control capability and sets state 2. This tick still reports RUNNING, and the
                // next tick reports SUCCESS.
                lastTargetStatus = target.tick();

                if (lastTargetStatus == Status.SUCCESS || lastTargetStatus == Status.FAILURE) {
                    cleanup(true);
                }

                return Status.RUNNING;
            case 2:
                return Status.SUCCESS;
            case 3:
                return Status.FAILURE;
            default:
                return Status.FAILURE;
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            // Only a run still in state 1 (granted, with the inner tree unfinished) gives the
            // control capability back here. States 2 and 3 already released it in cleanup, and
            // state 0 was never granted it.
            if (state.compareAndSet(1, 3)) {
                capabilities.release(AppMasterController.CONTROL_CAP, actor);
            }
            // The service references are dropped on termination, matching the retains in
            // onInitialize.
            capabilities.release();
            bus.unsubscribe(this);
            bus.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void requestSucceeded() {
        // Guarded so that only a pending request in state 0 moves to granted. A grant that arrives
        // after a timeout is ignored.
        state.compareAndSet(0, 1);
    }

    @Override
    public void requestTimedOut() {
        // A timeout ends the run in state 3 through cleanup, so the next update returns FAILURE.
        cleanup(false);
    }

    /**
     * Called from both update and requestTimedOut. It removes the convo-request-key entry from
     * this decorator's namespace, releases the control capability and sets the terminal state that
     * update reports on the following tick.
     */
    private void cleanup(final boolean succeeded) {
        // Release control cap and record the final state
        context.blackboard.remove(namespace, "convo-request-key");
        capabilities.release(AppMasterController.CONTROL_CAP, actor);
        if (succeeded) {
            state.set(2);
        }
        else {
            state.set(3);
        }

    }

}
