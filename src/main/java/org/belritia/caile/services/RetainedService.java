package org.belritia.caile.services;

import com.google.common.util.concurrent.Service;

/**
 * A {@link RetainedService} provides a reference-counting
 * retain/release interface for services that are desired to be
 * shared amongst many agents.
 */
public interface RetainedService extends Service {
    /**
     * Each retain needs one matching release; the service runs while retains are outstanding.
     */
    public void retain() throws Exception;
    public void release() throws Exception;
}
