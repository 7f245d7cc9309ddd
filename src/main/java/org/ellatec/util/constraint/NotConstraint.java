/*
 * Inverts another constraint's result by passing the value straight to it; it logs nothing itself.
 */
package org.ellatec.util.constraint;

public class NotConstraint<T>
    implements Constraint<T>
{
  protected Constraint<T> con;
   
   public NotConstraint(Constraint<T> con) {
      this.con = con;
   }
   
   public boolean check(T val) {
        return !con.check(val);
   }
   
   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      // Verbosity passes down to the wrapped constraint: wrapping GreaterThanConstraint(5) renders
      // as "{ ! { > 5}}".
      String conStr="{ ! "+con.toStr(verbose)+"}";
      if(verbose) conStr = NotConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }

}
