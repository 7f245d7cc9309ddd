/*
 * Note action type that adds nothing to the base action behaviour.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionNote extends ActionAbstract {

    public ActionNote(int action_id) {
        super(action_id);
    }
}
