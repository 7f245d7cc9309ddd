/*
 * Accepts an object when the stored reference object's equals method says it matches, logging each
 * outcome through Debug.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;

/**
 * Constraint that compares if the object given equals a reference object.
 * 
 */
public class EqualsConstraint<T> implements Constraint<T>
{
    private T refObj;

    /**
     * Creates a constraint.
     * 
     * @param obj
     *            Reference object of constraint.
     */
    public EqualsConstraint(T obj)
    {
        refObj = obj;
    }

    public boolean check(T obj)
    {
        // equals is called on the reference, so a null candidate is simply passed in, but a null
        // reference throws NullPointerException here and in toStr.
        boolean valid = refObj.equals(obj);
        
        if (valid) {
            Debug.println("Equals constraint met: " + obj + " == " + refObj, Debug.verboseLevel);
        } else {
            Debug.println("Equals constraint not met: " + obj + " != " + refObj, Debug.verboseLevel);
        }
        
        return valid;
    }

    public String toString()
    {
        return toStr(false);
    }

    public String toStr(Boolean verbose)
    {
        String conStr = "{ == " + refObj.toString() + "}";

        if (verbose)
        {
            conStr = "EqualsConstraint " + conStr;
        }

        return conStr;
    }
}
