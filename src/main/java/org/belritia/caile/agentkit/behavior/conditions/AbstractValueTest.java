package org.belritia.caile.agentkit.behavior.conditions;

import org.belritia.caile.agentkit.behavior.Condition;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.agentkit.memory.Scalar;

/**
 * Simple base class for {@link Condition}s that test whether the
 * {@link Scalar} associated with a particular (namespace,key) in the
 * {@link Blackboard} matches some predicate.
 *
 */
public abstract class AbstractValueTest extends Condition {

  private final String namespace;
  private final String key;

  protected AbstractValueTest(boolean monitor, String namespace, String key) {
    super(monitor);
    this.namespace = namespace;
    this.key = key;
  }

  @Override
  public void onInitialize() {}

  @Override
  public void onTerminate(Status status) {}

  @Override
  public boolean match() {
    // The blackboard is read again on every match. A missing entry reaches valueMatches as null,
    // and the subclasses here treat null as no value.
    return valueMatches(context.blackboard.get(namespace, key));
  }

  /**
   * Subclasses must define this predicate.
   */
  protected abstract boolean valueMatches(Scalar value);
}
