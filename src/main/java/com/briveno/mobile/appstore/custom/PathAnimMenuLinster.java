/*
 * Callback receiving the selected PathAnimItem of an animated menu and its position.
 */
package com.briveno.mobile.appstore.custom;

public interface PathAnimMenuLinster {
	void didSelectedItem(PathAnimItem mSelectedItem,int pposition);
}
