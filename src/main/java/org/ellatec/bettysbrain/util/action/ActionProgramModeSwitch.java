/*
 * Models a logged switch of program mode, keeping the name of the new mode. initActionDetails
 * loads the common data through the superclass, then passes this object to db.set_mode_switch_info
 * and warns if the mode is still unset. toStr renders the switch for output, optionally with the
 * inherited related concepts, links, paths and topics.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionProgramModeSwitch extends ActionAbstract {

    /**
     * Null until setNewProgramMode runs; toStr prints it as null in that case.
     */
    private String newProgramMode;
    
    public ActionProgramModeSwitch(int action_id) {
        super(action_id);
    }
    
    public void setNewProgramMode(String newProgramMode) { this.newProgramMode = newProgramMode; }
    
    public String getNewProgramMode() { return newProgramMode; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) { 
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id);
        
        try {
            db.set_mode_switch_info(action_id, this);
            
            // A missing mode is only logged, and the method reports success regardless.
            if(newProgramMode == null) {
                String out = "WARNING in ActionProgramModeSwitch::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
    @Override
    public String toString() {
      
        return this.toStr(false);
    }
    
    @Override
    public String toStr(boolean verbose) {
      
        // Mode M and ID 4 give "ActionProgramModeSwitch: to M(Action ID = 4)", with no space
        // before the ID part.
        String str = this.getClass().getSimpleName() + ": " + "to " + newProgramMode + "(Action ID = " + action_id + ")";
        
        if(verbose == true) {
            str += " --- Related concepts = ";
            for(Entity curEnt : concepts) {
                str += curEnt.toString() + "; ";
            }
            str += " --- Related links =  ";
            for(CausalLink curEnt : links) {
                str += curEnt.toString() + "; ";
            }
            str += " --- Related paths = ";
            for(CausalPath curEnt : paths) {
                str += curEnt.toString() + "; ";
            }
            str += " --- Related topics = ";
            for(String curEnt : topics) {
                str += curEnt.toString() + "; ";
            }
        }
        return str;
    }
    
}
