/*
 * Models a logged action that adds a concept, keeping the added Entity. initActionDetails loads
 * the common action data through the superclass and then passes this object to
 * db.set_concadd_action_info, which is expected to set the entity. getObjectCanonicalStr and toStr
 * turn the entity into text for other code and for logs.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionConceptAdd extends ActionAbstract {

    /**
     * Null until setAddedEntity runs; a null entity is printed as null by toStr.
     */
    private Entity addedEntity;
    
    public ActionConceptAdd(int action_id) {
        super(action_id);
    }
    
    public void setAddedEntity(Entity addedEntity) { this.addedEntity = addedEntity; }
    
    public Entity getAddedEntity() { return addedEntity; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) {
        
        try {
            // The program mode is loaded by the superclass first, then the added entity.
            super.initActionDetails(db, action_id);
            // Unlike most sibling actions, the superclass call sits inside the same try, so an
            // ELLATECException or SQLException from either call makes the method return false.
            db.set_concadd_action_info(action_id, this);
            
            // A missing entity is only logged; true is still returned.
            if(addedEntity == null) {
                String out = "WARNING in ActionConceptAdd::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
    /**
     * Returns null if no entity has been loaded.
     */
    public String getObjectCanonicalStr() { return (addedEntity == null) ? null : addedEntity.toStr(false); }
    
    @Override
    public String toString() {
      
        return this.toStr(false);
    }
    
    @Override
    public String toStr(boolean verbose) {
      
        // An entity text E and ID 3 give "ActionConceptAdd: E(Action ID = 3)", with no space
        // before the parenthesis.
        String str = this.getClass().getSimpleName() + ": " + addedEntity + "(Action ID = " + action_id + ")";
        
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
