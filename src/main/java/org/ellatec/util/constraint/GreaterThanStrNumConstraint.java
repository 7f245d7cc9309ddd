/*
 * Checks whether a value, given either as a string or as the reference type, is strictly greater
 * than a fixed reference, handing the comparison to a ParserStringToNumber picked from the
 * reference's runtime class. Errors raised during the comparison make the check fail instead of
 * propagating, and every outcome is logged through Debug.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.ParserStringToNumber;

public class GreaterThanStrNumConstraint<T extends Comparable<? extends T>>
   implements Constraint<String>
{
   private T refObj;
   private ParserStringToNumber<T> parser;
   
   public GreaterThanStrNumConstraint(T obj) {
      this.refObj = obj;
      // The parser is picked from obj's runtime class rather than from T, so a null reference
      // throws NullPointerException here.
      parser = ParserStringToNumber.create(obj.getClass());
   }
   
   public boolean check(String obj) {
      boolean valid=false;
      try {
         // Either caught exception leaves valid false, so a string that compare cannot handle is
         // reported as not met rather than thrown to the caller.
         valid = parser.compare(obj, refObj) > 0;
      } catch (ELLATECException e) {
         valid=false;                     
      } catch (NumberFormatException e) {
         valid=false;
      }
      if(valid) Debug.println("Greater than constraint met: "+obj+" > "+refObj,Debug.verboseLevel);
      else Debug.println("Greater than constraint not met: "+obj+" <= "+refObj,Debug.verboseLevel);      return valid;
   }
   
   /**
    * Only ELLATECException is caught in this overload.
    */
   public boolean check(T obj) {
      boolean valid=false;
      try {
         valid = parser.compare(obj, refObj) > 0;
      } catch (ELLATECException e) {
         valid=false;                     
      }
      if(valid) Debug.println("Greater than constraint met: "+obj+" > "+refObj,Debug.verboseLevel);
      else Debug.println("Greater than constraint not met: "+obj+" <= "+refObj,Debug.verboseLevel);      return valid;
   }

   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ > "+refObj.toString()+"}";
      if(verbose) conStr = GreaterThanStrNumConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }
   
   
}
