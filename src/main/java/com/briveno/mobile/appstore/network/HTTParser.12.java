package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Buyed;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
    private static final String TAG = HTTParser.class.getSimpleName();

    public static boolean setForgetSMS(Context mContext, String moblie) {
        JSONObject jsonResp = null;

        boolean bResult = false;

        try {
            Bundle vBundle = new Bundle();
            vBundle.putString("mobile", moblie);
            vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
            vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
            jsonResp = HTTPUtil.getHttpPostJSON("http://cloud.appstore.example/?r=store/guest/forgetsms", vBundle);
            if (jsonResp != null) {
                int errorNo = jsonResp.getInt("error");
                if (errorNo == 0) {
                    bResult = true;

                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    public static boolean setForgetSMSCheck(Context mContext, String moblie, String mCode) {
        JSONObject jsonResp = null;

        boolean bResult = false;
        try {
            Bundle vBundle = new Bundle();
            vBundle.putString("mobile", moblie);
            vBundle.putString("code", mCode);
            vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
            vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
            jsonResp = HTTPUtil.getHttpPostJSON("http://cloud.appstore.example/?r=store/guest/forgetsmscheck", vBundle);
            if (jsonResp != null) {
                int errorNo = jsonResp.getInt("error");
                if (errorNo == 0) {
                    bResult = true;
                } else {
                    if (jsonResp.has("msg")) {
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    public static boolean setResetPassword(Context mContext, String mobile, String pwd, String repwd) {
        JSONObject jsonResp = null;

        boolean bResult = false;
        try {
            Bundle vBundle = new Bundle();
            vBundle.putString("mobile", mobile);
            vBundle.putString("pwd", pwd);
            vBundle.putString("repwd", repwd);
            vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
            vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
            jsonResp = HTTPUtil.getHttpPostJSON("http://cloud.appstore.example/?r=store/guest/resetpassword", vBundle);
            if (jsonResp != null) {
                int errorNo = jsonResp.getInt("error");
                if (errorNo == 0) {
                    bResult = true;

                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResult;

    }

    public static HashMap<String, Object> checkRegister(Context ctx, String sid, String userid) throws ClientProtocolException,
            IOException, JSONException {
        Bundle vBundle = getProtoFourParams(ctx, sid, userid);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://cloud.appstore.example/clientportal/cloud-client/checkreg.php", vBundle);

        HashMap<String, Object> resp = null;
        if (jsonResp == null) {
            return null;
        } else { // response is OK
            resp = new HashMap<String, Object>();

            // parse proto, int
            resp.put("proto", jsonResp.getInt("proto"));

            // parse success, "true" or "false", required
            boolean reqStatus = jsonResp.getBoolean("reqsuccess");

            resp.put("reqsuccess", reqStatus);

            if (!reqStatus) {
                storeErrorMsg(resp, jsonResp, ctx);
                resp.put("errno", jsonResp.getString("errno"));

            } else {

                resp.put("userid", jsonResp.getInt("userid"));
                resp.put("status", jsonResp.getInt("status"));
                resp.put("mobilestatus", jsonResp.getInt("mobilestatus"));
                resp.put("mobilesignstatus", jsonResp.getInt("mobilesignstatus"));
                resp.put("nickname", jsonResp.getString("nickname"));
            }

        }
        return resp;

    }

    public static Bundle getProtoFourParams(Context ctx, String sid, String userid) {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO37_KEY[0], ConstantValues.PROTONUM[3]);
        vBundle.putString(ConstantValues.PROTO37_KEY[1], GeneralUtil.getIMSI(ctx));
        vBundle.putString(ConstantValues.PROTO37_KEY[2], GeneralUtil.getIMEI(ctx));
        vBundle.putString(ConstantValues.PROTO37_KEY[6], GeneralUtil.getPN());
        vBundle.putString(ConstantValues.PROTO37_KEY[8], "" + GeneralUtil.getVersionCode(ctx));
        vBundle.putString(ConstantValues.PROTO37_KEY[9], GeneralUtil.clientVer + GeneralUtil.getVersionCode(ctx));
        vBundle.putString(ConstantValues.PROTO37_KEY[10], GeneralUtil.clientAppversion);
        vBundle.putString(ConstantValues.PROTO37_KEY[11], GeneralUtil.clientVersion + "");
        vBundle.putString(ConstantValues.PROTO37_KEY[12], sid);
        vBundle.putString(ConstantValues.PROTO37_KEY[13], userid);
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

        return vBundle;
    }

    protected static HashMap<String, Object> getBuyList(Context ctx) throws ClientProtocolException, IOException, JSONException {
        String vTime;
        SimpleDateFormat vSdf = new SimpleDateFormat("yyyy-M-dd");
        JSONObject jsonResp1 = null;

        JSONArray jsonResps = null;
        HashMap<String, Object> resp = null;
        Bundle vBundle = getBuyListParams(ctx);
        jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.appstore.example//?r=user/buyedlist", vBundle);
        if (jsonResp1 == null) {
            return null;
        } else { // response is OK
            DecimalFormat vDF = new DecimalFormat("0.00");
            boolean reqStatus = checkState(jsonResp1);

            if (!reqStatus) {
                return null;
            } else {
                resp = new HashMap<String, Object>();

                resp.put("reqsuccess", reqStatus);
                jsonResps = jsonResp1.getJSONArray("data");
                List<Buyed> vBuyeds = new ArrayList<Buyed>();
                if (reqStatus) {
                    for (int i = 0; i < jsonResps.length(); i++) {
                        JSONObject jsonResp = jsonResps.getJSONObject(i);
                        Buyed vBuy = new Buyed();
                        vBuy.mAppid = jsonResp.getString("appid");
                        vBuy.mAppname = jsonResp.getString("appname");
                        String vPrice = jsonResp.getString("price");
                        vPrice = vDF.format(Double.parseDouble(vPrice));
                        vBuy.mPrice = vPrice;
                        vTime = jsonResp.getString("paytime");
                        try {
                            vTime = vSdf.format(vSdf.parse(vTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        vBuy.mPaytime = vTime;
                        vBuyeds.add(vBuy);
                    }
                    resp.put("buys", vBuyeds);
                }
            }

        }
        return resp;
    }

    private static Bundle getBuyListParams(Context ctx) throws ClientProtocolException, IOException, JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO38_KEY[0], GeneralUtil.userYun.mUserid);
        vBundle.putString(ConstantValues.PROTO38_KEY[1], GeneralUtil.getUser(ctx).getSid());
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return vBundle;

    }

    private static Bundle getMyCenterParams() throws ClientProtocolException, IOException, JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO39_KEY[0], GeneralUtil.userYun.mSid);
        vBundle.putString(ConstantValues.PROTO39_KEY[1], GeneralUtil.userYun.mUserid);
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

        return vBundle;
    }

    private static Bundle getModifyPasswordParams(String originalPasswod, String newPassword) throws ClientProtocolException,
            IOException, JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO40_KEY[0], GeneralUtil.userYun.mSid);
        vBundle.putString(ConstantValues.PROTO40_KEY[1], GeneralUtil.userYun.mUserid);
        vBundle.putString(ConstantValues.PROTO40_KEY[2], originalPasswod);
        vBundle.putString(ConstantValues.PROTO40_KEY[3], newPassword);
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

        return vBundle;

    }

    protected static HashMap<String, Object> checkStartTimeInfo(Context pContext, int pStartNum) throws MalformedURLException,
            IOException, JSONException {
        JSONObject jsonResp1 = null;
        HashMap<String, Object> resp = null;
        Bundle vBundle = getStartTimeParams(pContext, pStartNum);
        jsonResp1 = HTTPUtil.getHttpPostJSON("http://union.appstore.example/jk_addapk.php", vBundle);
        Log.d(TAG, "http://union.appstore.example/jk_addapk.php-----" + vBundle);
        Log.d(TAG, "http://union.appstore.example/jk_addapk.php----jsonResp1::-" + jsonResp1);
        if (jsonResp1 == null) {
            return null;
        } else {
            resp = new HashMap<String, Object>();
            if (jsonResp1.has("startnum")) {
                String vStartNum = jsonResp1.getString("startnum");
                resp.put("startnum", vStartNum);
            }
            if (jsonResp1.has("ok")) {
                String vIsOk = jsonResp1.getString("ok");
                resp.put("ok", vIsOk);
            }
            if (jsonResp1.has("nexttime")) {
                String vNextTime = jsonResp1.getString("nexttime");
                resp.put("nexttime", vNextTime);
            }
        }
        return resp;

    }

    private static Bundle getStartTimeParams(Context pContext, int pStartNum) throws ClientProtocolException, IOException,
            JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO41_KEY[0], GeneralUtil.getIMEI(pContext));
        vBundle.putString(ConstantValues.PROTO41_KEY[1], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putInt(ConstantValues.PROTO41_KEY[2], pStartNum);
        vBundle.putString(ConstantValues.PROTO41_KEY[3], GeneralUtil.getIMSI(pContext));
        vBundle.putString(ConstantValues.PROTO41_KEY[4], ConstantValues.usrAgent);

        return vBundle;
    }

    /**
     * @Title: getNewAppList
     * @Description: 获取最新应用
     */
    protected static HashMap<String, Object> getNewAppList(Context ctx, String pageNo, String pageSize, String load)
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp;
        if (!checkUserLogin(ctx)) {
            return null;
        } else {
            JSONObject jsonResp1 = null;
            JSONArray appArray = null;
            JSONObject jsonResp = null;

            boolean bReadCache = false;
            if (!bReadCache) {

                AppStoreApplication.protoNewAppParams = getProtoNewAppParams(ctx, pageNo, pageSize, load);
                // POST proto
                jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=app/newlist", AppStoreApplication.protoNewAppParams);
                // the request parameters carry the session id, so they are not logged
                Log.d(TAG, "http://app.appstore.example/?r=app/newlist-----");
                Log.d(TAG, "http://app.appstore.example/?r=app/newlist" + "---jsonResp1--" + jsonResp1);
                if (jsonResp1 == null) {
                    return null;
                } else {
                    boolean reqStatus = checkState(jsonResp1);

                    if (!reqStatus) {
                        return null;
                    } else {
                        jsonResp = jsonResp1.getJSONObject("data");
                        appArray = jsonResp.getJSONArray("list");
                    }
                }

            }

            resp = new HashMap<String, Object>();

            // parse success, "true" or "false", required
            boolean reqStatus = checkState(jsonResp1);
            resp.put("reqsuccess", reqStatus);
            if (!reqStatus) {

                storeErrorMsg(resp, jsonResp1, ctx);
            } else {

                // parse page number, int, required
                resp.put("page_no", jsonResp.getInt("page"));

                // parse app list, required
                ArrayList<App> appList = new ArrayList<App>();
                int appArrayLength = appArray.length();
                if (appArray != null && appArrayLength != 0) {
                    // Get all stored (downloaded, unzip, install)
                    // apps from database
                    Cursor storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
                    App app;
                    for (int i = 0; i < appArrayLength; i++) {
                        JSONObject jo = appArray.getJSONObject(i);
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

                        if (jo.has("filesize")) {
                            app.setSize(jo.getLong("filesize"));
                        }
                        // decide whether this app is downloaded,
                        // updated,
                        // installed, etc...
                        GeneralUtil.UpdateAppStatus(ctx, app);

                        appList.add(app);
                    }

                    // All apps in the page are parsed, put into the
                    // result data.
                    resp.put("app_list", appList);
                    // parse total page, int, optional
                    resp.put("total_page", jsonResp.optInt("pagetotal"));

                    if (storedAppCursor != null) {
                        storedAppCursor.close();
                    }
                } else {// appArray==null||appArrayLength==0
                    resp.put("app_list", appList);
                }

            }
        }

        return resp;
    }

    public static Bundle getProtoNewAppParams(Context ctx, String pageNo, String pageSize, String load)
            throws ClientProtocolException, IOException, JSONException {

        Bundle vBundle = new Bundle();
        if (GeneralUtil.getUser(ctx) == null) {
            vBundle.putString(ConstantValues.PROTO3_KEY[1], "0");
        } else {
            vBundle.putString(ConstantValues.PROTO3_KEY[1], GeneralUtil.getUser(ctx).getUid());
        }
        if (!load.equals("")) {
            vBundle.putString(ConstantValues.NEW_APP_KEY[1], load);
        }
        if (pageNo != null) {
            vBundle.putString(ConstantValues.NEW_APP_KEY[2], pageNo);
        }
        vBundle.putString(ConstantValues.NEW_APP_KEY[3], pageSize); // how many
        if (GeneralUtil.getUser(ctx) == null) {
            vBundle.putString(ConstantValues.PROTO3_KEY[7], "0");
        } else {
            vBundle.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
        }
        vBundle.putString(ConstantValues.PROTO3_KEY[8], GeneralUtil.getPN());
        vBundle.putString(ConstantValues.PROTO3_KEY[9], GeneralUtil.getScreenSize(ctx));

        vBundle.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        vBundle.putString(ConstantValues.PROTO1_KEY[8], "" + GeneralUtil.getVersionCode(ctx));
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return vBundle;
    }

    /**
     * @Title: getDownLoadAppList
     * @Description: 获取下载排行应用
     */
    protected static HashMap<String, Object> getDownLoadAppList(Context ctx, String pageNo, String pageSize, String load)
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp;
        if (!checkUserLogin(ctx)) {
            return null;
        } else {
            JSONObject jsonResp1 = null;
            JSONArray appArray = null;
            JSONObject jsonResp = null;

            boolean bReadCache = false;
            if (!bReadCache) {

                AppStoreApplication.protoNewAppParams = getProtoNewAppParams(ctx, pageNo, pageSize, load);
                // POST proto
                jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=app/gettoplist",
                        AppStoreApplication.protoNewAppParams);

                if (jsonResp1 == null) {
                    return null;
                } else {
                    boolean reqStatus = checkState(jsonResp1);

                    if (!reqStatus) {
                        return null;
                    }
                    jsonResp = jsonResp1.getJSONObject("data");
                    appArray = jsonResp.getJSONArray("list");
                }

            }

            resp = new HashMap<String, Object>();

            // parse success, "true" or "false", required
            boolean reqStatus = checkState(jsonResp1);
            resp.put("reqsuccess", reqStatus);
            if (!reqStatus) {

                storeErrorMsg(resp, jsonResp1, ctx);
            } else {

                // parse page number, int, required
                resp.put("page_no", jsonResp.getInt("page"));

                // parse app list, required
                ArrayList<App> appList = new ArrayList<App>();
                int appArrayLength = appArray.length();
                if (appArray != null && appArrayLength != 0) {
                    // Get all stored (downloaded, unzip, install)
                    // apps from database
                    Cursor storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
                    App app;
                    for (int i = 0; i < appArrayLength; i++) {
                        JSONObject jo = appArray.getJSONObject(i);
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
                        if (jo.has("filesize")) {
                            app.setSize(jo.getLong("filesize"));
                        }
                        // decide whether this app is downloaded,
                        // updated,
                        // installed, etc...
                        GeneralUtil.UpdateAppStatus(ctx, app);

                        appList.add(app);
                    }

                    // All apps in the page are parsed, put into the
                    // result data.
                    resp.put("app_list", appList);
                    // parse total page, int, optional
                    resp.put("total_page", jsonResp.optInt("pagetotal"));

                    if (storedAppCursor != null) {
                        storedAppCursor.close();
                    }
                } else {// appArray==null||appArrayLength==0
                    resp.put("app_list", appList);
                }

            }
        }

        return resp;
    }

}
