/*
 * Records a change of a causal link's confidence: the link, its previous and new LinkConfidence
 * values, and whether evidence was given. initActionDetails first runs the base program mode query
 * and then lets the database fill the four fields through the setters. addDefMD later copies
 * whichever fields are set into the item's metadata beside the program mode. All four fields start
 * null, and the metadata and string methods tolerate null fields.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionCausalLinkEditConfidence extends ActionAbstract {
    
    /**
     * These metadata keys are written by addDefMD next to DEFKEY_OBJECT and DEFKEY_OBJ_LINK from
     * the base class.
     */
    public static final String DEFKEY_OLDCONF = "prevConfidence";
    public static final String DEFKEY_NEWCONF = "confidence";
    public static final String DEFKEY_EVIDENCE = "confEvidence";
    // Strings to indicate TRUE and FALSE values
    public static final String DEFSTR_TRUE = "TRUE";
    public static final String DEFSTR_FALSE = "FALSE";
    
    protected CausalLink link = null;
    protected LinkConfidence oldVal = null;
    protected LinkConfidence newVal = null;
    /**
     * Kept as a Boolean so that null can mean "not yet set", which is distinct from false.
     */
    protected Boolean hasEvidence = null;

    public ActionCausalLinkEditConfidence (int action_id) {
        super(action_id);
    }
    
        /** Set the action details from the database. */
    @Override
    public boolean initActionDetails (BBDatabase db, int action_id) {
    	// The base result is kept: a failed base initialisation is reported as failure.
    	boolean okay=super.initActionDetails(db, action_id);
    	
        try {
            db.set_lconfidence_info(action_id, this);
            // A query that returns without throwing but leaves any of the four fields null is only
            // logged; okay stays as the base call returned it.
            if (link == null || oldVal == null || newVal == null || hasEvidence == null){
            	Debug.println("WARNING in ActionConf::initActionDetails(): Action details could not be set from database query for action ID "+action_id+".", Debug.normalLevel);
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
    
    /**
     * Overrides the base addDefMD without the annotation, and calls it first so the program mode
     * is written before the link fields.
     */
    public void addDefMD (Item item) {
        // first call up to Abstract to let metadata be added about common things.
        super.addDefMD(item);  
        
        try {
            // Fetched again and created if absent, since the base call may have stopped on an
            // ELLATECException before attaching metadata.
            MetaData md = item.getMetadata();
            if (md==null) {
                md=new MetaData();
                item.setMetadata(md);
            }
            
            // Each key is written only when its field is set, so a partly initialised action
            // yields partial metadata; the link string goes under both the object key and the link
            // key.
            if(link != null){
                md.put(DEFKEY_OBJECT, link.toStr(false));
                md.put(DEFKEY_OBJ_LINK, link.toStr(false));
            }
            if(oldVal != null){
                md.put(DEFKEY_OLDCONF, oldVal.toString());
            }
            if(newVal != null){
                md.put(DEFKEY_NEWCONF, newVal.toString());
            }
            // A null hasEvidence writes no evidence key at all, so readers can tell "unknown"
            // apart from FALSE.
            if (hasEvidence != null){
            	// hasEvidence is saved as a string mapped to TRUE or FALSE
            	if (hasEvidence == true)
            		md.put(DEFKEY_EVIDENCE, DEFSTR_TRUE);
            	else // hasEvidence == false
            		md.put(DEFKEY_EVIDENCE, DEFSTR_FALSE);
            }
            

        }
        catch (ELLATECException e) {
            Debug.println("WARNING in ActionConf::addDefMD(): Some action metadata could not be set for Action (ID "+action_id+") in Item ("+item+").", Debug.normalLevel);
        }
        return;
    }
    
    /** Returns the string representation of the object of this action */
    @Override
    public String getObjectCanonicalStr () {
        // Returns null when no link was set, like addDefMD, which checks for null.
        if (this.link == null) {
            return null;
        }
        return this.link.toStr(false);
    }

    public CausalLink getLink() {
        return link;
    }

    public void setLink(CausalLink link) {
        this.link = link;
    }

    public LinkConfidence getOldVal() {
        return oldVal;
    }

    public void setOldVal(LinkConfidence oldVal) {
        this.oldVal = oldVal;
    }

    public LinkConfidence getNewVal() {
        return newVal;
    }

    public void setNewVal(LinkConfidence newVal) {
        this.newVal = newVal;
    }
    
    public boolean getEvidence(){
    	return this.hasEvidence;
    }
    
    public void setEvidence(Boolean hasEvidence){
    	this.hasEvidence = hasEvidence;
    }

    @Override
    public String toString() {
        return toStr(false);
    }

    @Override
public String toStr(boolean verbose) {
        // Unset fields print as null through string concatenation; for example, before
        // initialisation this gives "ActionCausalLinkEditConfidence: null to null for null(Action
        // ID = 7)".
        String str=this.getClass().getSimpleName()+": "+this.oldVal+" to "+this.newVal+" for "+this.link+"(Action ID = "+action_id+")";
        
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
