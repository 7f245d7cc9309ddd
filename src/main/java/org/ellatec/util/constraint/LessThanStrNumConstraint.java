/*
 * Checks whether a string or reference-type value is strictly less than a fixed reference, with
 * the comparison done by a ParserStringToNumber picked from the reference's runtime class.
 * Comparison errors become a failed check, each result is logged through Debug, and toStr renders
 * the bound as "{ < ref}".
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.ParserStringToNumber;

public class LessThanStrNumConstraint<T extends Comparable<? extends T>>
   implements Constraint<String>
{
   private T refObj;
   private ParserStringToNumber<T> parser;
   
   public LessThanStrNumConstraint(T obj) {
      this.refObj = obj;
      // The parser choice depends on obj's runtime class, not on T, so the reference must be
      // non-null.
      parser = ParserStringToNumber.create(obj.getClass());
   }
   
   public boolean check(String obj) {
      boolean valid=false;
      try {
         // Either caught exception leaves valid false, so a string that compare cannot handle is
         // reported as not met rather than thrown.
         valid = parser.compare(obj, refObj) < 0;
      } catch (ELLATECException e) {
         valid=false;                     
      } catch (NumberFormatException e) {
         valid=false;
      }
      if(valid) Debug.println("Less than constraint met: "+obj+" < "+refObj,Debug.verboseLevel);
      else Debug.println("Less than constraint not met: "+obj+" >= "+refObj,Debug.verboseLevel);      
      return valid;
   }
   
   /**
    * Only ELLATECException is caught in this overload.
    */
   public boolean check(T obj) {
      boolean valid=false;
      try {
         valid = parser.compare(obj, refObj) < 0;
      } catch (ELLATECException e) {
         valid=false;                     
      } 
      if(valid) Debug.println("Less than constraint met: "+obj+" < "+refObj,Debug.verboseLevel);
      else Debug.println("Less than constraint not met: "+obj+" >= "+refObj,Debug.verboseLevel);      
      return valid;
   }

   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ < "+refObj.toString()+"}";
      if(verbose) conStr = LessThanStrNumConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }

}
