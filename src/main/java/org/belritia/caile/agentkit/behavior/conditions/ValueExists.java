package org.belritia.caile.agentkit.behavior.conditions;

import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Condition that tests whether a {@link Scalar} exists in the Blackboard for
 * the provided namespace and key.
 */
public class ValueExists extends AbstractValueTest {
  public ValueExists(boolean monitor, String namespace, String key) {
    super(monitor, namespace, key);
  }

  @Override
  protected boolean valueMatches(Scalar value) {
    // Passes for any non-null value, including false or zero.
    return value != null;
  }
}
