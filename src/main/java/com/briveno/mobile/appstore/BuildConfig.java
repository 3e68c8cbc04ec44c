package com.briveno.mobile.appstore;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
