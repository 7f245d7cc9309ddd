package org.belritia.caile.environments.caileserv;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.belritia.caile.services.PrefsService;
import org.belritia.caile.services.RetainedIdleService;

/**
 * The prefs kept by the learning-environment server for this user and app, shared by all of the
 * app's offerings.
 */
public class CaileservPrefsService extends RetainedIdleService implements PrefsService {

    private final CaileservClient client;
    private final String appName;

    public CaileservPrefsService(CaileservClient client, String appName) {
        this.client = client;
        this.appName = appName;
    }

    /**
     * Null when the key has no value.
     */
    @Override
    public String getPref(String key) {
        try {
            return client.getPref(appName, key);
        } catch (IOException e) {
            // getPref declares no exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setPref(String key, String value) {
        try {
            client.setPref(appName, key, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void startUp() {}

    @Override
    protected void shutDown() {}
}
