/*
 * Tracks which agent owns each registered capability, with a per-capability hold count and a FIFO
 * queue of waiting requests. acquire takes a free capability or re-enters one the caller already
 * owns; release decrements the count and, at zero, hands ownership to the oldest queued request
 * and fires its success callback. Each timed request gets its own scheduled executor, which
 * removes the request and reports a timeout if it is still queued. All shared state is guarded by
 * one lock, and listeners, requester callbacks and bus events run while it is held. Registration
 * events are held back until the app-started event arrives.
 */
package org.belritia.caile.services;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.protocols.CapabilityServiceProtocol;

public class DefaultCapabilityService extends RetainedIdleService implements CapabilityService {

    private final EventBusService bus;
    private final Agent userAgent;

    /**
     * Guards every collection and flag below; the test accessors read them without taking it.
     */
    private final Object lock;
    /**
     * Capabilities accepted by register; acquire and release reject any other with
     * IllegalArgumentException.
     */
    private final Set<Capability> registered;
    /**
     * Hold count per capability: one per successful acquire or queue hand-off, minus one per
     * release by the owner; ownership ends when it reaches zero.
     */
    private final Multiset<Capability> references;
    /**
     * Current owner of each capability; a capability with no entry is free.
     */
    private final Map<Capability, Agent> assignments;
    /**
     * Waiting requests per capability, created empty at registration so pending.get never returns
     * null for a registered capability.
     */
    private final Map<Capability, Queue<Request>> pending;
    /**
     * Timeout executor for each timed request still waiting; the entry is removed when the request
     * times out or is handed ownership.
     */
    private final Map<Request, ScheduledExecutorService> timeouts;
    private final List<CapabilityListener> listeners;
    /**
     * Listeners for specific capabilities; as a set multimap, adding the same listener twice for
     * one capability keeps a single entry.
     */
    private final SetMultimap<Capability, CapabilityListener> selectiveListeners;
    /**
     * Set once the app-started event arrives; decides whether register publishes its event
     * immediately.
     */
    private boolean appStarted;

    @Inject
    public DefaultCapabilityService(EventBusService bus, @UserAgent Agent userAgent) {


        this.lock = new Object();
        this.registered = Sets.newHashSet();
        this.references = HashMultiset.create();
        this.assignments = Maps.newHashMap();
        this.pending = Maps.newHashMap();
        this.timeouts = Maps.newHashMap();
        this.listeners = Lists.newArrayList();
        this.selectiveListeners = HashMultimap.create();
        this.appStarted = false;

        this.bus = bus;
        this.userAgent = userAgent;
    }

    /**
     * Publishes the held-back registration event for every capability registered so far; later
     * registrations publish directly in register.
     */
    @Subscribe
    public void handleAppStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        synchronized (lock) {
            this.appStarted = true;
            // emit capability registered events for each capability that has been registered
            for (Capability capability : registered) {
                bus.publish(new CapabilityServiceProtocol.CapabilityRegisteredEvent(capability));
            }
        }
    }

    @Override
    public void register(Capability capability) {
        synchronized (lock) {
            // Duplicate registration throws IllegalStateException, so an existing pending queue is
            // never replaced.
            Preconditions.checkState(!registered.contains(capability), "capability is already registered");
            registered.add(capability);
            pending.put(capability, new LinkedList<Request>());
            // if the application has already started up, then immediately publish the event
            if (appStarted) {
                bus.publish(new CapabilityServiceProtocol.CapabilityRegisteredEvent(capability));
            }
        }
    }

    @Override
    public boolean acquire(Capability capability, Agent requester) {
        synchronized (lock) {
            Preconditions.checkArgument(registered.contains(capability), "capability is not registered");
            Agent currentOwner = assignments.get(capability);
            boolean ownerChanged = false;
            try {
                // A free capability goes to the requester; if the requester already owns it, the
                // equality check below still succeeds and only the count grows, so an agent
                // acquiring twice leaves a count of 2 and needs two releases.
                if (currentOwner == null) {
                    assignments.put(capability, requester);
                    ownerChanged = true;
                }
                if (Objects.equal(assignments.get(capability), requester)) {
                    references.add(capability);
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (ownerChanged) {
                    notifyListenersOfAcquisition(capability, requester);
                    if (!requester.equals(userAgent)) {
                        bus.publish(new CapabilityServiceProtocol.CapabilityAcquiredEvent(capability, requester));
                    }
                }
            }
        }
    }

    /**
     * Represents a request for a {@link Capability}.
     */
    private static class Request {
        /**
         * Requests are compared by identity, so the timeouts map and queue removal find exactly
         * the instance that was queued.
         */
        public final Agent agent;
        public final CapabilityRequester callback;

        public Request(Agent agent, CapabilityRequester callback) {
            this.agent = agent;
            this.callback = callback;
        }
    }

    /**
     * Works like the untimed request but also schedules requestTimedOut after the given delay, on
     * a fresh single-thread executor for each queued request; an immediate acquire schedules
     * nothing.
     */
    @Override
    public void request(final Capability capability, final Agent requester, long timeout, TimeUnit unit,
            final CapabilityRequester callback) {
        synchronized (lock) {
            if (acquire(capability, requester)) {
                callback.requestSucceeded();
            } else {
                // add the request to the queue
                final Request r = new Request(requester, callback);
                pending.get(capability).offer(r);
                // and schedule a timeout
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.schedule(new Runnable() {
                    @Override
                    public void run() {
                        requestTimedOut(r, capability);
                    }
                }, timeout, unit);
                timeouts.put(r, service);
            }
        }
    }

    /**
     * Runs on the request's own executor thread. shutdown lets this running task finish, and a
     * timeout is reported only if the request was still queued, so a request that release already
     * handed ownership is not reported.
     */
    protected void requestTimedOut(Request r, Capability c) {
        synchronized (lock) {
            // remove the request from the timeouts map and stop its executor
            ScheduledExecutorService service = timeouts.remove(r);
            if (service != null) {
                service.shutdown();
            }
            // remove it from the request queue
            boolean removed = pending.get(c).remove(r);
            if (removed) {
                r.callback.requestTimedOut();
            }
        }
    }

    /**
     * Untimed form: a request that cannot be acquired waits in the queue until a release hands it
     * ownership.
     */
    @Override
    public void request(Capability capability, Agent requestor, CapabilityRequester callback) {
        synchronized (lock) {
            if (acquire(capability, requestor)) {
                callback.requestSucceeded();
            } else {
                pending.get(capability).offer(new Request(requestor, callback));
            }
        }
    }

    @Override
    public void release(Capability capability, Agent holder) {
        synchronized (lock) {
            Preconditions.checkArgument(registered.contains(capability), "capability is not registered");
            Agent currentOwner = assignments.get(capability);
            // A release by anyone other than the owner, or of a free capability, changes nothing
            // and raises no error.
            if (Objects.equal(currentOwner, holder)) {
                references.remove(capability);
                // Only the last release frees the capability; a count of 2 drops to 1 and the
                // owner keeps it.
                if (!references.contains(capability)) {
                    assignments.remove(capability);
                    notifyListenersOfRelease(capability, holder);
                    if (!holder.equals(userAgent)) {
                        bus.publish(new CapabilityServiceProtocol.CapabilityReleasedEvent(capability, holder));
                    }

                    // The oldest waiting request becomes the new owner with a count of 1; its
                    // timeout is cancelled first so it cannot also be reported as timed out.
                    Request nextRequest = pending.get(capability).poll();
                    if (nextRequest != null) {
                        ScheduledExecutorService service = timeouts.get(nextRequest);
                        if (service != null) {
                            service.shutdownNow();
                            timeouts.remove(nextRequest);
                        }

                        assignments.put(capability, nextRequest.agent);
                        references.add(capability);
                        // The requester hears of its success before the listeners and the bus
                        // learn of the new owner.
                        nextRequest.callback.requestSucceeded();
                        notifyListenersOfAcquisition(capability, nextRequest.agent);
                        if (!nextRequest.agent.equals(userAgent)) {
                            bus.publish(new CapabilityServiceProtocol.CapabilityAcquiredEvent(capability,
                                    nextRequest.agent));
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only with the lock held; global listeners run before those registered for this
     * capability, so a listener in both is called twice.
     */
    private void notifyListenersOfAcquisition(Capability capability, Agent acquirer) {
        for (CapabilityListener listener : listeners) {
            listener.capabilityAcquired(capability, acquirer);
        }

        for (CapabilityListener listener : selectiveListeners.get(capability)) {
            listener.capabilityAcquired(capability, acquirer);
        }
    }

    private void notifyListenersOfRelease(Capability capability, Agent releaser) {
        for (CapabilityListener listener : listeners) {
            listener.capabilityReleased(capability, releaser);
        }

        for (CapabilityListener listener : selectiveListeners.get(capability)) {
            listener.capabilityReleased(capability, releaser);
        }
    }

    /**
     * The list keeps duplicates, so a listener added twice is notified twice, and removeListener
     * drops only one of those entries.
     */
    @Override
    public void addListener(CapabilityListener listener) {
        Preconditions.checkNotNull(listener);
        synchronized (lock) {
            listeners.add(listener);
        }

    }

    @Override
    public void addListener(Capability capability, CapabilityListener listener) {
        Preconditions.checkNotNull(capability);
        Preconditions.checkNotNull(listener);
        synchronized (lock) {
            selectiveListeners.put(capability, listener);
        }
    }

    /**
     * Registers the listener under each capability in the set; an empty set adds nothing.
     */
    @Override
    public void addListener(Set<Capability> capabilities, CapabilityListener listener) {
        Preconditions.checkNotNull(capabilities);
        Preconditions.checkNotNull(listener);
        synchronized (lock) {
            for (Capability c : capabilities) {
                selectiveListeners.put(c, listener);
            }
        }
    }

    @Override
    public void removeListener(CapabilityListener listener) {
        Preconditions.checkNotNull(listener);
        synchronized (lock) {
            listeners.remove(listener);

            // Keys are copied first because removing a listener's last entry under a key drops
            // that key from the multimap, which would disturb iteration over the live key set.
            Set<Capability> capabilities = ImmutableSet.copyOf(selectiveListeners.keySet());
            for (Capability c : capabilities) {
                selectiveListeners.get(c).remove(listener);
            }
        }
    }

    /**
     * Keeps the bus running while this service runs, and subscribes so that handleAppStarted
     * receives the app-started event.
     */
    @Override
    protected void startUp() throws Exception {
        bus.retain();
        bus.subscribe(this);
    }

    @Override
    protected void shutDown() throws Exception {
        bus.release();
    }

    @VisibleForTesting
    Set<Capability> getRegisteredCapabilities() {
        return registered;
    }

    /**
     * Returns 0 for a capability that is free or was never registered.
     */
    @VisibleForTesting
    int getReferenceCount(Capability capability) {
        return references.count(capability);
    }

    @VisibleForTesting
    Agent getCurrentOwner(Capability capability) {
        return assignments.get(capability);
    }

    @VisibleForTesting
    Map<Request, ScheduledExecutorService> getTimeouts() {
        return timeouts;
    }

}
