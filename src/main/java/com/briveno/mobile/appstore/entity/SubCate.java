/*
 * Holds one subcategory's internal key, name, icon URL, local icon path, totals and description,
 * all as Strings. The no-arg constructor gives six empty strings, and the six-argument constructor
 * sets those same fields. Neither constructor sets mCateDesc, which stays null until setCateDesc.
 * toString prints a short multi-line summary.
 */
package com.briveno.mobile.appstore.entity;

/**
 * 二级目录
 */
public class SubCate {

	private String mCateInternal;
	private String mCateName;
	private String mCateIconUrl;
	private String mCateIconFilePath;
	private String mCateTotal;
	private String mCateUpdateTotal;
	/**
	 * No constructor sets this, so getCateDesc() returns null until setCateDesc is called.
	 */
	private String mCateDesc;
	
	public SubCate(){
		this("","","","","","");
	}
	
	/**
	 * Prints name, icon URL, both totals and the internal key in that order, leaves out the icon
	 * path and description, and ends with four newlines.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("\nmCateName : ").append(mCateName)
		  .append("\nmCateIconUrl : ").append(mCateIconUrl)
		  .append("\nmCateTotal: ").append(mCateTotal)
		  .append("\nmCateUpdateTotal: ").append(mCateUpdateTotal)
		  .append("\nmCateInternal:  ").append(mCateInternal)
		  .append("\n\n\n\n");
		return sb.toString();
	}
	
	/**
	 * Argument order is internal, name, URL, path, total, update total, and the no-arg constructor
	 * passes six "" values in that order.
	 */
	public SubCate(String internal, String name, String iconUrl, String iconFilePath, String total, String updateTotal){
		this.mCateInternal = internal;
		this.mCateName = name;
		this.mCateIconUrl = iconUrl;
		this.mCateIconFilePath = iconFilePath;
		this.mCateTotal = total;
		this.mCateUpdateTotal = updateTotal;
	}
	
	public void setCateInternal(String internal){
		this.mCateInternal = internal;
	}
	
	public void setCateName(String name){
		this.mCateName = name;
	}
	
	public void setCateIconUrl(String iconUrl){
		this.mCateIconUrl = iconUrl;
	}
	
	public void setCateIconFilePath(String iconFilePath){
		this.mCateIconFilePath = iconFilePath;
	}
	
	public void setCateTotal(String total){
		this.mCateTotal = total;
	}
	
	public void setCateUpdateTotal(String updateTotal){
		this.mCateUpdateTotal = updateTotal;
	}
	
	public String getCateInternal(){
		return this.mCateInternal;
	}
	
	public String getCateName(){
		return this.mCateName;
	}
	
	public String getCateIconUrl(){
		return this.mCateIconUrl;
	}
	
	public String getCateIconFilePath(){
		return this.mCateIconFilePath;
	}
	
	public String getCateTotal(){
		return this.mCateTotal;
	}
	
	public String getCateUpdateTotal(){
		return this.mCateUpdateTotal;
	}

	public String getCateDesc() {
		return mCateDesc;
	}

	public void setCateDesc(String mCateDesc) {
		this.mCateDesc = mCateDesc;
	}
}
