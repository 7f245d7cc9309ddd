/*
 * Declares the bus operations shared by the event bus services: whole-bus subscribe, unsubscribe
 * and publish, plus creating channels and subscribing to a single channel.
 */
package org.belritia.caile.services;

import org.belritia.caile.eventbus.Channel;
import org.belritia.caile.eventbus.Event;

/**
 * A service to provide access to an {@link org.belritia.caile.eventbus.EventBus}.
 */
public interface EventBusService extends RetainedService {
    public Channel newChannel();
    public void subscribe(Object subscriber, Channel channel);
    public void unsubscribe(Object subscriber, Channel channel);

    public void subscribe(Object subscriber);
    public void unsubscribe(Object subscriber);
    public void publish(Event event);
}
