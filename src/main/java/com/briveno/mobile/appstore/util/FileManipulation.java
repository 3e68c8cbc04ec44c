package com.briveno.mobile.appstore.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 文件与应用操作：删除文件、安装apk、卸载和打开应用。FileManager forwards to these methods one to
 * one. Every intent is started with FLAG_ACTIVITY_NEW_TASK, so any Context will do.
 */
public class FileManipulation {

    private static final String TAG = FileManipulation.class.getSimpleName();

    /** apk文件的MIME类型 */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * 删除文件
     *
     * @return true only when a file was there and has been deleted
     */
    public static boolean delFile(String pPath) {
        if (TextUtils.isEmpty(pPath)) {
            return false;
        }
        File vFile = new File(pPath);
        if (!vFile.exists()) {
            return false;
        }
        boolean vDeleted = vFile.delete();
        Log.d(TAG, "delFile " + pPath + " -> " + vDeleted);
        return vDeleted;
    }

    /**
     * 安装软件：交给系统安装界面（ACTION_VIEW，apk的MIME类型）
     *
     * @param pLocalPath 软件存放的本地路径
     * @param pContext 安装软件的环境上下文
     * @throws Exception 文件不存在或没有可处理的安装界面
     */
    public static void install(String pLocalPath, Context pContext) throws Exception {
        if (TextUtils.isEmpty(pLocalPath)) {
            throw new FileNotFoundException("no apk path");
        }
        File vFile = new File(pLocalPath);
        if (!vFile.isFile()) {
            throw new FileNotFoundException(pLocalPath);
        }
        // The installer runs in another process, so the file must be readable by others.
        vFile.setReadable(true, false);
        Intent vIntent = new Intent(Intent.ACTION_VIEW);
        vIntent.setDataAndType(Uri.fromFile(vFile), APK_MIME_TYPE);
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "install " + pLocalPath);
        pContext.startActivity(vIntent);
    }

    /**
     * 卸载软件：交给系统卸载界面（ACTION_DELETE，package:包名）
     */
    public static void uninstall(String pPackageName, Context pContext) {
        if (TextUtils.isEmpty(pPackageName)) {
            Log.w(TAG, "uninstall: no package name");
            return;
        }
        Intent vIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pPackageName));
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "uninstall " + pPackageName);
        try {
            pContext.startActivity(vIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "uninstall: no activity for " + vIntent, e);
        }
    }

    /**
     * 打开应用：启动其启动界面。An app without a launcher activity is not opened.
     */
    public static void openApp(String pPackageName, Context pContext) {
        if (TextUtils.isEmpty(pPackageName)) {
            Log.w(TAG, "openApp: no package name");
            return;
        }
        Intent vIntent = pContext.getPackageManager().getLaunchIntentForPackage(pPackageName);
        if (vIntent == null) {
            Log.w(TAG, "openApp: no launch intent for " + pPackageName);
            return;
        }
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "openApp " + pPackageName);
        try {
            pContext.startActivity(vIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openApp: no activity for " + vIntent, e);
        }
    }
}
