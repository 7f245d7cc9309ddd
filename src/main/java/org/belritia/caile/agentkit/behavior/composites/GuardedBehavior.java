package org.belritia.caile.agentkit.behavior.composites;

import com.google.common.collect.ImmutableList;

import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.Condition;

/**
 * Equivalent to a {@link Sequence} with two children, the first of which must
 * be a {@link Condition}.
 */
public class GuardedBehavior extends Sequence {
  /**
   * The condition runs first, and the body is scheduled only if the condition yields SUCCESS.
   */
  public GuardedBehavior(Condition condition, Behavior body) {
    super(ImmutableList.of(condition, body));
  }
}
