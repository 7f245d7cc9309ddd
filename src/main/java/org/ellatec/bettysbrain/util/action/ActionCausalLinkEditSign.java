/*
 * Models a logged action that edits the sign of a causal link, holding the resulting link and
 * whether the old link was correct. initActionDetails lets the superclass load the common action
 * data first. It then passes this object to db.set_linkedit_action_info and checks the two fields
 * afterwards, so that call is expected to fill them. addDefMD copies the link's non-verbose text
 * into an item's metadata, and toStr renders the action for output. Both fields stay null until
 * set, which the getters and formatters must allow for.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionCausalLinkEditSign extends ActionAbstract {

    /**
     * Null until setResultingLink is called. getObjectCanonicalStr returns null for it, addDefMD
     * skips it, and toStr prints it as null.
     */
    private CausalLink resultingLink;
    
    /**
     * Boxed so that null can mean not loaded. The null check in initActionDetails depends on this,
     * and oldLinkWasCorrect() unboxes it, throwing NullPointerException if it was never set.
     */
    private Boolean oldLinkWasCorrect; 
    
    public ActionCausalLinkEditSign(int action_id) {
        super(action_id);
    }
    
    public void setResultingLink(CausalLink resultingLink) { this.resultingLink = resultingLink; }
    
    public CausalLink getResultingLink() { return resultingLink; }
    
    public void setOldLinkWasCorrect(boolean oldLinkWasCorrect) { this.oldLinkWasCorrect = oldLinkWasCorrect; }
    
    public boolean oldLinkWasCorrect() { return oldLinkWasCorrect; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) {
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id);
        
        try {
            // The null check just below relies on this call having set both fields on this object
            // through the setters.
            db.set_linkedit_action_info(action_id, this);
            
            // Missing details only cause a warning and the method still returns true, so success
            // does not guarantee that either field is non-null.
            if(resultingLink == null || oldLinkWasCorrect == null) {
                String out = "WARNING in ActionLinkEdit::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
    public void addDefMD(Item item) {
        
        super.addDefMD(item);
        
         try {
            MetaData md = item.getMetadata(); 
            // If the item still has no metadata after the superclass call, a new MetaData is
            // attached so the puts below have a target.
            if(md == null) {
                md = new MetaData();
                item.setMetadata(md);
            }
            if(resultingLink != null) {  
                // The same non-verbose link text goes under both keys; with no link, neither key
                // is written.
                md.put("objectOfAction", resultingLink.toStr(false));
                md.put("actionObjectLink", resultingLink.toStr(false));
            }
        }
        catch (ELLATECException le){
            String out = "WARNING in ActionCausalLink...::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").";
            Debug.println(out, Debug.normalLevel);
        }
    }
    
    public String getObjectCanonicalStr() { 
        
        // Returns null if no link has been loaded.
        if (resultingLink == null) { return null; }
        return resultingLink.toStr(false); 
    }
    
    @Override
    public String toString() {
      
        return this.toStr(false);
    }
    
    @Override
    public String toStr(boolean verbose) {
      
        // No space comes before the ID part: link text L and ID 12 give "ActionCausalLinkEditSign:
        // L(Action ID = 12)".
        String str = this.getClass().getSimpleName() + ": " + resultingLink + "(Action ID = " + action_id + ")";
        
        // Verbose output appends the inherited related concepts, links, paths and topics, each
        // entry followed by "; ".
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
