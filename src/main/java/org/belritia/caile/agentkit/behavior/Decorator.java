/*
 * Base for nodes wrapping one target behavior; initialization resets the target and hands it this
 * node's context.
 */
package org.belritia.caile.agentkit.behavior;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class Decorator extends Behavior {
  protected final Behavior target;

  protected Decorator(Behavior target) {
    this.target = target;
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void onInitialize() {
    target.reset();
    target.setContext(context);
  }
}
