/*
 * Records an activity switch action: the name of the activity left and the name of the activity
 * entered, both filled in by the database through the setters during initActionDetails. The
 * relatedness, metadata and string methods are inherited unchanged, so these names appear in
 * neither addDefMD output nor toString.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionActivitySwitch extends ActionAbstract {
	
    private String previousActivityName;
    private String newActivityName;

    public ActionActivitySwitch (int action_id) {
        super(action_id);
    }
    
    public String getPreviousActivityName() {
    	return previousActivityName;
    }
    public void setPreviousActivityName(String newName) {
    	previousActivityName = newName;
    }
    
    public String getNewActivityName() {
    	return newActivityName;
    }
    public void setNewActivityName(String newName) {
    	newActivityName = newName;
    }
    
    @Override
    public boolean initActionDetails (BBDatabase db, int action_id) {
    	
    	// The result of the base call is kept, so a failed program mode query is reported as
    	// failure. Missing activity names are only logged.
    	boolean okay=super.initActionDetails(db, action_id);
    	
    	try {
    		db.set_activity_switch_info(action_id, this);
    		// Either name may still be null after a query that did not throw; that case is only
    		// logged, and okay keeps the base result.
    		if (previousActivityName== null || newActivityName== null){
	    		Debug.println("WARNING in ActionActivitySwitch::initActionDetails(): Action details could not be set from database query for action ID "+action_id+".", Debug.normalLevel);
    		}
    	}
    	catch (SQLException e) {
    		okay=false;
    	}
    	catch (ELLATECException e) {
    		okay=false;
    	}
    	return okay;
    }
    
}
