/*
 * Starts the underlying idle service on the first retain and stops it on the matching last
 * release, blocking until each transition completes.
 */
package org.belritia.caile.services;

import com.google.common.util.concurrent.AbstractIdleService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link RetainedService} realizing an idle service with a
 * reference-counting retain/release interface.
 */
public abstract class RetainedIdleService extends AbstractIdleService implements RetainedService {

    private final AtomicInteger counter;

    public RetainedIdleService() {
        this.counter = new AtomicInteger(0);
    }

    @Override
    public void retain() {
        // Only the step from 0 to 1 starts the service, so three retains need three releases
        // before it stops.
        if (counter.incrementAndGet() == 1) {
            startAsync();
            awaitRunning();
        }
    }

    @Override
    public void release() {
        if (counter.decrementAndGet() == 0) {
            stopAsync();
            awaitTerminated();
        }
    }

}
