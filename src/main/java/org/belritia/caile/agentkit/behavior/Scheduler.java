/*
 * Runs behaviors round-robin: schedule resets a behavior, binds its context and queues a job; each
 * tick makes one pass over the queue, requeuing RUNNING jobs and notifying observers of finished
 * ones. A behavior-to-job map lets rescheduling or terminate drop the queued job.
 */
package org.belritia.caile.agentkit.behavior;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.belritia.caile.agentkit.Context;

@ParametersAreNonnullByDefault
public class Scheduler {
  public interface Observer {
    void taskFinished(Behavior task);
  }

  private static final class Job {
    public final Behavior behavior;
    @Nullable
    public final Observer observer;

    public Job(Behavior behavior, Observer observer) {
      this.behavior = behavior;
      this.observer = observer;
    }
  }

  /**
   * Sentinel offered at each tick's start; reaching it ends the pass, so jobs requeued during that
   * pass wait for the next tick.
   */
  private static final Job END_OF_UPDATE = new Job(null, null);

  private Map<Behavior, Job> jobs = new HashMap<>();
  private BlockingQueue<Job> queue = new LinkedBlockingQueue<>();

  public void schedule(Behavior behavior, Context context, @Nullable Observer observer) {
    behavior.reset();
    behavior.setContext(context);

    Job job = new Job(behavior, observer);
    Job previous = jobs.put(behavior, job);
    if (previous != null) {
      queue.remove(previous);
    }
    queue.offer(job);
  }

  public void terminate(Behavior behavior, Status exitStatus) {
    Job job = jobs.remove(behavior);
    if (job != null) {
      queue.remove(job);
      behavior.cancel(exitStatus);
    }
  }

  public void terminateAll() {
    // If called mid-tick, the sentinel is restored so that tick's loop still stops.
    boolean inTick = queue.remove(END_OF_UPDATE);
    Job job = queue.poll();
    while (job != null) {
      job.behavior.cancel(Status.FAILURE);
      job = queue.poll();
    }
    jobs.clear();
    if (inTick) {
      queue.offer(END_OF_UPDATE);
    }
  }

  public void tick() {
    queue.offer(END_OF_UPDATE);

    Job job = queue.poll();
    while (job != END_OF_UPDATE) {

      if (job.behavior.tick() == Status.RUNNING) {
        queue.offer(job);
      } else {
        // Removes the entry only if it still maps to this job, not a newer one from rescheduling.
        jobs.remove(job.behavior, job);
        if (job.observer != null) {
          job.observer.taskFinished(job.behavior);
        }
      }

      job = queue.poll();
    }
  }
}
