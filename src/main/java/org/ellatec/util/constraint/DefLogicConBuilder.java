/*
 * Builds a logical AND, OR or NOT constraint over sub-constraints gathered in a list: callers
 * choose the operator as an enum or alias string, add one or more sub-constraints, then call
 * buildConstraint. Setters return the builder for chaining. Each builder owns its own list: the
 * copy constructor and reset both create a fresh one, so additions to a copy never reach the
 * original.
 */
package org.ellatec.util.constraint;

import java.util.ArrayList;
import java.util.Collection;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Builder for basic logical operation constraints combining other constraints.
 * 
 */
public class DefLogicConBuilder<T>
implements LogicConstraintBuilder
{

    /**
     * Logical operation to be built.
     */
    protected Operations op;

    /**
     * Collection of sub-constraints.
     */
    protected ArrayList<Constraint<T>> cons;
    
    /**
     * The class of described objects.
     */
    protected final Class clazz;

    /**
     * Creates a default LogicConstraintBuilder.
     */
    public DefLogicConBuilder (Class<T> clazz)
    {
        op = null;
        cons = new ArrayList<Constraint<T>>();
        this.clazz = clazz;
    }
    
    /**
     * Creates a copy of LogicConstraintBuilder given.
     * 
     * @param builder 
     */
    public DefLogicConBuilder (DefLogicConBuilder<T> builder)
    {
        // The sub-constraint objects are shared, but the list is new, so adding to the copy leaves
        // this builder's list unchanged.
        op = builder.op;
        cons = new ArrayList<Constraint<T>>();
        cons.addAll(builder.cons);
        clazz = builder.clazz;
    }

    /**
     * Creates a ConstraintBuilder using the given class object for comparison.
     * 
     * @param conClass
     * @return new DefLogicConBuilder
     */
    public static <C> DefLogicConBuilder<C> create (Class<C> conClass)
    {
        return new DefLogicConBuilder<C>(conClass);
    }


    public LogicConstraintBuilder copy ()
    {
        return new DefLogicConBuilder<T>(this);
    }
    
    public LogicConstraintBuilder reset ()
    {
        op = null;
        cons = new ArrayList<Constraint<T>>();
        return this;
    }
    
    public Constraint buildConstraint () throws ELLATECException
    {
        if (!isConfigured()) {
            throw new ELLATECException("DefLogicConBuilder::buildConstraint(): " +
            		"Tried to build constraint before all required parameters were " +
            		"set.");
        }
        
        switch (op) {
        case AND:
            // AndConstraint copies the list into its own, so constraints added to this builder
            // afterwards do not change the built constraint.
            return new AndConstraint<T>(cons);
        case OR:
            return new OrConstraint<T>(cons);
        case NOT:
            // NOT takes exactly one sub-constraint; with two added this throws rather than
            // ignoring the second.
            if (cons.size() > 1) {
                throw new ELLATECException("DefLogicConBuilder::buildConstraint(): " +
                		"Too many sub-constraints (more than one) to build NOT " +
                		"constraint.");
            }
            if (cons.size() <= 0) {
                throw new ELLATECException("DefLogicConBuilder::buildConstraint(): " +
                		"No sub-constraints, so cannot build NOT constraint.");
            }
            return new NotConstraint<T>(cons.get(0));
        default:
            throw new ELLATECException("DefLogicConBuilder::buildConstraint(): " +
            		"Logic constraint type unknown.");
        }
    }

    public LogicConstraintBuilder operator( Operations op )
    {
        this.op = op;
        return this;
    }

    public LogicConstraintBuilder operator( String op )
    {
        // Matching ignores case; an unknown string sets op to null so a later build throws, and a
        // null string throws NullPointerException.
        if ( op.equalsIgnoreCase("AND") ||
             op.equalsIgnoreCase("&&") ||
             op.equalsIgnoreCase("&")) {
            this.op = Operations.AND;
        } else if ( op.equalsIgnoreCase("OR") ||
                    op.equalsIgnoreCase("||") ||
                    op.equalsIgnoreCase("|")) {
            this.op = Operations.OR;
        } else if ( op.equalsIgnoreCase("NOT") ||
                    op.equalsIgnoreCase("!") ||
                    op.equalsIgnoreCase("!!") ||
                    op.equalsIgnoreCase("<>")) {
            this.op = Operations.NOT;
        } else {
            this.op = null;
        }

        return this;
    }

    public LogicConstraintBuilder addConstraint( Constraint subCon )
    throws ELLATECException
    {
        // Nothing is checked on adding; whether the gathered list suits the operator is tested
        // only in buildConstraint.
        cons.add(subCon);
        return this;
    }
    
    public LogicConstraintBuilder addConstraints(
            Collection<? extends Constraint> subCons)
    throws ELLATECException
    {
        cons.addAll((Collection<? extends Constraint<T>>) subCons);
        return this;
    }

    /**
     * Checks if the builder is properly configured to build a constraint.
     * 
     * @return 
     */
    protected Boolean isConfigured ()
    {
        // Requires an operator and at least one sub-constraint, so an AND or OR over an empty list
        // is never built.
        if (op == null) {
            return false;
        }
        if (cons.size() <= 0) {
            return false;
        }
        return true;
    }
}
