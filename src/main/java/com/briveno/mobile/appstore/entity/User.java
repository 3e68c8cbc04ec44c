/*
 * Serializable user record holding id, status, session id with its time, phone id and display name
 * and icon. Its three constructors fill different subsets of these fields and leave the rest at
 * Java defaults.
 */
package com.briveno.mobile.appstore.entity;

import java.io.Serializable;

public class User implements Serializable{
	
	private String mUid;
	private boolean mStatus;
	private String mSid;
	/**
	 * Each constructor either sets it or keeps this 0.
	 */
	private long mSidAssignTime = 0;
	public String phoneid;
	private String mNickName, mIconUrl;
	
	/**
	 * Gives uid "", status false, sid "" and time 0, but leaves nickname and icon URL null.
	 */
	public User(){
		this("",	false,	"", 0);
	}
	/**
	 * Sets only id, name and icon, so status is false, sid null and time 0.
	 */
	public User(String uid, String nickName, String iconUrl){
		mUid  = uid;
		mNickName = nickName;
		mIconUrl = iconUrl;
	}
	public User(String uid, boolean status, String sid, long time) {
		mUid  = uid;
		mStatus = status;
		mSid = sid;
		mSidAssignTime = time;
	}
	
	public void setUid(String uid){
		mUid = uid;
	}
	
	public void setStatus(boolean status){
		mStatus = status;
	}
	
	public void setSid(String sid){
		mSid = sid;
	}
	
	public void setSidAssignTime(long time){
		mSidAssignTime = time;
	}
	
	public String getUid(){
		return mUid;
	}
	
	public boolean getStatus(){
		return mStatus;
	}
	
	public String getSid(){
		return mSid;
	}
	
	public long getSidAssignTime(){
		return mSidAssignTime;
	}
	public String getNickName() {
		return mNickName;
	}
	public void setNickName(String mNickName) {
		this.mNickName = mNickName;
	}
	public String getIconUrl() {
		return mIconUrl;
	}
	public void setIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}
	
	
}
