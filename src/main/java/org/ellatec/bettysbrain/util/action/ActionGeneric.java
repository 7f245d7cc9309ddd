/*
 * Generic action type that uses the base action behaviour unchanged.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionGeneric extends ActionAbstract {

    public ActionGeneric(int action_id) {
        super(action_id);
    }
    
}
