/*
 * Query action type that uses the base action behaviour unchanged.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionQuery extends ActionAbstract {

    public ActionQuery(int action_id) {
        super(action_id);
    }
}
