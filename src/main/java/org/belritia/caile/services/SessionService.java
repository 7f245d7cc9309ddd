/*
 * Describes a session's identity, its environment and client start and current times, and its
 * elapsed time.
 */
package org.belritia.caile.services;

import java.time.LocalDateTime;

import org.joda.time.DateTime;

public interface SessionService extends RetainedService {

    public String getSessionId();

    public LocalDateTime getEnvironmentStartTime();
    public LocalDateTime getClientStartTime();

    public LocalDateTime getCurrentEnvironmentTime();
    public LocalDateTime getCurrentClientTime();

    public default DateTime getCurrentTime() {
        // The ISO text carries no offset, so Joda reads it in the default time zone.
        return DateTime.parse(getCurrentEnvironmentTime().toString());
    }

    public long elapsedTimeMillis();
    public long elapsedTimeNanos();

}
