/*
 * Holds one search name, which starts as "" instead of null.
 */
package com.briveno.mobile.appstore.entity;

public class QuickSearch {
	private String softwear_name = "";

	public String getSoftwear_name() {
		return softwear_name;
	}

	public void setSoftwear_name(String softwear_name) {
		this.softwear_name = softwear_name;
	}

}
