/*
 * Runs handler calls on one shared executor while keeping a separate serial queue per channel.
 * Calls on the same channel run one after another in dispatch order; calls on different channels
 * may overlap. dispatchEvent creates a channel's queue on first use and wraps the handler call so
 * that a checked InvocationTargetException is rethrown unchecked.
 */
package org.belritia.caile.eventbus;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

final class Dispatcher {

  private final ExecutorService executor;

  private final ConcurrentMap<Channel, ChannelExecutor> channelExecutors;

  public Dispatcher(ExecutorService executor) {
    this.executor = executor;
    channelExecutors = Maps.newConcurrentMap();
  }

  public void dispatchEvent(final Subscription subscription, final Event event) {

    // If two threads race here, putIfAbsent keeps the first queue and the get below returns that
    // stored one, so both use the same queue.
    if (!channelExecutors.containsKey(subscription.channel)) {
      channelExecutors.putIfAbsent(subscription.channel, new ChannelExecutor(executor));
    }

    channelExecutors.get(subscription.channel).execute(
        new Runnable() {
          @Override public void run() {
            try {
              subscription.handleEvent(event);
            } catch (InvocationTargetException e) {
              // Wraps the handler's exception in a RuntimeException, which surfaces on whichever
              // thread runs the task.
              throw Throwables.propagate(e);
            }
          }});
  }

  /** Runs the tasks of one channel one after another on the shared executor. */
  private class ChannelExecutor implements Executor {

    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    Runnable active;

    ChannelExecutor(Executor executor) {
      this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
      // scheduleNext sits in finally so that a task which throws still hands off to the next
      // queued task.
      tasks.offer(new Runnable() {
        @Override
        public void run() {
          try {
            task.run();
          } finally {
            scheduleNext();
          }
        }
      });
      // While a task is active, its finally block will pick up this new one, so the chain is
      // started only when idle.
      if (active == null) {
        scheduleNext();
      }
    }

    private synchronized void scheduleNext() {
      // Leaves active null once the queue is empty, so the next execute restarts the chain.
      if ((active = tasks.poll()) != null) {
        executor.execute(active);
      }
    }
  }

}
