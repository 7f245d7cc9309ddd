/*
 * Checks that a value is strictly greater than a fixed reference, using the value's own compareTo,
 * and logs each outcome through Debug at verbose level.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;

public class GreaterThanConstraint<T extends Comparable<? super T>>
   implements Constraint<T>
{
   private T refObj;
   
   public GreaterThanConstraint(T obj) {
      this.refObj = obj;
   }
   
   @SuppressWarnings("unchecked")
   public boolean check(T obj) {
      // Equal values fail: with reference 5, checking 5 gives compareTo 0 and false, while
      // checking 7 gives true.
      boolean valid = obj.compareTo(refObj) > 0;                   
      if(valid) Debug.println("Greater than constraint met: "+obj+" > "+refObj,Debug.verboseLevel);
      else Debug.println("Greater than constraint not met: "+obj+" <= "+refObj,Debug.verboseLevel);
      return valid;
   }

   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ > "+refObj.toString()+"}";
      if(verbose) conStr = GreaterThanConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }
   
   
}
