/*
 * Wraps one string as a Jahmm observation that prints as that string under any number format. Two
 * instances are equal when their strings are, two nulls included, and a null value hashes to 0.
 */
package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Observation;

import java.text.NumberFormat;

/**
 * An observation that is a string, e.g. the value of an item.
 */
public class ObservationString extends Observation
{
    public final String value;

    public ObservationString(String value)
    {
	this.value = value;
    }

    public String toString(NumberFormat numberFormat)
    {
	return value;
    }

    public String toString()
    {
	return value;
    }

    public boolean equals(Object o)
    {
	return (o instanceof ObservationString)
		&& (value == null ? ((ObservationString) o).value == null
			: value.equals(((ObservationString) o).value));
    }

    public int hashCode()
    {
	return (value == null) ? 0 : value.hashCode();
    }
}
