package org.ellatec.datatools.utils;

import java.util.ArrayList;
import java.util.List;

/**
* Parsing of generic number classes from strings (invalid number strings
* raise a NumberFormatException).
*
* The ParserStringToNumber class is at the moment only intended to be used
* when the number data type is given at instantiation, and in a
* non-extensible manner. In other words, this class *cannot* be used to
* parse any/every possible Java class from a string.
*
* Finally, note that the ParserStringToNumber also implements the compare
* methods needed for sorting/comparisons for the generic objects.
*
* STATIC FUNCTIONS:
* create - returns a new ParserStringToNumber of the given class
*
*/
public class ParserStringToNumber<N extends Comparable<? extends N>>
{
    /** Only the Number-derived classes Double, Float, Integer, Long, Short,
     * Byte, or String are supported by this parser generic. */
    private final Class<N> clazz;

    /** Constructor. */
    public ParserStringToNumber(Class<N> numClass) {
        // A null class would match no branch and make every later call throw ELLATECException, so it
        // is rejected up front.
        if (numClass == null) {
            throw new NullPointerException();
        }
        this.clazz = numClass;
    }

    /** Quick-access static factory 'constructor'. */
    public static <T extends Comparable<? extends T>> ParserStringToNumber<T> create(
            Class<T> numClass) {
        return new ParserStringToNumber<T>(numClass);
    }

    /** Checks object for null and if the clazz is actually the correct Class
     * object for the object. */
    public boolean sameClassAs(Object obj){
        if(obj == null){ return(false); }
        // Exact class match: instances of subclasses of clazz are rejected.
        if(obj.getClass() != this.clazz){ return(false); }
        return(true);
    }

    /** Parses the given String into the parser's number type (only the
     * Number-derived Java classes listed above plus a bit of String are
     * supported).
     *
     * Raises ELLATECException if invoked on a non-supported class.
     *
     * The NumberFormatException will propagate from here, if any.
     */
    public N valueOf(String str) throws ELLATECException, NumberFormatException
    {
        // X We need to do some manual checks here, no converting the clazz to
        // <T> type and then using the T-type static 'parseT(String)' function
        // directly.
        if (Double.class == this.clazz) {
            // Bad input raises NumberFormatException from the wrapper's valueOf; for Double and
            // Float a null string raises NullPointerException instead.
            return((N)Double.valueOf(str));
        } else if (Float.class == this.clazz) {
            return((N)Float.valueOf(str));
        } else if (Integer.class == this.clazz) {
            return((N)Integer.valueOf(str));
        } else if (Long.class == this.clazz) {
            return((N)Long.valueOf(str));
        } else if (Short.class == this.clazz) {
            return((N)Short.valueOf(str));
        } else if (Byte.class == this.clazz) {
            return((N)Byte.valueOf(str));
        } else if (String.class == this.clazz) {
            // The string passes through unchanged, null included.
            return((N)str);
        // X If it's not one of the above classes, throw an exception.
        } else {
            throw(new ELLATECException(
                    "ParserStringToNumber can only be used for "
                    + "Number-derived classes Double, Float, Integer, "
                    + "Long, Short, or Byte  "
                    + "(or with the String class in the trivial case)."));
        }
    } // end of valueOf(String)


    /** Bulk variant of the underlying valueOf of the same name. The default
     * value is used when a parsing error is encountered; null results are
     * left out of the returned list. */
    public List<N> valueOf(List<String> strings, N defVal)
    {
        // X The outputted List doesn't have the same size as the input list,
        // as the latter is to be used to populate a different collection where
        // 'null' isn't allowed...
        List<N> nums = new ArrayList<N>();
        // Example for Integer with defVal 0: ["1","x","3"] gives [1, 0, 3]; with defVal null it
        // gives [1, 3], so the output can be shorter than the input.
        for(String curStr : strings) {
            N curNum = null;
            try {
                // Only NumberFormatException and ELLATECException are absorbed; a
                // NullPointerException from a null Double or Float string still propagates.
                curNum = this.valueOf(curStr);
            } catch (NumberFormatException e) {
                // X Unparsable strings get the default value
                curNum = defVal;
            } catch (ELLATECException e) {
                // X A class-mismatch also gets the default value
                curNum = defVal;
            }
            // Null comes only from a null defVal or a null input in the String case; those entries
            // are dropped.
            if(curNum != null) {
                nums.add(curNum);
            }
        }

        return(nums);
    }

    /** Generic String/a-number object comparison.
     *
     * Raises a NumberFormatException if parsing the String number fails.
     * */
    public int compare(String left, N right)
            throws ELLATECException, NumberFormatException
    {
        // X We need to do this fugly hack here, no converting the clazz to
        // <T> type and then using the T-type comparison functionality directly.
        if(Double.class == this.clazz){
            // Double and Float compareTo give a total order: NaN sorts above every other value and
            // -0.0 below 0.0.
            Double numLeft = (Double)this.valueOf(left);
            // A null right operand throws NullPointerException.
            return(numLeft.compareTo((Double)right));
        }else if(Float.class == this.clazz){
            Float numLeft = (Float)this.valueOf(left);
            return(numLeft.compareTo((Float)right));
        }else if(Integer.class == this.clazz){
            Integer numLeft = (Integer)this.valueOf(left);
            return(numLeft.compareTo((Integer)right));
        }else if(Long.class == this.clazz){
            Long numLeft = (Long)this.valueOf(left);
            return(numLeft.compareTo((Long)right));
        }else if(Short.class == this.clazz){
            Short numLeft = (Short)this.valueOf(left);
            return(numLeft.compareTo((Short)right));
        }else if(Byte.class == this.clazz){
            Byte numLeft = (Byte)this.valueOf(left);
            return(numLeft.compareTo((Byte)right));
        }else if(String.class == this.clazz) {
            // No parsing for String; ordering is by UTF-16 char values, so "10" sorts before "9".
            String numLeft = left;
            return(numLeft.compareTo((String)right));
        // X If it's not one of the above classes, throw an exception.
        }else{
            throw(new ELLATECException("ParserStringToNumber can only be "
                              + "used for Number-derived classes Double, "
                              + "Float, Integer, Long, "
                              + "Short, or Byte  (or with the String class in "
                              + "the trivial case)."));
        }
    }

    /** Handles comparisons between two N objects. */
    public int compare(N left, N right)
            throws ELLATECException
    {
        // X We need to do this fugly hack here, no converting the clazz to
        // <T> type and then using the T-type comparison functionality directly.
        if(Double.class == this.clazz){
            // Unlike the String overload nothing is parsed: both arguments must already be of
            // clazz, or the cast throws ClassCastException.
            Double numLeft = (Double)left;
            return(numLeft.compareTo((Double)right));
        }else if(Float.class == this.clazz){
            Float numLeft = (Float)left;
            return(numLeft.compareTo((Float)right));
        }else if(Integer.class == this.clazz){
            Integer numLeft = (Integer)left;
            return(numLeft.compareTo((Integer)right));
        }else if(Long.class == this.clazz){
            Long numLeft = (Long)left;
            return(numLeft.compareTo((Long)right));
        }else if(Short.class == this.clazz){
            Short numLeft = (Short)left;
            return(numLeft.compareTo((Short)right));
        }else if(Byte.class == this.clazz){
            Byte numLeft = (Byte)left;
            return(numLeft.compareTo((Byte)right));
        }else if(String.class == this.clazz) {
            String numLeft = (String)left;
            return(numLeft.compareTo((String)right));
        // X If it's not one of the above classes, throw an exception.
        }else{
            throw(new ELLATECException("ParserStringToNumber can only be "
                              + "used for Number-derived classes Double, "
                              + "Float, Integer, Long, "
                              + "Short, or Byte (or with the String class in "
                              + "the trivial case)."));
        }
    }

} // end of ParserStringToNumber class
