package org.belritia.caile.agentkit.behavior;

/**
 * Terminal node. Actions perform actions via updating the behavior.
 */
public abstract class Action extends Behavior {
  /**
   * This just calls {@link #act()} for easier readability.
   */
  @Override public final Status update() {
    return act();
  }

  /**
   * Redeclared abstract so every concrete action must define its setup and teardown, even if they
   * are empty.
   */
  @Override
  abstract public void onInitialize();

  @Override
  abstract public void onTerminate(Status status);

  /**
   * Convenience method with schedule-on-update semantics.
   */
  abstract public Status act();
}
