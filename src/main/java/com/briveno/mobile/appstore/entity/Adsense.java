/*
 * Plain holder of one ad entry's rate, album and app fields.
 */
package com.briveno.mobile.appstore.entity;

public class Adsense {
	public int mRate;
	public String mAlbumName;
	public String mAlbumKey;
	public String mAppId;
	public String mAppName;
	public String mImage;
	public String mPackageName;
}
