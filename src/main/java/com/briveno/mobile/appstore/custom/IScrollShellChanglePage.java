/*
 * Callback told the index of the page a scroll shell switched to.
 */
package com.briveno.mobile.appstore.custom;

public interface IScrollShellChanglePage{
	void onChangePage(int pPageIndex);
}
