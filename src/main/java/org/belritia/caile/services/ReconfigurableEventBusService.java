/*
 * Runs an event bus whose clock can be attached to a session after construction, through
 * setSession, exactly once. Until then the ticker counts the time since startUp upward from
 * Long.MIN_VALUE, so readings taken before a session is set are hugely negative. The session
 * retained in setSession is released in shutDown, and the bus's worker thread is shut down even if
 * that release fails.
 */
package org.belritia.caile.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.base.Ticker;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.EventBus;

/**
 * The {@code ReconfigurableEventBusService} is an event bus service that
 * enables the underlying {@link SessionService} to be set after its creation.
 */
public class ReconfigurableEventBusService extends RetainedIdleService implements EventBusService {

    private final ExecutorService executor;
    private final EventBus bus;
    /**
     * Started in startUp; before that it reads zero, so the ticker returns exactly Long.MIN_VALUE.
     */
    private Stopwatch pretime;
    private SessionService session;


    @Inject
    public ReconfigurableEventBusService() {
        // Uses the default thread factory, so the worker is a non-daemon thread, and shutDown is
        // what stops it.
        this.executor = Executors.newSingleThreadExecutor();
        this.bus = new EventBus(this.executor, new SessionServiceTicker());
        this.pretime = Stopwatch.createUnstarted();
        this.session = null;
    }

    private class SessionServiceTicker extends Ticker {
        @Override
        public long read() {
            if (session == null) {
                // before a session is set, times are offset from Long.MIN_VALUE
                return Long.MIN_VALUE + pretime.elapsed(TimeUnit.NANOSECONDS);
            } else {
                return session.elapsedTimeNanos();
            }
        }
    }

    @Override
    protected void startUp() throws Exception {
        this.pretime.start();
    }

    @Override
    protected void shutDown() throws Exception {
        try {
            if (this.session != null) {
                this.session.release();
            }
        } finally {
            this.executor.shutdown();
        }
    }

    public void setSession(SessionService session) {
        Preconditions.checkNotNull(session);
        // A second call throws IllegalStateException. The session is retained before it is stored,
        // so a failed retain leaves it unset, and a checked failure is rethrown unchecked.
        Preconditions.checkState(this.session == null, "session has already been set");
        try {
            session.retain();
            this.session = session;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void subscribe(Object subscriber) {
        bus.subscribe(subscriber);
    }

    @Override
    public void unsubscribe(Object subscriber) {
        bus.unsubscribe(subscriber);
    }

    @Override
    public void publish(Event event) {
        bus.publish(event);
    }

    @Override
    public Channel newChannel() {
        return bus.newChannel();
    }

    @Override
    public void subscribe(Object subscriber, Channel channel) {
        bus.subscribe(subscriber, channel);
    }

    @Override
    public void unsubscribe(Object subscriber, Channel channel) {
        bus.unsubscribe(subscriber, channel);
    }

}
