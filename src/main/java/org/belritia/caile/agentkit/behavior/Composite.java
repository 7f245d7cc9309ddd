package org.belritia.caile.agentkit.behavior;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Composites are task nodes with one or more tasks to execute. Their
 * logic is generally selecting the child to execute given the children
 * status.
 */
public abstract class Composite extends Behavior {
  /**
   * List of child nodes.
   */
  protected final ImmutableList<Behavior> children;

  protected Composite(List<Behavior> children) {
    // Children are copied, so later changes to the caller's list are not seen. A null child
    // throws.
    this.children = ImmutableList.copyOf(children);
  }
}
