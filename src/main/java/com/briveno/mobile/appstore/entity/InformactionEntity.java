/*
 * Serializable feed item holding poster, counters, content and repost fields, plus a nested
 * TypeData that holds app and media details with its own Picture list. The no-arg constructor
 * fills every scalar with 0, "" or false, sets position to -1 and creates an empty TypeData. The
 * full constructor sets only the scalar fields, so mTypeData and mApp stay null on that path.
 * mTypeData has no setter, so callers fill it in place through getmTypeData().
 */
package com.briveno.mobile.appstore.entity;

import java.io.Serializable;
import java.util.List;

public class InformactionEntity implements Serializable{
	private int mStatus;
	private int mUserid;
	private int mAudit;
	private int mPlusnum;
	private int mAuthid;
	private int mFeedid;
	private int mTransnum;
	private int mTypeid;
	private int mFromid;
	private int mGroupid;
	private int mComnum;
	private int mTransid;
	private String mAuthmemo;
	private String mNickname;
	private String mCreatedate;
	private String mFrom;
	private String mAvatar;
	private String mContent;
	/**
	 * Set only by the no-arg constructor; the full constructor leaves it null.
	 */
	private TypeData mTypeData;
	private App mApp;
	private String mAvatarPath;
	/**
	 * Starts at -1 in the no-arg constructor; the full constructor stores whatever value it is
	 * given.
	 */
	private int mPosition;
	/** 被转feed的用户名 */
	private String mTranName;
	/** 被转feed的内容 */
	private String mTranContent;
	/** 被转feed的时间 */
	private String mTranTime;
	public App getmApp() {
		return mApp;
	}
	public void setmApp(App mApp) {
		this.mApp = mApp;
	}
	/**
	 * Read through getmIsTran, not isX, and set with the other repost fields in the full
	 * constructor.
	 */
	private boolean mIsTran;
	
	public boolean getmIsTran() {
		return mIsTran;
	}
	public void setmIsTran(boolean mIsTran) {
		this.mIsTran = mIsTran;
	}
	public String getmTranName() {
		return mTranName;
	}
	public void setmTranName(String mTranName) {
		this.mTranName = mTranName;
	}
	public String getmTranContent() {
		return mTranContent;
	}
	public void setmTranContent(String mTranContent) {
		this.mTranContent = mTranContent;
	}
	public String getmTranTime() {
		return mTranTime;
	}
	public void setmTranTime(String mTranTime) {
		this.mTranTime = mTranTime;
	}


	/**
	 * A non-static inner class, so each TypeData holds a reference to its InformactionEntity, and
	 * serializing it also serializes that outer object.
	 */
	public class TypeData implements Serializable {
		public String source;
		public String url;
		public String title;
		public String thumb;
		public String swf;
		public String vScreenshot1;
		public String vScreenshot2;
		public String vScreenshot3;
		public String vSoftshortdesc;
		/**
		 * No constructor assigns this list, so it stays null until a caller sets it.
		 */
		public List<Picture> pictures;
		public String vSoftcate;
		public String vGrade;
		public String vDo;
		public String vSoftname;
		public String vSofticon;
		public String vSoftid;
		public String vVersion;
		
		/**
		 * Sets only the eleven v-fields; source, url, title, thumb, swf and pictures keep their
		 * null defaults.
		 */
		public TypeData(String pScreenshot1, String pScreenshot2, String pScreenshot3, 
				String pSoftshortdesc, String pSoftcate, String pGrade, String pDo, 
				String pSoftname, String pSofticon, String pSoftid, String pVersion){
			vScreenshot1 = pScreenshot1;
			vScreenshot2 = pScreenshot2;
			vScreenshot3 = pScreenshot3;
			vSoftshortdesc = pSoftshortdesc;
			vSoftcate = pSoftcate;
			vGrade = pGrade;
			vDo = pDo;
			vSoftname = pSoftname;
			vSofticon = pSofticon;
			vSoftid = pSoftid;
			vVersion = pVersion;
		}
		
		public TypeData(){
			// For example, new TypeData().getvSoftname() returns "", but url is still null.
			this("","","","","","","","","","","");
		}
		public String getvScreenshot1() {
			return vScreenshot1;
		}
		public void setvScreenshot1(String vScreenshot1) {
			this.vScreenshot1 = vScreenshot1;
		}
		public String getvScreenshot2() {
			return vScreenshot2;
		}
		public void setvScreenshot2(String vScreenshot2) {
			this.vScreenshot2 = vScreenshot2;
		}
		public String getvScreenshot3() {
			return vScreenshot3;
		}
		public void setvScreenshot3(String vScreenshot3) {
			this.vScreenshot3 = vScreenshot3;
		}
		public String getvSoftshortdesc() {
			return vSoftshortdesc;
		}
		public void setvSoftshortdesc(String vSoftshortdesc) {
			this.vSoftshortdesc = vSoftshortdesc;
		}
		public String getvSoftcate() {
			return vSoftcate;
		}
		public void setvSoftcate(String vSoftcate) {
			this.vSoftcate = vSoftcate;
		}
		public String getvGrade() {
			return vGrade;
		}
		public void setvGrade(String vGrade) {
			this.vGrade = vGrade;
		}
		public String getvDo() {
			return vDo;
		}
		public void setvDo(String vDo) {
			this.vDo = vDo;
		}
		public String getvSoftname() {
			return vSoftname;
		}
		public void setvSoftname(String vSoftname) {
			this.vSoftname = vSoftname;
		}
		public String getvSofticon() {
			return vSofticon;
		}
		public void setvSofticon(String vSofticon) {
			this.vSofticon = vSofticon;
		}
		public String getvSoftid() {
			return vSoftid;
		}
		public void setvSoftid(String vSoftid) {
			this.vSoftid = vSoftid;
		}
		public String getvVersion() {
			return vVersion;
		}
		public void setvVersion(String vVersion) {
			this.vVersion = vVersion;
		}
		
		/**
		 * Picture is an inner class of TypeData, so it needs a TypeData instance; this method
		 * creates one bound to this object.
		 */
		public Picture newPicture() {
			return new Picture();
		}
		
		/**
		 * Every field, sizes included, is kept as a String; none is set when the object is made.
		 */
		public class Picture implements Serializable {
			
			public String fileext;
			public String height;
			public String title;
			public String w460;
			public String w100;
			public String size;
			public String ws;
			public String filename;
			public String server;
			public String width;
		}
	}
	/**
	 * Does not touch mTypeData or mApp, so getmTypeData() returns null after this constructor.
	 */
	public InformactionEntity(int pStatus, int pUserid, int pAudit,
			int pPlusnum, int pAuthid, int pFeedid, int pTransnum, int pTypeid,
			int pFromid, int pGroupid, int pComnum, int pTransid, String pAuthmemo, 
			String pNickname, String pCreatedate, String pFrom, String pAvatar, String pContent,
			String pAvatarPath, int pPosition, String pTranName, String pTranContent, 
			String pTranTime, boolean pIsTran) {
		mStatus = pStatus;
		mUserid = pUserid;
		mAudit = pAudit;
		mPlusnum = pPlusnum;
		mAuthid = pAuthid;
		mFeedid = pFeedid;
		mTransnum = pTransnum;
		mTypeid = pTypeid;
		mFromid = pFromid;
		mGroupid = pGroupid;
		mComnum = pComnum;
		mTransid = pTransid;
		mAuthmemo = pAuthmemo;
		mNickname = pNickname;
		mCreatedate = pCreatedate;
		mFrom = pFrom;
		mAvatar = pAvatar;
		mContent = pContent;
		mAvatarPath = pAvatarPath;
		mPosition = pPosition;
		mTranName = pTranName;
		mTranContent = pTranContent;
		mTranTime = pTranTime;
		mIsTran = pIsTran;
	}
	
	public InformactionEntity(){
		this(0,0,0,0,0,0,0,0,0,0,0,0,"","","","","","","",-1,"","","",false);
		mTypeData = new TypeData();
	}

	public int getmStatus() {
		return mStatus;
	}
	public void setmStatus(int mStatus) {
		this.mStatus = mStatus;
	}
	public int getmUserid() {
		return mUserid;
	}
	public void setmUserid(int mUserid) {
		this.mUserid = mUserid;
	}
	public int getmAudit() {
		return mAudit;
	}
	public void setmAudit(int mAudit) {
		this.mAudit = mAudit;
	}
	public int getmPlusnum() {
		return mPlusnum;
	}
	public void setmPlusnum(int mPlusnum) {
		this.mPlusnum = mPlusnum;
	}
	public int getmAuthid() {
		return mAuthid;
	}
	public void setmAuthid(int mAuthid) {
		this.mAuthid = mAuthid;
	}
	public int getmFeedid() {
		return mFeedid;
	}
	public void setmFeedid(int mFeedid) {
		this.mFeedid = mFeedid;
	}
	public int getmTransnum() {
		return mTransnum;
	}
	public void setmTransnum(int mTransnum) {
		this.mTransnum = mTransnum;
	}
	public int getmTypeid() {
		return mTypeid;
	}
	public void setmTypeid(int mTypeid) {
		this.mTypeid = mTypeid;
	}
	public int getmFromid() {
		return mFromid;
	}
	public void setmFromid(int mFromid) {
		this.mFromid = mFromid;
	}
	public int getmGroupid() {
		return mGroupid;
	}
	public void setmGroupid(int mGroupid) {
		this.mGroupid = mGroupid;
	}
	public int getmComnum() {
		return mComnum;
	}
	public void setmComnum(int mComnum) {
		this.mComnum = mComnum;
	}
	public int getmTransid() {
		return mTransid;
	}
	public void setmTransid(int mTransid) {
		this.mTransid = mTransid;
	}
	public String getmAuthmemo() {
		return mAuthmemo;
	}
	public void setmAuthmemo(String mAuthmemo) {
		this.mAuthmemo = mAuthmemo;
	}
	public String getmNickname() {
		return mNickname;
	}
	public void setmNickname(String mNickname) {
		this.mNickname = mNickname;
	}
	public String getmCreatedate() {
		return mCreatedate;
	}
	public void setmCreatedate(String mCreatedate) {
		this.mCreatedate = mCreatedate;
	}
	public String getmFrom() {
		return mFrom;
	}
	public void setmFrom(String mFrom) {
		this.mFrom = mFrom;
	}
	public String getmAvatar() {
		return mAvatar;
	}
	public void setmAvatar(String mAvatar) {
		this.mAvatar = mAvatar;
	}
	public String getmContent() {
		return mContent;
	}
	public void setmContent(String mContent) {
		this.mContent = mContent;
	}
	public String getmAvatarPath() {
		return mAvatarPath;
	}
	public void setmAvatarPath(String mAvatarPath) {
		this.mAvatarPath = mAvatarPath;
	}
	/**
	 * Returns the stored object itself, so changes made through it change this entity.
	 */
	public TypeData getmTypeData() {
		return mTypeData;
	}
	
	public int getmPosition() {
        return mPosition;
    }
    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }
}
