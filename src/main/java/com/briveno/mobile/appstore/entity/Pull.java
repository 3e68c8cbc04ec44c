package com.briveno.mobile.appstore.entity;

/**
 * 推送消息。One pushed notice: its title and text, the page it opens (url / newurl), the
 * phone id and name it was sent for, and the time of day ("HH:mm:ss") it should be shown.
 */
public class Pull {

    private String mTitle;
    private String mContent;
    private String mUrl;
    private String mNewUrl;
    private String mPhoneid;
    private String mPhonename;
    private String mPuttime;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String pContent) {
        mContent = pContent;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public String getNewUrl() {
        return mNewUrl;
    }

    public void setNewUrl(String pNewUrl) {
        mNewUrl = pNewUrl;
    }

    public String getPhoneid() {
        return mPhoneid;
    }

    public void setPhoneid(String pPhoneid) {
        mPhoneid = pPhoneid;
    }

    public String getPhonename() {
        return mPhonename;
    }

    public void setPhonename(String pPhonename) {
        mPhonename = pPhonename;
    }

    public String getPuttime() {
        return mPuttime;
    }

    public void setPuttime(String pPuttime) {
        mPuttime = pPuttime;
    }

    @Override
    public String toString() {
        return "Pull[title=" + mTitle + ", content=" + mContent + ", url=" + mUrl
                + ", newurl=" + mNewUrl + ", phoneid=" + mPhoneid + ", phonename="
                + mPhonename + ", puttime=" + mPuttime + "]";
    }
}
