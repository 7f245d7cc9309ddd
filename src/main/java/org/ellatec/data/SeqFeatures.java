package org.ellatec.data;

import java.util.HashMap;

/**
 *
 * A class to associate sequences with ad-hoc features
 * @param <K>
 * @param <V>
 */
public class SeqFeatures<K, V> {
  private Sequence seq;
  private HashMap<K, V> featMap;

  /**
   *
   * Create a new sequence features instance
   * @param seq the sequence (the sequence is copied)
   */
  public SeqFeatures(Sequence seq) {
    // Stored as a copy, so later changes to the caller's sequence don't show here. getSequence
    // returns this copy itself.
    this.seq = seq.deepCopy();
    this.featMap = new HashMap<K, V>();
  }

  /**
   * Set a feature in the map
   * @param key the feature key
   * @param val the feature value
   */
  public void setFeature(K key, V val) {
    featMap.put(key, val);
  }

  /**
   * Get the value associated with a feature
   * @param key the key to retrieve from
   * @return the value
   */
  public V getFeature(K key) {
    return featMap.get(key);
  }

  /**
   * Get the sequence associated with this set of features
   * @return the sequence
   */
  public Sequence getSequence() {
    return seq;
  }

  public HashMap<K, V> getFeature() {
    // Returns the live map, so changes to it change the features.
    return featMap;
  }

}
