/*
 * Detects resource-library page changes whose publish times are less than two seconds' worth of
 * nanoseconds apart. handlePageChange compares consecutive navigation updates requested by the
 * user agent in the watched activity, and sense turns a short interval into a true value under the
 * activity's name and the read-too-short key.
 */
package org.belritia.apps.simself.agents.sensors;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class ReadingTimeSensor extends AbstractEventSensor {
  public static final String READ_TOO_SHORT = "read-too-short";
  private final Activity activity;
  private final Agent userAgent;
  private final String namespace;
  private final long warnTimeNanos;
  private final AtomicBoolean setReadTime;
  private long lastReadTime;

  public ReadingTimeSensor(EventBusService bus, Activity resourceActivity, Agent userAgent) {
    super(bus);
    this.lastReadTime = -1;
    this.activity = resourceActivity;
    this.userAgent = userAgent;
    this.namespace = activity.getName();
    this.warnTimeNanos = TimeUnit.SECONDS.toNanos(2);
    this.setReadTime = new AtomicBoolean(false);
  }

  @Override
  public void sense(BlackboardWriter nextState) {
    if (this.setReadTime.compareAndSet(true, false)) {
      nextState.set(this.namespace, READ_TOO_SHORT, true);
    }
  }

  @Subscribe
  public void handlePageChange(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
    if (event.getActivity().equals(this.activity) &&
         event.getTriggerEvent().getRequester().equals(this.userAgent)) {

      // -1 means no page has been seen yet, so the first navigation only sets the baseline.
      if (lastReadTime == -1) {
        lastReadTime = event.getPublishTime();
      } else {
        long currentReadTime = event.getPublishTime();
        long readLength = currentReadTime - lastReadTime;
        lastReadTime = currentReadTime;
        // Example: pages at 1,000,000,000 and 2,500,000,000 give 1,500,000,000, which is below
        // 2,000,000,000, so the flag is set; either way the second time becomes the new baseline.
        if (readLength < this.warnTimeNanos) {
          this.setReadTime.set(true);
        }
      }
    }
  }
}
