package org.belritia.caile.eventbus;

import com.google.common.base.Supplier;
import com.google.common.base.Ticker;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public class EventBus {

  /**
   * Copy-on-write sets let publish iterate while others subscribe or unsubscribe; the multimap
   * itself is not safe for concurrent writes, so subscribe and unsubscribe are synchronized. Equal
   * Subscriptions collapse, so subscribing one object twice on a channel registers each handler
   * once.
   */
  private SetMultimap<Class<?>, Subscription> handlersByClass = Multimaps.newSetMultimap(
      new ConcurrentHashMap<Class<?>, Collection<Subscription>>(),
      new Supplier<Set<Subscription>>() {
        @Override public Set<Subscription> get() {
          return new CopyOnWriteArraySet<Subscription>();
        }});

  private Ticker clock;
  private Dispatcher dispatcher;
  private Channel defaultChannel;

  /**
   * The direct executor runs every handler on the publishing thread, inside publish.
   */
  public EventBus() {
    this(MoreExecutors.newDirectExecutorService(), Ticker.systemTicker());
  }

  public EventBus(ExecutorService executor, Ticker ticker) {
    this.dispatcher = new Dispatcher(executor);
    this.clock = ticker;
    this.defaultChannel = new Channel();
  }

  /** Create a new event channel on this event bus - mostly useful for isolating threads. */
  public Channel newChannel() {
    return new Channel();
  }

  /** Subscribe with the default channel. */
  public void subscribe(Object subscriber) {
    subscribe(subscriber, this.defaultChannel);
  }

  /** Subscribe with the given channel. */
  public synchronized void subscribe(Object subscriber, Channel channel) {
    // A bad handler signature throws before anything is added, so subscription is all or nothing.
    handlersByClass.putAll(findAllEventHandlers(subscriber, channel));
  }

  /** Unsubsribe the given object from all channels. */
  public synchronized void unsubscribe(Object subscriber) {
    Collection<Subscription> toBeRemoved = Lists.newArrayList();
    for (Class<?> eventClass : handlersByClass.keySet()) {
      // One list is reused per event class, so it is cleared before each.
      toBeRemoved.clear();
      for (Subscription s : handlersByClass.get(eventClass)) {
        // Identity comparison, as in Subscription.equals; an equal but distinct object stays
        // subscribed.
        if (s.receiver == subscriber) {
          toBeRemoved.add(s);
        }
      }
      handlersByClass.get(eventClass).removeAll(toBeRemoved);
    }
  }

  /** Unsubsribe the given object from the given channel. */
  public synchronized void unsubscribe(Object subscriber, Channel channel) {
    Collection<Subscription> toBeRemoved = Lists.newArrayList();
    for (Class<?> eventClass : handlersByClass.keySet()) {
      toBeRemoved.clear();
      for (Subscription s : handlersByClass.get(eventClass)) {
        if (s.receiver == subscriber && s.channel == channel) {
          toBeRemoved.add(s);
        }
      }
      handlersByClass.get(eventClass).removeAll(toBeRemoved);
    }
  }

  /** Publish an event. */
  public void publish(Event event) {
    // Update the event with the current time.
    event.setPublishTime(clock.read());

    // Find matching subscriptions and dispatch events onto the correct channels
    for (Class<?> eventClass : findMatchingEventClasses(event.getClass())) {
      // A subscriber with handlers for both a class and its superclass gets the event once per
      // method; order across classes is unspecified.
      for (Subscription subscription : getHandlersForEventClass(eventClass)) {
        dispatcher.dispatchEvent(subscription, event);
      }
    }
  }

  private Set<Subscription> getHandlersForEventClass(Class<?> eventClass) {
    // Returns an empty set, never null, for classes without subscribers.
    return handlersByClass.get(eventClass);
  }

  /**
   * Collects the subscriber's @Subscribe methods, keyed by the event class they take.
   */
  /* package private */
  Multimap<Class<?>, Subscription> findAllEventHandlers(Object subscriber, Channel channel) {
    Multimap<Class<?>, Subscription> eventHandlers = HashMultimap.create();
    // getMethods sees only public methods, inherited ones included; non-public @Subscribe methods
    // are ignored.
    for (Method method : subscriber.getClass().getMethods()) {
      if (method.isAnnotationPresent(Subscribe.class)) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length != 1) {
          throw new IllegalArgumentException(
              "event handlers must take exactly one parameter");
        }
        if (!(Event.class.isAssignableFrom(parameterTypes[0]))) {
          throw new IllegalArgumentException(
              "subscribed event classes must be a subclass of " + Event.class.getName());
        }
        eventHandlers.put(
            parameterTypes[0], new Subscription(channel, subscriber, method));
      }
    }
    return eventHandlers;
  }

  /** Find the given event class and all of its superclasses that are events. */
  /* package private */
  Set<Class<?>> findMatchingEventClasses(Class<?> eventClass) {
    Set<Class<?>> matches = Sets.newHashSet();

    Class<?> klass = eventClass;
    while (klass != null) {
      matches.add(klass);
      // Stops at Event, whose superclass Object is not an event: publishing a subclass X of
      // ActivityEvent matches X, ActivityEvent and Event.
      if (Event.class.isAssignableFrom(klass.getSuperclass())) {
        // Check for classes that extend event
        // Note that we're checking for any subclass of Event, not just the class it's given
        // when subscribing - otherwise we could put a subscription on e.g. the
        // MunicipalEntryEvent class and that would never match anything.
        klass = klass.getSuperclass();
      } else {
        klass = null;
      }
    }
    return matches;
  }

}
