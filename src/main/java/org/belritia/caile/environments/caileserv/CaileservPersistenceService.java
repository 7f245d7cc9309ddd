/*
 * Implements the store by forwarding every read and write to CaileservClient with a fixed offering
 * name, so values are kept on the server for this user and offering. Any IOException from the
 * client, whether the server refused the request or could not be reached, is rethrown as a
 * PersistenceException with the same message and cause. startUp and shutDown are empty; each call
 * makes its own request through the client.
 */
package org.belritia.caile.environments.caileserv;

import java.io.IOException;
import java.util.List;

import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.RetainedIdleService;

/**
 * The store kept by the learning-environment server for this user and offering.
 */
public class CaileservPersistenceService extends RetainedIdleService implements PersistenceService {

    private final CaileservClient client;
    private final String offeringName;

    public CaileservPersistenceService(CaileservClient client, String offeringName) {
        this.client = client;
        this.offeringName = offeringName;
    }

    @Override
    public String getValue(String key) throws PersistenceException {
        try {
            // Null when the server's reply carries no value for the key.
            return client.getValue(offeringName, key);
        } catch (IOException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getValues(String key) throws PersistenceException {
        try {
            // An immutable list, empty when the server sends no values.
            return client.getValues(offeringName, key);
        } catch (IOException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public void setValue(String key, String value) throws PersistenceException {
        try {
            client.setValue(offeringName, key, value);
        } catch (IOException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    @Override
    public void appendValue(String key, String value) throws PersistenceException {
        try {
            client.appendValue(offeringName, key, value);
        } catch (IOException e) {
            throw new PersistenceException(e.getMessage(), e);
        }
    }

    /**
     * The server keeps the data; there is nothing to open or close here.
     */
    @Override
    protected void startUp() {}

    /**
     * Nothing to release, since no connection is held between calls.
     */
    @Override
    protected void shutDown() {}
}
