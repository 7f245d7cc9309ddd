package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Interface for all builders that build constraints with basic comparison operations.
 * 
 */
public interface ComparisonConstraintBuilder
{

    /**
     * Supported constraint comparison types.
     * 
     */
    public enum Comparisons
    {

        /**
         * x < value 
         */
        LESS, 
        
        /**
         * x <= value 
         */
        LESSEQL, 
        
        /**
         * x > value 
         */
        GREATER, 
        
        /**
         * x >= value 
         */
        GREATEREQL, 
        
        /**
         * x == value 
         */
        EQUAL, 
        
        /**
         * x != value 
         */
        NOTEQUAL
    }


    /**
     * Creates a copy of this builder.
     * 
     * @return copy of this builder
     */
    public ComparisonConstraintBuilder copy ();


    /**
     * Resets the builder, removing all previously set parameters.
     * 
     * @return itself
     */
    public ComparisonConstraintBuilder reset ();


    /**
     * Builds the configured constraint.
     * 
     * @return constraint configured to build with this builder using the currently set
     *		parameters
     */
    public Constraint buildConstraint()
        throws ELLATECException;


    /**
     * Sets the comparison type.
     * 
     * @param comp
     *            comparison type
     * 
     * @return itself
     */
    public ComparisonConstraintBuilder comparison ( Comparisons comp );


    /**
     * Sets the comparison type based on the string given. The string is read case
     * insensitive, and <EQUAL>, <NOTEQUAL>, <LESS>, <LESSEQL>, <GREATER>, and
     * <GREATEREQL> are supported as base methods. Implementations may support aliases,
     * such as:
     * <EQUAL> = equal, eq, eql, =, ==
     * <NOTEQUAL> = notequal, unequal, neq, neql, noteql, !, !=, <>
     * <LESS> = less, lessthan, lt, lss, <
     * <LESSEQL> = lessequal, lesseql, lte, lsseql, <=
     * <GREATER> = greater, greaterthan, gt, grt, >
     * <GREATEREQL> = greaterequal, greatereql, gte, grteql, >=
     * 
     * @param comp
     *            comparison type as a string
     *            
     * @return itself
     */
    public ComparisonConstraintBuilder comparison ( String comp );


    /**
     * Sets the value to compare to. 
     * 
     * @param value
     *            Value to compare to.
     * 
     * @return 
     *            Itself.
     */
    public ComparisonConstraintBuilder value (Object value)
	throws ELLATECException;

}
