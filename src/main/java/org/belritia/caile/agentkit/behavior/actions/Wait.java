/*
 * Action that stays RUNNING until a stopwatch started at initialization reaches the given duration
 * in the given unit.
 */
package org.belritia.caile.agentkit.behavior.actions;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;

public class Wait extends Action {
  final long time;
  final TimeUnit unit;
  final Stopwatch watch;

  public Wait(long time, TimeUnit unit) {
    this(time, unit, Ticker.systemTicker());
  }

  /**
   * Any ticker can replace the system clock here.
   */
  public Wait(long time, TimeUnit unit, Ticker ticker) {
    this.time = time;
    this.unit = unit;
    this.watch = Stopwatch.createUnstarted(ticker);
  }

  @Override
  public void onInitialize() {
    watch.start();
  }

  @Override
  public void onTerminate(Status status) {
    // Stops and zeroes the watch; without this the next onInitialize would start an already
    // running Stopwatch, which throws.
    watch.reset();
  }

  @Override
  public Status act() {
    if (watch.elapsed(unit) >= time) {
      return Status.SUCCESS;
    } else {
      return Status.RUNNING;
    }
  }
}
