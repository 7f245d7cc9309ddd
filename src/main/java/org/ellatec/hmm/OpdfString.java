package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Opdf;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * A distribution over a fixed set of strings: each string of the set has a probability,
 * any other string has probability 0.
 */
public class OpdfString implements Opdf<ObservationString>
{
    protected String[] values;
    protected HashMap<String, Integer> index;
    protected double[] probabilities;

    /**
     * Every value gets the same probability.
     */
    public OpdfString(Set<String> values)
    {
	this(values, uniform(values.size()));
    }

    /**
     * @param values the values
     * @param probabilities the i-th probability belongs to the i-th value in the iteration
     *        order of the set
     */
    public OpdfString(Set<String> values, double[] probabilities)
    {
	if (values.size() != probabilities.length)
	    throw new IllegalArgumentException("One probability per value needed");
	this.values = values.toArray(new String[0]);
	this.probabilities = probabilities.clone();
	index = new HashMap<String, Integer>();
	for (int i = 0; i < this.values.length; i++)
	    index.put(this.values[i], i);
    }

    private static double[] uniform(int n)
    {
	double[] p = new double[n];
	Arrays.fill(p, 1.0 / n);
	return p;
    }

    public double probability(ObservationString o)
    {
	Integer i = index.get(o.value);
	return (i == null) ? 0.0 : probabilities[i];
    }

    /**
     * Each value gets the summed weight of the observations equal to it, divided by the
     * summed weight of all observations of a known value.
     */
    public void fit(Collection<? extends ObservationString> co, double[] weights)
    {
	double[] p = new double[values.length];
	double total = 0.0;
	int k = 0;
	for (ObservationString o : co)
	{
	    Integer i = index.get(o.value);
	    if (i != null)
	    {
		p[i] += weights[k];
		total += weights[k];
	    }
	    k++;
	}
	for (int i = 0; i < p.length; i++)
	    p[i] /= total;
	probabilities = p;
    }

    public OpdfString clone()
    {
	try
	{
	    OpdfString copy = (OpdfString) super.clone();
	    copy.probabilities = probabilities.clone();
	    return copy;
	}
	catch (CloneNotSupportedException e)
	{
	    throw new AssertionError(e);
	}
    }

    public String toString(NumberFormat numberFormat)
    {
	StringBuilder sb = new StringBuilder("String distribution --- ");
	for (int i = 0; i < values.length; i++)
	{
	    if (i > 0)
		sb.append(", ");
	    sb.append(values[i]).append(" ").append(numberFormat.format(probabilities[i]));
	}
	return sb.toString();
    }

    public String toString()
    {
	return toString(NumberFormat.getInstance());
    }
}
