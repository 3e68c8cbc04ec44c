/*
 * Holds one user's profile and counters together with a list of App objects. The no-arg
 * constructor gives empty strings, zero counters and a new empty ArrayList, so getmAppList()
 * returns a non-null list on that path. The full constructor stores the list it is given by
 * reference, and the getter and setter hand that same list in and out.
 */
package com.briveno.mobile.appstore.entity;

import java.util.ArrayList;
import java.util.List;

public class Master {
	private String mUid;
	private String mEmail;
	private String mIcon;
	private int mFansnum;
	private int mPhoneid;
	private String mPhonename;
	private String mNickname;
	private String mAvatarPath;
	private int mFollownum;
	private int mOnlinestatus;
	private String mAvatar;
	private int mSharenum;
	private List<App> mAppList;
	
	/**
	 * The arguments follow the full constructor's order, in rows of four; the last one is a new
	 * ArrayList, so the list is never shared between default-built instances.
	 */
	public Master(){
		this("",	"",		"",		0,
			    0,		"",		"",		"",
			    0,		0,		"",		0,
			    0, 		new ArrayList<App>());
	}
	

	
	public Master(String pUid, String pEmail, String pIcon, int pFansnum,
			int pPhoneid, String pPhonename, String pNickname, String pAvatarPath,
			int pFollownum, int pOnlinestatus, String pAvatar, int pSharenum,
			int pNumber, List<App> pAppList) {
		mUid = pUid;
		mEmail = pEmail;
		mIcon = pIcon;
		mFansnum = pFansnum;
		mPhoneid = pPhoneid;
		mPhonename = pPhonename;
		mNickname = pNickname;
		mAvatarPath = pAvatarPath;
		mFollownum = pFollownum;
		mOnlinestatus = pOnlinestatus;
		mAvatar = pAvatar;
		mSharenum = pSharenum;
		// Stores the caller's list itself, not a copy, so later changes by the caller show up
		// here; a null argument leaves the list null.
		mAppList = pAppList;
	}
	
	/**
	 * Returns the live list, so adding to it changes this Master directly.
	 */
	public List<App> getmAppList() {
		return mAppList;
	}
	/**
	 * Replaces the whole list reference; null is accepted and then returned by the getter.
	 */
	public void setmAppList(List<App> mAppList) {
		this.mAppList = mAppList;
	}
	public String getmUid() {
		return mUid;
	}
	public void setmUid(String mUid) {
		this.mUid = mUid;
	}
	public String getmEmail() {
		return mEmail;
	}
	public void setmEmail(String mEmail) {
		this.mEmail = mEmail;
	}
	public String getmIcon() {
		return mIcon;
	}
	public void setmIcon(String mIcon) {
		this.mIcon = mIcon;
	}
	public int getmFansnum() {
		return mFansnum;
	}
	public void setmFansnum(int mFansnum) {
		this.mFansnum = mFansnum;
	}
	public int getmPhoneid() {
		return mPhoneid;
	}
	public void setmPhoneid(int mPhoneid) {
		this.mPhoneid = mPhoneid;
	}
	public String getmPhonename() {
		return mPhonename;
	}
	public void setmPhonename(String mPhonename) {
		this.mPhonename = mPhonename;
	}
	public String getmNickname() {
		return mNickname;
	}
	public void setmNickname(String mNickname) {
		this.mNickname = mNickname;
	}
	public String getmAvatarPath() {
		return mAvatarPath;
	}
	public void setmAvatarPath(String mAvatarPath) {
		this.mAvatarPath = mAvatarPath;
	}
	public int getmFollownum() {
		return mFollownum;
	}
	public void setmFollownum(int mFollownum) {
		this.mFollownum = mFollownum;
	}
	public int getmOnlinestatus() {
		return mOnlinestatus;
	}
	public void setmOnlinestatus(int mOnlinestatus) {
		this.mOnlinestatus = mOnlinestatus;
	}
	public String getmAvatar() {
		return mAvatar;
	}
	public void setmAvatar(String mAvatar) {
		this.mAvatar = mAvatar;
	}
	public int getmSharenum() {
		return mSharenum;
	}
	public void setmSharenum(int mSharenum) {
		this.mSharenum = mSharenum;
	}
}
