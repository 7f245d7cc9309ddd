/*
 * Builds comparison constraints for one Comparable value type: callers set a comparison, as an
 * enum or a case-insensitive alias string, and a value of exactly the builder's class, then call
 * buildConstraint. Each setter returns the builder so calls can be chained, and both settings must
 * be made before building, in either order. buildConstraint maps the comparison onto LessThan,
 * GreaterThan, Equals and NotEquals constraints, putting the inclusive ones together in an
 * OrConstraint. reset clears the two settings but keeps the class, and copy yields a separate
 * builder with the same settings.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Default comparison constraint builder. Builds numerical constraints.
 * 
 */
public class DefCompConBuilder<T extends Comparable<? super T>>
implements ComparisonConstraintBuilder
{

    /**
     * Comparison to be built.
     */
    protected Comparisons comp;

    /**
     * Value to be compared to.
     */
    protected T val;
    
    /**
     * Type of objects this constraint handles.
     */
    protected final Class clazz;

    /**
     * Creates a default DefCompConBuilder.
     */
    public DefCompConBuilder (Class<T> clazz)
    {
        // Both settings start unset, so buildConstraint throws until comparison and value have
        // been called.
        comp = null;
        val = null;
        this.clazz = clazz;
    }
    
    /**
     * Creates a copy of the DefCompConBuilder given.
     * 
     * @param builder 
     */
    public DefCompConBuilder (DefCompConBuilder<T> builder)
    {
        // Copies field by field; the value object itself is shared with the source builder, but
        // later setter calls on either builder do not change the other.
        comp = builder.comp;
        val = builder.val;
        this.clazz = builder.clazz;
    }
    
    /**
     * Creates a ConstraintBuilder using the given class object for comparison.
     * 
     * @param numClass
     * @return new DefCompConBuilder
     */
    public static <C extends Comparable<? super C>> DefCompConBuilder<C> create (
            Class<C> numClass)
    {
        // Static factory that lets the type argument be inferred from the class object, e.g.
        // create(Integer.class) gives a DefCompConBuilder<Integer>.
        return new DefCompConBuilder<C>(numClass);
    }

    
    
    public ComparisonConstraintBuilder copy ()
    {
        return new DefCompConBuilder<T>(this);
    }
    
    public ComparisonConstraintBuilder reset ()
    {
        // Only the comparison and the value are cleared; the class fixed at construction stays, so
        // the builder can be reused for the same type.
        comp = null;
        val = null;
        return this;
    }
    
    public Constraint<T> buildConstraint () throws ELLATECException
    {
        // This check must come before the switch: switching on a null comp would throw
        // NullPointerException instead of the descriptive exception.
        if (!isConfigured()) {
            throw new ELLATECException("DefCompConBuilder::buildConstraint(): " +
            		"Tried to build constraint before all required parameters were set.");
        }
        
        switch (comp) {
        case LESS:
            return new LessThanConstraint<T>(val);
        // Inclusive comparisons have no class of their own; for LESSEQL with value 5, an
        // OrConstraint holds LessThanConstraint(5) and EqualsConstraint(5), both sharing the same
        // value object.
        case LESSEQL:
            return new OrConstraint<T>(new LessThanConstraint<T>(val),
                                  new EqualsConstraint<T>(val));
        case GREATER:
            return new GreaterThanConstraint<T>(val);
        case GREATEREQL:
            return new OrConstraint<T>(new GreaterThanConstraint<T>(val),
                                  new EqualsConstraint<T>(val));
        case EQUAL:
            return new EqualsConstraint<T>(val);
        case NOTEQUAL:
            return new NotEqualsConstraint<T>(val);
        // All six Comparisons values are handled above, so this branch is reached only if the enum
        // gains a value without a matching case.
        default:
            throw new ELLATECException("DefCompConBuilder::buildConstraint(): " +
            		"Comparison constraint type unknown.");
        }
    }
    
    public ComparisonConstraintBuilder comparison( Comparisons comp )
    {
        this.comp = comp;
        return this;
    }
    
    public ComparisonConstraintBuilder comparison( String comp )
    {
        // Matching ignores case. An unrecognised string, such as "approx", sets comp to null,
        // discarding any earlier setting so that a later buildConstraint throws; a null string
        // throws NullPointerException here.
        if ( comp.equalsIgnoreCase("EQUAL") || 
             comp.equalsIgnoreCase("EQ") ||
             comp.equalsIgnoreCase("EQL") ||
             comp.equalsIgnoreCase("=") ||
             comp.equalsIgnoreCase("==")) {
            this.comp = Comparisons.EQUAL;
        } else if ( comp.equalsIgnoreCase("NOTEQUAL") || 
                    comp.equalsIgnoreCase("UNEQUAL") ||
                    comp.equalsIgnoreCase("NEQ") ||
                    comp.equalsIgnoreCase("NEQL") ||
                    comp.equalsIgnoreCase("NOTEQL") ||
                    comp.equalsIgnoreCase("!") ||
                    comp.equalsIgnoreCase("!=") ||
                    comp.equalsIgnoreCase("<>")) {
            this.comp = Comparisons.NOTEQUAL;
        } else if ( comp.equalsIgnoreCase("LESS") || 
                    comp.equalsIgnoreCase("LESSTHAN") ||
                    comp.equalsIgnoreCase("LT") ||
                    comp.equalsIgnoreCase("LSS") || 
                    comp.equalsIgnoreCase("<")) {
            this.comp = Comparisons.LESS;
        } else if ( comp.equalsIgnoreCase("LESSEQUAL") || 
                    comp.equalsIgnoreCase("LESSEQL") ||
                    comp.equalsIgnoreCase("LTE") ||
                    comp.equalsIgnoreCase("LSSEQL") ||
                    comp.equalsIgnoreCase("LSSEQL") ||
                    comp.equalsIgnoreCase("<=")) {
            this.comp = Comparisons.LESSEQL;
        } else if ( comp.equalsIgnoreCase("GREATER") || 
                    comp.equalsIgnoreCase("GREATERTHAN") ||
                    comp.equalsIgnoreCase("GT") ||
                    comp.equalsIgnoreCase("GRT") ||
                    comp.equalsIgnoreCase(">")) {
            this.comp = Comparisons.GREATER;
        } else if ( comp.equalsIgnoreCase("GREATEREQUAL") || 
                    comp.equalsIgnoreCase("GREATEREQL") ||
                    comp.equalsIgnoreCase("GTE") ||
                    comp.equalsIgnoreCase("GRTEQL") ||
                    comp.equalsIgnoreCase("GRTEQL") ||
                    comp.equalsIgnoreCase(">=")) {
            this.comp = Comparisons.GREATEREQL;
        } else {
            this.comp = null;
        }
        return this;    
    }
    
    public ComparisonConstraintBuilder value(Object val)
    throws ELLATECException
    {
        // The class must match exactly, not by subtype: with clazz Integer, passing Integer 3
        // succeeds while Long 3 throws. A null argument throws NullPointerException at getClass,
        // not ELLATECException.
        if (val.getClass() == clazz) {
            this.val = (T)val;   // Unchecked cast, but it's ok.
            return this;
        } else {
            throw new ELLATECException("DefCompConBuilder::value(): " +
            		"Setting value to an object with the wrong class.");
        }
    }
    
    /**
     * Checks if the builder is properly configured to build a constraint.
     * 
     * @return 
     */
    protected Boolean isConfigured ()
    {
        // Both settings are required and neither has a default; value() never stores an object of
        // the wrong class, so only null needs testing here.
        if (comp == null) {
            return false;
        }
        if (val == null) {
            return false;
        }
        return true;
    }
}
