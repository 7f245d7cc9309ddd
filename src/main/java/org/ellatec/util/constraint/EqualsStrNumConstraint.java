package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.ParserStringToNumber;

/**
 * Constraint that compares if the object given equals a reference object, where objects
 * will be transformed to a number before evaluation. Uses ParserStringToNumber to
 * transform objects.
 * 
 */
public class EqualsStrNumConstraint<T extends Comparable<? extends T>> 
implements Constraint<String>
{
    private T refObj;
    
    private ParserStringToNumber<T> parser;

    /**
     * Creates a constraint.
     * 
     * @param obj
     *            Reference object of constraint.
     */
    public EqualsStrNumConstraint(T obj)
    {
        refObj = obj;
        
        // The parser is chosen from the reference's runtime class, so a null reference fails here
        // at construction.
        parser = ParserStringToNumber.create(obj.getClass());
    }

    /**
     * This is the method behind Constraint<String>.
     */
    public boolean check(String obj)
    {
        boolean valid = false;
        try {
            // Equality means the parser's compare returns 0, so matching is by the parsed number
            // rather than by the text.
            valid = parser.compare(obj, refObj) == 0;
        } catch (ELLATECException e) {
            valid = false;
        } catch (NumberFormatException e) {
            valid = false;
        }
        
        if (valid) {
            Debug.println("Equals constraint met: " + obj + " == " + refObj, Debug.verboseLevel);
        } else {
            Debug.println("Equals constraint not met: " + obj + " != " + refObj, Debug.verboseLevel);
        }
        
        return valid;
    }
    
    /**
     * This overload is not part of Constraint<String>, so calls through that interface always
     * reach the String version. Only ELLATECException is caught here.
     */
    public boolean check(T obj)
    {
        boolean valid = false;
        
        try {
            valid = parser.compare(obj, refObj) == 0;
        } catch (ELLATECException e) {
            valid = false;
        }
        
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
            conStr = "EqualsStrNumConstraint " + conStr;
        }

        return conStr;
    }
}
