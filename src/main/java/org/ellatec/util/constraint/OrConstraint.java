/*
 * Holds sub-constraints in insertion order and passes a value when at least one of them passes.
 */
package org.ellatec.util.constraint;

import java.util.ArrayList;
import java.util.Collection;

public class OrConstraint<T>
   implements Constraint<T>
{
   protected ArrayList<Constraint<T>> cons=new ArrayList<Constraint<T>>();

   public OrConstraint() {
   }
   
   public OrConstraint(Constraint<T> firstCon, Constraint<T> secondCon) {
      this.addConstraint(firstCon);
      this.addConstraint(secondCon);
   }
   
   public OrConstraint(Collection<? extends Constraint<T>> subCons) {
      this.addConstraints(subCons);
   }
   
   public void addConstraint(Constraint<T> con) {
      cons.add(con);
   }
   
   public void addConstraints(Collection<? extends Constraint<T>> subCons) {
      cons.addAll(subCons);
   }

   public boolean check(T obj) {
      for (Constraint<T> curCon: cons) {
         // Stops at the first passing sub-constraint, so later ones are not evaluated; duplicates
         // are kept and simply checked again.
         if (curCon.check(obj)) return true;
      }
      // With no sub-constraints added, nothing can pass and the result is false.
      return false;
   }
   
   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ ";
      boolean first=true;
      for (Constraint<T> curCon: cons) {
         // Joins the entries with " || ", giving for example "{ { > 5} || { < 0} }" for two
         // sub-constraints.
         if(!first) conStr+=" || ";
         else first = false;
         conStr+=curCon.toStr(verbose);
      }
      conStr+=" }";
      if(verbose) conStr=OrConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }

}
