/*
 * Passes any value that is not equal, by the reference's equals, to a fixed reference, and logs
 * each outcome through Debug.
 */
package org.ellatec.util.constraint;

import org.ellatec.datatools.utils.Debug;

public class NotEqualsConstraint<T>
   implements Constraint<T>
{
   private T refObj;
   
   public NotEqualsConstraint(T obj) {
      this.refObj = obj;
   }
   
   public boolean check(T obj) {
      // equals is called on the reference, so a null checked value passes under the equals
      // contract, while a null reference throws.
      boolean valid = !refObj.equals(obj);
      if(valid) Debug.println("NotEquals constraint met: "+obj+" != "+refObj,Debug.verboseLevel);
      else Debug.println("NotEquals constraint not met: "+obj+" == "+refObj,Debug.verboseLevel);      
      return valid;
   }
   
   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ != "+refObj.toString()+"}";
      if(verbose) conStr = NotEqualsConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }
   

}
