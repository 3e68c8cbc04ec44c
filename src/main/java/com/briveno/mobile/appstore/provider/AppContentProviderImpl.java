/*
 * Exposes a local SQLite database through an Android ContentProvider under the authority
 * crossmoappstore, with five tables: apps, subcate, appsprogress, loves and oauth. Each request
 * URI is matched to a table, either as a whole collection or as a single row whose numeric _id is
 * the last path segment. The inner DatabaseHelper creates the schema lazily on first database
 * access and rebuilds it when the schema version changes. Every successful insert, update and
 * delete sends a change notification through the shared ContentResolver, and query cursors
 * register for those notifications, so observers reload after writes.
 */
package com.briveno.mobile.appstore.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.mobile.appstore.variable.BrivenoAppStore;

import java.util.HashMap;

/**
 * Each table is reached two ways: the bare table path acts on the whole collection with the
 * caller's selection, and the table path plus a numeric segment narrows the operation to that one
 * _id.
 */
public class AppContentProviderImpl extends ContentProvider {
    private static final String TAG = "AppContentProviderImpl";

    /**
     * Created in onCreate, and only opens the database file on the first getReadableDatabase or
     * getWritableDatabase call, so the provider starts without touching disk.
     */
    private DatabaseHelper mOpen;
    /**
     * Shared by every instance and filled once in the static initializer; any URI not registered
     * there matches NO_MATCH and is rejected by each operation.
     */
    private static final UriMatcher mUriMatcher;

    /**
     * Cached in onCreate, so the operations below may only run after onCreate has returned.
     */
    private ContentResolver mResolver;

    /**
     * Codes come in pairs: each odd value is a table collection and the next even value is one row
     * of that same table.
     */
    private static final int APPS = 1;
    private static final int APP_ID = 2;
    private static final int SUBCATE = 3;
    private static final int SUBCATE_ID = 4;
    private static final int APPSPROGRESS = 5;
    private static final int APPSPROGRESS_ID = 6;
    private static final int LOVES = 7;
    private static final int LOVE_ID = 8;
    private static final int OAUTH = 9;
    private static final int OAUTH_ID = 10;

    private static final String DATABASE_NAME = "crossmoappstore.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file; raising
     * it makes onUpgrade run on the next open, and onUpgrade drops and recreates every table.
     */
    private static final int DATABASE_VERSION = 18;
   
    /**
     * These names are both the SQL table names and, except for oauth, the literal path segments
     * registered in the matcher; USER_OAUTH is used directly as a path.
     */
    private static final String APPS_TABLE_NAME = "apps";
    private static final String SUBCATE_TABLE_NAME = "subcate";
    private static final String APPSPROGRESS_TABLE_NAME = "appsprogress";
    private static final String LOVE_TABLE_NAME = "loves";
    private static final String USER_OAUTH = "oauth";

    /**
     * Projection maps for SQLiteQueryBuilder, one per table; they define which column names a
     * query may request, and a null projection selects every column listed in the map.
     */
    private static HashMap<String, String> sAppsProjMap;
    private static HashMap<String, String> sSubCateProjMap;
    private static HashMap<String, String> sAppsProgressProjMap;
    private static HashMap<String, String> sLovesProjMap;
    private static HashMap<String, String> sOauthProjMap;

    static {
        // Starts from NO_MATCH, so an unregistered path returns that code, which each switch sends
        // to its default branch.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // add the uri matcher
        mUriMatcher.addURI("crossmoappstore", "apps", APPS);
        // The # wildcard only matches a segment made of digits, so the ID cases below can read
        // segment 1 as a numeric row id.
        mUriMatcher.addURI("crossmoappstore", "apps/#", APP_ID);

        mUriMatcher.addURI("crossmoappstore", "subcate", SUBCATE);
        mUriMatcher.addURI("crossmoappstore", "subcate/#",
                SUBCATE_ID);

        mUriMatcher.addURI("crossmoappstore", "appsprogress",
                APPSPROGRESS);
        mUriMatcher.addURI("crossmoappstore", "appsprogress/#",
                APPSPROGRESS_ID);
       
        mUriMatcher.addURI("crossmoappstore", "loves",
                LOVES);
        mUriMatcher.addURI("crossmoappstore", "loves/#",
                LOVE_ID);
        // USER_OAUTH holds the same text as the literal paths used for the other tables, so this
        // registers the oauth path.
        mUriMatcher.addURI("crossmoappstore", USER_OAUTH,
                OAUTH);
        mUriMatcher.addURI("crossmoappstore", "oauth/#",
                OAUTH_ID);

        // Every map is an identity map, column name to the same column name; a column must appear
        // here and in DatabaseHelper.onCreate to be queryable, and the builder rejects any
        // requested column that is missing from the map.
        sAppsProjMap = new HashMap<String, String>();
        sSubCateProjMap = new HashMap<String, String>();
        sAppsProgressProjMap = new HashMap<String, String>();
        sLovesProjMap = new HashMap<String, String>();
        sOauthProjMap = new HashMap<String, String>();

        // Maps all database column names APPS table
        sAppsProjMap.put("_id", "_id");
        sAppsProjMap.put("pid", "pid");
        sAppsProjMap.put("name", "name");
        sAppsProjMap.put("file_name", "file_name");
        sAppsProjMap.put("logo_url", "logo_url");
        sAppsProjMap.put("rate", "rate");
        sAppsProjMap.put("price", "price");
        sAppsProjMap.put("slogan", "slogan");
        sAppsProjMap.put("local_path", "local_path");
        sAppsProjMap.put("package_name", "package_name");
        sAppsProjMap.put("download_status", "download_status");
        sAppsProjMap.put("downloaded_size", "downloaded_size");
        sAppsProjMap.put("file_size", "file_size");
        sAppsProjMap.put("app_version", "app_version");
        sAppsProjMap.put("version", "version");
        sAppsProjMap.put("app_download_id", "app_download_id");
        sAppsProjMap.put("mfrom", "mfrom");

        // The subcate map lists exactly the five columns created for the subcate table.
        sSubCateProjMap.put("_id", "_id");
        sSubCateProjMap.put("scid", "scid");
        sSubCateProjMap.put("icon_url", "icon_url");
        sSubCateProjMap.put("icon_path", "icon_path");
        sSubCateProjMap.put("load_name", "load_name");

        // The appsprogress map holds only _id, pid and progress_value, matching its three-column
        // table.
        sAppsProgressProjMap.put("_id", "_id");
        sAppsProgressProjMap.put("pid", "pid");
        sAppsProgressProjMap.put("progress_value", "progress_value");
        
        // The loves map repeats the apps map column for column, because the loves table is created
        // with the same column list as apps.
        sLovesProjMap.put("_id", "_id");
        sLovesProjMap.put("pid", "pid");
        sLovesProjMap.put("name", "name");
        sLovesProjMap.put("file_name", "file_name");
        sLovesProjMap.put("logo_url", "logo_url");
        sLovesProjMap.put("rate", "rate");
        sLovesProjMap.put("price", "price");
        sLovesProjMap.put("slogan", "slogan");
        sLovesProjMap.put("local_path", "local_path");
        sLovesProjMap.put("package_name", "package_name");
        sLovesProjMap.put("download_status", "download_status");
        sLovesProjMap.put("downloaded_size", "downloaded_size");
        sLovesProjMap.put("file_size", "file_size");
        sLovesProjMap.put("app_version", "app_version");
        sLovesProjMap.put("version", "version");
        sLovesProjMap.put("app_download_id", "app_download_id");
        sLovesProjMap.put("mfrom", "mfrom");
        
        // The oauth map must keep the table's column spellings exactly, including expries_in, or
        // queries naming that column are rejected.
        sOauthProjMap.put("_id", "_id");
        sOauthProjMap.put("userid", "userid");
        sOauthProjMap.put("access_token", "access_token");
        sOauthProjMap.put("expries_in", "expries_in");
        sOauthProjMap.put("token_type", "token_type");
        sOauthProjMap.put("scope", "scope");
        sOauthProjMap.put("refresh_token", "refresh_token");
        sOauthProjMap.put("score", "score");
        sOauthProjMap.put("nickname", "nickname");
        sOauthProjMap.put("mQQType", "mQQType");
        sOauthProjMap.put("mQQToken", "mQQToken");
        sOauthProjMap.put("mQQOpenId", "mQQOpenId");
        sOauthProjMap.put("mSinaType", "mSinaType");
        sOauthProjMap.put("mSinaToken", "mSinaToken");
        sOauthProjMap.put("mSinaOpenId", "mSinaOpenId");
    }

    /**
     * Creates the provider.
     */
    @Override
    public boolean onCreate() {
        // Constructing the helper is cheap; schema creation or upgrade is deferred until the first
        // call that asks for a database.
        mOpen = new DatabaseHelper(getContext());
        final Context context = getContext();
        // Returning true reports a successful start to the framework; no database error can
        // surface here because nothing has been opened yet.
        mResolver = context.getContentResolver();
        return true;
    }

    /**
     * Returns the number of rows removed. The database is opened before the try block, so a
     * failure while opening is not logged here. For an ID URI the row id is combined with the
     * caller's selection: deleting apps/5 with where "pid=?" runs "_id=5 AND (pid=?)", and an
     * empty where leaves just "_id=5".
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpen.getWritableDatabase();
        String rowId = null;

        // SQLiteDiskIOException is caught first because it is itself a RuntimeException; the
        // reverse order would not compile. Both handlers log and rethrow, so callers still receive
        // the original exception.
        try {
            // An unmatched URI reaches the default branch, whose IllegalArgumentException is
            // logged by the RuntimeException handler and then rethrown.
            switch (mUriMatcher.match(uri)) {
            case APPS:
                count = db.delete(APPS_TABLE_NAME, where, whereArgs);
                break;

            case APP_ID:
                // Segment 0 is the table name and segment 1 is the digits matched by #, so for
                // apps/5 this yields "5".
                rowId = uri.getPathSegments().get(1);

                // Wrapping the caller's where in parentheses keeps an OR inside it from escaping
                // the _id restriction, so "a OR b" becomes "_id=5 AND (a OR b)".
                count = db.delete(
                        APPS_TABLE_NAME,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                break;

            case SUBCATE:
                count = db.delete(SUBCATE_TABLE_NAME, where, whereArgs);
                break;

            case SUBCATE_ID:
                rowId = uri.getPathSegments().get(1);

                count = db.delete(
                        SUBCATE_TABLE_NAME,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                break;

            case APPSPROGRESS:
                count = db.delete(APPSPROGRESS_TABLE_NAME, where, whereArgs);
                break;

            case APPSPROGRESS_ID:
                rowId = uri.getPathSegments().get(1);

                count = db.delete(
                        APPSPROGRESS_TABLE_NAME,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                break;
                
            case LOVES:
                count = db.delete(LOVE_TABLE_NAME, where, whereArgs);
                break;

            case LOVE_ID:
                rowId = uri.getPathSegments().get(1);

                count = db.delete(
                        LOVE_TABLE_NAME,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                break;

            case OAUTH:
                count = db.delete(USER_OAUTH, where, whereArgs);
                break;

            case OAUTH_ID:
                rowId = uri.getPathSegments().get(1);

                count = db.delete(
                        USER_OAUTH,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Runs only when the switch completes without throwing, and notifies on the request
            // URI, so it fires even when zero rows were deleted.
            mResolver.notifyChange(uri, null);
        } catch (SQLiteDiskIOException e) {
            // Requests a collection before logging; the disk I/O exception is still rethrown
            // unchanged afterwards.
            System.gc();
            Log.e(TAG, "delete failed for " + uri, e);
            throw e;
        } catch (RuntimeException e) {
            Log.e(TAG, "delete failed for " + uri, e);
            throw e;
        }
        return count;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Choose the MIME type based on the incoming URI pattern
        String type = null;
        // Collection patterns map to vnd.android.cursor.dir types and single-row patterns to
        // vnd.android.cursor.item types, with the same suffix for both forms of a table.
        switch (mUriMatcher.match(uri)) {
        case APPS:
            type = "vnd.android.cursor.dir/vnd.provider.crossmoappstore.app";
            break;

        case APP_ID:
            type = "vnd.android.cursor.item/vnd.provider.crossmoappstore.app";
            break;

        case SUBCATE:
            type = "vnd.android.cursor.dir/vnd.provider.crossmoappstore.subcate";
            break;

        case SUBCATE_ID:
            type = "vnd.android.cursor.item/vnd.provider.crossmoappstore.subcate";
            break;

        case APPSPROGRESS:
            type = "vnd.android.cursor.dir/vnd.provider.crossmoappstore.appsprogress";
            break;

        case APPSPROGRESS_ID:
            type = "vnd.android.cursor.item/vnd.provider.crossmoappstore.appsprogress";
            break;

        case LOVES:
            type = "vnd.android.cursor.dir/vnd.provider.crossmoappstore.love";
            break;

        case LOVE_ID:
            type = "vnd.android.cursor.item/vnd.provider.crossmoappstore.love";
            break;

        case OAUTH:
            type = "vnd.android.cursor.dir/vnd.provider.crossmoappstore.oauth";
            break;

        case OAUTH_ID:
            type = "vnd.android.cursor.item/vnd.provider.crossmoappstore.oauth";
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /**
     * this operation is publish briveno database insert method to other module
     * 
     * @param uri
     *            other module uri
     * @param initialValues
     *            database value
     * @return the uri of the inserted row; throws SQLException if the insert fails
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Accepts only collection URIs; a URI ending in a row id falls to the default branch and
        // throws, since the row id is always assigned by the database.
        Uri uribase = null;
        ContentValues initVals = initialValues;
        String table = null;
        // Each case chooses both the table to write and the public base URI that the returned row
        // URI is built on.
        switch (mUriMatcher.match(uri)) {
        case APPS:
            uribase = BrivenoAppStore.Apps.CONTENT_URI;
            table = APPS_TABLE_NAME;
            break;

        case SUBCATE:
            uribase = BrivenoAppStore.SubCategory.CONTENT_URI;
            table = SUBCATE_TABLE_NAME;
            break;

        case APPSPROGRESS:
            uribase = BrivenoAppStore.AppsProgress.CONTENT_URI;
            table = APPSPROGRESS_TABLE_NAME;
            break;

        case LOVES:
            uribase = BrivenoAppStore.Loves.CONTENT_URI;
            table = LOVE_TABLE_NAME;
            break;

        case OAUTH:
            uribase = BrivenoAppStore.Oauth.CONTENT_URI;
            table = USER_OAUTH;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        long rowId = 0;
        SQLiteDatabase db = mOpen.getWritableDatabase();

        // The empty string is passed as the null-column hack, the column SQLite is told to fill
        // with NULL when initVals has no entries. SQLiteDatabase.insert returns -1 instead of
        // throwing when the insert fails.
        rowId = db.insert(table, "", initVals);
        // A successful insert yields the new _id, which as an INTEGER PRIMARY KEY is positive, so
        // -1 and 0 are treated as failure.
        if (rowId > 0) {
            // For a new apps row with id 7 this produces the apps CONTENT_URI with /7 appended,
            // and observers registered on the collection with descendants enabled also receive the
            // change.
            Uri rowIdUri = ContentUris.withAppendedId(uribase, rowId);
            mResolver.notifyChange(rowIdUri, null);
            return rowIdUri;
        }
        // Unlike delete and update, insert has no try block, so this exception and any database
        // error reach the caller without being logged here.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * this method is briveno database query operation
     * 
     * @param uri
     * @param proj
     * @param where
     * @param whereArgs
     * @param sortOrder
     * @return return briveno database select data
     */
    @Override
    public Cursor query(Uri uri, String[] proj, String where,
            String[] whereArgs, String sortOrder) {
        // Chooses the table and projection map from the URI, adds an _id filter for row URIs, and
        // defaults the order to "_id DESC", highest id first. Each returned cursor is registered
        // on the request URI, so it is told about notifyChange calls from the write methods.
        Log.d("test","ContentProvider--query");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // A readable database is enough for queries; on first use this call is also what runs
        // DatabaseHelper.onCreate or onUpgrade.
        SQLiteDatabase db = mOpen.getReadableDatabase();
        Cursor c;

        // The apps and subcate cases break and share the query at the end of the method, while the
        // other cases run the identical query inline and return, so both paths behave the same.
        switch (mUriMatcher.match(uri)) {
        case APPS:
            qb.setTables(APPS_TABLE_NAME);
            qb.setProjectionMap(sAppsProjMap);
            // Applied only when the caller gives no order, so an explicit sortOrder is always used
            // unchanged.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
           
            break;

        case APP_ID:
            qb.setTables(APPS_TABLE_NAME);
            qb.setProjectionMap(sAppsProjMap);
            // appendWhere is combined with the caller's selection by the builder: apps/3 with
            // where "pid=?" queries WHERE (_id=3) AND (pid=?).
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;

        case SUBCATE:
            qb.setTables(SUBCATE_TABLE_NAME);
            qb.setProjectionMap(sSubCateProjMap);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;

        case SUBCATE_ID:
            qb.setTables(SUBCATE_TABLE_NAME);
            qb.setProjectionMap(sSubCateProjMap);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            break;

        case APPSPROGRESS:
            qb.setTables(APPSPROGRESS_TABLE_NAME);
            qb.setProjectionMap(sAppsProgressProjMap);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            // Grouping and having are null, so each matching row is returned as its own cursor
            // row.
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            // Ties this cursor to the exact request URI, so a notifyChange on that URI or on a
            // parent URI with descendants enabled marks it as changed.
            c.setNotificationUri(mResolver, uri);
            return c;

        case APPSPROGRESS_ID:
            qb.setTables(APPSPROGRESS_TABLE_NAME);
            qb.setProjectionMap(sAppsProgressProjMap);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            c.setNotificationUri(mResolver, uri);
            return c;
            
        case LOVES:
            Log.d("test","ContentProvider--query--loves");
            qb.setTables(LOVE_TABLE_NAME);
            qb.setProjectionMap(sLovesProjMap);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            c.setNotificationUri(mResolver, uri);
            return c;

        case LOVE_ID:
            Log.d("test","ContentProvider--query--loves");
            qb.setTables(LOVE_TABLE_NAME);
            qb.setProjectionMap(sLovesProjMap);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            c.setNotificationUri(mResolver, uri);
            return c;

        case OAUTH:
            Log.d("test","ContentProvider--query--loves");
            qb.setTables(USER_OAUTH);
            qb.setProjectionMap(sOauthProjMap);
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            c.setNotificationUri(mResolver, uri);
            return c;

        case OAUTH_ID:
            Log.d("test","ContentProvider--query--loves");
            qb.setTables(USER_OAUTH);
            qb.setProjectionMap(sOauthProjMap);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id DESC";
            }
            c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
            c.setNotificationUri(mResolver, uri);
            return c;
            
        // Any URI not matched above throws, so the shared query below runs only for the four apps
        // and subcate cases.
        default:
            throw new IllegalArgumentException("Can not find the URI: " + uri);
        }
        // Shared tail for the cases that break out of the switch; qb already holds their table,
        // projection map and any _id filter.
        c = qb.query(db, proj, where, whereArgs, null, null, sortOrder);
        c.setNotificationUri(mResolver, uri);
        return c;

    }

    /**
     * this method is update briveno database data
     * 
     * @param uri
     * @param values
     * @param where
     * @param whereArgs
     * @return number of updated rows
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        // Returns the number of rows changed. Row URIs merge the id with the caller's selection,
        // as delete does: updating loves/4 with where "pid=?" runs "_id=4 AND (pid=?)". Each case
        // notifies on the request URI right after its update, including when no row matched.
        int count = 0;
        SQLiteDatabase db = mOpen.getWritableDatabase();

        String rowId = null;
        try {
            // Errors are handled as in delete: disk I/O failures request a collection, then every
            // runtime failure is logged and rethrown.
            switch (mUriMatcher.match(uri)) {
            case APPS:
                count = db.update(APPS_TABLE_NAME, values, where, whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case APP_ID:
                // Segment 1 is the numeric id matched by #, so the update can only target that
                // row, further narrowed by any caller where clause.
                rowId = uri.getPathSegments().get(1);
                count = db.update(
                        APPS_TABLE_NAME,
                        values,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case SUBCATE:
                count = db.update(SUBCATE_TABLE_NAME, values, where, whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case SUBCATE_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(
                        SUBCATE_TABLE_NAME,
                        values,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case APPSPROGRESS:
                count = db.update(APPSPROGRESS_TABLE_NAME, values, where,
                        whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case APPSPROGRESS_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(
                        APPSPROGRESS_TABLE_NAME,
                        values,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                mResolver.notifyChange(uri, null);
                break;
                
            case LOVES:
                count = db.update(LOVE_TABLE_NAME, values, where, whereArgs);
                mResolver.notifyChange(uri, null);
                break;

            case LOVE_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(
                        LOVE_TABLE_NAME,
                        values,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                mResolver.notifyChange(uri, null);
                break;

            case OAUTH:
                count = db.update(USER_OAUTH, values, where,
                        whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            case OAUTH_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(
                        USER_OAUTH,
                        values,
                        "_id="
                                + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where
                                        + ')' : ""), whereArgs);
                mResolver.notifyChange(uri, null);
                break;
    
            // Rejected URIs throw before any update or notification, and the RuntimeException
            // handler logs and rethrows them.
            default:
                throw new IllegalArgumentException("Can not find the URI: " + uri);
            }
        } catch (SQLiteDiskIOException e) {
            System.gc();
            Log.e(TAG, "update failed for " + uri, e);
            throw e;
        } catch (RuntimeException e) {
            Log.e(TAG, "update failed for " + uri, e);
            throw e;
        }
        // The count reflects only rows matched by the final selection, so an id that does not
        // exist returns 0.
        return count;
    }

    /**
     * Database helper for the app store database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * DatabaseHelper
         * 
         * @param context
         *            the android Context instance reference
         */
        DatabaseHelper(Context context) {
            // Passes the fixed file name and version; a null cursor factory makes SQLite use its
            // default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once when the database file has no schema yet, and again from onUpgrade after every
         * table is dropped. Each _id INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts that
         * omit _id receive the next id automatically, which insert then returns.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            // The column list must stay in step with sAppsProjMap; a column created here but
            // absent from the map cannot be requested through query.
            db.execSQL("CREATE TABLE " + APPS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "pid TEXT," + "name"
                    + " TEXT," + "file_name TEXT,"
                    + "logo_url TEXT," + "rate"
                    + " INTEGER," + "price TEXT,"
                    + "slogan TEXT," + "local_path"
                    + " TEXT," + "package_name TEXT,"
                    + "download_status INTEGER,"
                    + "downloaded_size"
                    + " INTEGER," + "file_size"
                    + " INTEGER," + "mfrom TEXT," + "app_version TEXT,"
                    + "version INTEGER,"
                    + "app_download_id TEXT" + ");");

            // Creates the subcate table with the five columns listed in sSubCateProjMap.
            db.execSQL("CREATE TABLE " + SUBCATE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "scid TEXT," + "icon_url"
                    + " TEXT," + "icon_path TEXT,"
                    + "load_name TEXT" + ");");

            // Holds one progress value per row, keyed by pid and read through
            // sAppsProgressProjMap.
            db.execSQL("CREATE TABLE " + APPSPROGRESS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "pid TEXT,"
                    + "progress_value INTEGER" + ");");
           
            // Uses the same columns and types as the apps table, so rows can be copied between the
            // two with the same ContentValues keys.
            db.execSQL("CREATE TABLE " + LOVE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "pid TEXT," + "name"
                    + " TEXT," + "file_name TEXT,"
                    + "logo_url TEXT," + "rate"
                    + " INTEGER," + "price TEXT,"
                    + "slogan TEXT," + "local_path"
                    + " TEXT," + "package_name TEXT,"
                    + "download_status INTEGER,"
                    + "downloaded_size"
                    + " INTEGER," + "file_size"
                    + " INTEGER," + "mfrom TEXT," + "app_version TEXT,"
                    + "version INTEGER,"
                    + "app_download_id TEXT" + ");");

            // Every column here is TEXT, so numeric values stored in these columns, such as scores
            // or expiry values, use text affinity.
            db.execSQL("CREATE TABLE " + USER_OAUTH + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "userid TEXT,"
                    + "access_token TEXT,"
                    + "expries_in TEXT,"
                    + "token_type TEXT,"
                    + "scope TEXT,"
                    + "refresh_token TEXT,"
                    + "nickname TEXT,"
                    + "score TEXT,"
                    + "mQQType TEXT,"
                    + "mQQToken TEXT,"
                    + "mQQOpenId TEXT,"
                    + "mSinaType TEXT,"
                    + "mSinaToken TEXT,"
                    + "mSinaOpenId TEXT" + ");");
        }

        /**
         * Runs when the stored version is lower than DATABASE_VERSION, whatever the old version
         * is, and keeps no data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");

            // IF EXISTS lets the drop succeed even when an older schema never had one of these
            // tables.
            db.execSQL("DROP TABLE IF EXISTS " + APPS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SUBCATE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + APPSPROGRESS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LOVE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + USER_OAUTH);
            // Recreates all five tables empty, leaving the same schema as a fresh install.
            onCreate(db);
        }
    }
}
