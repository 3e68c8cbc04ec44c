/*
 * Supplies the title text for the page at a given position.
 */
package com.briveno.mobile.appstore.custom;

public interface TitleProvider {
	String getTitle(int position);
}
