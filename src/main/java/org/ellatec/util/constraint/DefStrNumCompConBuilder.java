/*
 * Builds constraints that test String inputs against a reference value of type T, using the StrNum
 * constraint classes. Usage matches DefCompConBuilder: set a comparison and a value of exactly the
 * builder's class, in either order, then build; setters chain, reset clears both settings but
 * keeps the class, and copy gives a separate builder. Equality is tested by
 * EqualsStrNumConstraint, which converts through ParserStringToNumber for the value's class, and
 * NOTEQUAL is built by wrapping that equality constraint in a NotConstraint.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Default comparison constraint builder for string comparisons where the string value is
 * converted to a number before comparison.
 * 
 */
public class DefStrNumCompConBuilder<T extends Comparable<? extends T>>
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
     * Creates a default DefStrNumCompConBuilder.
     */
    public DefStrNumCompConBuilder (Class<T> clazz)
    {
        // Both settings start unset, so buildConstraint throws until comparison and value have
        // been given.
        comp = null;
        val = null;
        this.clazz = clazz;
    }
    
    /**
     * Creates a copy of the DefStrNumCompConBuilder given.
     * 
     * @param builder 
     */
    public DefStrNumCompConBuilder (DefStrNumCompConBuilder<T> builder)
    {
        // The value object is shared with the source builder; later setter calls on either one
        // change only that builder.
        comp = builder.comp;
        val = builder.val;
        this.clazz = builder.clazz;
    }
    
    /**
     * Creates a ConstraintBuilder using the given class object for comparison.
     * 
     * @param numClass
     * @return new DefStrNumCompConBuilder
     */
    public static <C extends Comparable<? extends C>> DefStrNumCompConBuilder<C> create (
            Class<C> numClass)
    {
        return new DefStrNumCompConBuilder<C>(numClass);
    }

    
    
    public ComparisonConstraintBuilder copy ()
    {
        return new DefStrNumCompConBuilder<T>(this);
    }
    
    public ComparisonConstraintBuilder reset ()
    {
        comp = null;
        val = null;
        return this;
    }
    
    /**
     * The result always checks Strings, while T only types the reference value; with T Integer and
     * value 10, EQUAL gives a constraint whose check takes a String such as "10".
     */
    public Constraint<String> buildConstraint () throws ELLATECException
    {
        // Must run before the switch, since switching on a null comp throws NullPointerException.
        if (!isConfigured()) {
            throw new ELLATECException("DefStrNumCompConBuilder::buildConstraint(): " +
                    "Tried to build constraint before all required parameters were set.");
        }
        
        switch (comp) {
        case LESS:
            return new LessThanStrNumConstraint<T>(val);
        case LESSEQL:
            // LESSEQL and GREATEREQL pair the strict constraint with an EqualsStrNumConstraint on
            // the same value inside an OrConstraint<String>.
            return new OrConstraint<String>(new LessThanStrNumConstraint<T>(val),
                                            new EqualsStrNumConstraint<T>(val));
        case GREATER:
            return new GreaterThanStrNumConstraint<T>(val);
        case GREATEREQL:
            return new OrConstraint<String>(new GreaterThanStrNumConstraint<T>(val),
                                            new EqualsStrNumConstraint<T>(val));
        case EQUAL:
            return new EqualsStrNumConstraint<T>(val);
        case NOTEQUAL:
            // EqualsStrNumConstraint.check returns false instead of throwing when the string
            // cannot be converted, e.g. "abc", and that false is what NotConstraint receives.
            return new NotConstraint<String>(new EqualsStrNumConstraint<T>(val));
        default:
            throw new ELLATECException("DefStrNumCompConBuilder::buildConstraint(): " +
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
        // Matching ignores case. EQ, NEQ, NEQL, LT, LTE, GT and GTE are not matched here; like any
        // other unknown string they set comp to null, so buildConstraint throws. A null string
        // throws NullPointerException.
        if ( comp.equalsIgnoreCase("EQUAL") || 
             comp.equalsIgnoreCase("EQL") ||
             comp.equalsIgnoreCase("=") ||
             comp.equalsIgnoreCase("==")) {
            this.comp = Comparisons.EQUAL;
        } else if ( comp.equalsIgnoreCase("NOTEQUAL") || 
                    comp.equalsIgnoreCase("UNEQUAL") ||
                    comp.equalsIgnoreCase("NOTEQL") ||
                    comp.equalsIgnoreCase("!") ||
                    comp.equalsIgnoreCase("!=") ||
                    comp.equalsIgnoreCase("<>")) {
            this.comp = Comparisons.NOTEQUAL;
        } else if ( comp.equalsIgnoreCase("LESS") || 
                    comp.equalsIgnoreCase("LESSTHAN") ||
                    comp.equalsIgnoreCase("LSS") || 
                    comp.equalsIgnoreCase("<")) {
            this.comp = Comparisons.LESS;
        } else if ( comp.equalsIgnoreCase("LESSEQUAL") || 
                    comp.equalsIgnoreCase("LESSEQL") ||
                    comp.equalsIgnoreCase("LSSEQL") ||
                    comp.equalsIgnoreCase("<=")) {
            this.comp = Comparisons.LESSEQL;
        } else if ( comp.equalsIgnoreCase("GREATER") || 
                    comp.equalsIgnoreCase("GREATERTHAN") ||
                    comp.equalsIgnoreCase("GRT") ||
                    comp.equalsIgnoreCase(">")) {
            this.comp = Comparisons.GREATER;
        } else if ( comp.equalsIgnoreCase("GREATEREQUAL") || 
                    comp.equalsIgnoreCase("GREATEREQL") ||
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
        // Requires the exact class, so with clazz Double an Integer value throws; a null argument
        // throws NullPointerException at getClass.
        if (val.getClass() == clazz) {
            this.val = (T)val;
            return this;
        } else {
            throw new ELLATECException("DefStrNumCompConBuilder::value(): Setting " +
                    	"value to an object with the wrong class.");
        }
    }
    
    /**
     * Checks if the builder is properly configured to build a constraint.
     * 
     * @return 
     */
    protected Boolean isConfigured ()
    {
        if (comp == null) {
            return false;
        }
        if (val == null) {
            return false;
        }
        return true;
    }
}
