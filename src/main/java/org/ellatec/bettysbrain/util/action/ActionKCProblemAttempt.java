/*
 * Models an attempt at a problem, keeping the attempt number and whether it was correct.
 * initActionDetails loads the common data, then passes this object to
 * db.set_kc_problem_attempt_action_info and warns if either field is still unset.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionKCProblemAttempt extends ActionAbstract {

    /**
     * Boxed fields use null to mean not loaded. Both getters unbox, so each throws
     * NullPointerException until its setter has run.
     */
    Integer attemptNumber;
    
    Boolean isCorrect;
    
    public ActionKCProblemAttempt(int action_id){
        super(action_id);
    }
    
    public void setAttemptNumber(int attemptNumber) { this.attemptNumber = attemptNumber; }
    
    public int getAttemptNumber() { return attemptNumber; }
    
    public void setIsCorrect(boolean isCorrect) { this.isCorrect = isCorrect; }
    
    public boolean getIsCorrect() { return isCorrect; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) {
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id);
        
        try {
            db.set_kc_problem_attempt_action_info(action_id, this);
            
            // A missing value only logs a warning; true is still returned.
            if(attemptNumber == null || isCorrect == null) {
                String out = "WARNING in ActionKCProblemAttempt::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
}
