package org.belritia.caile.services;

/**
 * The {@code PrefsService} maintains a simple string key-value store for use
 * by agents for storing preferences.
 */
public interface PrefsService extends RetainedService {
    /**
     * Same limits as PersistenceService: 255-character keys and 16,777,215-character values.
     */
    public static final int MAX_KEY_SIZE = 255;
    public static final int MAX_VALUE_SIZE = (1 << 24) - 1;

    public String getPref(String key);
    public void setPref(String key, String value);
}
