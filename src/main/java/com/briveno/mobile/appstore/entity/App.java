/*
 * Holds one app's data as plain mutable fields, each with a getter and a setter that stores the
 * value unchanged. Nothing here checks ranges or keeps fields in step: the status code, progress,
 * sizes and flags are set one by one by callers, who must keep them consistent. An App has no
 * equals or hashCode of its own, so two objects describing the same pid are different keys in a
 * map or set.
 */
package com.briveno.mobile.appstore.entity;

import com.briveno.mobile.appstore.single.Author;

import java.util.List;

/**
 * 应用信息。One store app as the lists, the detail page, the download manager and the local
 * database (AppContentProvider) see it.
 *
 * Download status (getDownloadedStatus): 0 not downloaded, 1 downloading, 2 paused, 3 error or
 * waiting (shown like paused), 4 downloaded and ready to install, 5 installed.
 *
 * Strings stay null until set. getDbPid is -1 while the app has no row in the Apps table, and
 * getIsEnable starts true so the download button is usable by default.
 */
public class App {

    /** 网络上的应用id，也用作通知id，须为数字串 */
    private String mPid;
    /** Apps表中的_id，-1表示未入库 */
    private int mDbPid = -1;
    private String mName;
    /** 注意拼写：packge */
    private String mPackgeName;
    /** 图标的相对路径，调用方在前面加主机 */
    private String mLogoUrl;
    /** 下载地址 */
    private String mAppUrl;
    /** 本地apk路径 */
    private String mPath;
    private String mFileName;
    /** "0.00"或空串表示免费 */
    private String mPrice;
    private String mSlogan;
    private String mLongDesc;
    private String mScreenshot;
    /** 版本名 */
    private String mAppVersion;
    /** 版本号(versionCode) */
    private int mVersion;
    /** 文件大小，字节 */
    private long mSize;
    /**
     * Nothing here derives mProgress from this value and mSize, so code that updates one must
     * update the others itself.
     */
    private long mDownloadedSize;
    /**
     * An int that starts at 0, so a new App reads as not downloaded until a caller sets another
     * code.
     */
    private int mDownloadedStatus;
    /** 下载进度 0-100 */
    private int mProgress;
    private float mRate;
    private int mDownloadTimes;
    private int mPosition;
    private int mRankCount;
    private int mStatus;
    /**
     * Independent of mPrice: setting a price of "0.00" or any other value leaves this flag as it
     * was.
     */
    private boolean mIsPaid;
    /**
     * Kept apart from status code 3; setting one does not change the other.
     */
    private boolean mIsError;
    private boolean mIsEnable = true;
    private Author mAuthor;
    /**
     * Null until set; there is no empty-list default.
     */
    private List<User> mPlayers;
    /** 下载来源标记，如 "update_manager"、"sidebar" */
    private String mFrom;
    private String mDownloadId;
    /** 已安装的旧版本名（升级列表使用） */
    private String mOldVersion;

    /**
     * Numbers and other booleans start at zero or false, so a fresh App has status 0, progress 0,
     * size 0 and rate 0.0.
     */
    public App() {
    }

    public String getPid() {
        return mPid;
    }

    public void setPid(String pPid) {
        mPid = pPid;
    }

    public int getDbPid() {
        return mDbPid;
    }

    public void setDbPid(int pDbPid) {
        mDbPid = pDbPid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getPackgeName() {
        return mPackgeName;
    }

    public void setPackgeName(String pPackgeName) {
        mPackgeName = pPackgeName;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String pLogoUrl) {
        mLogoUrl = pLogoUrl;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public void setAppUrl(String pAppUrl) {
        mAppUrl = pAppUrl;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String pPath) {
        mPath = pPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String pFileName) {
        mFileName = pFileName;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String pPrice) {
        mPrice = pPrice;
    }

    public String getSlogan() {
        return mSlogan;
    }

    public void setSlogan(String pSlogan) {
        mSlogan = pSlogan;
    }

    public String getLongDesc() {
        return mLongDesc;
    }

    public void setLongDesc(String pLongDesc) {
        mLongDesc = pLongDesc;
    }

    public String getScreenshot() {
        return mScreenshot;
    }

    public void setScreenshot(String pScreenshot) {
        mScreenshot = pScreenshot;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String pAppVersion) {
        mAppVersion = pAppVersion;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int pVersion) {
        mVersion = pVersion;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * Takes a long; callers pass both int (database, JSON "filesize" as int) and long values.
     */
    public void setSize(long pSize) {
        // An int argument widens to long without loss, so a size from either source is stored as
        // given.
        mSize = pSize;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long pDownloadedSize) {
        mDownloadedSize = pDownloadedSize;
    }

    public int getDownloadedStatus() {
        return mDownloadedStatus;
    }

    public void setDownloadedStatus(int pDownloadedStatus) {
        mDownloadedStatus = pDownloadedStatus;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int pProgress) {
        mProgress = pProgress;
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(float pRate) {
        mRate = pRate;
    }

    public int getDownloadTimes() {
        return mDownloadTimes;
    }

    public void setDownloadTimes(int pDownloadTimes) {
        mDownloadTimes = pDownloadTimes;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int pPosition) {
        mPosition = pPosition;
    }

    public int getRankCount() {
        return mRankCount;
    }

    public void setRankCount(int pRankCount) {
        mRankCount = pRankCount;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public boolean getIsPaid() {
        return mIsPaid;
    }

    public void setIsPaid(boolean pIsPaid) {
        mIsPaid = pIsPaid;
    }

    public boolean getIsError() {
        return mIsError;
    }

    public void setIsError(boolean pIsError) {
        mIsError = pIsError;
    }

    public boolean getIsEnable() {
        return mIsEnable;
    }

    public void setIsEnable(boolean pIsEnable) {
        mIsEnable = pIsEnable;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public void setAuthor(Author pAuthor) {
        mAuthor = pAuthor;
    }

    public List<User> getPlayers() {
        // Returns the stored list itself, so changes made through it show up in this App.
        return mPlayers;
    }

    public void setPlayers(List<User> pPlayers) {
        mPlayers = pPlayers;
    }

    public String getmFrom() {
        return mFrom;
    }

    public void setmFrom(String pFrom) {
        mFrom = pFrom;
    }

    public String getmDownloadId() {
        return mDownloadId;
    }

    public void setmDownloadId(String pDownloadId) {
        mDownloadId = pDownloadId;
    }

    public String getmOldVersion() {
        return mOldVersion;
    }

    public void setmOldVersion(String pOldVersion) {
        mOldVersion = pOldVersion;
    }

    @Override
    public String toString() {
        // Prints only five fields, so two Apps that differ in url, path or size can print alike;
        // this is for logs, not for telling apps apart.
        return "App[pid=" + mPid + ", name=" + mName + ", package=" + mPackgeName
                + ", status=" + mDownloadedStatus + ", progress=" + mProgress + "]";
    }
}
