/*
 * Exposes an event bus as a reference-counted service, forwarding every subscribe, unsubscribe,
 * publish and channel call straight to one EventBus. The bus delivers on a single daemon thread,
 * and its clock is the session's elapsed time, so the session is retained for as long as this
 * service runs.
 */
package org.belritia.caile.services;

import com.google.common.base.Ticker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.concurrent.Executors;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.EventBus;

public class DefaultEventBusService extends RetainedIdleService implements EventBusService {

    private final SessionService session;
    private final EventBus bus;


    @Inject
    public DefaultEventBusService(SessionService session) {
        this.session = session;
        // A daemon thread does not keep the JVM alive once the other threads finish.
        this.bus = new EventBus(
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build()),
                new SessionServiceTicker());
    }

    private class SessionServiceTicker extends Ticker {
        @Override
        public long read() {
            // Timestamps follow the session's elapsed nanoseconds, so they depend on the session
            // having been started, which startUp does through retain.
            return session.elapsedTimeNanos();
        }
    }

    @Override
    protected void startUp() throws Exception {
        this.session.retain();
    }

    @Override
    protected void shutDown() throws Exception {
        this.session.release();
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
