/*
 * Carries one user's login state: the OAuth token set with its expiry, refresh token, scope and
 * type, the user id, score and nickname, and a type, token and open id for each of the QQ and Sina
 * logins. Every field has a plain getter and setter that store the value unchanged, with no
 * parsing or checks. Since the expiry is text, code that tests whether a token has run out must
 * parse it, and must handle null for any value never set.
 */
package com.briveno.mobile.appstore.entity;

/**
 * 用户授权信息。A snapshot of one row of the Oauth table (AppContentProvider.getUserOauth); the
 * same data is kept in the static preferences holder Users. Every value is a string.
 */
public class Oauth {

    private String mAccess_token;
    /**
     * Stored as text exactly as given; nothing in this class turns it into a time.
     */
    private String mExpires_in;
    private String mRefresh_token;
    private String mScope;
    private String mToken_type;
    /**
     * Null until set, like every field here; an Oauth object built with new has no user.
     */
    private String mUserid;
    private String mScore;
    private String mNickname;
    /**
     * From here on the accessors carry an "m" after get/set (getmQQType), unlike the ones above,
     * so code that finds them by name must use that spelling.
     */
    private String mQQType;
    private String mQQToken;
    private String mQQOpenId;
    private String mSinaType;
    private String mSinaToken;
    private String mSinaOpenId;

    public String getAccess_token() {
        return mAccess_token;
    }

    public void setAccess_token(String pAccess_token) {
        mAccess_token = pAccess_token;
    }

    public String getExpires_in() {
        return mExpires_in;
    }

    public void setExpires_in(String pExpires_in) {
        mExpires_in = pExpires_in;
    }

    public String getRefresh_token() {
        return mRefresh_token;
    }

    public void setRefresh_token(String pRefresh_token) {
        mRefresh_token = pRefresh_token;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String pScope) {
        mScope = pScope;
    }

    public String getToken_type() {
        return mToken_type;
    }

    public void setToken_type(String pToken_type) {
        mToken_type = pToken_type;
    }

    public String getUserid() {
        return mUserid;
    }

    public void setUserid(String pUserid) {
        mUserid = pUserid;
    }

    public String getScore() {
        return mScore;
    }

    public void setScore(String pScore) {
        mScore = pScore;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String pNickname) {
        mNickname = pNickname;
    }

    public String getmQQType() {
        return mQQType;
    }

    public void setmQQType(String pQQType) {
        mQQType = pQQType;
    }

    public String getmQQToken() {
        return mQQToken;
    }

    public void setmQQToken(String pQQToken) {
        mQQToken = pQQToken;
    }

    public String getmQQOpenId() {
        return mQQOpenId;
    }

    public void setmQQOpenId(String pQQOpenId) {
        mQQOpenId = pQQOpenId;
    }

    public String getmSinaType() {
        return mSinaType;
    }

    public void setmSinaType(String pSinaType) {
        mSinaType = pSinaType;
    }

    public String getmSinaToken() {
        return mSinaToken;
    }

    public void setmSinaToken(String pSinaToken) {
        mSinaToken = pSinaToken;
    }

    public String getmSinaOpenId() {
        return mSinaOpenId;
    }

    public void setmSinaOpenId(String pSinaOpenId) {
        mSinaOpenId = pSinaOpenId;
    }
}
