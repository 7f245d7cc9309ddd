/*
 * Writes one key/value pair to a PersistenceService as a single-tick behavior, holding the service
 * retained between onInitialize() and onTerminate().
 */
package org.belritia.caile.agents.behaviors;

import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

public class SetPersistenceValue extends Action {
    private final PersistenceService store;
    /**
     * Package-private, unlike store, so code in the same package can read the key and value.
     */
    final String key;
    final String value;

    public SetPersistenceValue(PersistenceService store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;

    }

    @Override
    public void onInitialize() {
        try {
            store.retain();
        } catch (Exception e) {
            // The caught exception is replaced, so only this message reaches the caller.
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
        // Only PersistenceException becomes FAILURE; any other exception from setValue leaves
        // act() uncaught.
        try {
            store.setValue(key, value);
            return Status.SUCCESS;
        } catch (PersistenceException e) {
            return Status.FAILURE;
        }
    }

}
