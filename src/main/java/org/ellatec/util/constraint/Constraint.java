package org.ellatec.util.constraint;

/**
 * Defines a constraint to check if a given object fulfills implicitly defined rules.
 * Different implementations implement various kinds of constraints like e.g. "greater
 * than".
 * 
 */
public interface Constraint<T>
{

    /**
     * Checks if given object fulfills the constraint represented by the Constraint
     * object instance.
     * 
     * @param obj
     *            Object to check.
     * 
     * @return TRUE if object fulfills the underlying constraints.
     */
    public boolean check ( T obj );


    /**
     * Provides a printable string representation of the Constraint instance.
     * 
     * @param verbose
     *            If TRUE a verbose form of the string is returned. It contains more
     *            detailed information about the constraint.
     * 
     * @return String representation of the Constraint object.
     */

    public String toStr ( Boolean verbose );
}
