package org.belritia.caile.agentkit.memory;

/**
 * Interface for reading values from the blackboard.
 */
public interface BlackboardReader {
    /**
     * @return {@code true} if there is a value stored for the given key
     */
    boolean hasValue(String namespace, String key);

    /**
     * @return value stored at the given key, or {@code null} if no value was present
     */
    Scalar get(String namespace, String key);

    /**
     * @return string value stored at the given key, or the default value if it was missing
     */
    String get(String namespace, String key, String defaultValue);

    /**
     * @return long value stored at the given key, or the default value if it was missing
     */
    long get(String namespace, String key, long defaultValue);

    /**
     * @return double value stored at the given key, or the default value if it was missing
     */
    double get(String namespace, String key, double defaultValue);

    /**
     * @return boolean value stored at the given key, or the default value if it was missing
     */
    boolean get(String namespace, String key, boolean defaultValue);
}
