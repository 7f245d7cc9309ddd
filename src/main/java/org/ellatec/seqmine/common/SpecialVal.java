package org.ellatec.seqmine.common;

/**
 * Class for storing special values, which are shared between algorithms.
 * Values in this class should not be changed, but are left open to be assigned from outside.
 *
 */
public final class SpecialVal {

  /**
   * Used in counting items and itemsets as elements of element gaps, e.g. (e1,[inf_min,inf_max])
   */
  public static int infGapVal = -1;
}
