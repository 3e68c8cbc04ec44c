package com.briveno.mobile.appstore.single;

/**
 * 应用作者信息。The list parsers fill only the name; the detail parser also fills id, url,
 * e-mail and phone. Every field stays null until it is set.
 */
public class Author {

    private String mAid;
    private String mName;
    private String mUrl;
    private String mEmail;
    private String mPhone;

    public String getAid() {
        return mAid;
    }

    public void setAid(String pAid) {
        mAid = pAid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String pEmail) {
        mEmail = pEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String pPhone) {
        mPhone = pPhone;
    }
}
