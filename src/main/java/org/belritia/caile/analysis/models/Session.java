/*
 * Immutable record of one session: its id, the user name it belongs to and its Joda DateTime start
 * time.
 */
package org.belritia.caile.analysis.models;

import org.joda.time.DateTime;

public class Session {
    public final String id;
    public final String userName;
    public final DateTime startTime;

    public Session(String id, String userName, DateTime startTime) {
        this.id = id;
        this.userName = userName;
        this.startTime = startTime;
    }
}
