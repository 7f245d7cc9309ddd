package org.ellatec.util.constraint;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Conjunction of subordinate constraints: an object passes only if every subordinate check passes.
 * With no subordinates, check returns true.
 */
public class AndConstraint<T> implements Constraint<T>
{
    /**
     * List of all added subordinate constraints.
     */
    protected ArrayList<Constraint<T>> cons;

    /**
     * Constructs an AndConstraint without any subordinate constraints.
     */
    public AndConstraint()
    {
        cons = new ArrayList<Constraint<T>>();
    }

    /**
     * Constructs an AndConstraint with the two given subordinate constraints.
     * 
     * @param firstCon
     *            first subordinate constraint
     * @param secondCon
     *            second subordinate constraint
     */
    public AndConstraint(Constraint<T> firstCon, Constraint<T> secondCon)
    {
        cons = new ArrayList<Constraint<T>>();
        addConstraint(firstCon);
        addConstraint(secondCon);
    }

    /**
     * Constructs an AndConstraint with the given collection of subordinate
     * constraints.
     * 
     * @param subCons
     *            collection of subordinate constraints to add
     */
    public AndConstraint(Collection<? extends Constraint<T>> subCons)
    {
        cons = new ArrayList<Constraint<T>>();
        addConstraints(subCons);
    }

    /**
     * Adds a subordinate constraint.
     * 
     * @param con
     *            subordinate constraint to add
     */
    public void addConstraint(Constraint<T> con)
    {
        cons.add(con);
    }

    /**
     * Adds a collection of subordinate constraints, all of which have to be
     * TRUE.
     * 
     * @param subCons
     *            collection of subordinate constraints to add
     */
    public void addConstraints(Collection<? extends Constraint<T>> subCons)
    {
        // Elements are stored as given. A null element is accepted here but makes check throw a
        // NullPointerException once the loop reaches it.
        cons.addAll(subCons);
    }

    public boolean check(T obj)
    {
        // Constraints run in insertion order, and the loop stops at the first failure, so later
        // constraints are not evaluated for that object.
        for (Constraint<T> curCon : cons)
        {
            if (curCon.check(obj) == false)
            {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        return toStr(false);
    }

    /**
     * Two subordinates render as "{ a && b }", and none as "{  }". The verbose flag is passed on
     * to every subordinate, and a null flag fails when unboxed.
     */
    public String toStr(Boolean verbose)
    {
        String conStr = "{ ";
        boolean first = true;
        for (Constraint<T> curCon : cons)
        {
            if (!first)
            {
                conStr += " && ";
            }
            else
            {
                first = false;
            }
            conStr += curCon.toStr(verbose);
        }
        conStr += " }";

        if (verbose)
        {
            conStr = "AndConstraint " + conStr;
        }

        return conStr;
    }
}
