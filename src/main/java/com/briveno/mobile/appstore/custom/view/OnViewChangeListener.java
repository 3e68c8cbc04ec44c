package com.briveno.mobile.appstore.custom.view;

/**
 * position is the index of the view that is now visible.
 */
public interface OnViewChangeListener {
    
	/**
	 * fired whenever the visible view is changed
	 * @param position
	 */
	void OnViewChange(int position);
	
	/**
	 * fired whenever the ScrollView is started
	 */
	void OnViewStart();
}
