/*
 * Holds a session's identity and start times, and measures elapsed time with a stopwatch that runs
 * only between startUp and shutDown. The current environment and client times are each a start
 * time plus the elapsed nanoseconds, so they stand still before start and after stop.
 */
package org.belritia.caile.services;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DefaultSessionService extends RetainedIdleService implements SessionService {

    private final String sessionId;
    private final LocalDateTime environmentStartTime;
    private final LocalDateTime clientStartTime;
    private final Stopwatch stopwatch;


    public DefaultSessionService() {
        // Both start times come from one clock reading, so in this constructor they are equal.
        LocalDateTime now = LocalDateTime.now();
        this.sessionId = UUID.randomUUID().toString();
        this.environmentStartTime = now;
        this.clientStartTime = now;
        this.stopwatch = Stopwatch.createUnstarted(Ticker.systemTicker());
    }

    /**
     * Lets callers supply the identity, the start times and the clock, such as a controllable
     * ticker.
     */
    public DefaultSessionService(
            String sessionId,
            LocalDateTime environmentStartTime,
            LocalDateTime clientStartTime,
            Ticker ticker) {
        this.sessionId = sessionId;
        this.environmentStartTime = environmentStartTime;
        this.clientStartTime = clientStartTime;
        this.stopwatch = Stopwatch.createUnstarted(ticker);
    }


    @Override
    protected void startUp() throws Exception {
        this.stopwatch.start();
    }

    @Override
    protected void shutDown() throws Exception {
        this.stopwatch.stop();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public LocalDateTime getEnvironmentStartTime() {
        return environmentStartTime;
    }

    @Override
    public LocalDateTime getCurrentEnvironmentTime() {
        // A start of 10:00:00 with 1,500,000,000 ns elapsed gives 10:00:01.5.
        return getEnvironmentStartTime().plusNanos(elapsedTimeNanos());
    }

    @Override
    public long elapsedTimeMillis() {
        // Truncates toward zero, so 1,999,999 ns elapsed reads as 1 ms.
        return stopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    @Override
    public long elapsedTimeNanos() {
        return stopwatch.elapsed(TimeUnit.NANOSECONDS);
    }

    @Override
    public LocalDateTime getClientStartTime() {
        return clientStartTime;
    }

    @Override
    public LocalDateTime getCurrentClientTime() {
        return getClientStartTime().plusNanos(elapsedTimeNanos());
    }

}
