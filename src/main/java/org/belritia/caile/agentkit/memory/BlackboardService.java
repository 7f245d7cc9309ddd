/*
 * Stores blackboard values in one map keyed by namespace and key joined with a colon, guarded by a
 * read-write lock so many readers run together while writers take exclusive access. Live reads and
 * the snapshot reader share the same static lookup helpers, so both apply the same key check and
 * default handling. Every write or removal drops the cached snapshot, and newSnapshot rebuilds it
 * lazily, so repeated snapshot calls between writes return the same object.
 */
package org.belritia.caile.agentkit.memory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.belritia.caile.services.RetainedIdleService;

/**
 * Implementation of a Blackboard service.
 */
public class BlackboardService extends RetainedIdleService implements Blackboard {
    /**
     * Flat map from joined keys to values, read under the read lock and changed only under the
     * write lock.
     */
    private final Map<String, Scalar> values;
    private final ReentrantReadWriteLock lock;
    /**
     * Snapshot built since the last write, or null once any write or removal has happened.
     */
    private SnapshotView cachedSnapshot;
    private static final Joiner keyJoiner = Joiner.on(":").useForNull("");

    public BlackboardService() {
        values = Maps.newHashMap();
        lock = new ReentrantReadWriteLock();
        cachedSnapshot = null;
    }

    /**
     * Creates a KV pair key from a namespace and key
     */
    private static String makeKey(String namespace, String key) {
        // Namespace "agent" with key "goal" becomes "agent:goal", and a null namespace with key
        // "goal" becomes ":goal", the same as an empty namespace.
        return keyJoiner.join(Strings.nullToEmpty(namespace), key);
    }

    ////////// Reading values //////////

    private static boolean hasValue(Map<String, Scalar> values, String namespace, String key) {
        // A null or empty key is rejected with IllegalArgumentException before any lookup, in each
        // of these helpers.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        return values.containsKey(makeKey(namespace, key));
    }

    /**
     * Returns null when nothing is stored under the joined key.
     */
    private static Scalar getValue(Map<String, Scalar> values, String namespace, String key) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        return values.get(makeKey(namespace, key));
    }

    private static String getValue(Map<String, Scalar> values, String namespace, String key, String defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        // A missing entry gives the default; a stored number is rendered by Double.toString, so 5
        // reads as "5.0".
        return Scalar.stringValue(values.get(makeKey(namespace, key)), defaultValue);
    }

    private static long getValue(Map<String, Scalar> values, String namespace, String key, long defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        // An unparseable string also gives the default, and a stored number is truncated toward
        // zero, so 3.9 gives 3.
        return Scalar.longValue(values.get(makeKey(namespace, key)), defaultValue);
    }

    private static double getValue(Map<String, Scalar> values, String namespace, String key, double defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        // An unparseable string gives the default, and a boolean gives 1.0 or 0.0.
        return Scalar.doubleValue(values.get(makeKey(namespace, key)), defaultValue);
    }

    private static boolean getValue(Map<String, Scalar> values, String namespace, String key, boolean defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be empty");
        // A present string converts via Boolean.valueOf, so anything but "true" in any case gives
        // false rather than the default; numbers are true when non-zero.
        return Scalar.booleanValue(values.get(makeKey(namespace, key)), defaultValue);
    }

    @Override
    public boolean hasValue(String namespace, String key) {
        // The finally releases the read lock even when the key check throws.
        lock.readLock().lock();
        try {
            return hasValue(values, namespace, key);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Scalar get(String namespace, String key) {
        lock.readLock().lock();
        try {
            return getValue(values, namespace, key);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String get(String namespace, String key, String defaultValue) {
        lock.readLock().lock();
        try {
            return getValue(values, namespace, key, defaultValue);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public long get(String namespace, String key, long defaultValue) {
        lock.readLock().lock();
        try {
            return getValue(values, namespace, key, defaultValue);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public double get(String namespace, String key, double defaultValue) {
        lock.readLock().lock();
        try {
            return getValue(values, namespace, key, defaultValue);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean get(String namespace, String key, boolean defaultValue) {
        lock.readLock().lock();
        try {
            return getValue(values, namespace, key, defaultValue);
        } finally {
            lock.readLock().unlock();
        }
    }

    ////////// Writing values //////////

    private void setValue(String namespace, String key, Scalar value) {
        // The write lock excludes readers and snapshot creation, so the put and the cache reset
        // are seen together.
        lock.writeLock().lock();
        try {
            values.put(makeKey(namespace, key), value);
            // Dropping the cache makes the next newSnapshot call reflect this write.
            cachedSnapshot = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void set(String namespace, String key, Scalar value) {
        // A null Scalar is rejected with NullPointerException before the lock is taken.
        Preconditions.checkNotNull(value);
        setValue(namespace, key, value);
    }

    @Override
    public void set(String namespace, String key, String value) {
        setValue(namespace, key, Scalar.newString(value));
    }

    @Override
    public void set(String namespace, String key, long value) {
        setValue(namespace, key, Scalar.newNumber(value));
    }

    @Override
    public void set(String namespace, String key, double value) {
        setValue(namespace, key, Scalar.newNumber(value));
    }

    @Override
    public void set(String namespace, String key, boolean value) {
        setValue(namespace, key, Scalar.newBoolean(value));
    }

    @Override
    public void remove(String namespace, String key) {
        lock.writeLock().lock();
        try {
            // Removing an absent key changes no values but still clears the cached snapshot.
            values.remove(makeKey(namespace, key));
            cachedSnapshot = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    ////////// Snapshot view //////////

    public BlackboardReader newSnapshot() {
        // Many threads can hold the read lock at once, so the synchronized block keeps two of them
        // from each building and assigning a snapshot; the read lock still keeps writers out
        // during the copy.
        lock.readLock().lock();
        try {
            synchronized (values) {
                if (cachedSnapshot == null) {
                    cachedSnapshot = new SnapshotView(values);
                }
                return cachedSnapshot;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * No resources to start or stop; values are kept in memory only.
     */
    @Override
    protected void startUp() throws Exception {
    }

    @Override
    protected void shutDown() throws Exception {
    }

    /**
     * Read-only view over a frozen copy that reuses the service's helpers, so it answers as a live
     * read would have at snapshot time.
     */
    private static class SnapshotView implements BlackboardReader {
        private final ImmutableMap<String, Scalar> snapshotValues;

        public SnapshotView(Map<String, Scalar> values) {
            // Copying means later writes to the service do not show through this reader.
            snapshotValues = ImmutableMap.copyOf(values);
        }

        @Override
        public boolean hasValue(String namespace, String key) {
            return BlackboardService.hasValue(snapshotValues, namespace, key);
        }

        @Override
        public Scalar get(String namespace, String key) {
            return BlackboardService.getValue(snapshotValues, namespace, key);
        }

        @Override
        public String get(String namespace, String key, String defaultValue) {
            return BlackboardService.getValue(snapshotValues, namespace, key, defaultValue);
        }

        @Override
        public long get(String namespace, String key, long defaultValue) {
            return BlackboardService.getValue(snapshotValues, namespace, key, defaultValue);
        }

        @Override
        public double get(String namespace, String key, double defaultValue) {
            return BlackboardService.getValue(snapshotValues, namespace, key, defaultValue);
        }

        @Override
        public boolean get(String namespace, String key, boolean defaultValue) {
            return BlackboardService.getValue(snapshotValues, namespace, key, defaultValue);
        }
    }
}
