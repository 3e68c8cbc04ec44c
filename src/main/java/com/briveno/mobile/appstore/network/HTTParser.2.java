package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.User;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
    private static final String TAG = HTTParser.class.getSimpleName();

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getRank4Share(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/rankshare",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/rankshare-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/rankshare-----jsonResp1::" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                if (jo.has("sharenum"))
                    app.setRankCount(jo.getInt("sharenum"));

                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }
        return resp;
    }

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getRank4Popularity(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/rankfavor",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/rankfavor-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/rankfavor----jsonResp1::-" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                if (jo.has("favornum"))
                    app.setRankCount(jo.getInt("favornum"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }
        return resp;
    }

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getRank4Adhesive(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/ranklike",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/ranklike-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/ranklike-----jsonResp1::" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("downloadcount_m"))
                    app.setRankCount(jo.getInt("downloadcount_m"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }

        return resp;
    }

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getRank4Rise(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {

        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/rankdown",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/rankdown-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/rankdown-----jsonResp1::" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("downloadcount_m"))
                    app.setRankCount(jo.getInt("downloadcount_m"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }
        return resp;
    }

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getYourLike(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/favorlist",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/favorlist-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/favorlist----jsonResp1::-" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }
        return resp;
    }

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getplayerRecommend(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, "", numPerPage,
                    pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=app/playerpicks",
                    AppStoreApplication.protoThreeParams);

            Log.d(TAG, "http://app.store.example//?r=app/playerpicks-----" + AppStoreApplication.protoThreeParams);
            Log.d(TAG, "http://app.store.example//?r=app/playerpicks-----jsonResp1::" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            }
            if (!checkState(jsonResp1))
                return null;

            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            if (appArray != null && appArrayLength != 0) {
                storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
            }
            for (int i = 0; i < appArrayLength; i++) {
                jo = appArray.getJSONObject(i);
                app = new App();
                String pidNetwork = Uri.decode(jo.getString("appid"));
                app.setPid(pidNetwork);
                app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                app.setName(Uri.decode(jo.getString("appname")));
                app.setPackgeName(Uri.decode(jo.getString("packagename")));
                Author author = new Author();
                author.setName(Uri.decode(jo.getString("authorname")));
                app.setAuthor(author);
                app.setPrice(Uri.decode(jo.getString("price")));
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                ArrayList<User> players = new ArrayList<User>();
                if (jo.has("userlist")) {
                    JSONArray playerArray = jo.getJSONArray("userlist");
                    if (playerArray != null && playerArray.length() > 0) {
                        for (int k = 0; k < playerArray.length(); k++) {
                            jo = playerArray.getJSONObject(k);
                            User u = new User(jo.getString("userid"), jo.getString("nickname"),
                                    jo.getString("usericon"));

                            u.setUid(jo.getString("userid"));
                            u.setNickName(jo.getString("nickname"));
                            u.setIconUrl(jo.getString("usericon"));
                            players.add(u);
                        }
                    }
                }
                app.setPlayers(players);

                appList.add(app);
            }
            resp.put("app_list", appList);
            if (storedAppCursor != null) {
                storedAppCursor.close();
            }
        }
        return resp;
    }
}
