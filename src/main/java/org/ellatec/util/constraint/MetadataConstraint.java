package org.ellatec.util.constraint;

import java.util.HashMap;
import java.util.Map;

import org.ellatec.datatools.models.MetaData;

/** Constraint which checks combinations of constraints on different types of metadata
 */
public class MetadataConstraint
   implements Constraint<MetaData>
{
   boolean requireMDVal=true; //if true: metadata value must exist to satisfy constraint
      //if false: constraint passes if data is not available
   protected HashMap<String, Constraint<String> > strConMap = new HashMap<String,Constraint<String>>();
   protected HashMap<String, Constraint<Integer> > intConMap = new HashMap<String,Constraint<Integer>>();
   protected HashMap<String, Constraint<Double> > dblConMap = new HashMap<String,Constraint<Double>>();
   protected HashMap<String, Constraint<Object> > objConMap = new HashMap<String,Constraint<Object>>();
   
   /** Constructor sets requireMetaDataValue to true
    */
   public MetadataConstraint() {
      this.requireMDVal=true;
   }
   
   /** Constructor sets requireMetaDataValue to given value (if true: metadata value must exist to satisfy constraint; false: constraint passes if data is not available) 
    */
   public MetadataConstraint(boolean requireMetaDataValue) {
      this.requireMDVal=requireMetaDataValue;
   }
   
   /**
    * put replaces any earlier string constraint for the same key. The same key may still appear in
    * the other three maps.
    */
   public void addStrConstraint(String key, Constraint<String> con) {
      strConMap.put(key,con);
   }
		   
   public void addIntConstraint(String key, Constraint<Integer> con) {
      intConMap.put(key,con);
   }
		   
   public void addDblConstraint(String key, Constraint<Double> con) {
      dblConMap.put(key,con);
   }
		   
   public void addObjConstraint(String key, Constraint<Object> con) {
      objConMap.put(key,con);
   }

   /** Returns number of subconstraints configured
    */
   protected int numSubconstraints() {
      // A key used in two maps counts twice. Only zero versus nonzero matters to check.
      return strConMap.size()+intConMap.size()+dblConMap.size()+objConMap.size();
   }
   
   /** {@inheritDoc}
    */
   public boolean check(MetaData md) {
      boolean valid=true;
      // An empty MetadataConstraint accepts null metadata even when values are required.
      if (md==null) {
         //no metadata available
    	  //return false if values are required and constraints exist, true otherwise
         if(requireMDVal && this.numSubconstraints()>0) {
        	 return false;
         } else {
        	 return true;
         }
      }
      // Every entry of every map is evaluated even after a failure, so each sub-constraint runs
      // and logs. With no entries and non-null metadata the result is true.
      for (Map.Entry<String,Constraint<String>> curCon: strConMap.entrySet()) {
         String val = md.getValStr(curCon.getKey());
         if (val == null) { 
        	//nothing unless the metadata is required to be available
            if(requireMDVal) {  
            	valid=false;
            }
         } else {   //metadata exists
            if(!curCon.getValue().check(val)) {
            	valid=false;
            }
         }
      }
      for (Map.Entry<String,Constraint<Integer>> curCon: intConMap.entrySet()) {
         Integer val = md.getValInt(curCon.getKey());
         if (val == null) {  
         	//nothing unless the metadata is required to be available
             if(requireMDVal) {  
             	valid=false;
             }
          } else {   //metadata exists
             if(!curCon.getValue().check(val)) {
             	valid=false;
             }
          }
      }
      for (Map.Entry<String,Constraint<Double>> curCon: dblConMap.entrySet()) {
         Double val = md.getValDbl(curCon.getKey());
         if (val == null) {  
         	//nothing unless the metadata is required to be available
             if(requireMDVal) {  
             	valid=false;
             }
          } else {   //metadata exists
             if(!curCon.getValue().check(val)) {
             	valid=false;
             }
          }
      }
      for (Map.Entry<String,Constraint<Object>> curCon: objConMap.entrySet()) {
         Object val = md.getObj(curCon.getKey());
         if (val == null) { 
        	//nothing unless the metadata is required to be available  
            if(requireMDVal) {  
            	valid=false;
            }
         } else {   //metadata exists
            if(!curCon.getValue().check(val)) {
            	valid=false;
            }
         }
      }
      
      // The result is true only if every sub-constraint in all four maps passed, or was skipped
      // for a missing value when values are not required.
      return valid;
   }
   
   public String toString() {
      // Unlike the other constraints, this toString gives the verbose form.
      return toStr(true);
   }

   public String toStr(Boolean verbose) {
      String conStr="{ ";
      String delimStr = "; ";
      String mapStr = " -> ";
      String nextDelimStr = "";
      // Verbose mode wraps each map in its own labelled braces and resets the delimiter per group.
      // Otherwise all entries form one list, e.g. "{ name -> { != x}; size -> { > 3}}". Order
      // within a map follows HashMap iteration and is not fixed.
      if(verbose) {
    	  conStr += "{Constraint<String>: ";
    	  nextDelimStr="";
      }
      for (Map.Entry<String,Constraint<String>> entry: strConMap.entrySet()) {
         conStr+=nextDelimStr;
         conStr+=entry.getKey()+mapStr+entry.getValue().toStr(verbose);
         nextDelimStr=delimStr;
      }
      if(verbose) {
    	  conStr+="}";
    	  conStr+="; {Constraint<Integer>: ";
    	  nextDelimStr="";
      }
      for (Map.Entry<String,Constraint<Integer>> entry: intConMap.entrySet()) {
         conStr+=nextDelimStr;
         conStr+=entry.getKey()+mapStr+entry.getValue().toStr(verbose);
         nextDelimStr=delimStr;
      }
      if(verbose) {
    	  conStr+="}";
    	  conStr+="; {Constraint<Double>: ";
    	  nextDelimStr="";
      }
      for (Map.Entry<String,Constraint<Double>> entry: dblConMap.entrySet()) {
         conStr+=nextDelimStr;
         conStr+=entry.getKey()+mapStr+entry.getValue().toStr(verbose);
         nextDelimStr=delimStr;
      }
      if(verbose) {
    	  conStr+="}";
    	  conStr+="; {Constraint<Object>: ";
    	  nextDelimStr="";
      }
      for (Map.Entry<String,Constraint<Object>> entry: objConMap.entrySet()) {
         conStr+=nextDelimStr;
         conStr+=entry.getKey()+mapStr+entry.getValue().toStr(verbose);
         nextDelimStr=delimStr;
      }
      if(verbose) {
    	  conStr+="}";
      }
      
      conStr+="}";
      if(verbose) conStr=MetadataConstraint.class.getSimpleName()+" "+conStr;
      return conStr;
   }
    
}
