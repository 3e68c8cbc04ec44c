package com.briveno.mobile.appstore.provider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序设置的读写。A thin wrapper over the application's default SharedPreferences file: every
 * getter takes a default, and every setter commits at once, so a value written here is on disk
 * when the call returns.
 */
public class PreferencesWrapper {

    private static final String TAG = PreferencesWrapper.class.getSimpleName();

    /** Same file as PreferenceManager.getDefaultSharedPreferences: "<package>_preferences". */
    private static final String PREFS_SUFFIX = "_preferences";

    private final SharedPreferences mPrefs;

    public PreferencesWrapper(Context pContext) {
        Context vContext = pContext.getApplicationContext() != null
                ? pContext.getApplicationContext() : pContext;
        mPrefs = vContext.getSharedPreferences(vContext.getPackageName() + PREFS_SUFFIX,
                Context.MODE_PRIVATE);
    }

    public boolean getBooleanValue(String pKey, boolean pDefault) {
        return mPrefs.getBoolean(pKey, pDefault);
    }

    public int getIntValue(String pKey, int pDefault) {
        return mPrefs.getInt(pKey, pDefault);
    }

    public String getStringValue(String pKey, String pDefault) {
        return mPrefs.getString(pKey, pDefault);
    }

    public void setBooleanValueAndCommit(String pKey, boolean pValue) {
        mPrefs.edit().putBoolean(pKey, pValue).commit();
    }

    public void setIntValueAndCommit(String pKey, int pValue) {
        mPrefs.edit().putInt(pKey, pValue).commit();
    }

    public void setStringValueAndCommit(String pKey, String pValue) {
        mPrefs.edit().putString(pKey, pValue).commit();
    }
}
