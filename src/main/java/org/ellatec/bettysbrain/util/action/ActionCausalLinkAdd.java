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

/** CausalLinkAdd action.
 * Contains a CausalLink which represents the link added.
 */
public class ActionCausalLinkAdd extends ActionAbstract {

    /**
     * Stays null until setAddedLink is called. addDefMD and getObjectCanonicalStr tolerate
     * null here.
     */
    private CausalLink addedLink;

    public ActionCausalLinkAdd (int action_id) {
        super(action_id);
    }

    public void setAddedLink (CausalLink addedLink) {
        this.addedLink=addedLink;
    }

    public CausalLink getAddedLink () {
        return this.addedLink;
    }

    /** Specify the details of the action. These can be set from the database. */
    @Override
    public boolean initActionDetails (BBDatabase db, int action_id) {

        // The base result is kept: a failed base initialisation is reported as failure.
        boolean okay=super.initActionDetails(db, action_id);

        try {
            db.set_linkadd_action_info(action_id, this);
            // A link that could not be loaded is only logged; the method still returns true.
            if (this.addedLink==null) {
                Debug.println("WARNING in ActionLinkAdd::initActionDetails(): Action details could not be set from database query for action ID "+action_id+".", Debug.normalLevel);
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

    /** Write the most definite MetaData associated with this action to @item.
    */
    @Override
    public void addDefMD (Item item) {
        // first call up to Abstract to let metadata be added about common things.
        super.addDefMD(item); 
        
        try {
            // Fetched again because the base call may have stopped on a ELLATECException before
            // attaching metadata.
            MetaData md = item.getMetadata();
            if (md==null) {
                md=new MetaData();
                item.setMetadata(md);
            }
            
            if(addedLink != null){
                // The same link string goes under both the generic object key and the
                // link-specific key. That way consumers of either key find it.
                md.put(DEFKEY_OBJECT, addedLink.toStr(false));
                md.put(DEFKEY_OBJ_LINK, addedLink.toStr(false));
            }

        }
        catch (ELLATECException e) {
        Debug.println("WARNING in ActionCausalLink...::addDefMD(): Some action metadata could not be set for Action (ID "+action_id+") in Item ("+item+").", Debug.normalLevel);
            }
        return;
    }

    /** Returns the string representation of the object of this action */
    @Override
    public String getObjectCanonicalStr () {
        // Returns null when no link was set, like addDefMD, which checks for null.
        if (addedLink == null) {
            return null;
        }
        return addedLink.toStr(false);
    }

    @Override
    public String toString () {
        return toStr(false);
    }

    @Override
    public String toStr (boolean verbose) {
        // A missing link shows as "null" here rather than failing.
        String str=this.getClass().getSimpleName()+": "+this.addedLink+"(Action ID = "+action_id+")";
        if (verbose) {
            str+=" --- Related concepts = ";
            for (Entity curEnt:concepts) {
                str+=curEnt.toString()+"; ";
            }
            str+=" --- Related links =  ";
            for (CausalLink curEnt:links) {
                str+=curEnt.toString()+"; ";
            }
            str+=" --- Related paths = ";
            for (CausalPath curEnt:paths) {
                str+=curEnt.toString()+"; ";
            }
            
            str += " --- Related topics = ";
            for (String curEnt: topics){
            	str += curEnt.toString() + "; ";
            }
            
        }
        return str;
    }
}
