/*
 * Models a logged action that deletes a concept, recording the deleted Entity and the causal links
 * removed with it. After the superclass loads the common data, initActionDetails passes this
 * object to db.set_concdel_action_info and then checks that both the entity and the link set were
 * filled. The link set is kept as an immutable copy, so neither the caller's set nor the getter's
 * result can change the stored links. toStr lists the deleted links between the entity and the
 * action ID.
 */
package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Set;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionConceptDelete extends ActionAbstract {

    private Entity deletedEntity;
    
    /**
     * Null until setDeletedCausalLinks is called; afterwards it is an unmodifiable Guava set.
     */
    private Set<CausalLink> deletedCausalLinks;
    
    public ActionConceptDelete(int action_id) {
        super(action_id);
    }
    
    public void setDeletedEntity(Entity deletedEntity) { this.deletedEntity = deletedEntity; }
    
    public Entity getDeletedEntity() { return deletedEntity; }
    
    public void setDeletedCausalLinks(Set<CausalLink> deletedCausalLinks) {
        
        // ImmutableSet.copyOf takes a snapshot, so later changes to the argument do not reach this
        // field. It keeps the first-seen iteration order and throws NullPointerException for a
        // null set or a null element.
        this.deletedCausalLinks = ImmutableSet.copyOf(deletedCausalLinks);
    }
    
    public Set<CausalLink> getDeletedCausalLinks() { return deletedCausalLinks; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) { 
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id); 
        
        try {
            db.set_concdel_action_info(action_id, this);
            
            // Either value missing gives only a warning, and the method still returns true.
            if(deletedEntity == null || deletedCausalLinks == null) {
                String out = "WARNING in ActionConceptDelete::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
    public String getObjectCanonicalStr() { 
        
        // Returns null if no entity has been loaded.
        if (deletedEntity == null) { return null; }
        return deletedEntity.toStr(false); 
    }
    
    @Override
    public String toString() {
      
        return this.toStr(false);
    }
    
    @Override
    public String toStr(boolean verbose) {
      
        String str = this.getClass().getSimpleName() + ": " + deletedEntity;
        // The link list is printed only when there is at least one link. Entity E with links L1
        // and L2 and ID 7 gives "ActionConceptDelete: E(L1; L2; )(Action ID = 7)".
        if((deletedCausalLinks != null) && (!deletedCausalLinks.isEmpty())) {
            str += "(";
            for(CausalLink curLink : deletedCausalLinks) {
                str += curLink.toString() + "; ";
            }
            str += ")";
        }
        // Appended in both cases, so the ID always ends the non-verbose text.
        str += "(Action ID = " + action_id + ")";
        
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
