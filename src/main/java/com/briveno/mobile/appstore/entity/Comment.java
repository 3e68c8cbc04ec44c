/*
 * Carries one comment on an app as six string fields with plain getters and setters and no checks.
 * A caller that needs the rate as a number or the time as a date must parse it and handle a null
 * itself.
 */
package com.briveno.mobile.appstore.entity;

/**
 * 应用评论。All values are kept as the server sends them (strings), including the rate and the
 * time; nothing is parsed here.
 */
public class Comment {

    private String mPid;
    private String mUid;
    private String mName;
    private String mTime;
    /**
     * An unset comment returns null here, not "0".
     */
    private String mRate;
    private String mContent;

    public String getPid() {
        return mPid;
    }

    public void setPid(String pPid) {
        mPid = pPid;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String pUid) {
        mUid = pUid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String pTime) {
        mTime = pTime;
    }

    public String getRate() {
        return mRate;
    }

    public void setRate(String pRate) {
        mRate = pRate;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String pContent) {
        mContent = pContent;
    }
}
