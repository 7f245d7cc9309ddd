package org.belritia.caile.services;

import java.util.List;

/**
 * The PersistenceService maintains a simple string key-value store.
 */
public interface PersistenceService extends RetainedService {

    /**
     * Limits are in String.length() units, which are UTF-16 chars. A 255-char key passes; 256
     * fails.
     */
    public static final int MAX_KEY_SIZE = 255;
    /**
     * 2^24 - 1 = 16,777,215 characters.
     */
    public static final int MAX_VALUE_SIZE = (1 << 24) - 1;

    /**
     * Get the value associated with the given key in the multivalued map. If no
     * value exists, return {@code null}. The {@code key} is limited to 255
     * characters in length, and {@code value} is limitied to 2^24 - 1
     * characters in length. If multiple values exist for this key, this method
     * will arbitrarily select one to return.
     */
    public String getValue(String key) throws PersistenceException;

    /**
     * Get the values associated with the given key in the multivalued map. If
     * no values exist, return the empty list. The {@code key} is limited to 255
     * characters in length, and each value is limitied to 2^24 - 1 characters
     * in length.
     */
    public List<String> getValues(String key) throws PersistenceException;

    /**
     * Set the {@code value} associated with the given {@code key}, replacing
     * any previous values that may have existed.
     */
    public void setValue(String key, String value) throws PersistenceException;

    /**
     * Append the {@code value} to the multivalued map for the given {@code
     * key}.
     */
    public void appendValue(String key, String value) throws PersistenceException;
}
