/*
 * Writes one key/value pair to a PersistenceService as a behavior-tree action. The service is
 * retained in onInitialize and released in onTerminate around the single write in act().
 */
package org.belritia.apps.bettysbrain.agents.behaviors.app;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

public class SetPersistenceValue extends Action {
    private final PersistenceService store;
    final String key;
    final String value;

    public SetPersistenceValue(final PersistenceService store, final String key, final String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void onInitialize() {
        try {
            store.retain();
        } catch (Exception e) {
            // A failure to retain becomes a RuntimeException with a fixed message, and the
            // original exception is not attached as its cause.
            throw new RuntimeException("Could not retain persistence service!");
        }
    }

    @Override
    public void onTerminate(Status status) {
        try {
            store.release();
        } catch (Exception e) {
            throw new RuntimeException("Could not release persistence service!");
        }
    }

    @Override
    public Status act() {
        try {
            store.setValue(key, value);
        } catch (PersistenceException e) {
            return Status.FAILURE;
        }
        return Status.SUCCESS;
    }
}
