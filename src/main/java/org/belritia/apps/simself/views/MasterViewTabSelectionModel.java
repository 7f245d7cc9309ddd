/*
 * Tab clicks do not change the selection; they go only to the delegate. realSetSelectedIndex is
 * the only way to really move the selected tab.
 */
package org.belritia.apps.simself.views;

import javax.swing.DefaultSingleSelectionModel;

public class MasterViewTabSelectionModel extends DefaultSingleSelectionModel {

	public interface Delegate {
		void tabSelected(int index);
	}
	
	private static final long serialVersionUID = 1L;
	private final Delegate delegate;
	
	public MasterViewTabSelectionModel(final Delegate delegate) {
		super();
		this.delegate = delegate;
	}
	
	@Override public void setSelectedIndex(final int index) {
		delegate.tabSelected(index);
	}
	
	public void realSetSelectedIndex(final int index) {
		super.setSelectedIndex(index);
	}
}
