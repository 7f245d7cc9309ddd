/*
 * Tab selection model that intercepts clicks: setSelectedIndex only reports the requested index to
 * the delegate, and the selection actually changes only when selectTab is called.
 */
package org.belritia.apps.bettysbrain.view;

import javax.swing.DefaultSingleSelectionModel;

public class MasterViewTabSelectionModel extends DefaultSingleSelectionModel {
	public interface Delegate {
		void tabSelected(int index);
	}
	
	private static final long serialVersionUID = -8486532722930322312L;
	
	private final Delegate delegate;
	
	public MasterViewTabSelectionModel(Delegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void setSelectedIndex(int index) {
		this.delegate.tabSelected(index);
	}
	
	public void selectTab(int index) {
		super.setSelectedIndex(index);
	}
}
