/*
 * Binds a handler method to its receiver and channel. handleEvent invokes the method reflectively
 * while holding the channel object's monitor, so handleEvent calls for the same channel never
 * overlap. Equality compares receiver and channel by identity, so distinct but equal receivers
 * remain separate subscriptions.
 */
package org.belritia.caile.eventbus;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Subscription {
  final Channel channel;
  final Object receiver;
  final Method handler;

  public Subscription(Channel channel, Object receiver, Method handler) {
    Preconditions.checkNotNull(channel, "channel cannot be null");
    Preconditions.checkNotNull(receiver, "receiver cannot be null");
    Preconditions.checkNotNull(handler, "handler cannot be null");
    this.channel = channel;
    this.receiver = receiver;
    this.handler = handler;
  }

  public void handleEvent(Event event) throws InvocationTargetException {
    // Every subscription on this channel locks the same Channel instance.
    synchronized (channel) {
      try {
        handler.invoke(receiver, event);
      } catch (IllegalAccessException e) {
        // Reflection failures become Errors, while an exception thrown by the handler itself
        // reaches the caller as InvocationTargetException.
        throw new Error("method was inaccessible:" + event, e);
      } catch (IllegalArgumentException e) {
        throw new Error("method rejected target/argument: " + event, e);
      }
    }
  }

  @Override
  public int hashCode() {
    // This stays consistent with equals, because identical receivers and channels always hash
    // alike.
    return Objects.hashCode(channel, receiver, handler);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Subscription that = (Subscription) obj;
    // Method.equals compares declaring class, name, parameter types and return type, so the same
    // method reached on another lookup matches.
    return this.handler.equals(that.handler)
        && this.receiver == that.receiver
        && this.channel == that.channel;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("channel", channel)
        .add("receiver", receiver)
        .add("handler", handler)
        .toString();
  }
}
