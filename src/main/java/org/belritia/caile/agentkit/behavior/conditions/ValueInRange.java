package org.belritia.caile.agentkit.behavior.conditions;

import com.google.common.collect.Range;

import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Condition that tests whether a {@link Scalar} is a number and is within
 * a given range.
 */
public class ValueInRange extends AbstractValueTest {

  private final Range<Double> range;

  public ValueInRange(boolean monitor, String namespace, String key,
      Range<Double> range) {
    super(monitor, namespace, key);
    this.range = range;
  }

  @Override
  protected boolean valueMatches(Scalar value) {
    Double numericValue = value == null ? null : value.asDouble();
    // A value is null when the key is missing or asDouble gives no number. Whether the ends are
    // included depends on the Range passed in.
    return numericValue != null && range.contains(numericValue);
  }
}
