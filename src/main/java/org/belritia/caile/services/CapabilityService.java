package org.belritia.caile.services;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.belritia.caile.Agent;
import org.belritia.caile.Capability;

/**
 * Ownership is exclusive: at most one agent holds a capability at a time, though that agent may
 * hold it through several acquisitions.
 */
public interface CapabilityService extends RetainedService {
    /**
     * A class to listen for updates to the capability manager.
     */
    public static interface CapabilityListener {
        /**
         * Called when ownership changes hands; who is the agent that now holds the capability.
         */
        public void capabilityAcquired(Capability capability, Agent who);
        /**
         * Called when the last reference is released; who is the agent that held it.
         */
        public void capabilityReleased(Capability capability, Agent who);
    }

    /**
     * A class representing an {@link Agent} requesting a Capability.
     */
    public static interface CapabilityRequester {
        /**
         * For a given request, at most one of these two callbacks fires.
         */
        public void requestTimedOut();
        /**
         * May run on the calling thread before request returns, when the capability was free.
         */
        public void requestSucceeded();
    }

    /**
     * Register a {@link Capability}. Capabilities must be registered before they
     * can be used.
     */
    public void register(Capability capability);

    /**
     * Attempt to acquire a {@link Capability} for an {@link Agent}.
     *
     * @return true if acquisition was successful. If the given Capability has
     *         already been acquired by someone else, no changes are made and
     *         false is returned.
     */
    public boolean acquire(Capability capability, Agent who);

    /**
     * Make a request for a {@link Capability} on behalf of an {@link Agent}. If
     * the Capability is immediately available, then the request is immediately
     * successful and the Agent is given ownership of the capability. If not,
     * then the Agent is placed in a FIFO queue. When the current owner releases
     * the given {@link Capability}, any waiting requests are given ownership in
     * the order in which they arrived.
     */
    public void request(Capability capability, Agent who, CapabilityRequester requester);

    /**
     * This has the same behavior as {@link #request(Capability, Agent,
     * CapabilityRequester)}, with the addition of a timeout on the request.
     */
    public void request(Capability capability, Agent who, long timeout,
            TimeUnit timeUnit, CapabilityRequester requester);

    /**
     * Release the given {@link Capability} from ownership.
     */
    public void release(Capability capability, Agent who);

    /**
     * Add a {@link CapabilityListener} to listen for {@link Capability}
     * acquisition and release events.
     */
    public void addListener(CapabilityListener listener);

    /**
     * Add a {@link CapabilityListener} to listen for {@link Capability}
     * acquisition and release events for a particular {@link Capability}.
     */
    public void addListener(Capability capability, CapabilityListener listener);

    /**
     * Add a {@link CapabilityListener} to listen for {@link Capability}
     * acquisition and release events.
     */
    public void addListener(Set<Capability> capabilities, CapabilityListener listener);

    /**
     * Remove a {@link CapabilityListener}.
     */
    public void removeListener(CapabilityListener listener);
}
