/*
 * Static helpers and process-wide state shared by the store's screens and services. Calls that
 * take a Context pass it through keepContext, which keeps its application context in sAppContext.
 * Methods without a Context (readVersionCode, getPN and the folder helpers that pass null) rely on
 * an earlier call having done so. The installed-package map is filled by initPackageName and kept
 * current by installApp and uninstallApp. It decides whether UpdateAppStatus and getAppStateDesc
 * treat an app as installed or upgradable. LoginYun and checkStartTime do their network work on
 * new threads and save the results through preferences.
 */
package com.briveno.mobile.appstore.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.briveno.mobile.appstore.AsyncBootPrompt;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.ActiveCenterActivity;
import com.briveno.mobile.appstore.activity.DecryptActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.User;
import com.briveno.mobile.appstore.entity.UserYun;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.variable.ConstantValues;
import com.briveno.mobile.appstore.variable.upgrade.UpgradeService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 通用工具与全局状态：会话用户、下载状态刷新、网络与设备信息、本地目录、登录、分享和升级检查。
 *
 * Download status codes (App.getDownloadedStatus): 0 not downloaded, 1 downloading, 2 paused,
 * 3 error or waiting, 4 downloaded, 5 installed.
 *
 * Local folders live under "briveno_app" on the external storage when it is mounted and
 * writable, otherwise under the app's files directory: "download/" for APKs, "upgrade" beside it
 * for the store's own update (UpgradeService), "icon/" and "cache/" (pictures, mainCachedDir).
 */
public class GeneralUtil {

    private static final String TAG = GeneralUtil.class.getSimpleName();

    /** 本程序包名 */
    private static final String PACKAGE_NAME = "com.briveno.mobile.appstore";

    /** 商店自身在服务器上的应用id，也是自身升级通知的id */
    private static final String SELF_APP_PID = "0";

    /** 本地根目录名（设置页面的清除缓存也清理这个目录） */
    private static final String ROOT_FOLDER = "briveno_app";
    /**
     * Subfolder names under the root; getSubFolder joins each one to the root that getRootFolder
     * chose and makes sure it exists.
     */
    private static final String DOWNLOAD_FOLDER = "download";
    private static final String ICON_FOLDER = "icon";
    private static final String CACHE_FOLDER = "cache";

    /** 图片缓存上限：超过时按最后访问时间删掉最旧的文件，直到低于上限的 3/5 */
    private static final long CACHE_MAX_SIZE = 10L * 1024 * 1024;
    /**
     * Used together with CACHE_MAX_SIZE by clearDir, which counts only regular files directly in
     * the folder; the count target after trimming is 300 (500 * 3 / 5).
     */
    private static final int CACHE_MAX_FILES = 500;

    /** 帮助页面 */
    private static final String HELP_URL = "http://portal.example/?r=vipcenter/help";
    /**
     * Passed with HELP_URL as the "title" extra by gotoHelpActivity.
     */
    private static final String HELP_TITLE = "帮助";

    /** 分享内容后附的链接（与微信分享使用的链接相同） */
    private static final String SHARE_URL = "http://link.example/share";

    /** 启动统计使用的配置文件及键 */
    private static final String START_PREFS = "CitiGame.ini";
    /**
     * startnum counts starts locally and is overwritten by the server's count; nexttime holds the
     * time in milliseconds before which no report is sent.
     */
    private static final String KEY_START_NUM = "startnum";
    private static final String KEY_START_NEXT_TIME = "nexttime";

    /** 缓存版本号的保存键 */
    private static final String KEY_EULA_CACHE = "eula_cache_version";
    /**
     * Both version keys read as -1 when absent, so the first update call with any non-negative
     * version marks its cache updatable.
     */
    private static final String KEY_PICKS_CACHE = "picks_cache_version";

    /**
     * Broadcast after a successful LoginYun and by exitLogin.
     */
    private static final String ACTION_INFORMATION_REFRESH = "com.briveno.appstore.android.INFORMATION_REFRESH_STATUS";

    /** 搜索关键字中不允许出现的字符 */
    private static final Pattern ILLEGAL_CHARS = Pattern.compile(
            "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?\\\\\"！￥…（）—【】‘；：”“’。，、？]");

    /** 昵称：2-20个字母、数字、下划线或汉字 */
    private static final Pattern NICKNAME = Pattern.compile("[\\w\\u4e00-\\u9fa5]{2,20}");

    // ------------------------------------------------------------------ 全局状态

    /** 当前会话用户（auth/login 返回的 uid/sid），从不为null */
    public static User user = new User();

    /** 已登录的云用户，null表示未登录 */
    public static UserYun userYun = null;

    /** 商店自身（升级用），pid 为自身升级通知的id */
    public static App app = new App();

    static {
        // Set once when the class loads, so app already carries the self-upgrade id and package
        // name on its first read.
        app.setPid(SELF_APP_PID);
        app.setPackgeName(PACKAGE_NAME);
    }

    /** 专题分类页面的当前分类 */
    public static String cate;
    public static String cateType;

    /** 服务器上最新的客户端版本名、安装包文件名和更新说明 */
    public static String clientAppversion = "";
    /**
     * These two start as null, unlike clientAppversion, so readers must handle null.
     */
    public static String clientFileName = null;
    public static String explain = null;

    /** 客户端协议版本，及客户端版本串前缀（后接 versionCode） */
    public static int clientVersion = 1;
    public static String clientVer = "BrivenoAppStore_Android_V";

    /** WAP代理端口 */
    public static int port = 80;

    /** 图片缓存目录，以分隔符结尾；null表示没有可用的缓存目录 */
    public static String mainCachedDir = null;

    /** 缓存图片文件开头写入的伪字符（ASCII，字符数即字节数） */
    public static final String PSEDO_CHAR = "BRIVENO_PSEDO_CHAR";

    /** 服务器的用户协议或精选版本变化后置为true，相应缓存需重新获取 */
    public static boolean isEulaCacheUpdatable = false;
    public static boolean isPicksCacheUpdatable = false;

    /** 最近一次取得的用户协议文本 */
    public static String systemEula = null;

    /** 已安装应用：包名 -> versionCode */
    private static final Map<String, Integer> sInstalledPackages = Collections
            .synchronizedMap(new HashMap<String, Integer>());

    /** 最近传入的 Context 的 application context，供无 Context 的方法使用 */
    private static volatile Context sAppContext;

    /** 选定的本地根目录 */
    private static File sRootFolder;

    /**
     * Cached device ids. An empty string counts as not yet read, so getIMEI and getIMSI query
     * TelephonyManager again after a failed read.
     */
    private static String sImei;
    private static String sImsi;

    /**
     * Remembers the application context of the given Context. A different application (a new
     * process, or a new test) replaces the old one and makes the root folder be chosen again.
     */
    private static synchronized void keepContext(Context pContext) {
        // A null Context, as passed by createCacheFolder and createIconDownloadFolder, leaves the
        // kept context as it is.
        if (pContext == null) {
            return;
        }
        Context vApp = pContext.getApplicationContext();
        // Falls back to the given Context when it has no application context.
        if (vApp == null) {
            vApp = pContext;
        }
        // Compared by identity. The same application object keeps the chosen root folder; a
        // different one clears sRootFolder so that getRootFolder picks again with the new files
        // directory.
        if (vApp != sAppContext) {
            sAppContext = vApp;
            sRootFolder = null;
        }
    }

    // ------------------------------------------------------------------ 下载状态

    /**
     * 刷新应用的下载状态：从本地库（AppContentProvider）取状态、本地路径、文件名和来源，再按已安装
     * 应用修正。An installed app shows 5 unless the store has a newer version code, in which
     * case a stored download in progress (1-4) is kept and anything else becomes 0. A stored
     * "downloaded" (4) whose file is gone becomes 0, and a stored "installed" (5) whose package is
     * gone becomes 4 or 0 depending on the file. For 1-3 the progress is taken from the size of
     * the partial file.
     */
    public static void UpdateAppStatus(Context pContext, App pApp) {
        // Without a pid there is no row to look up, so the app is left untouched.
        if (pContext == null || pApp == null || TextUtils.isEmpty(pApp.getPid())) {
            return;
        }
        keepContext(pContext);
        // Must run before the fileExists checks below, because it replaces pApp's path with the
        // stored path where the download lives.
        App vStored = loadStoredApp(pContext, pApp);
        int vStatus = vStored != null ? vStored.getDownloadedStatus() : 0;
        // A finished download whose apk has been deleted goes back to not downloaded: stored 4
        // with no file gives 0.
        if (vStatus == 4 && !fileExists(pApp.getPath())) {
            vStatus = 0;
        }

        String vPackageName = pApp.getPackgeName();
        // The installed check reads the cached package map, so initPackageName must have run for
        // installed apps to be seen.
        if (!TextUtils.isEmpty(vPackageName) && getInstalledApp(vPackageName)) {
            // Example: store version 12 and installed 10 turn a stored 5 into 0, so an upgrade is
            // offered, while 1-4 of an upgrade download stay. With installed 12 the status becomes
            // 5.
            if (hasNewerVersion(pApp)) {
                if (vStatus == 5) {
                    vStatus = 0;
                }
            } else {
                vStatus = 5;
            }
        } else if (vStatus == 5) {
            // The package is gone but the row still says installed. If the apk is still on disk it
            // can be installed again (4); otherwise it must be downloaded (0).
            vStatus = fileExists(pApp.getPath()) ? 4 : 0;
        }
        applyStatus(pApp, vStored, vStatus);
    }

    /**
     * 为可升级的已安装应用准备状态：与 UpdateAppStatus 相同地从本地库刷新，但从不显示为已安装；
     * 只有正在进行或已完成的升级下载（1-4）保留其状态，其余为 0（可升级）。
     */
    public static void SoftUpdateApp(Context pContext, App pApp) {
        if (pContext == null || pApp == null || TextUtils.isEmpty(pApp.getPid())) {
            return;
        }
        keepContext(pContext);
        App vStored = loadStoredApp(pContext, pApp);
        int vStatus = vStored != null ? vStored.getDownloadedStatus() : 0;
        // Example: stored 5 gives 0 here, stored 2 stays 2, and stored 4 stays 4 only while its
        // file exists.
        if (vStatus < 1 || vStatus > 4 || (vStatus == 4 && !fileExists(pApp.getPath()))) {
            vStatus = 0;
        }
        applyStatus(pApp, vStored, vStatus);
        Log.d(TAG, "SoftUpdateApp " + pApp.getPackgeName() + " " + pApp.getmOldVersion()
                + " -> " + pApp.getAppVersion() + ", status=" + vStatus);
    }

    /**
     * Reads the app's row from the Apps table and copies the local fields the network data lacks
     * (row id, local path, file name, package name, source tag). Returns null when there is no row.
     */
    private static App loadStoredApp(Context pContext, App pApp) {
        // Stays null when no row is found or the lookup fails before a row is read; callers then
        // use status 0.
        App vStored = null;
        try {
            AppContentProvider vProvider = AppContentProvider.getInstance(pContext);
            // A negative id means the Apps table has no row for this pid.
            int vDbId = vProvider.getInstallingAppDbId(pApp.getPid());
            if (vDbId >= 0) {
                vStored = vProvider.getStoredApp(vDbId);
            }
            if (vStored != null) {
                pApp.setDbPid(vStored.getDbPid());
                // Only a non-empty stored path replaces pApp's path. The other fields are copied
                // only where pApp's own value is empty, so network data wins for them.
                if (!TextUtils.isEmpty(vStored.getPath())) {
                    pApp.setPath(vStored.getPath());
                }
                if (TextUtils.isEmpty(pApp.getFileName())) {
                    pApp.setFileName(vStored.getFileName());
                }
                if (TextUtils.isEmpty(pApp.getPackgeName())) {
                    pApp.setPackgeName(vStored.getPackgeName());
                }
                // The source tag costs a separate query, made only when pApp has none.
                if (TextUtils.isEmpty(pApp.getmFrom())) {
                    String vFrom = vProvider.getAppFrom(pApp.getPid());
                    if (!TextUtils.isEmpty(vFrom)) {
                        pApp.setmFrom(vFrom);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "loadStoredApp " + pApp.getPid(), e);
        }
        return vStored;
    }

    private static void applyStatus(App pApp, App pStored, int pStatus) {
        // The status is always set, but the progress only for 0 to 4, so status 5 keeps whatever
        // progress pApp already had.
        pApp.setDownloadedStatus(pStatus);
        if (pStatus >= 1 && pStatus <= 3) {
            // Prefers the size from the network data and falls back to the stored row; with no
            // positive size the progress is left as it was.
            long vSize = pApp.getSize() > 0 ? pApp.getSize()
                    : (pStored != null ? pStored.getSize() : 0);
            String vPath = pApp.getPath();
            if (vSize > 0 && !TextUtils.isEmpty(vPath)) {
                File vFile = new File(vPath);
                if (vFile.exists()) {
                    // The product is a long, so large files cannot overflow it. Example: 500,000
                    // of 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25. Math.min caps a
                    // partial file larger than the expected size at 100.
                    pApp.setProgress((int) Math.min(100, vFile.length() * 100 / vSize));
                }
            }
        } else if (pStatus == 4) {
            pApp.setProgress(100);
        } else if (pStatus == 0) {
            pApp.setProgress(0);
        }
    }

    private static boolean fileExists(String pPath) {
        // Uses isFile, so a directory or an empty path counts as missing.
        return !TextUtils.isEmpty(pPath) && new File(pPath).isFile();
    }

    /** true when the app is installed with a version code lower than the store's. */
    private static boolean hasNewerVersion(App pApp) {
        // Gives -1 for packages not in the map or whose code cannot be read, which makes the
        // result false.
        int vInstalled = getInstalledVersionCode(pApp.getPackgeName());
        return vInstalled >= 0 && pApp.getVersion() > vInstalled;
    }

    /**
     * 下载按钮上的文字：0 下载（已安装的旧版本为“升级”），1 进度百分比，2/3 继续，4 安装，5 打开。
     */
    public static String getAppStateDesc(Context pContext, App pApp) {
        if (pApp == null) {
            // A null app gets the plain download label.
            return pContext.getString(R.string.default_item_state_str);
        }
        switch (pApp.getDownloadedStatus()) {
        case 1:
            // Shows the stored progress, for example 25 as "25%".
            return pApp.getProgress() + "%";
        case 2:
        case 3:
            return pContext.getString(R.string.continues);
        case 4:
            return pContext.getString(R.string.manage_soft_install);
        case 5:
            return pContext.getString(R.string.manage_soft_open);
        default:
            // Covers 0 and any unknown code. The upgrade label needs the package in the installed
            // map and a store version code above the installed one.
            if (!TextUtils.isEmpty(pApp.getPackgeName()) && getInstalledApp(pApp.getPackgeName())
                    && hasNewerVersion(pApp)) {
                return pContext.getString(R.string.manage_soft_upgrade);
            }
            return pContext.getString(R.string.default_item_state_str);
        }
    }

    /**
     * 安装已下载的apk。A paid app goes through DecryptActivity (which decrypts and installs it and
     * removes the downloaded file when it closes); a free one goes straight to the installer.
     */
    public static void installApk(Context pContext, String pPath, String pPrice) {
        // Nothing is started when the file is missing, and the caller sees no error beyond the
        // log.
        if (TextUtils.isEmpty(pPath) || !new File(pPath).isFile()) {
            Log.w(TAG, "installApk: no apk at " + pPath);
            return;
        }
        if (isPaid(pPrice)) {
            Intent vIntent = new Intent(pContext, DecryptActivity.class);
            vIntent.putExtra(DecryptActivity.UNDECRYPTED_APK_LOCAL_PATH, pPath);
            vIntent.putExtra(DecryptActivity.PRICE, pPrice);
            // FLAG_ACTIVITY_NEW_TASK is needed only when starting from a non-Activity Context such
            // as a service or the application.
            if (!(pContext instanceof Activity)) {
                vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            pContext.startActivity(vIntent);
        } else {
            try {
                // Installer errors, such as a missing file or no activity for the apk type, are
                // only logged.
                FileManager.install(pPath, pContext);
            } catch (Exception e) {
                Log.e(TAG, "installApk " + pPath, e);
            }
        }
    }

    private static boolean isPaid(String pPrice) {
        // Null, blank or exactly "0.00" is free; any other text, such as "1.50", counts as paid.
        return pPrice != null && !pPrice.trim().equals("") && !pPrice.equals("0.00");
    }

    // ------------------------------------------------------------------ 已安装应用

    /**
     * 读取已安装应用列表（包名和versionCode），替换原有缓存
     */
    public static void initPackageName(Context pContext) {
        // Also keeps the context so that readVersionCode works for later installApp calls.
        keepContext(pContext);
        List<PackageInfo> vPackages = null;
        try {
            // On failure vPackages stays null, and the map is left empty after the clear below.
            vPackages = pContext.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            Log.w(TAG, "initPackageName", e);
        }
        // Holding the map's own lock, which synchronizedMap also uses for its methods, keeps other
        // threads from seeing the map half cleared or half filled.
        synchronized (sInstalledPackages) {
            sInstalledPackages.clear();
            if (vPackages != null) {
                for (PackageInfo vInfo : vPackages) {
                    sInstalledPackages.put(vInfo.packageName, vInfo.versionCode);
                }
            }
        }
        Log.d(TAG, "initPackageName " + sInstalledPackages.size() + " packages");
    }

    /** 记录新安装的应用 */
    public static void installApp(String pPackageName) {
        if (TextUtils.isEmpty(pPackageName)) {
            return;
        }
        // readVersionCode gives -1 when no context is kept or the package info cannot be read. The
        // entry still marks the app installed, and getInstalledVersionCode tries to read the code
        // again later.
        sInstalledPackages.put(pPackageName, readVersionCode(pPackageName));
    }

    /** 删除已卸载的应用 */
    public static void uninstallApp(String pPackageName) {
        if (pPackageName != null) {
            sInstalledPackages.remove(pPackageName);
        }
    }

    /** 是否已安装 */
    public static boolean getInstalledApp(String pPackageName) {
        // Uses containsKey, so entries with an unknown code (-1) still count as installed.
        return pPackageName != null && sInstalledPackages.containsKey(pPackageName);
    }

    /** versionCode of an installed package, -1 when it is not installed or unknown. */
    private static int getInstalledVersionCode(String pPackageName) {
        Integer vCode = pPackageName == null ? null : sInstalledPackages.get(pPackageName);
        if (vCode == null) {
            return -1;
        }
        // A negative stored code is read again and kept only once a real code is found, so every
        // call retries until one succeeds.
        if (vCode < 0) {
            vCode = readVersionCode(pPackageName);
            if (vCode >= 0) {
                sInstalledPackages.put(pPackageName, vCode);
            }
        }
        return vCode;
    }

    private static int readVersionCode(String pPackageName) {
        // Without a kept context the code cannot be read; callers treat -1 as unknown.
        if (sAppContext == null) {
            return -1;
        }
        try {
            return sAppContext.getPackageManager().getPackageInfo(pPackageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ 网络

    private static NetworkInfo getActiveNetworkInfo(Context pContext) {
        try {
            ConnectivityManager vCm = (ConnectivityManager) pContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // No ConnectivityManager and no active network both yield null, which every caller
            // treats as offline.
            return vCm == null ? null : vCm.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w(TAG, "getActiveNetworkInfo", e);
            return null;
        }
    }

    /** 是否有可用的网络连接 */
    public static boolean isNetworkStateConnected(Context pContext) {
        NetworkInfo vInfo = getActiveNetworkInfo(pContext);
        return vInfo != null && vInfo.isConnected();
    }

    /** 当前连接是否为WLAN */
    public static boolean isWIFI(Context pContext) {
        NetworkInfo vInfo = getActiveNetworkInfo(pContext);
        // Requires a network that is connected, not just active, and of Wi-Fi type.
        return vInfo != null && vInfo.isConnected()
                && vInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * WAP接入点的代理地址：移动/联通WAP为 10.0.0.172，电信WAP为 10.0.0.200，其他网络返回 ""。
     */
    public static String isCMWAP(Context pContext) {
        keepContext(pContext);
        NetworkInfo vInfo = getActiveNetworkInfo(pContext);
        // Only mobile networks get a WAP proxy. This check does not require the network to be
        // connected.
        if (vInfo == null || vInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        // For mobile networks getExtraInfo holds the APN name, such as "CMWAP", which is
        // lower-cased before matching.
        String vApn = vInfo.getExtraInfo();
        if (vApn == null) {
            return "";
        }
        vApn = vApn.toLowerCase(Locale.US);
        // Checked before the other APN names, so an APN containing ctwap always gets its own
        // proxy.
        if (vApn.contains("ctwap")) {
            return "10.0.0.200";
        }
        if (vApn.contains("cmwap") || vApn.contains("uniwap") || vApn.contains("3gwap")) {
            return "10.0.0.172";
        }
        return "";
    }

    /** 当前网络模式："wifi"、接入点名称（如 cmnet）、"mobile" 或 "none" */
    public static String NetworkMode(Context pContext) {
        NetworkInfo vInfo = getActiveNetworkInfo(pContext);
        if (vInfo == null || !vInfo.isConnected()) {
            return "none";
        }
        if (vInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String vApn = vInfo.getExtraInfo();
        if (!TextUtils.isEmpty(vApn)) {
            // An APN "CMNET" is returned as "cmnet"; a mobile network without an APN name gives
            // "mobile".
            return vApn.toLowerCase(Locale.US);
        }
        return "mobile";
    }

    // ------------------------------------------------------------------ 设备和版本

    /**
     * 生成 User-Agent 并存入 ConstantValues.usrAgent
     */
    public static String getUserAgent(Context pContext) {
        keepContext(pContext);
        // Combines the store's version name, the Android release, the default locale, the model
        // and the build id in a browser-like layout. An unreadable version name leaves an empty
        // slot after the slash.
        String vUserAgent = "BrivenoAppStore/" + getVersionName(pContext) + " (Linux; U; Android "
                + Build.VERSION.RELEASE + "; " + Locale.getDefault().toString() + "; "
                + Build.MODEL + " Build/" + Build.ID + ")";
        // Kept for PayDaoImpl, which sends it as User-Agent only after this method has run.
        ConstantValues.usrAgent = vUserAgent;
        return vUserAgent;
    }

    /** 手机IMEI，取不到时为 "" */
    public static String getIMEI(Context pContext) {
        if (!TextUtils.isEmpty(sImei)) {
            return sImei;
        }
        String vImei = null;
        try {
            TelephonyManager vTm = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (vTm != null) {
                // getDeviceId can throw SecurityException without the phone-state permission; that
                // case is logged briefly without a stack trace.
                vImei = vTm.getDeviceId();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getIMEI: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "getIMEI", e);
        }
        sImei = vImei == null ? "" : vImei;
        return sImei;
    }

    /** SIM卡IMSI，取不到时为 "" */
    public static String getIMSI(Context pContext) {
        if (!TextUtils.isEmpty(sImsi)) {
            return sImsi;
        }
        String vImsi = null;
        try {
            TelephonyManager vTm = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (vTm != null) {
                vImsi = vTm.getSubscriberId();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "getIMSI: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "getIMSI", e);
        }
        sImsi = vImsi == null ? "" : vImsi;
        return sImsi;
    }

    /** SIM卡是否可用 */
    public static boolean readSIMCard2(Context pContext) {
        try {
            TelephonyManager vTm = (TelephonyManager) pContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Only SIM_STATE_READY counts, so absent, locked or unknown states give false.
            return vTm != null && vTm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            Log.w(TAG, "readSIMCard2", e);
            return false;
        }
    }

    /** 本程序的 versionCode，取不到时为 0 */
    public static int getVersionCode(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.w(TAG, "getVersionCode", e);
            return 0;
        }
    }

    /** 本程序的 versionName，取不到时为 "" */
    public static String getVersionName(Context pContext) {
        try {
            String vName = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
            return vName == null ? "" : vName;
        } catch (Exception e) {
            Log.w(TAG, "getVersionName", e);
            return "";
        }
    }

    /** 系统版本（Build.VERSION.RELEASE） */
    public static String getBuildAppVersion(Context pContext) {
        return Build.VERSION.RELEASE;
    }

    /** 本程序包名 */
    public static String getPN() {
        // Falls back to the constant before any Context has been kept.
        return sAppContext != null ? sAppContext.getPackageName() : PACKAGE_NAME;
    }

    /** 屏幕分辨率，如 "480*800" */
    public static String getScreenSize(Context pContext) {
        DisplayMetrics vDm = pContext.getResources().getDisplayMetrics();
        return vDm.widthPixels + "*" + vDm.heightPixels;
    }

    /** 当前时间 "yyyy-MM-dd HH:mm:ss" */
    public static String getCurrentTime() {
        // A new SimpleDateFormat per call, since instances are not thread-safe; Locale.US keeps
        // the digits ASCII in every locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** dp 转 px（四舍五入） */
    public static int dip2px(Context pContext, float pDipValue) {
        float vScale = pContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to nearest. For example, 10dp at
        // density 1.5 gives 15.5, which becomes 15, and 3dp gives 4.5 + 0.5 = 5.
        return (int) (pDipValue * vScale + 0.5f);
    }

    // ------------------------------------------------------------------ 会话用户

    public static User getUser(Context pContext) throws ClientProtocolException, IOException, JSONException {
        keepContext(pContext);
        // user is public and could have been set to null elsewhere; this restores the field's
        // never-null rule.
        if (user == null) {
            user = new User();
        }
        return user;
    }

    public static void setUser(Context pContext, User pUser) {
        keepContext(pContext);
        // A null user is ignored, so user keeps its last value.
        if (pUser != null) {
            user = pUser;
        }
    }

    /** 记录服务器的精选缓存版本，版本变化时置 isPicksCacheUpdatable */
    public static void updatePicksCache(Context pContext, int pNewVersion) {
        PreferencesWrapper vPw = new PreferencesWrapper(pContext);
        // Reads -1 when nothing has been saved yet. Example: saved 3 and new 4 set the flag and
        // save 4; a later call with 4 clears the flag.
        int vOld = vPw.getIntValue(KEY_PICKS_CACHE, -1);
        // The flag is recomputed on each call, so a second call with the same version turns it
        // back to false whether or not the cache was refreshed.
        isPicksCacheUpdatable = vOld != pNewVersion;
        if (isPicksCacheUpdatable) {
            vPw.setIntValueAndCommit(KEY_PICKS_CACHE, pNewVersion);
        }
    }

    /** 记录服务器的用户协议版本，版本变化时置 isEulaCacheUpdatable */
    public static void updateEulaCache(Context pContext, int pNewVersion) {
        PreferencesWrapper vPw = new PreferencesWrapper(pContext);
        int vOld = vPw.getIntValue(KEY_EULA_CACHE, -1);
        // Same scheme as updatePicksCache, under its own key.
        isEulaCacheUpdatable = vOld != pNewVersion;
        if (isEulaCacheUpdatable) {
            vPw.setIntValueAndCommit(KEY_EULA_CACHE, pNewVersion);
        }
    }

    // ------------------------------------------------------------------ 目录

    /**
     * The root folder: "briveno_app" on the external storage when it is mounted and writable,
     * otherwise in the app's files directory; null when neither is available.
     */
    private static synchronized File getRootFolder(Context pContext) {
        keepContext(pContext);
        // A cached root is reused. If it was deleted in the meantime, for example by clearing the
        // cache, mkdirs recreates it.
        if (sRootFolder != null) {
            if (!sRootFolder.isDirectory()) {
                sRootFolder.mkdirs();
            }
            return sRootFolder;
        }
        File vRoot = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File vExternal = new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER);
                // Usable only if the folder exists or can be made and is writable; otherwise the
                // code falls through to internal storage.
                if ((vExternal.isDirectory() || vExternal.mkdirs()) && vExternal.canWrite()) {
                    vRoot = vExternal;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "external storage", e);
        }
        // The internal fallback needs a kept application context. Without one, and without usable
        // external storage, the result is null.
        if (vRoot == null && sAppContext != null) {
            File vInternal = new File(sAppContext.getFilesDir(), ROOT_FOLDER);
            if (vInternal.isDirectory() || vInternal.mkdirs()) {
                vRoot = vInternal;
            }
        }
        // A null result is stored as well, and since null means not chosen, the next call tries
        // both locations again.
        sRootFolder = vRoot;
        Log.d(TAG, "root folder: " + vRoot);
        return vRoot;
    }

    private static String getSubFolder(Context pContext, String pName) {
        File vRoot = getRootFolder(pContext);
        if (vRoot == null) {
            return null;
        }
        return getFolder(new File(vRoot, pName).getAbsolutePath());
    }

    /**
     * apk下载目录（以分隔符结尾）
     */
    public static String getDownloadSaveFolder(Context pContext) {
        return getSubFolder(pContext, DOWNLOAD_FOLDER);
    }

    /**
     * 确保目录存在，返回以分隔符结尾的路径
     */
    public static String getFolder(String pDir) {
        if (pDir == null) {
            return null;
        }
        File vDir = new File(pDir);
        // A failed mkdirs is only logged. The path is still returned, so callers may get a folder
        // that does not exist.
        if (!vDir.isDirectory() && !vDir.mkdirs()) {
            Log.w(TAG, "getFolder: cannot create " + pDir);
        }
        // For example, "/a/cache" becomes "/a/cache/"; a path already ending in the separator is
        // kept as it is.
        return pDir.endsWith(File.separator) ? pDir : pDir + File.separator;
    }

    /** 创建图标下载目录 */
    public static void createIconDownloadFolder() {
        // Passes null, so the internal fallback depends on an earlier call having kept a context.
        // The returned path is dropped; only the folder is made.
        getSubFolder(null, ICON_FOLDER);
    }

    /** 创建图片缓存目录并设置 mainCachedDir */
    public static void createCacheFolder() {
        // Null when no root folder could be chosen.
        mainCachedDir = getSubFolder(null, CACHE_FOLDER);
    }

    /**
     * 清除目录下的全部内容（目录本身保留）
     */
    public static void clearCache(String pDir) {
        if (pDir == null) {
            return;
        }
        File vDir = new File(pDir);
        // A missing path or a plain file is left alone.
        if (vDir.isDirectory()) {
            deleteContents(vDir);
        }
    }

    private static void deleteContents(File pDir) {
        // listFiles returns null for a non-directory or on an I/O error.
        File[] vFiles = pDir.listFiles();
        if (vFiles == null) {
            return;
        }
        for (File vFile : vFiles) {
            // Subfolders are emptied first because File.delete fails on a directory that is not
            // empty.
            if (vFile.isDirectory()) {
                deleteContents(vFile);
            }
            // Failures are logged, and the loop goes on with the remaining entries.
            if (!vFile.delete()) {
                Log.w(TAG, "cannot delete " + vFile);
            }
        }
    }

    /**
     * 控制缓存目录大小：文件总大小或个数超过上限时，按最后修改时间（读取时会更新）删除最旧的文件，
     * 直到低于上限的 3/5。
     */
    public static void clearDir(String pDir) {
        if (pDir == null) {
            return;
        }
        File[] vFiles = new File(pDir).listFiles();
        if (vFiles == null) {
            return;
        }
        long vTotal = 0;
        List<File> vList = new ArrayList<File>();
        for (File vFile : vFiles) {
            // Only regular files directly in the folder count; subfolders and their contents are
            // ignored.
            if (vFile.isFile()) {
                vTotal += vFile.length();
                vList.add(vFile);
            }
        }
        // Nothing is deleted while both limits hold: at most 10,485,760 bytes and 500 files.
        if (vTotal <= CACHE_MAX_SIZE && vList.size() <= CACHE_MAX_FILES) {
            return;
        }
        Collections.sort(vList, new Comparator<File>() {
            @Override
            public int compare(File pA, File pB) {
                long vA = pA.lastModified();
                long vB = pB.lastModified();
                // Compares without subtracting, so large timestamp gaps cannot overflow an int;
                // the oldest file comes first.
                return vA < vB ? -1 : (vA == vB ? 0 : 1);
            }
        });
        // The targets are 6,291,456 bytes and 300 files. Example: 620 files of 12 MB in all lose
        // their oldest members until both targets are met. So at least 320 files go, even if the
        // size target is reached sooner.
        long vSizeTarget = CACHE_MAX_SIZE * 3 / 5;
        int vCountTarget = CACHE_MAX_FILES * 3 / 5;
        int vCount = vList.size();
        for (File vFile : vList) {
            if (vTotal <= vSizeTarget && vCount <= vCountTarget) {
                break;
            }
            // The length is read before deleting, since a deleted file reports 0.
            long vLength = vFile.length();
            // Only successful deletions lower the totals. A file that cannot be deleted is skipped
            // and still counted.
            if (vFile.delete()) {
                vTotal -= vLength;
                vCount--;
            }
        }
        Log.d(TAG, "clearDir " + pDir + ": " + vCount + " files, " + vTotal + " bytes left");
    }

    /**
     * 从媒体库取得图片的文件路径，取不到时返回 null
     */
    public static String getRealPathFromURI(Activity pActivity, Uri pUri) {
        if (pUri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if ("file".equals(pUri.getScheme())) {
            return pUri.getPath();
        }
        Cursor vCursor = null;
        try {
            // Other Uris, such as content Uris, are asked for the MediaStore DATA column, and the
            // first row is used.
            vCursor = pActivity.getContentResolver().query(pUri,
                    new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (vCursor != null && vCursor.moveToFirst()) {
                int vIndex = vCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (vIndex >= 0) {
                    return vCursor.getString(vIndex);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getRealPathFromURI " + pUri, e);
        } finally {
            if (vCursor != null) {
                // Closed on every path, including the early return inside try.
                vCursor.close();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ 注册、短信

    /** 发送一条短信（注册短信短于一条短信的长度，不拆分） */
    public static void sendMessage(Context pContext, String pAddress, String pText) {
        if (TextUtils.isEmpty(pAddress) || pText == null) {
            Log.w(TAG, "sendMessage: no address or text");
            return;
        }
        try {
            // No sent or delivery intents are passed, so the outcome of the send is not reported
            // back; only exceptions thrown at once are logged.
            SmsManager.getDefault().sendTextMessage(pAddress, null, pText, null, null);
            Log.d(TAG, "sendMessage to " + pAddress);
        } catch (Exception e) {
            Log.e(TAG, "sendMessage", e);
        }
    }

    /**
     * 手机注册信息校验。The checks run in order: phone, nickname, password, repeated password. The
     * result holds "isSuccess" (Boolean) and, on failure, "value": the message of the first check
     * that failed.
     */
    public static HashMap<String, Object> checkPhoneRegisterData(Context pContext, String pPhone,
            String pNickName, String pPwd, String pPwd2) {
        HashMap<String, Object> vResult = new HashMap<String, Object>();
        // 0 stands for no error; otherwise it holds the string resource of the first failed check.
        int vError = 0;
        if (TextUtils.isEmpty(pPhone)) {
            vError = R.string.phone_is_null;
        } else if (!CheckFormatUtil.isMobile(pPhone)) {
            vError = R.string.phone_format_error;
        } else if (TextUtils.isEmpty(pNickName)) {
            vError = R.string.nickname_is_null;
        } else if (!NICKNAME.matcher(pNickName).matches()) {
            vError = R.string.nickname_format_error;
        } else if (TextUtils.isEmpty(pPwd)) {
            vError = R.string.pwd_is_null;
        } else if (!CheckFormatUtil.isPassword(pPwd)) {
            vError = R.string.pwd_format_error;
        } else if (TextUtils.isEmpty(pPwd2)) {
            vError = R.string.pwd2_is_null;
        } else if (!pPwd.equals(pPwd2)) {
            vError = R.string.pwd_to_pwd2;
        }
        // Example: a valid phone and the nickname "a" stop at the nickname format check, giving
        // isSuccess false and the nickname_format_error text. If every check passes, the result is
        // true with "".
        vResult.put("isSuccess", vError == 0);
        vResult.put("value", vError == 0 ? "" : pContext.getString(vError));
        return vResult;
    }

    /**
     * 搜索关键字是否含有非法字符：返回 true 表示不合法
     */
    public static boolean strIsLegitimate(String pStr) {
        // Null or blank input is reported as not allowed (true).
        if (pStr == null || pStr.trim().length() == 0) {
            return true;
        }
        // Uses find, so one illegal character anywhere is enough: "game!" gives true, while "game
        // 2" gives false.
        return ILLEGAL_CHARS.matcher(pStr).find();
    }

    // ------------------------------------------------------------------ 登录、分享、帮助

    /**
     * 用保存的账号和密码在后台自动登录云账户（成功后 NetworkManager 设置 userYun）
     */
    public static void LoginYun(Context pContext) {
        keepContext(pContext);
        // The thread uses the application context, so no Activity is held while the request runs.
        final Context vContext = pContext.getApplicationContext() != null
                ? pContext.getApplicationContext() : pContext;
        PreferencesWrapper vPw = new PreferencesWrapper(vContext);
        final String vAccount = vPw.getStringValue(LoginActivity.KEY_LOGIN_EMAIL_OR_PHONE, "");
        final String vPassword = vPw.getStringValue(LoginActivity.KEY_LOGIN_PASSWORD, "");
        // The saved account and password must both be present. exitLogin empties the password, so
        // after logging out this method returns here.
        if (TextUtils.isEmpty(vAccount) || TextUtils.isEmpty(vPassword)) {
            Log.d(TAG, "LoginYun: no saved account");
            return;
        }
        if (!isNetworkStateConnected(vContext)) {
            Log.d(TAG, "LoginYun: no network");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> vResult = NetworkManager.setLoginHashMap(vContext,
                            vAccount, vPassword, "", "");
                    // Success needs reqsuccess to be Boolean.TRUE and userYun to be set by the
                    // time the call returns.
                    boolean vSuccess = vResult != null && Boolean.TRUE.equals(vResult.get("reqsuccess"))
                            && userYun != null;
                    Log.d(TAG, "LoginYun: " + (vSuccess ? "logged in" : "failed " + vResult));
                    if (vSuccess) {
                        vContext.sendBroadcast(new Intent(ACTION_INFORMATION_REFRESH));
                    }
                } catch (Exception e) {
                    // Failures are only logged, and nothing is retried.
                    Log.w(TAG, "LoginYun", e);
                }
            }
        }.start();
    }

    /**
     * 退出登录：清除云用户和保存的密码、云账户标识，通知资讯刷新，并关闭当前界面
     */
    public static void exitLogin(Activity pActivity) {
        userYun = null;
        PreferencesWrapper vPw = new PreferencesWrapper(pActivity);
        // The account key is kept; only the password and the cloud ids are cleared.
        vPw.setStringValueAndCommit(LoginActivity.KEY_LOGIN_PASSWORD, "");
        vPw.setStringValueAndCommit("yun_uid", "");
        vPw.setStringValueAndCommit("yun_phoneid", "");
        vPw.setStringValueAndCommit("yun_phonename", "");
        vPw.setStringValueAndCommit("yun_platformid", "");
        // The broadcast goes out before finish, while the Activity is still usable as a Context.
        pActivity.sendBroadcast(new Intent(ACTION_INFORMATION_REFRESH));
        Log.d(TAG, "exitLogin");
        pActivity.finish();
    }

    /**
     * 分享：弹出系统的分享方式选择。"share_qkn" shares the qkn text, anything else the store text.
     * Reporting the share to the server (NetworkManager.sharecallback) is left to the caller.
     */
    public static void share(Context pContext, String pType) {
        String vText = "share_qkn".equals(pType)
                ? pContext.getString(R.string.share_content_qkn)
                : pContext.getString(R.string.share_content);
        Intent vSend = new Intent(Intent.ACTION_SEND);
        vSend.setType("text/plain");
        vSend.putExtra(Intent.EXTRA_SUBJECT, pContext.getString(R.string.app_name));
        // The share link is appended after a space to whichever text was chosen.
        vSend.putExtra(Intent.EXTRA_TEXT, vText + " " + SHARE_URL);
        Intent vChooser = Intent.createChooser(vSend, pContext.getString(R.string.choose_share_way));
        // From a non-Activity Context the chooser must start in a new task.
        if (!(pContext instanceof Activity)) {
            vChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            pContext.startActivity(vChooser);
        } catch (Exception e) {
            Log.w(TAG, "share " + pType, e);
        }
    }

    /**
     * 帮助页面（ActiveCenterActivity 显示网页）
     */
    public static Intent gotoHelpActivity(Context pContext) {
        Intent vIntent = new Intent(pContext, ActiveCenterActivity.class);
        vIntent.putExtra("url", HELP_URL);
        vIntent.putExtra("title", HELP_TITLE);
        // Only builds the intent; the caller starts it.
        return vIntent;
    }

    // ------------------------------------------------------------------ 启动统计、升级

    /**
     * 启动统计：每次启动计数加一（保存在 CitiGame.ini），到了服务器指定的下次时间就在后台上报
     * （NetworkManager.getStartTime），并保存服务器返回的计数和下次上报时间。
     */
    public static void checkStartTime(Context pContext) {
        keepContext(pContext);
        final Context vContext = pContext.getApplicationContext() != null
                ? pContext.getApplicationContext() : pContext;
        final SharedPreferences vSp = vContext.getSharedPreferences(START_PREFS, Context.MODE_PRIVATE);
        // The count is raised and committed before the time check, so every start is counted even
        // when no report is due.
        final int vStartNum = vSp.getInt(KEY_START_NUM, 0) + 1;
        vSp.edit().putInt(KEY_START_NUM, vStartNum).commit();
        long vNextTime = vSp.getLong(KEY_START_NEXT_TIME, 0);
        // nexttime reads as 0 when nothing is saved, so the first start reports at once.
        if (System.currentTimeMillis() < vNextTime) {
            Log.d(TAG, "checkStartTime: next report at " + vNextTime);
            return;
        }
        if (!isNetworkStateConnected(vContext)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // vStartNum is the count including this start.
                    HashMap<String, Object> vResult = NetworkManager.getStartTime(vContext, vStartNum);
                    Log.d(TAG, "checkStartTime " + vStartNum + " -> " + vResult);
                    if (vResult == null) {
                        return;
                    }
                    SharedPreferences.Editor vEditor = vSp.edit();
                    // the server counts the starts and says in how many seconds to report again
                    if (vResult.get("startnum") != null) {
                        // A value that does not parse throws, and the catch below then skips the
                        // commit, so nothing from this answer is saved.
                        vEditor.putInt(KEY_START_NUM, Integer.parseInt(vResult.get("startnum").toString().trim()));
                    }
                    if (vResult.get("nexttime") != null) {
                        // Example: "86400" sets the next report 86,400,000 ms after the answer
                        // arrived.
                        vEditor.putLong(KEY_START_NEXT_TIME, System.currentTimeMillis()
                                + Long.parseLong(vResult.get("nexttime").toString().trim()) * 1000);
                    }
                    vEditor.commit();
                } catch (Exception e) {
                    Log.w(TAG, "checkStartTime", e);
                }
            }
        }.start();
    }

    /**
     * 检查商店自身的升级：启动 UpgradeService（它取升级信息、下载新版本并提示安装）。
     *
     * @param pContext 上下文
     * @param pIsAuto 是否为自动检查（传给服务的 extra "isAuto"）
     * @param pListener 保留参数，调用方都传 null，不使用
     * @param pIsShowUpdateDialog 是否显示升级窗口（extra "isShowUpdateDialog"）
     */
    public static void startCheckingUpdateService(Context pContext, boolean pIsAuto,
            Object pListener, boolean pIsShowUpdateDialog) {
        if (pContext == null) {
            return;
        }
        keepContext(pContext);
        // Without a network neither the service nor the prompt is started.
        if (!isNetworkStateConnected(pContext)) {
            Log.d(TAG, "startCheckingUpdateService: no network");
            return;
        }
        Intent vIntent = new Intent(pContext, UpgradeService.class);
        vIntent.putExtra("isAuto", pIsAuto);
        vIntent.putExtra("isShowUpdateDialog", pIsShowUpdateDialog);
        try {
            pContext.startService(vIntent);
            // Runs only if startService did not throw, because the exception skips this line.
            new AsyncBootPrompt(pContext, pIsShowUpdateDialog).execute();
        } catch (Exception e) {
            // e.g. IllegalStateException when started from the background on newer systems
            Log.w(TAG, "startCheckingUpdateService", e);
        }
    }
}
