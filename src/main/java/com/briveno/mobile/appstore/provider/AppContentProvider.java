/*
 * Wraps the app store's ContentResolver in a single shared instance that reads and writes rows of
 * the Apps, AppsProgress, Loves, SubCategory and Oauth tables behind the BrivenoAppStore content
 * URIs. Apps rows are addressed either by their integer _id (the "db id", with -1 returned when a
 * lookup finds nothing) or by the string pid column, and callers typically turn one key into the
 * other before updating. Most lookups follow the same steps: query, return a default when the
 * cursor is null or empty, otherwise read the first row and close the cursor. The save methods
 * query by a key first and insert only when no row matches, so the same app, sub-category or user
 * is stored once. Callers obtain the object through getInstance.
 */
package com.briveno.mobile.appstore.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Oauth;
import com.briveno.mobile.appstore.entity.SubCate;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.variable.BrivenoAppStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppContentProvider {
    private static final String TAG = "AppContentProvider";
    /**
     * Returned by getCurrAppVersion when the pid is empty, the cursor is null or no Apps row
     * matches.
     */
    private static final int INVALID_VERSION = -1;

    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static com.briveno.mobile.appstore.provider.AppContentProvider sInstance;

    /**
     * Targets for the id-based updates: updateFieldStatus and updateProgressStatus append the row
     * id to these URIs, and the pid-based updates use the Apps URI with a selection instead.
     */
    private static final Uri CROSSMOAPPSTORE_APPS_CONTENT_URI = BrivenoAppStore.Apps.CONTENT_URI;
    private static final Uri CROSSMOAPPSTORE_APPSPROGRESS_CONTENT_URI = BrivenoAppStore.AppsProgress.CONTENT_URI;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance. Only the
     * Context from the first call is stored; the ctx passed on later calls is ignored.
     */
    public static synchronized com.briveno.mobile.appstore.provider.AppContentProvider getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new com.briveno.mobile.appstore.provider.AppContentProvider(ctx);
        }
        return sInstance;
    }

    /**
     * The resolver is fetched once here and reused by every query, insert, update and delete
     * below.
     */
    private AppContentProvider(Context ctx) {
        mContext = ctx;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * The -1 check matches the "not found" value that getDbIdByPackageName and
     * getInstallingAppDbId return, so a failed lookup can be passed straight in and nothing is
     * written. Only package_name is changed.
     */
    public void updateInstallCompleteStatus(int id, String packageName) {
        if(id != -1) {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            updateFieldStatus(id, values);
        }
    }

    /**
     * The status, local path and downloaded byte count are written in one update, so the row never
     * holds a new status alongside an old path or size.
     */
    public void updateDownloadDestoryStatus(int id, int status, String path, long downloadedSize) {
        if(id != -1) {
            ContentValues values = new ContentValues();
            values.put("download_status", status);
            values.put("local_path", path);
            values.put("downloaded_size", downloadedSize);
            updateFieldStatus(id, values);
        }
    }

    /**应用下载状态
     * */
    public void updateDownloadStatus(int appDbId, int status) {
        // The -1 guard works as in updateInstallCompleteStatus: a failed id lookup causes no
        // write.
        if(appDbId != -1) {
            ContentValues values = new ContentValues();
            values.put("download_status", status);
            updateFieldStatus(appDbId, values);
        }
    }

    /**应用下载进度
     * */
    public void updateProgressValue(int appDbId, int progress) {
        // Writes progress_value into the Apps row, while updateListProgressValue writes the same
        // column into the AppsProgress table.
        if(appDbId != -1) {
            ContentValues values = new ContentValues();
            values.put("progress_value", progress);
            updateFieldStatus(appDbId, values);
        }
    }

    /**应用下载进度（通过_id）数据表：AppProgress
     * */
    public void updateListProgressValue(int appDbId, int progress) {
        // appDbId here is the _id of an AppsProgress row, such as the value returned by
        // crateAppsProgress, not the _id of an Apps row.
        if(appDbId != -1) {
            ContentValues values = new ContentValues();
            values.put("progress_value", progress);
            updateProgressStatus(appDbId, values);
        }
    }

    /**
     * Appends the id as a path segment, so id 7 gives the Apps content URI followed by "/7".
     * Selection and selection args are null, so which rows change depends on how the provider
     * handles that id segment.
     */
    private void updateFieldStatus(int id, ContentValues values) {
        Uri uri = Uri.withAppendedPath(CROSSMOAPPSTORE_APPS_CONTENT_URI, String.valueOf(id));
        mContentResolver.update(uri, values, null, null);
    }

    /**
     * Same id-in-path update as updateFieldStatus, but against the AppsProgress URI.
     */
    private void updateProgressStatus(int id, ContentValues values) {
        Uri uri = Uri.withAppendedPath(CROSSMOAPPSTORE_APPSPROGRESS_CONTENT_URI, String.valueOf(id));
        mContentResolver.update(uri, values, null, null);
    }

    public void updateInstalledCompleteStatus(int id) {
        if(id != -1) {
            ContentValues values = new ContentValues();
            // Writes the fixed download_status value 5 and leaves every other column unchanged.
            values.put("download_status", 5);
            updateFieldStatus(id, values);
        }
    }

    /**
     * The download id is stored as text; getAppDownloadId reads it back by pid.
     */
    public void updateAppDownloadId(int id, String downloadId) {
        if(id != -1) {
            ContentValues values = new ContentValues();
            values.put("app_download_id", downloadId);
            updateFieldStatus(id, values);
        }
    }

    /**
     * Resolves a package name to the Apps _id. A null or empty name skips the query, and a null
     * cursor or no matching row leaves the result at -1.
     */
    public int getDbIdByPackageName(String packageName) {
        int dbId = -1;
        if(!TextUtils.isEmpty(packageName)) {
            // The package name is bound through "?" rather than written into the SQL text, so
            // quotes in the name cannot alter the selection.
            String selection = "package_name" + "=?";
            String[] projection = new String[]{"_id"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{packageName}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {c.moveToFirst();
                    dbId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    c.close();
                }
            }
        }
        return dbId;
    }

    /**
     * Builds a full App from one Apps row. It returns null for a negative id, a null cursor or no
     * matching row; id 0 is still queried.
     */
    public App getStoredApp(int dbId) {
        App app = null;
        if(dbId >= 0) {
            // The id is written into the selection quoted, so dbId 12 gives the selection
            // _id='12'.
            String selection = "_id" + "='" + dbId + "'";
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, selection, null, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    app = new App();
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                    // from the cursor, so every column read here must exist in the Apps table.
                    app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
                    app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
                    app.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
                    app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
                    app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
                    app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
                    app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
                    app.setPackgeName(c.getString(c.getColumnIndexOrThrow("package_name")));
                    app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
                    // downloaded_size and file_size are read with getInt, so values are taken as
                    // 32-bit ints.
                    app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
                    app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
                    app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
                    app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                    c.close();
                }
            }
        }
        return app;
    }


    /**根据下载状态来查db:下载中的app
     * */
    public ArrayList<App> getDownLoadingAppAll(){
        // Returns Apps rows whose download_status is 1, 2, 3 or 4, or null when the cursor is null
        // or no row matches. Callers must check for null rather than for an empty list.
        ArrayList<App> mArrayList = new ArrayList<App>();
        String strSelection = "download_status"+" in (1, 2, 3, 4)";
        // Rows are sorted by status ascending, then by newest _id first. For example, rows (id 3,
        // status 2), (id 9, status 1) and (id 5, status 1) come back in the order 9, 5, 3.
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, strSelection , null, "download_status" + " asc" + ", " + "_id" + " desc");
        App mApp;
        if(c != null) {
            if(c.getCount() == 0) {
                c.close();
                return null;
            }else {
                c.moveToFirst();
                // Each index is visited with moveToPosition, so the list keeps the cursor's sort
                // order. Unlike the other readers, this one uses getColumnIndex, which returns -1
                // rather than throwing when a column is absent. It reads rate and mfrom but not
                // _id, slogan or downloaded_size.
                for (int i = 0; i < c.getCount(); i++) {
                    mApp = new App();
                    c.moveToPosition(i);
                    mApp.setDownloadedStatus(c.getInt(c.getColumnIndex("download_status")));
                    mApp.setPackgeName(c.getString(c.getColumnIndex("package_name")));
                    mApp.setPath(c.getString(c.getColumnIndex("local_path")));
                    mApp.setName(c.getString(c.getColumnIndex("name")));
                    mApp.setAppVersion(c.getString(c.getColumnIndex("app_version")));
                    mApp.setVersion(c.getInt(c.getColumnIndex("version")));
                    mApp.setLogoUrl(c.getString(c.getColumnIndex("logo_url")));
                    mApp.setPid(c.getString(c.getColumnIndex("pid")));
                    mApp.setFileName(c.getString(c.getColumnIndex("file_name")));
                    mApp.setSize(c.getInt(c.getColumnIndex("file_size")));
                    mApp.setPrice(c.getString(c.getColumnIndex("price")));
                    // The rate column, written in bulk by modiProessValue, fills the App's
                    // progress.
                    mApp.setProgress(c.getInt(c.getColumnIndex("rate")));
                    mApp.setmFrom(c.getString(c.getColumnIndex("mfrom")));
                    mArrayList.add(mApp);
                }
                if(c != null) c.close();
                return mArrayList;
            }
        }
        return null;
    }

    /**按pid批量更新rate字段
     * */
    public void modiProessValue(HashMap<String, Integer> pValue){
        // A null map returns at once. The keys are copied into an array so each pid can be indexed
        // alongside its value.
        if(pValue==null)return;
        String[] kSet = (String[])(pValue.keySet()).toArray(new String[0]);
        // The loop bound pValue.size() equals kSet.length only while the map is not changed during
        // the loop.
        for(int i=0; i<pValue.size();++i){
            ContentValues values = new ContentValues();
            values.put("rate", pValue.get(kSet[i]));
            // Each update matches every Apps row with that pid and sets its rate to the mapped
            // value. For example, {"a":40,"b":75} leads to two updates, one per pid.
            mContentResolver.update(CROSSMOAPPSTORE_APPS_CONTENT_URI,values,"pid"+"=?",new String[]{kSet[i]});
        }
    }

    /**
     * Performs the same id-in-path update as updateFieldStatus, written out inline, and changes
     * only file_size.
     */
    public void updateAppSize(int appDbId, int appSize) {
        if(appDbId != -1) {
            ContentValues values = new ContentValues();
            values.put("file_size", appSize);
            Uri uri = Uri.withAppendedPath(CROSSMOAPPSTORE_APPS_CONTENT_URI, String.valueOf(appDbId));
            mContentResolver.update(uri, values, null, null);
        }
    }

    /**
     * Looks up download_status by pid. It returns -1 for an empty pid or no row, and 3 when the
     * query returns a null cursor.
     */
    public int getDownloadStatus(String appid) {
        int downloadStatus = -1;
        String[] projection;
        if(!TextUtils.isEmpty(appid)) {
            String selection = "pid" + "=?";
            projection = new String[]{"download_status"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appid}, null);
            if(c == null) {
                return 3;
            }else if(c.getCount() == 0) {
                c.close();
            }else {
                c.moveToFirst();
                downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
                c.close();
            }
        }
        return downloadStatus;
    }

    /**
     * Reads progress_value from AppsProgress by its pid column. That column holds the decimal
     * string of an int, as written by crateAppsProgress, so callers pass for example "12". The
     * result defaults to 0.
     */
    public int getProgressValue(String appid) {
        int progress = 0;
        String[] projection;
        if(!TextUtils.isEmpty(appid)) {
            String selection = "pid" + "=?";
            projection = new String[]{"progress_value"};
            Cursor c = mContentResolver.query(BrivenoAppStore.AppsProgress.CONTENT_URI, projection, selection, new String[]{appid}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    progress = c.getInt(c.getColumnIndexOrThrow("progress_value"));
                    c.close();
                }
            }
        }
        return progress;
    }

    /**
     * Looks up download_status by _id and defaults to 3. Id 0 skips the query, but negative ids
     * are still queried. The selection is built inline, so dbId 4 gives _id=4.
     */
    public int getDownloadStatus(int dbId) {
        int downloadStatus = 3;
        String[] projection;
        if(dbId != 0) {
            String selection = "_id" + "=" + dbId;
            projection = new String[]{"download_status"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
                    c.close();
                }
            }
        }
        return downloadStatus;
    }

    /**
     * Reads the integer version column by pid and returns INVALID_VERSION when nothing is found.
     */
    public int getCurrAppVersion(String appid) {
        int appVersion = INVALID_VERSION;
        String[] projection;
        if(!TextUtils.isEmpty(appid)) {
            String selection = "pid" + "=?";
            projection = new String[]{"version"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appid}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    appVersion = c.getInt(c.getColumnIndexOrThrow("version"));
                    c.close();
                }
            }
        }
        return appVersion;
    }
    
    /**
     * Maps an Apps _id back to its pid, the reverse of getInstallingAppDbId. It returns null for a
     * negative id or no row.
     */
    public String getInstallingAppPid(int appDbId) {
        String appid = null;
        if(appDbId >= 0) {
            String selection = "_id" + "=" + appDbId;
            String[] projection = new String[]{"pid"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    appid = c.getString(c.getColumnIndexOrThrow("pid"));
                    c.close();
                }
            }
        }
        return appid;
    }

    /**
     * Maps a pid to its Apps _id, returning -1 for an empty pid, a null cursor or no row.
     * getInstallingAppDBid below performs the same query.
     */
    public int getInstallingAppDbId(String appid) {
        int appdbid = -1;
        if(!TextUtils.isEmpty(appid)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"_id"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appid}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    appdbid = c.getInt(c.getColumnIndexOrThrow("_id"));
                    c.close();
                }
            }
        }
        return appdbid;
    }

    /**
     * Returns the stored app_download_id text for a pid, or null when the pid is empty or no row
     * exists.
     */
    public String getAppDownloadId(String appid) {
        String downloadId = null;
        if(!TextUtils.isEmpty(appid)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"app_download_id"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appid}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    downloadId = c.getString(c.getColumnIndexOrThrow("app_download_id"));
                    c.close();
                }
            }
        }
        return downloadId;
    }

    /**
     * Takes the same steps as getInstallingAppDbId: pid to _id, with -1 when nothing matches.
     */
    public int getInstallingAppDBid(String appId) {
        int appdbid = -1;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"_id"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appId}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    appdbid = c.getInt(c.getColumnIndexOrThrow("_id"));
                    c.close();
                }
            }
        }
        return appdbid;
    }

    /**
     * True when at least one Apps row has the pid. The query projects only _id, and no column
     * value is read; the row count decides.
     */
    public boolean isAppStored(String appId) {
        boolean isStored = false;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"_id"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appId}, null);
            if(c == null) {
                return isStored;
            }else if(c.getCount() == 0) {
                c.close();
            }else {
                isStored = true;
                c.close();
            }
        }
        return isStored;
    }

    /**
     * Returns package_name by pid, or null. A stored null package name is also returned as null.
     */
    public String getInstallingAppPackageName(String appId) {
        String packageName = null;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"package_name"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appId}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
                    c.close();
                }
            }
        }
        return packageName;
    }

    /**
     * Performs the _id-keyed form of the package name lookup. Negative ids skip the query and
     * return null.
     */
    public String getInstallingAppPackageName(int appDbId) {
        String packageName = null;
        if(appDbId >= 0) {
            String selection = "_id" + "=" + appDbId;
            String[] projection = new String[]{"package_name"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
                    c.close();
                }
            }
        }
        return packageName;
    }

    /**
     * Returns local_path by Apps _id, or null when the id is negative or no row matches.
     */
    public String getInstallingAppLocalPath(int appDbId) {
        String localPath = null;
        if(appDbId >= 0) {
            String selection = "_id" + "=" + appDbId;
            String[] projection = new String[]{"local_path"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
                    c.close();
                }
            }
        }
        return localPath;
    }

    /**
     * Returns local_path by pid, or null when the pid is empty or no row matches.
     */
    public String getInstallingAppLocalPath(String appId) {
        String localPath = null;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"local_path"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appId}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
                    c.close();
                }
            }
        }
        return localPath;
    }

    /**
     * Returns file_size by pid, or 0 when the pid is empty or no row is found.
     */
    public int getInstallingAppFileSize(String appId) {
        int fileSize = 0;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            String[] projection = new String[]{"file_size"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, selection, new String[]{appId}, null);
            if(c != null) {
                if(c.getCount() == 0) {
                    c.close();
                }else {
                    c.moveToFirst();
                    fileSize = c.getInt(c.getColumnIndexOrThrow("file_size"));
                    c.close();
                }
            }
        }
        return fileSize;
    }
    
    /**
     * Returns true only when exactly one row was deleted. A count of 0 gives false, and a count
     * above 1 also gives false even though those rows are already gone.
     */
    public boolean deleteApp(int appDbId) {
        boolean isSuccess = false;
        if(appDbId >= 0) {
            String selection = "_id" + "=" + appDbId;
            int row = mContentResolver.delete(BrivenoAppStore.Apps.CONTENT_URI, selection, null);
            if(row != 1)return isSuccess;
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Takes the same steps as the id form, but matches on pid through a bound argument.
     */
    public boolean deleteApp(String appId) {
        boolean isSuccess = false;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            int row = mContentResolver.delete(BrivenoAppStore.Apps.CONTENT_URI, selection, new String[]{appId});
            if(row != 1)return isSuccess;
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Returns the open cursor itself with pid, package_name, download_status and local_path for
     * every Apps row. The caller owns it and must close it. It returns null when the query returns
     * nothing or no rows.
     */
    public Cursor getStoredPackageInfo() {
        Cursor cursor = null;
        String[] projection = new String[]{"pid", "package_name", "download_status", "local_path"};
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, null, null, null);
        if(c != null) {
            if(c.getCount() == 0) {
                c.close();
            }else {
                cursor = c;
            }
        }
        return cursor;
    }

	/**
	 * Loads full App objects for a list of pids with one OR query. It returns null for a null or
	 * empty list, a null cursor or no matches. Pids with no row are simply absent, and rows come
	 * back in the provider's order, not the input order.
	 */
	public ArrayList<App> getWholeAppByPid(List<String> appIds) {
        if(appIds == null || appIds.size() == 0)return null;
        ArrayList<App> downloadAppList = new ArrayList<App>();
        String selection = "";
		for(String currPid : appIds) {
            // currPid is not used inside the loop; the loop only adds one "pid=? OR " per list
            // element so that the placeholder count equals appIds.size().
            selection += "pid" + "=? OR ";
        }
        // Cuts at the last "OR", so ["a","b"] turns "pid=? OR pid=? OR " into "pid=? OR pid=? ".
        // The trailing space is harmless in SQL.
        selection = selection.substring(0, selection.lastIndexOf("OR"));
        // The bind arguments come from the same list, in the same order as the placeholders.
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, selection, appIds.toArray(new String[0]), null);
        if(c != null) {
            if(c.getCount() == 0) {
                c.close();
                return null;
            }else {
                c.moveToFirst();
                do {
                    App app = new App();
                    app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
                    app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
                    app.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
                    app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
                    app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
                    app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
                    app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
                    app.setPackgeName(c.getString(c.getColumnIndexOrThrow("package_name")));
                    app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
                    app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
                    app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
                    app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
                    app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                    downloadAppList.add(app);
                }while(c.moveToNext());
                c.close();
            }
        }else return null;
        return downloadAppList;
    }

    /**
     * Performs the _id form of getWholeAppByPid, with the ids written into the SQL text: [3, 8]
     * gives "_id=3 OR _id=8 " after the trailing OR is cut. The null and empty-result cases match
     * the pid version.
     */
    public ArrayList<App> getWholeAppByDbId(List<Integer> appDbIds) {
        if(appDbIds == null || appDbIds.size() == 0)return null;
        ArrayList<App> downloadAppList = new ArrayList<App>();
        String selection = "";
        for(Integer currDbPid : appDbIds) {
            selection += "_id" + "=" + currDbPid + " OR ";
        }
        selection = selection.substring(0, selection.lastIndexOf("OR"));
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, selection, null, null);
        if(c != null) {
            if(c.getCount() == 0) {
                c.close();
                return null;
            }else {
                c.moveToFirst();
                do {
                    App app = new App();
                    app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
                    app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
                    app.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
                    app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
                    app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
                    app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
                    app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
                    app.setPackgeName(c.getString(c.getColumnIndexOrThrow("package_name")));
                    app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
                    app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
                    app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
                    app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
                    app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
                    downloadAppList.add(app);
                }while(c.moveToNext());
                c.close();
            }
        }else return null;
        return downloadAppList;
    }

    /**
     * Like getStoredPackageInfo, but projects only pid, download_status and local_path. The
     * returned cursor stays open and must be closed by the caller.
     */
    public Cursor getCurrentStoredApp() {
        Cursor cursor = null;
        String[] projection = new String[]{"pid", "download_status", "local_path"};
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, null, null, null);
        if(c != null) {
            if(c.getCount() == 0) {
                c.close();
            }else cursor = c;
        }
        return cursor;
    }

    /**
     * A dbPid of -1 marks an app that has not been saved yet. Such an app is stored through
     * saveOneApp only when its file name is non-empty, and otherwise -1 is returned. Any other
     * dbPid is returned as is, without querying the database. app must not be null.
     */
    public int createNewDownloadApp(App app) {
        int dbId = -1;
        //如果缓存中已经有该对象，则直接获取db database主标识
        if(app.getDbPid() == -1) {
            if(app.getFileName() != null && !(app.getFileName().equals(""))) {
                dbId = saveOneApp(app);
            }
        }else dbId = app.getDbPid();
        return dbId;
    }

    /**将app信息存储到喜爱应用表中,未存储icon。
     * */
    public int saveLoveApp(App pApp){
        // Any Loves row with the same pid stops a second insert; the existing row's _id is
        // returned instead.
        ContentValues values = new ContentValues();
        int appId = -1;
        if (pApp.getPid() != null) {

            String strSelection = "pid" + "=?" ;
            Cursor c = mContentResolver.query(BrivenoAppStore.Loves.CONTENT_URI, null, strSelection, new String[]{pApp.getPid()}, null);
            if(c != null)
            {
                if(c.getCount() == 0) {
                    //信息入库
                    values = createAppsContentValuesByApp(pApp);
                    Uri uri = mContentResolver.insert(BrivenoAppStore.Loves.CONTENT_URI, values);
                    // The new row's id is parsed from the last segment of the URI that insert
                    // returns. A null URI would throw NullPointerException, and a non-numeric
                    // segment would throw NumberFormatException.
                    appId = Integer.parseInt(uri.getLastPathSegment());
                    values.clear();
                }else {
                    c.moveToFirst();
                    appId = c.getInt(c.getColumnIndexOrThrow("_id"));
                }
                c.close();
            }
        }
        return appId;
    }

    /**
     * Removes a favourite by pid and returns true only when exactly one Loves row was deleted.
     */
    public boolean deleteLoveApp(String appId) {
        boolean isSuccess = false;
        if(!TextUtils.isEmpty(appId)) {
            String selection = "pid" + "=?";
            int row = mContentResolver.delete(BrivenoAppStore.Loves.CONTENT_URI, selection, new String[]{appId});
            if(row != 1)return isSuccess;
            isSuccess = true;
        }
        return isSuccess;
    }

    /**获取喜爱应用信息
     */
    public ArrayList<App> getLoveApp(){
        // Lists all Loves rows as App objects, or returns null when the cursor is null or empty.
        // The download status does not come from the Loves row: it is looked up in the Apps table,
        // which costs one extra query per favourite.
        ArrayList<App> loveAppList = new ArrayList<App>();
        Cursor c = mContentResolver.query(BrivenoAppStore.Loves.CONTENT_URI, null, null, null, null);
        if(c != null){
            if(c.getCount() == 0) {
                c.close();
                return null;
            }else {
                c.moveToFirst();
                do {
                    App app = new App();
                    app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
                    String vPid = c.getString(c.getColumnIndexOrThrow("pid"));
                    app.setPid(vPid);
                    app.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
                    app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
                    app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
                    app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
                    app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
                    app.setPackgeName(c.getString(c.getColumnIndexOrThrow("package_name")));
                    // getAppDownloadStatus returns 0 when the pid has no Apps row, so favourites
                    // that were never downloaded get status 0.
                    int vDownloadStatus = getAppDownloadStatus(vPid);
                    app.setDownloadedStatus(vDownloadStatus);
                    app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
                    app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
                    app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
                    app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));

                    loveAppList.add(app);

                }while(c.moveToNext());

                c.close();
            }
        }else return null;
        return loveAppList;
    }

    /**获取应用是否已下载状态
     * */
    public int getAppDownloadStatus(String pPid)
    {
        // The default here is 0. getDownloadStatus(String) uses -1 for a missing row and 3 for a
        // null cursor, so callers switching between them see different "unknown" values.
        int downloadStatus = 0;
        if (pPid != null)
        {
            String strSelection = "pid"+"=?";
            String[] projection = new String[]{"download_status"};
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, projection, strSelection, new String[]{pPid}, null);
            if(c == null)
            {
                return downloadStatus;
            }
            else if(c.getCount() == 0)
            {
                c.close();
            }
            else
            {
                c.moveToFirst();
                downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
                c.close();
            }
        }

        return downloadStatus;
    }

    /**是否包含应用信息
     * */
    public int isIncludeApp(String pPid) {
        // Returns 1 when the Loves table has a row for the pid and 0 otherwise, including for a
        // null pid or a null cursor. The value is a flag, not a row id.
        int appdbid = 0;
        if(pPid == null) {
            return appdbid;
        }else {
            String selection = "pid" + "=?";
            Cursor c = mContentResolver.query(BrivenoAppStore.Loves.CONTENT_URI, null, selection, new String[]{pPid}, null);
            if(c == null) {
                return appdbid;
            }else if(c.getCount() == 0) {
                c.close();
            }else {
                appdbid = 1;
                c.close();
            }
        }
        return appdbid;
    }

    /**保存单个App
     * */
    public int saveOneApp(App pApp){
        // Inserts an App into the Apps table unless a row with the same pid exists, then returns
        // that row's _id or the new one. A null pid or a null cursor gives -1.
        // createNewDownloadApp reaches the table through this method.
        ContentValues values = new ContentValues();
        int appId = -1;
        if (pApp.getPid() != null) {

            String strSelection =  "pid" + "=?";
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, strSelection, new String[]{pApp.getPid()}, null);
            if(c != null)
            {
                if(c.getCount() == 0)
                {
                    //信息入库
                    values = createAppsContentValuesByApp(pApp);
                    Uri uri = mContentResolver.insert(BrivenoAppStore.Apps.CONTENT_URI, values);
                    appId = Integer.parseInt(uri.getLastPathSegment());
                    values.clear();
                }
                else {
                    c.moveToFirst();
                    appId = c.getInt(c.getColumnIndexOrThrow("_id"));

                }
                c.close();
            }
        }

        return appId;
    }

    /**更新单个应用 */
    public void updateAppStatus(String pAppId,int pState){

        // Sets download_status on every Apps row whose pid matches; no id lookup is needed.
        ContentValues vCv = new ContentValues();
        vCv.put("download_status", pState);
        mContentResolver.update(CROSSMOAPPSTORE_APPS_CONTENT_URI,vCv,"pid"+"=?",new String[]{pAppId});
    }

    /**更新packageName */
    public void updateAppPackageName(String pAppId,String pPackageName){

        // Sets package_name on every Apps row whose pid matches pAppId.
        ContentValues vCv = new ContentValues();
        vCv.put("package_name", pPackageName);
        mContentResolver.update(CROSSMOAPPSTORE_APPS_CONTENT_URI,vCv,"pid"+"=?",new String[]{pAppId});
    }
    
    /**修改曾经下载过应用来源字段 */
    public int updateAppFrom(App pApp,String pFrom){
        // The query result is used only to check for a non-null cursor. The update then runs even
        // when no row has the pid, in which case it matches nothing. appId is never assigned, so
        // the method returns -1 on every path.
        ContentValues values = new ContentValues();
        int appId = -1;
        if (pApp.getPid() != null) {
            String strSelection = "pid" + "=?" ;
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, strSelection, new String[]{pApp.getPid()}, null);
            if(c != null)
            {
                    values.put("mfrom", pFrom);
                    mContentResolver.update(CROSSMOAPPSTORE_APPS_CONTENT_URI, values, "pid" + "=?", new String[]{pApp.getPid()});
                    values.clear();
                c.close();
                Log.d(TAG,"存储：pAppId= " + pApp.getPid()+",pFrom = "+pFrom);
            }
        }
        return appId;
    }
    
    public String getAppFrom(String pAppId){
    	// Returns "" for an empty pid, a null cursor or no row. A row whose mfrom column is null
    	// returns null instead.
    	String from = "";
    	if (TextUtils.isEmpty(pAppId)) {
            return from;
        }
        String selection = "pid" + "=?" ;
        Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, selection, new String[]{pAppId}, null);
        if(c == null)
        {
            return from;
        }else if(c.getCount() == 0) {
            c.close();
        }else {
            c.moveToFirst();
            from = c.getString(c.getColumnIndexOrThrow("mfrom"));
            c.close();

            Log.d(TAG,"查询：pAppId= " + pAppId+",from = "+from);
        }
    	return from;
    }

    /**将app下载progress存储到数据库中
      */
    public int crateAppsProgress(int appid){

        // Keys AppsProgress by the decimal text of the int, so appid 12 gives the selection
        // pid='12'. It returns the AppsProgress _id, either existing or newly inserted.
        ContentValues values = new ContentValues();
        int appId = -1;
            String strSelection =  "pid" + "='"+ appid+"'" ;
            Cursor c = mContentResolver.query(BrivenoAppStore.AppsProgress.CONTENT_URI, null, strSelection, null, null);
            if(c != null)
            {
                if(c.getCount() == 0)
                {
                    //信息入库
                    values = createAppsContentValuesByProgress(appid);
                    Uri uri = mContentResolver.insert(BrivenoAppStore.AppsProgress.CONTENT_URI, values);
                    appId = Integer.parseInt(uri.getLastPathSegment());
                    values.clear();

                }
                else {
                    c.moveToFirst();
                    appId = c.getInt(c.getColumnIndexOrThrow("_id"));

                }
                // c cannot be null at this point because of the enclosing check; the cursor is
                // closed in both the insert and existing-row branches.
                if(c != null) c.close();
            }
        return appId;
    }

    private ContentValues createAppsContentValuesByApp(App pApp) {

        // Copies fifteen App fields into Apps column names. saveLoveApp, saveOneApp and AddLoveApp
        // all use it, so Loves and Apps rows receive the same columns. The rate column is not set
        // here.
        Log.d(TAG, "saveOneApp--create:: appid="+pApp.getPid()+", from="+pApp.getmFrom());
        ContentValues values = new ContentValues();
        values.put("pid", pApp.getPid());
        values.put("name", pApp.getName());
        values.put("file_name", pApp.getFileName());
        values.put("logo_url", pApp.getLogoUrl());
        values.put("price", pApp.getPrice());
        values.put("slogan", pApp.getSlogan());
        values.put("download_status", pApp.getDownloadedStatus());
        values.put("downloaded_size", pApp.getDownloadedSize());
        values.put("file_size", pApp.getSize());
        values.put("app_version", pApp.getAppVersion());
        values.put("version", pApp.getVersion());
        values.put("app_download_id", pApp.getmDownloadId());
        values.put("local_path", pApp.getPath());
        values.put("package_name", pApp.getPackgeName());

        values.put("mfrom", pApp.getmFrom());
        return values;
    }

    private ContentValues createAppsContentValuesByProgress(int appdbid) {

        ContentValues values = new ContentValues();

        // A new progress row starts at 0. The id is stored as a string to match the pid text that
        // crateAppsProgress and getProgressValue query with.
        values.put("progress_value", 0);
        values.put("pid", String.valueOf(appdbid));

        return values;
    }


    /**
     * Returns the sub-categories saved under a load name, reading only scid, icon_url and
     * icon_path. It returns null for an empty loadType, a null cursor or no rows, never an empty
     * list.
     */
    public ArrayList<SubCate> getDesiredSubCate(String loadType){
        ArrayList<SubCate> subCates = null;
        if(!TextUtils.isEmpty(loadType)) {
            subCates = new ArrayList<SubCate>();
            String selection = "load_name" + "=?";
            String[] projection = new String[]{"scid", "icon_url", "icon_path"};
            Cursor c = mContentResolver.query(BrivenoAppStore.SubCategory.CONTENT_URI, projection, selection, new String[]{loadType}, null);
            if(c == null) {
                return null;
            }else if(c.getCount() == 0) {
                c.close();
                return null;
            }else {
                c.moveToFirst();
                do {
                    SubCate sc = new SubCate();
                    sc.setCateInternal(c.getString(c.getColumnIndexOrThrow("scid")));
                    sc.setCateIconUrl(c.getString(c.getColumnIndexOrThrow("icon_url")));
                    sc.setCateIconFilePath(c.getString(c.getColumnIndexOrThrow("icon_path")));
                    subCates.add(sc);
                }while(c.moveToNext());
                c.close();
            }
        }
        return subCates;
    }

    /**
     * Duplicates are detected by scid alone. If the scid is already stored under a different
     * load_name, the existing _id is returned and its load_name is left as it was. An empty scid
     * gives -1, and sc must not be null.
     */
    public int createNewSubCate(SubCate sc, String loadType){
        ContentValues values = new ContentValues();
        int subCateDbId = -1;
            String sCid = sc.getCateInternal();
            if (!TextUtils.isEmpty(sCid)) {
                String selection = "scid" + "=?";
                Cursor c = mContentResolver.query(BrivenoAppStore.SubCategory.CONTENT_URI, null, selection, new String[]{sCid}, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        //信息入库
                        values = createSubCateContentValues(sc, loadType);
                        Uri uri = mContentResolver.insert(BrivenoAppStore.SubCategory.CONTENT_URI, values);
                        subCateDbId = Integer.parseInt(uri.getLastPathSegment());
                        values.clear();
                    } else {
                        c.moveToFirst();
                        subCateDbId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    }
                    c.close();
                }
            }
        return subCateDbId;
    }

    /**
     * load_name is the key that getDesiredSubCate filters on.
     */
    private ContentValues createSubCateContentValues(SubCate sc, String loadType) {
        ContentValues values = new ContentValues();
        values.put("scid", sc.getCateInternal());
        values.put("icon_url", sc.getCateIconUrl());
        values.put("icon_path", sc.getCateIconFilePath());
        values.put("load_name", loadType);
        return values;
    }
    
    /**将app信息存储到数据库中,未存储icon。
     * */
    public int AddLoveApp(App pApp){
        // Takes the same steps as saveOneApp: it checks and inserts into the Apps table, not
        // Loves, and returns the existing or new Apps _id.
        ContentValues values = new ContentValues();
        int appId = -1;
        if (pApp.getPid() != null) {

            String strSelection =  "pid" + "=?" ;
            Cursor c = mContentResolver.query(BrivenoAppStore.Apps.CONTENT_URI, null, strSelection, new String[]{pApp.getPid()}, null);
            if(c != null)
            {
                if(c.getCount() == 0)
                {
                    //信息入库
                    values = createAppsContentValuesByApp(pApp);
                    Uri uri = mContentResolver.insert(BrivenoAppStore.Apps.CONTENT_URI, values);
                    appId = Integer.parseInt(uri.getLastPathSegment());
                    values.clear();
                }
                else {
                    c.moveToFirst();
                    appId = c.getInt(c.getColumnIndexOrThrow("_id"));
                }
                c.close();
            }
        }

        return appId;
    }
    
    /**将用户信息存储到数据库中
     * */
    public String addUserOauth(){
        // Insert-or-update of the Oauth row keyed by userid, with every value read from Users. It
        // returns "-1" when Users has no userid or the query returns a null cursor.
        ContentValues values = new ContentValues();
        String userId = "-1";

        if (Users.getUserid(mContext) != null) {
            String selection =  "userid" + "=?";
            Cursor c = mContentResolver.query(BrivenoAppStore.Oauth.CONTENT_URI, null, selection, new String[]{Users.getUserid(mContext)}, null);
            // The ContentValues are filled before the row count is checked, because the same set
            // is used by both the insert and the update branch.
            if(c != null)
            {
                   //信息入库
                   values.put("access_token", Users.getAccess_token(mContext));
                   values.put("expries_in", Users.getExpires_in(mContext));
                   values.put("refresh_token", Users.getRefresh_token(mContext));
                   values.put("scope", Users.getScope(mContext));
                   values.put("token_type", Users.getToken_type(mContext));
                   values.put("userid", Users.getUserid(mContext));

                   values.put("nickname", Users.getNickname(mContext));
                   values.put("score", Users.getScore(mContext));

                   values.put("mQQType", Users.getQQType(mContext));
                   values.put("mQQToken", Users.getQQToken(mContext));
                   values.put("mQQOpenId", Users.getQQOpenId(mContext));

                   values.put("mSinaType", Users.getSinaType(mContext));
                   values.put("mSinaToken", Users.getSinaToken(mContext));
                   values.put("mSinaOpenId", Users.getSinaOpenId(mContext));

                   if(c.getCount() == 0) {
                   Uri uri = mContentResolver.insert(BrivenoAppStore.Oauth.CONTENT_URI, values);
                   // Takes path segment 1 of the inserted URI. For a path of the form <table>/4,
                   // the segments are [<table>, "4"], so "4" is returned.
                   userId = uri.getPathSegments().get(1);
                   Log.d(TAG, "c.getCount()==0--->userId="+userId);
                   }else {
                       // For an existing user, all token and profile columns are overwritten, and
                       // the first matching row's _id is returned as a string.
                       mContentResolver.update(BrivenoAppStore.Oauth.CONTENT_URI, values, selection, new String[]{Users.getUserid(mContext)});
                       c.moveToFirst();
                       userId = c.getString(c.getColumnIndexOrThrow("_id"));
                   }

                   values.clear();

                c.close();
                Log.d(TAG, "最终userId="+userId);
            }
        }

        return userId;
    }
    
    /**获取用户信息
     */
    public Oauth getUserOauth(){
    	// Reads the first Oauth row with no selection, so when several users are stored only the
    	// first in provider order is returned. It returns null when the cursor is null or has no
    	// rows.
    	Oauth oauth = new Oauth();
        Cursor c = mContentResolver.query(BrivenoAppStore.Oauth.CONTENT_URI, null, null, null, null);
        if(c != null){
           // moveToFirst returns false on an empty cursor, which leads to the
           // close-and-return-null branch.
           if(c.moveToFirst()) {

                   oauth.setAccess_token(c.getString(c.getColumnIndexOrThrow("access_token")));
                   oauth.setExpires_in(c.getString(c.getColumnIndexOrThrow("expries_in")));
                   oauth.setRefresh_token(c.getString(c.getColumnIndexOrThrow("refresh_token")));
                   oauth.setScope(c.getString(c.getColumnIndexOrThrow("scope")));
                   oauth.setToken_type(c.getString(c.getColumnIndexOrThrow("token_type")));
                   oauth.setUserid(c.getString(c.getColumnIndexOrThrow("userid")));

                   oauth.setScore(c.getString(c.getColumnIndexOrThrow("score")));
                   oauth.setNickname(c.getString(c.getColumnIndexOrThrow("nickname")));

                   oauth.setmQQType(c.getString(c.getColumnIndexOrThrow("mQQType")));
                   oauth.setmQQToken(c.getString(c.getColumnIndexOrThrow("mQQToken")));
                   oauth.setmQQOpenId(c.getString(c.getColumnIndexOrThrow("mQQOpenId")));

                   oauth.setmSinaType(c.getString(c.getColumnIndexOrThrow("mSinaType")));
                   oauth.setmSinaToken(c.getString(c.getColumnIndexOrThrow("mSinaToken")));
                   oauth.setmSinaOpenId(c.getString(c.getColumnIndexOrThrow("mSinaOpenId")));

                   c.close();

           }else{
               c.close();
               return null;
           }
        }else return null;

        return oauth;
    }

    /**删除用户信息数据库的userid
     * */
    public boolean deletUserOauth(String userid){
        // Deletes by userid and returns true only when exactly one row was removed. A null userid
        // skips the delete and returns false.
        boolean isSuccess = false;
        if(userid != null) {
            String selection = "userid" + "=?";
            int row = mContentResolver.delete(BrivenoAppStore.Oauth.CONTENT_URI, selection, new String[]{userid});
            if(row != 1)return isSuccess;
            isSuccess = true;
        }
        return isSuccess;
    }
}
