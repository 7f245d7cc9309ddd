/*
 * Models a logged explanation action, holding the causal question asked and the evidence generated
 * for each causal link. initActionDetails loads the common data through the superclass, then
 * passes this object to db.set_expl_action_info and checks that both fields were set. addDefMD
 * records in the item's metadata only whether any evidence exists, not the evidence itself.
 */
package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.ImmutableMap;

import java.sql.SQLException;
import java.util.Map;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.bettysbrain.util.reasoning.CausalQuestion;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionExplanation extends ActionAbstract {

    /**
     * Metadata key holding the integer 1 when evidence exists and 0 otherwise.
     */
    public static final String KEY_HAS_EVIDENCE = "has_evidence";
    
    private CausalQuestion question;
    
    /**
     * Null until setGeneratedEvidence is called; afterwards it is an unmodifiable Guava map keyed
     * by link.
     */
    private Map<CausalLink, LinkEvidence> generatedEvidence;
    
    public ActionExplanation(int action_id) {
        super(action_id);
    }
    
    public void setQuestion(CausalQuestion question) { this.question = question; }
    
    public CausalQuestion getQuestion() { return question; }
    
    public void setGeneratedEvidence(Map<CausalLink, LinkEvidence> generatedEvidence) { 
        
        // ImmutableMap.copyOf snapshots the argument, so later changes to it are not seen here. It
        // throws NullPointerException for a null map, key or value.
        this.generatedEvidence = ImmutableMap.copyOf(generatedEvidence); 
    }
    
    public Map<CausalLink, LinkEvidence> getGeneratedEvidence() { return generatedEvidence; }
    
    @Override
    public boolean initActionDetails(BBDatabase db, int action_id) { 
        
        /* Will initialize Action from super class. */
        super.initActionDetails(db, action_id); 
        
        try {
            db.set_expl_action_info(action_id, this);
            
            // A missing question or evidence map only triggers a warning; the method still returns
            // true.
            if(question == null || generatedEvidence == null) {
                String out = "WARNING in ActionExplanation::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".";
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
            if(md == null) {
                md = new MetaData();
                item.setMetadata(md);
            }
            // A null map and an empty map both give 0, so a 0 cannot tell unloaded evidence from
            // none. A map with two links gives 1.
            if(generatedEvidence != null && generatedEvidence.size() > 0) {
                md.put(KEY_HAS_EVIDENCE, 1);
            }
            else {
                md.put(KEY_HAS_EVIDENCE, 0);
            }
        }
        catch (ELLATECException le){
            String out = "WARNING in ActionExplanation::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").";
            Debug.println(out, Debug.normalLevel);
        }
    }
}
