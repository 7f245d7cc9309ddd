package org.belritia.caile.services;

import java.time.LocalDateTime;

public interface SessionService extends RetainedService {

    public String getSessionId();

    public LocalDateTime getEnvironmentStartTime();
    public LocalDateTime getClientStartTime();

    /**
     * Current times are the start times advanced by the elapsed session time.
     */
    public LocalDateTime getCurrentEnvironmentTime();
    public LocalDateTime getCurrentClientTime();

    public long elapsedTimeMillis();
    public long elapsedTimeNanos();

}
