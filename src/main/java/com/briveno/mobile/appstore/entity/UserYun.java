/*
 * Public fields for one account: identity, contact and status strings, version and download data,
 * size, session, balance and status; no constructor or validation.
 */
package com.briveno.mobile.appstore.entity;

public class UserYun {
	
	public String mUserid;
	public String mMobileSign;
	public String mPassword;
	public String mEmail;
	public String mMobile;
	public String mNickName;
	public String mIcon;
	public String mMobileStatus;
	public String mEmailStatus;
	public String mPhoneChanged;
	public String mJabberStatus;
	public String mVersionCode;
	public String mApkUrl;
	public int mFilesize;
	public String mSid;
	public String mContactNum;
	public int mContactStatus;
	public String mBalance;
	public int mStatus;

}
