package org.belritia.caile.agentkit.behavior.decorators;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.math.DoubleMath;

import java.util.List;
import java.util.Random;

import org.belritia.caile.agentkit.behavior.Behavior;

/**
 * Decorator that randomly chooses one of its children to execute.
 */
public class RandomChoice extends SelectDecorator {
    /**
     * Running sums of the probabilities, and child i owns the interval [cdf[i-1], cdf[i]). For
     * 0.2, 0.5, 0.3 it holds 0.2, 0.7, 1.0.
     */
    @VisibleForTesting final double[] cdf;
    private final ImmutableList<Behavior> children;
    private final Random random;

    /**
     * Constructor
     *
     * @param behaviors     the list of children to choose
     * @param probabilities the probabilities of choosing these children. Note that the probabilities are normally
     *                      between 0 and 1.
     * @throws IllegalArgumentException if behaviors and probabilities are not the same length, or if probabilities
     *                                  does not sum to 1.
     */
    public RandomChoice(List<Behavior> behaviors, List<Double> probabilities) throws IllegalArgumentException {
        this(behaviors, probabilities, new Random());
    }

    @VisibleForTesting
    RandomChoice(List<Behavior> behaviors, List<Double> probabilities, Random random) throws IllegalArgumentException {
        Preconditions.checkArgument(behaviors.size() == probabilities.size());

        int n = probabilities.size();
        cdf = new double[n];
        double sumTd = 0;
        for (int i = 0; i < n; i++) {
            double w = probabilities.get(i);
            sumTd += w;
            cdf[i] = sumTd;
        }
        // The sum must be within 1e-4 of 1. An empty list sums to 0 and fails here, before cdf[n -
        // 1] is touched.
        Preconditions.checkArgument(DoubleMath.fuzzyEquals(sumTd, 1.0, 1e-4),
                "sum of probabilities adds to %s, not 1", sumTd);
        // adjust the cdf in case the sum was not *exactly* 1
        cdf[n - 1] = 1;

        this.children = ImmutableList.copyOf(behaviors);
        this.random = random;
    }

    @Override
    protected Behavior selectBehavior() {
        // Select a random child to execute
        double num = random.nextDouble();
        // nextDouble is below 1 and the last entry is forced to 1, so the loop always returns. A
        // zero-probability child is never chosen, because its bound equals the one before it.
        for (int i = 0; i < cdf.length; i++) {
            double p = cdf[i];
            if (num < p) {
                return children.get(i);
            }
        }
        throw new AssertionError("RandomChoice did not choose a child when random number = " + num);
    }
}
