package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.Adsense;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
    private static final String TAG = HTTParser.class.getSimpleName();

    public static HashMap<String, Object> getMoreScreenshot(Context ctx, String appid, String count)
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        JSONObject jsonResp = null;
        boolean reqStatus = true;
        JSONArray apps;
        if (checkUserLogin(ctx)) {
            AppStoreApplication.protoTwentyNineParams = getProtoTwentyNineParams(ctx, appid, count);
            jsonResp = HTTPUtil.getHttpPostJSON("http://app.store.example//appscreenshot.php",
                    AppStoreApplication.protoTwentyNineParams);
            Log.d(TAG, "http://app.store.example//appscreenshot.php" + "-----" + AppStoreApplication.protoTwentyNineParams);
            Log.d(TAG, "http://app.store.example//appscreenshot.php" + "----jsonResp::-" + jsonResp);
            if (jsonResp != null) {
                resp = new HashMap<String, Object>();
                resp.put("proto", jsonResp.getInt("proto"));
                reqStatus = jsonResp.getBoolean("reqsuccess");
                resp.put("reqsuccess", reqStatus);
                if (!reqStatus) {
                    storeErrorMsg(resp, jsonResp, ctx);
                } else {
                    apps = jsonResp.getJSONArray("list");
                    if (apps != null) {
                        int appListLength = apps.length();
                        int i = 0;
                        if (appListLength == 0) {
                            // do nothing
                        } else {
                            ArrayList<App> appList = new ArrayList<App>();
                            Cursor storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
                            for (i = 0; i < appListLength; i++) {
                                JSONObject jo = apps.getJSONObject(i);
                                App app = new App();
                                app.setScreenshot(Uri.decode(jo.getString("screenshot")));
                                appList.add(app);
                            }
                            resp.put("app_list", appList);

                            if (storedAppCursor != null) {
                                storedAppCursor.close();
                            }
                        }
                    }
                }
            }
        }
        return resp;
    }

    public static HashMap<String, Object> getCleanRecord(Context ctx, String target) throws ClientProtocolException,
            IOException, JSONException {
        HashMap<String, Object> resp = null;
        JSONObject jsonResp = null;
        boolean reqStatus = true;
        boolean isScuccess = false;
        if (checkUserLogin(ctx)) {
            AppStoreApplication.protoThirtyParams = getProtoThirtyParams(ctx, target);
            jsonResp = HTTPUtil.getHttpPostJSON("http://app.store.example//cleanrecord.php",
                    AppStoreApplication.protoThirtyParams);
            Log.d(TAG, "http://app.store.example//cleanrecord.php" + "-----" + AppStoreApplication.protoThirtyParams);
            Log.d(TAG, "http://app.store.example//cleanrecord.php" + "----jsonResp-" + jsonResp);
            if (jsonResp != null) {
                resp = new HashMap<String, Object>();
                resp.put("proto", jsonResp.getInt("proto"));
                reqStatus = jsonResp.getBoolean("reqsuccess");
                resp.put("reqsuccess", reqStatus);
                isScuccess = jsonResp.getBoolean("issuccess");
                if (!reqStatus) {
                    storeErrorMsg(resp, jsonResp, ctx);
                } else {
                    resp.put("issuccess", isScuccess);
                }
            }
        }
        return resp;
    }

    public static HashMap<String, Object> getAppAdbBar(Context ctx, String space) throws ClientProtocolException,
            IOException, JSONException {
        HashMap<String, Object> resp = null;

        boolean reqStatus = true;
        JSONObject jsonResp1 = null;
        if (checkUserLogin(ctx)) {
            AppStoreApplication.protoThrityTwoParams = getProtoThirtyTwoParams(ctx, space);
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=ad/list",
                    AppStoreApplication.protoThrityTwoParams);
            Log.d(TAG, "http://app.store.example//?r=ad/list" + "-----" + AppStoreApplication.protoThrityTwoParams);
            Log.d(TAG, "http://app.store.example//?r=ad/list" + "--jsonResp1---" + jsonResp1);
            if (jsonResp1 != null) {
                if (checkState(jsonResp1)) {
                    resp = new HashMap<String, Object>();
                    reqStatus = checkState(jsonResp1);
                    resp.put("reqsuccess", reqStatus);

                    int i;
                    // 获取ad信息
                    JSONArray jsonArray = jsonResp1.getJSONArray("data");
                    ArrayList<Adsense> arrayList = new ArrayList<Adsense>();
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Adsense vAD = new Adsense();
                        vAD.mAppId = jsonObject.getString("appid");
                        vAD.mAppName = jsonObject.getString("appname");
                        vAD.mImage = jsonObject.getString("image");
                        vAD.mPackageName = jsonObject.getString("packagename");
                        vAD.mAlbumName = jsonObject.getString("album_name");
                        vAD.mAlbumKey = jsonObject.getString("album_key");
                        arrayList.add(vAD);
                    }
                    resp.put("arrayList", arrayList);

                }
            }
        }
        return resp;
    }

    protected static HashMap<String, Object> getMypicks(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        JSONArray appArray = null;
        boolean reqStatus = true;
        JSONObject jsonResp1 = null;
        if (!checkUserLogin(ctx)) {
            return resp;
        }
        boolean bReadCache = false;
        if (!bReadCache) {
            AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2,
                    "", numPerPage, pageNo, "", "");
            jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example//?r=ad/picks",
                    AppStoreApplication.protoThreeParams);
            // only the parameter names are logged, the values hold the session id
            Log.d(TAG, "http://app.store.example//?r=ad/picks"
                    + "-----" + AppStoreApplication.protoThreeParams.keySet());
            Log.d(TAG, "http://app.store.example//?r=ad/picks"
                    + "---jsonResp1--" + jsonResp1);
            if (jsonResp1 == null) {
                return null;
            } else {
                if (!checkState(jsonResp1)) {
                    return null;
                }
                JSONObject jsonResp = jsonResp1.getJSONObject("data");
                appArray = jsonResp.getJSONArray("list");
            }
        }
        resp = new HashMap<String, Object>();
        reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            int i = 0;
            if (appArray == null || appArrayLength == 0) {
                // 代表该分类没有应用
                resp.put("app_list", appList);
            } else {

                Cursor storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
                for (i = 0; i < appArrayLength; i++) {
                    JSONObject jo = appArray.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    if (jo.has("packagename")) {
                        app.setPackgeName(Uri.decode(jo.getString("packagename")));
                    }

                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    if (jo.has("downloadcount")) {
                        app.setDownloadTimes(jo.getInt("downloadcount"));
                    }
                    if (jo.has("filesize")) {
                        app.setSize(jo.getLong("filesize"));
                    }
                    GeneralUtil.UpdateAppStatus(ctx, app);
                    appList.add(app);
                }
                resp.put("app_list", appList);

                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
            }
        }
        return resp;
    }

    public static Bundle getProtoOneParams(Context ctx) {

        PreferencesWrapper pPw = new PreferencesWrapper(ctx);
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO1_KEY[0], ConstantValues.PROTONUM[0]);
        params.putString(ConstantValues.PROTO1_KEY[1], GeneralUtil.getIMSI(ctx));
        params.putString(ConstantValues.PROTO1_KEY[2], GeneralUtil.getIMEI(ctx));
        params.putString(ConstantValues.PROTO1_KEY[3], GeneralUtil.clientVersion + "");
        params.putString(ConstantValues.PROTO1_KEY[4], GeneralUtil.getPN());
        params.putString(ConstantValues.PROTO1_KEY[5], GeneralUtil.getScreenSize(ctx));
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[7], GeneralUtil.getBuildAppVersion(ctx));
        params.putString(ConstantValues.PROTO1_KEY[9], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.PROTO1_KEY[11], "android-app");
        params.putString(ConstantValues.PROTO1_KEY[12], Build.VERSION.SDK);

        params.putString(ConstantValues.PROT36_KEY[18], pPw.getStringValue("yun_uid", ""));
        params.putString(ConstantValues.PROT36_KEY[19], pPw.getStringValue("yun_phoneid", ""));
        params.putString(ConstantValues.PROT36_KEY[20], pPw.getStringValue("yun_phonename", ""));
        params.putString(ConstantValues.PROT36_KEY[21], pPw.getStringValue("yun_platformid", ""));

        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    private static Bundle getProtoTwoParams(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO2_KEY[3], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    public static Bundle getProtoThreeParams(Context ctx, String loadCat1, String loadCat2,
            String paging, String numPerPage, String pageNo, String sortType, String from)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO3_KEY[0], ConstantValues.PROTONUM[2]);
        if (GeneralUtil.getUser(ctx) == null) {
            params.putString(ConstantValues.PROTO3_KEY[1], "0");
        } else {
            params.putString(ConstantValues.PROTO3_KEY[1], GeneralUtil.getUser(ctx).getUid());
        }
        if (loadCat2.equals("")) {
            params.putString(ConstantValues.PROTO3_KEY[2], loadCat1);
        } else {
            params.putString(ConstantValues.PROTO3_KEY[2], loadCat1 + "|" + loadCat2);
        }
        params.putString(ConstantValues.PROTO3_KEY[3], paging);
        params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);
        if (pageNo != null) {
            params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
        }
        params.putString(ConstantValues.PROTO3_KEY[6], sortType);
        if (GeneralUtil.getUser(ctx) == null) {
            params.putString(ConstantValues.PROTO3_KEY[7], "0");
        } else {
            params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
        }
        params.putString(ConstantValues.PROTO3_KEY[8], GeneralUtil.getPN());
        params.putString(ConstantValues.PROTO3_KEY[9], GeneralUtil.getScreenSize(ctx));
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");

        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        params.putString("from", from);
        return params;
    }

    public static Bundle getProtoThreeParams(boolean has, Context ctx, String loadCat1, String loadCat2,
            String paging, String numPerPage, String pageNo, String sortType)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO3_KEY[0], ConstantValues.PROTONUM[2]);
        if (GeneralUtil.getUser(ctx) == null) {
            params.putString(ConstantValues.PROTO3_KEY[1], "0");
        } else {
            params.putString(ConstantValues.PROTO3_KEY[1], GeneralUtil.getUser(ctx).getUid());
        }
        if (loadCat2.equals("")) {
            params.putString(ConstantValues.PROTO3_KEY[2], loadCat1);
        } else {
            params.putString(ConstantValues.PROTO3_KEY[2], loadCat1 + "|" + loadCat2);
        }
        params.putString(ConstantValues.PROTO3_KEY[3], paging);
        params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);
        if (pageNo != null) {
            params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
        }
        params.putString(ConstantValues.PROTO3_KEY[6], sortType);
        if (GeneralUtil.getUser(ctx) == null) {
            params.putString(ConstantValues.PROTO3_KEY[7], "0");
        } else {
            params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
        }
        params.putString(ConstantValues.PROTO3_KEY[8], GeneralUtil.getPN());
        params.putString(ConstantValues.PROTO3_KEY[9], GeneralUtil.getScreenSize(ctx));
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");

        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        params.putString("test", "no_mongo");
        return params;
    }

    public static Bundle getProtoFiveParams(Context ctx, String pid, String postion, String from)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO5_KEY[2], pid);
        params.putString(ConstantValues.PROTO5_KEY[3], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        params.putString("from", from);
        return params;
    }

    private static Bundle getProtoSixParams(Context ctx, String pid, String numPerPage, String paging,
            String pageNo, String sort) throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO6_KEY[0], ConstantValues.PROTONUM[5]);
        params.putString(ConstantValues.PROTO6_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO6_KEY[2], pid);
        params.putString(ConstantValues.PROTO6_KEY[3], numPerPage);
        params.putString(ConstantValues.PROTO6_KEY[4], paging);
        if (pageNo != null) {
            params.putString(ConstantValues.PROTO6_KEY[5], pageNo);
        }
        params.putString(ConstantValues.PROTO6_KEY[6], sort);
        params.putString(ConstantValues.PROTO6_KEY[7], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    private static Bundle getProtoSevenParams(Context ctx, String pid) throws ClientProtocolException, IOException,
            JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO7_KEY[0], ConstantValues.PROTONUM[6]);
        params.putString(ConstantValues.PROTO7_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO7_KEY[2], pid);
        params.putString(ConstantValues.PROTO7_KEY[3], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    private static Bundle getProtoEightParams(Context ctx, String pid, float rate)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO8_KEY[0], ConstantValues.PROTONUM[7]);
        params.putString(ConstantValues.PROTO8_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO8_KEY[2], pid);
        params.putString(ConstantValues.PROTO8_KEY[3], rate + "");
        params.putString(ConstantValues.PROTO8_KEY[4], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    public static Bundle getProtoNineParams(Context ctx, String pid, String range, boolean isPay, String from)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO9_KEY[0], ConstantValues.PROTONUM[8]);
        params.putString(ConstantValues.PROTO9_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO9_KEY[2], pid);
        params.putString(ConstantValues.PROTO9_KEY[3], GeneralUtil.getIMEI(ctx));
        if (range != null) {
            params.putString(ConstantValues.PROTO9_KEY[4], range);
        }
        params.putString(ConstantValues.PROTO9_KEY[5], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO9_KEY[6], GeneralUtil.getPN());
        params.putString(ConstantValues.PROTO9_KEY[7], GeneralUtil.getScreenSize(ctx));
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        String vUserId = "";
        if (GeneralUtil.userYun != null) {
            vUserId = GeneralUtil.userYun.mUserid;
        }
        params.putString(ConstantValues.PROTO9_KEY[12], vUserId);
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        if (!isPay) {
            params.putString("encrypt", "no");
        }
        params.putString("net", GeneralUtil.NetworkMode(ctx)); // 当前网络模式
        params.putString("from", from);
        return params;
    }
}
