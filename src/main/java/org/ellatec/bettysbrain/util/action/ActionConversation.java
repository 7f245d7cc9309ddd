/*
 * Models a logged conversation action, recording whether the user started it and which agent took
 * part. initActionDetails loads the common data through the superclass, then passes this object to
 * db.set_conversation_info and checks both fields. addDefMD writes the two values into an item's
 * metadata under the public key constants, warning about and skipping each one that is missing.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionConversation extends ActionAbstract {
  
   /**
    * Metadata key whose value is the string TRUE or FALSE, written by addDefMD.
    */
   public static final String KEY_USER_INITIATED = "user_initiated";
   /**
    * Metadata key whose value is the agent name, written by addDefMD.
    */
   public static final String KEY_AGENT = "agent";
   
   /**
    * Boxed so null can mean not loaded; isUserInitiated unboxes it and throws NullPointerException
    * if it was never set.
    */
   private Boolean userInitiated;
   private String agentName;
   
    public ActionConversation(int action_id) {
        super(action_id);
    }

    public boolean isUserInitiated() { return userInitiated; }
    
    public void setUserInitiated(boolean userInitiated) { this.userInitiated = userInitiated; }
    
    public String getAgentName(){ return agentName; }
    
    public void setAgentName(String agentName) { this.agentName = agentName; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) {
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id);
        
        try {
            db.set_conversation_info(action_id, this);
            
            // A missing value only logs a warning; true is still returned.
            if(userInitiated == null || agentName == null) {
                String out = "WARNING in ActionConversation::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
                Debug.println(out, Debug.normalLevel);
            }
            
            return true;
        }
        catch(SQLException ex) { return false; }
        catch(ELLATECException ex) { return false; }
    }
    
    @Override
    public void addDefMD(Item item) {
        super.addDefMD(item);
        try {
            MetaData md = item.getMetadata();
            if(md == null) {
                md = new MetaData();
                item.setMetadata(md);
            }
            // Stored as the text TRUE or FALSE rather than a boolean, and left out entirely when
            // unknown.
            if(userInitiated != null) {
                if(userInitiated) {
                    md.put(KEY_USER_INITIATED, "TRUE");
                }
                else {
                    md.put(KEY_USER_INITIATED, "FALSE");
                }
            }
            else {
                String out = "WARNING in ActionConversation::addDefMD(): user initiated could not be set for Action (ID " + action_id + ") in Item (" + item + ").";
                Debug.println(out, Debug.normalLevel);
            }
            // Checked separately from the flag, so one missing value does not stop the other from
            // being written.
            if(agentName != null) {
                md.put(KEY_AGENT, agentName);
            }
            else {
                String out = "WARNING in ActionConversation::addDefMD(): agent name could not be set for Action (ID " + action_id + ") in Item (" + item + ").";
                Debug.println(out, Debug.normalLevel);
            }
        }
        catch (ELLATECException le){
            // An ELLATECException from any metadata call skips the remaining puts and logs this
            // general warning.
            String out = "WARNING in ActionConversation::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").";
            Debug.println(out, Debug.normalLevel);
        }
    }
}
