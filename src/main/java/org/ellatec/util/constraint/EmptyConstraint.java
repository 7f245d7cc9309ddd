/*
 * A constraint whose check accepts every object, null included, printing as "{TRUE}" or, when
 * verbose, a labelled form.
 */
package org.ellatec.util.constraint;

/**
 * Constraint that always evaluates TRUE.
 * 
 */
public final class EmptyConstraint<T> implements Constraint<T>
{

    public boolean check(T obj)
    {
        return true;
    }

    public String toString()
    {
        return toStr(false);
    }

    public String toStr(Boolean verbose)
    {
        String conStr = "";
        // verbose is a boxed Boolean, so passing null here throws NullPointerException.
        if (verbose)
        {
            conStr = "EmptyConstraint (always true)";
        }
        else
        {
            conStr = "{TRUE}";
        }
        return conStr;
    }
}
