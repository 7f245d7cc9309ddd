/*
 * Concept-edit action that adds nothing to the base action behaviour.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionConceptEdit extends ActionAbstract {

    public ActionConceptEdit(int action_id) {
        super(action_id);
    }
    
}
