/*
 * Static store for the signed-in user's profile, token and third-party login values, kept in the
 * app's shared preferences file. Each setter first copies the value into a matching static field
 * and then persists it through putValue. Each getter reads preferences and falls back to that
 * static field when the key is absent. initPreferences opens the preferences and editor lazily,
 * and every getter and putValue calls it, so any of them may be the first call. clear and
 * clearUserInfo overwrite all fifteen keys with empty strings rather than removing them.
 */
package com.briveno.mobile.appstore.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.briveno.mobile.appstore.variable.ConstantValues;

public class Users {
	/**
	 * Null until the first initPreferences call; shared by every getter.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * One editor reused by every putValue; each put is committed immediately after it is staged.
	 */
	public static SharedPreferences.Editor mEditor;
	/**
	 * Hold the last value set in this process and serve as the getters' default when the key is
	 * missing from preferences; userid and user_id are separate keys.
	 */
	private static String userid,nickname,score;
	private static String access_token,expires_in,token_type,scope,user_id,refresh_token;
	
    /**
     * Opens the file only once, so the context matters only on the first call; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static void initPreferences(Context context) {
        if (mSharedPreferences == null) {
        	mSharedPreferences = context.getSharedPreferences(ConstantValues.CACHEXMLNAME, 0);
        	mEditor = mSharedPreferences.edit();
        }
    }

    public static void putValue(Context context,String key, String value) {
		// string values include access and refresh tokens, so only the key is logged
		Log.d("存入xml缓存", "==========key"+key);
    	initPreferences(context);
		mEditor.putString(key, value);
		// commit writes synchronously, so a getter called right afterwards sees the new value.
		mEditor.commit();
	}
	
	/**
	 * Unlike the String overload, this overload and the two below it log the value as well as the
	 * key.
	 */
	public static void putValue(Context context,String key, Boolean value) {
		Log.d("存入xml缓存", "==========key"+key+"  value"+value);
    	initPreferences(context);
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}
	
	public static void putValue(Context context,String key, int value) {
		Log.d("存入xml缓存", "==========key"+key+"  value"+value);
    	initPreferences(context);
		mEditor.putInt(key, value);
		mEditor.commit();
	}
	
	public static void putValue(Context context,String key, long value) {
		Log.d("存入xml缓存", "==========key"+key+"  value"+value);
    	initPreferences(context);
		mEditor.putLong(key, value);
		mEditor.commit();
	}
	

	public static void clear(Context context) {
		clearUserInfo(context);
	}

	/**
	 * If "userid" was never stored, this returns the static field, which is null until setUserid
	 * runs in this process; every getter below follows the same pattern.
	 */
	public static String getUserid(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("userid", userid);
	}
	
	/**
	 * The field is updated before persisting, so the getter's fallback matches what was just
	 * written.
	 */
	public static void setUserid(Context context,String userid) {
		Users.userid = userid;
		putValue(context,"userid", userid);
	}
	
	public static String getNickname(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("nickname", nickname);
	}
	
	public static void setNickname(Context context,String nickname) {
		Users.nickname = nickname;
		putValue(context,"nickname", nickname);
	}

	public static String getScore(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("score", score);
	}
	
	public static void setScore(Context context,String score) {
		Users.score = score;
		putValue(context,"score", score);
	}

	public static String getAccess_token(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("access_token", access_token);
	}

	public static void setAccess_token(Context context,String access_token) {
		Users.access_token = access_token;
		putValue(context,"access_token", access_token);
	}
	
	public static String getScope(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("scope", scope);
	}

	public static void setScope(Context context,String scope) {
		Users.scope = scope;
		putValue(context,"scope", scope);
	}

	public static String getRefresh_token(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("refresh_token", refresh_token);
	}

	public static void setRefresh_token(Context context,String refresh_token) {
		Users.refresh_token = refresh_token;
		putValue(context,"refresh_token", refresh_token);
	}
	
	public static String getExpires_in(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("expires_in", expires_in);
	}

	public static void setExpires_in(Context context,String expires_in) {
		Users.expires_in = expires_in;
		putValue(context,"expires_in", expires_in);
	}
	
	public static String getToken_type(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("token_type", token_type);
	}
	
	public static void setToken_type(Context context,String token_type) {
		Users.token_type = token_type;
		putValue(context,"token_type", token_type);
	}

	public static String getUser_id(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("user_id", user_id);
	}
	
	public static void setUser_id(Context context,String user_id) {
		Users.user_id = user_id;
		putValue(context,"user_id", user_id);
	}

	/**
	 * These start as "" rather than null, so their getters return "" when nothing was stored or
	 * set.
	 */
	private static String mQQType = "",mQQToken = "",mQQOpenId = "";
	public static String getQQType(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("qqtype", mQQType);
	}
	
	public static void setQQType(Context context,String mQQType) {
		Users.mQQType = mQQType;
		putValue(context,"qqtype", mQQType);
	}

	public static String getQQToken(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("qqtoken", mQQToken);
	}
	
	public static void setQQToken(Context context,String mQQToken) {
		Users.mQQToken = mQQToken;
		putValue(context,"qqtoken", mQQToken);
	}

	public static String getQQOpenId(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("qqopenid", mQQOpenId);
	}
	
	public static void setQQOpenId(Context context,String mQQOpenId) {
		Users.mQQOpenId = mQQOpenId;
		putValue(context,"qqopenid", mQQOpenId);
	}
	
	private static String mSinaType = "",mSinaToken = "",mSinaOpenId = "";
	public static String getSinaType(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("sinatype", mSinaType);
	}
	
	public static void setSinaType(Context context,String mSinaType) {
		Users.mSinaType = mSinaType;
		putValue(context,"sinatype", mSinaType);
	}

	public static String getSinaToken(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("sinatoken", mSinaToken);
	}
	
	public static void setSinaToken(Context context,String mSinaToken) {
		Users.mSinaToken = mSinaToken;
		putValue(context,"sinatoken", mSinaToken);
	}
	
	public static String getSinaOpenId(Context context) {
        initPreferences(context);
		return mSharedPreferences.getString("sinaopenid", mSinaOpenId);
	}
	
	public static void setSinaOpenId(Context context,String mSinaOpenId) {
		Users.mSinaOpenId = mSinaOpenId;
		putValue(context,"sinaopenid", mSinaOpenId);
	}

	/**
	 * Stores "" under every key, so afterwards getters return "" instead of their fallbacks; each
	 * setter commits separately, giving fifteen commits.
	 */
	public static void clearUserInfo(Context context) {
		setAccess_token(context,"");
		setExpires_in(context,"");
		setToken_type(context,"");
		setScope(context,"");
		setUser_id(context,"");
		setRefresh_token(context,"");
		setUserid(context,"");
		setNickname(context,"");
		setScore(context,"");
		setQQOpenId(context,"");
		setQQToken(context,"");
		setQQType(context,"");
		setSinaOpenId(context,"");
		setSinaToken(context,"");
		setSinaType(context,"");
	}
}
