/*
 * Note-edit action type that relies on the base action behaviour only.
 */
package org.ellatec.bettysbrain.util.action;

public class ActionNoteEdit extends ActionAbstract {

    public ActionNoteEdit(int action_id) {
        super(action_id);
    }
}
