package org.ellatec.util.constraint;

import java.util.Collection;

import org.ellatec.datatools.utils.ELLATECException;

/** Interface for general-purpose Logical-Statement Constraint Builder.
 *  This interface is intended for use by implementations of general and 
 *  gui-compatible logic-statement constraint builders.
 *  
 *  A general logic statement consists of one or more constraint operands 
 *  (i.e. instances of the constraint class), combined by logical operators
 *  to form a logic statement that can be checked by the resulting 
 *  constraint returned by the builder.
 *  
 *  Operations are specified as members of the Operations enum or as a string
 *  representation of the operation.
 *  
 *  Constraints are added through the add methods, and then combined using the
 *  operations defined by the operator method.  A call to the build method 
 *  will apply these constraints and operations to create the resulting
 *  constraint.
 *
 */
public interface LogicConstraintBuilder
{
   /** enum of allowed operations for this builder
    */
   public enum Operations { AND, OR, NOT };
   
   /** Copies current internal state (e.g. constraint list and current operator).
    * the copied instance can then be reset w/o affecting the current instance.  
    * @return A copied instance of this builder
    */
   public LogicConstraintBuilder copy();
   
   /**
    * Returns the builder to an empty state for chaining. Call it on the result of copy() to start
    * over without touching this instance's constraints and operators.
    */
   public LogicConstraintBuilder reset();
   
   /**  Real build method.  Applies the set of operations defined by the addition
    *   of constraints and the use of the operator method to the list of constraints 
    *   built previously by the addConstraint and addConstraints methods. 
    * @return The constraint formed by the list.  
    * @throws ELLATECException If the number of operands and operations doesn't match 
    *    or if the number and postfix nature of the operands and operations
    *    do not satisfy the requirements for postfix output
    */
   public Constraint buildConstraint() throws ELLATECException; 
   
   /** Adds operator represented by enum member to the build.
    * @param operation 
    * @return self-reference for chaining
    */
   public LogicConstraintBuilder operator(Operations operation);
   
   /** Adds operator represented by a string to the build.
    * @param operatorName 
    * @return self-reference for chaining
    */
   public LogicConstraintBuilder operator(String operatorName);

   /** Adds constraint to the build.
    * @param constraint 
    * @return self-reference for chaining
    */
   public LogicConstraintBuilder addConstraint(Constraint constraint) throws ELLATECException;
   
   /**
    * Adds each constraint as addConstraint would and returns the builder for chaining.
    * buildConstraint reads operands and operators in postfix order, so two constraints need one
    * AND or OR after them. If the counts do not fit, the build throws ELLATECException.
    */
   public LogicConstraintBuilder addConstraints(Collection<? extends Constraint> constraints) throws ELLATECException;
   
}
