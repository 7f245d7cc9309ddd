package org.belritia.caile.agentkit.behavior.conditions;

import com.google.common.base.Predicate;

import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Condition that tests whether a {@link Scalar} matches an arbitrary Java
 * predicate expression.
 */
public class ValueMatchesPredicate extends AbstractValueTest {
  
  private final Predicate<Scalar> predicate;

  public ValueMatchesPredicate(boolean monitor, String namespace, String key, 
      Predicate<Scalar> predicate) {
    super(monitor, namespace, key);
    this.predicate = predicate;
  }

  @Override
  protected boolean valueMatches(Scalar value) {
    // The value is null when the key is missing, so the predicate must accept null.
    return predicate.apply(value);
  }

}
