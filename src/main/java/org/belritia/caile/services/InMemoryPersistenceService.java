/*
 * Keeps a multivalued string store in memory, with every read and write synchronized on the store
 * itself. LinkedListMultimap keeps values in insertion order, so setValue leaves exactly one value
 * while appendValue adds one to the end.
 */
package org.belritia.caile.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

public class InMemoryPersistenceService extends RetainedIdleService implements PersistenceService {

    private final ListMultimap<String, String> store;

    public InMemoryPersistenceService() {
        this.store = LinkedListMultimap.create();
    }

    @Override
    public String getValue(String key) {
        checkKey(key);
        synchronized (store) {
            List<String> values = store.get(key);
            // Returns the earliest value still stored: after setValue("a", "x") and then
            // appendValue("a", "y"), it returns x.
            return values.isEmpty() ? null : values.get(0);
        }
    }

    @Override
    public List<String> getValues(String key) {
        checkKey(key);
        synchronized (store) {
            // Returns a copy, so later writes do not show through the returned list.
            return ImmutableList.copyOf(store.get(key));
        }
    }

    @Override
    public void setValue(String key, String value) {
        checkKey(key);
        checkValue(value);
        synchronized (store) {
            store.removeAll(key);
            store.put(key, value);
        }
    }

    @Override
    public void appendValue(String key, String value) {
        checkKey(key);
        checkValue(value);
        synchronized (store) {
            store.put(key, value);
        }
    }

    @Override
    protected void startUp() {}

    @Override
    protected void shutDown() {}

    private static void checkKey(String key) {
        Preconditions.checkNotNull(key);
        // Keys must be 1 to MAX_KEY_SIZE characters long; values may be empty but no longer than
        // MAX_VALUE_SIZE.
        Preconditions.checkArgument(key.length() > 0, "key cannot be empty");
        Preconditions.checkArgument(key.length() <= MAX_KEY_SIZE, "key exceeds maximum size");
    }

    private static void checkValue(String value) {
        Preconditions.checkNotNull(value);
        Preconditions.checkArgument(value.length() <= MAX_VALUE_SIZE, "value exceeds maximum size");
    }

}
