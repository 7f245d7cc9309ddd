/*
 * Builds a fresh target on each initialization, gives it this node's context, then ticks it on
 * every update.
 */
package org.belritia.caile.agentkit.behavior;

public abstract class DynamicBehavior extends Behavior {
  private Behavior target;

  public DynamicBehavior() {}

  @Override
  public Status update() {
    return target.tick();
  }

  @Override
  public void onInitialize() {
    target = createBehavior();
    target.setContext(context);
  }

  @Override
  public void onTerminate(Status status) {}

  public abstract Behavior createBehavior();
}
