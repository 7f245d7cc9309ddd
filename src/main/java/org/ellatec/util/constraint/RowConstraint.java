package org.ellatec.util.constraint;

import java.util.HashMap;
import java.util.Map;

/** Constraint which checks column values of a row, where a row is an Array
 *  of objects of type T, with a unique constraint for each column of type T.  
 *  Assumes each column constraint is checked by an implementation of Constraint which 
 *  imports only the element of type T of the set of columns.
 */
public class RowConstraint<T>
   implements Constraint<T[]>
{
   /**
    * Keyed by column index; adding a second constraint for an index replaces the first.
    */
   private HashMap<Integer, Constraint<T>> conMap = new HashMap<Integer,Constraint<T>>();
  
   public RowConstraint() {
   }
   
   /** Adds constraint for column index provided.  All constraints are assumed 
    * to be of the same type (although this may be fulfilled via inheritance).
    */
   public void addConstraint(int index, Constraint<T> con) {
      conMap.put(index,con);
   }

   /** {@inheritDoc}
    */
   public boolean check(T[] row) {
      boolean valid=true;
      // Every column constraint runs even after a failure. With no constraints any row passes,
      // including null; once one exists, a null row throws.
      for (Map.Entry<Integer,Constraint<T>> colCon: conMap.entrySet()) {
         // A row too short for a constrained index fails instead of throwing, e.g. index 3 on a
         // length-3 row.
         if(row.length <= colCon.getKey()) {
        	 valid=false;
        	 continue;
         }
         if(!colCon.getValue().check(row[colCon.getKey()])) {
         	valid=false;
         }
      }
      return valid;
   }

   public String toString() {
      return toStr(false);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ ";
      String nextDelimStr = "";
      for (Map.Entry<Integer,Constraint<T>> entry: conMap.entrySet()) {
         conStr+=nextDelimStr;
         conStr+=entry.getKey()+" -> "+entry.getValue().toStr(verbose);
         nextDelimStr="; ";
      }
      conStr+="}";
      if(verbose) conStr=RowConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }
    
}
