/*
 * Compares the blackboard value at a namespace and key with an expected Scalar built once in the
 * constructor. Each overload wraps its argument with the matching Scalar factory.
 */
package org.belritia.caile.agentkit.behavior.conditions;

import com.google.common.base.Objects;

import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Condition that tests whether two {@link Scalar}s are equal, using
 * {@link Scalar#equals}.
 */
public class ValueEquals extends AbstractValueTest {

  private final Scalar expectedValue;

  public ValueEquals(boolean monitor, String namespace, String key, String value) {
    super(monitor, namespace, key);
    this.expectedValue = Scalar.newString(value);
  }

  public ValueEquals(boolean monitor, String namespace, String key, double value) {
    super(monitor, namespace, key);
    this.expectedValue = Scalar.newNumber(value);
  }

  public ValueEquals(boolean monitor, String namespace, String key, boolean value) {
    super(monitor, namespace, key);
    this.expectedValue = Scalar.newBoolean(value);
  }


  @Override
  protected boolean valueMatches(Scalar value) {
    // Objects.equal accepts a null lookup result without throwing and returns true only if
    // expectedValue is also null. Otherwise Scalar.equals decides.
    return Objects.equal(value, expectedValue);
  }

}
