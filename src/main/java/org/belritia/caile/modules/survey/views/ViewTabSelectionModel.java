package org.belritia.caile.modules.survey.views;

import javax.swing.DefaultSingleSelectionModel;

/**
 * Hands user tab clicks to a delegate instead of selecting the tab directly.
 */
public class ViewTabSelectionModel extends DefaultSingleSelectionModel {

    private static final long serialVersionUID = -8486532722930322312L;


    public static interface Delegate {
        /**
         * A new tab has been selected.
         * @param tabIndex the tab which has been selected.
         */
        public void tabSelected(int tabIndex);
    }
    
    /** @invariant delegate != null */
    private final Delegate delegate;
    
    public ViewTabSelectionModel(Delegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Does not change the selection. It only forwards the requested index, and the delegate must
     * call selectTab for it to take effect.
     */
    @Override public void setSelectedIndex(int index) {
        this.delegate.tabSelected(index);
    }
    
    /**
     * Calls the <code>setSelectedIndex</code> method of the parent.  Use this method to tell the model
     * which tab has been selected even though the client hasn't necessarily selected it; this method
     * does not cause the Delegate to be notified of a tab change.  Intended to be used to sync view and model.
     */
    public void selectTab(int tabIndex) {
        super.setSelectedIndex(tabIndex);
    }
}
