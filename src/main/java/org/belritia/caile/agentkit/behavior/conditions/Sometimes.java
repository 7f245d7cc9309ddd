package org.belritia.caile.agentkit.behavior.conditions;

import java.util.Random;

import org.belritia.caile.agentkit.behavior.Condition;
import org.belritia.caile.agentkit.behavior.Status;

/**
 * Probabilistic condition. It uses an internal RNG to decide whether to
 * match, passing with the given success probability.
 */
public class Sometimes extends Condition {

  private final float successProbability;
  private final Random prng;

  public Sometimes(boolean monitor, float successProbability) {
    this(monitor, successProbability, new Random());
  }

  /**
   * Passing a seeded Random gives repeatable results. The range check runs only when assertions
   * are enabled.
   */
  public Sometimes(boolean monitor, float successProbability, Random prng) {
    super(monitor);
    assert successProbability >= 0 && successProbability <= 1;
    this.successProbability = successProbability;
    this.prng = prng;
  }

  @Override
  public void onInitialize() {}

  @Override
  public void onTerminate(Status status) {}

  @Override
  public boolean match() {
    // nextFloat lies in [0,1), so 0 never matches and 1 always does; 0.25 matches about one call
    // in four.
    return prng.nextFloat() < successProbability;
  }
}
