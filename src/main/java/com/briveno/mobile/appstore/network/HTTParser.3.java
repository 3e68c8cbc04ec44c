package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.InformactionEntity;
import com.briveno.mobile.appstore.entity.Master;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {

    private static final String TAG = HTTParser.class.getSimpleName();

    protected static HashMap<String, Object> getMasterMsg(Context ctx, String userid, String totalPage, String curPage) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            JSONObject jsonResp = null; 
            JSONObject jsonResp1 = null;
            boolean bReadCache = false;

            if (!bReadCache) {
                AppStoreApplication.protoMasterInfoParams = getProtoMasterInfoParams(ctx, userid, curPage, totalPage);

                jsonResp1 = HTTPUtil.getHttpPostJSON("http://cloud.store.example//?r=store/user/feed",
                        AppStoreApplication.protoMasterInfoParams);

                Log.d(TAG, "http://cloud.store.example//?r=store/user/feed-----"
                        + AppStoreApplication.protoMasterInfoParams);
                Log.d(TAG, "http://cloud.store.example//?r=store/user/feed-----jsonResp1::"
                        + jsonResp1);

                if (jsonResp1 != null) {
                    if (checkState(jsonResp1)) {
                        jsonResp = jsonResp1.getJSONObject("data");
                    } else {
                        return null;
                    }
                    
                } else {
                    return null;
                }
            }

            resp = new HashMap<String, Object>();
            resp.put("total", jsonResp.getInt("total"));
            if (jsonResp.getInt("total") != 0) {
                JSONArray appArray = jsonResp.getJSONArray("list");
                resp.put("pagesize", jsonResp.getInt("pagesize"));
                boolean reqStatus = checkState(jsonResp1);
                
                resp.put("reqsuccess", reqStatus);
                if (!reqStatus) {
                    storeErrorMsg(resp, jsonResp, ctx);
                } else {
                    resp.put("total_page", jsonResp.optInt("pagetotal", -1));
                    ArrayList<InformactionEntity> result = new ArrayList<InformactionEntity>();
                    int appArrayLength = appArray.length();
                    if (appArray != null && appArrayLength != 0) {
                        for (int i = 0; i < appArrayLength; i++) {
                            JSONObject jo = appArray.getJSONObject(i);
                            InformactionEntity entity = new InformactionEntity();
                            entity.setmFeedid(jo.getInt("feedid"));
                            entity.setmUserid(jo.getInt("userid"));
                            entity.setmNickname(Uri.decode(jo.optString("nickname")));
                            entity.setmAvatarPath(Uri.decode(jo.optString("avatar_path")));
                            entity.setmAvatar(Uri.decode(jo.optString("avatar")));
                            entity.setmAuthid(jo.getInt("authid"));
                            entity.setmAuthmemo(Uri.decode(jo.optString("authmemo")));
                            entity.setmContent(Uri.decode(jo.optString("content")));
                            entity.setmTransid(jo.getInt("transid"));
                            entity.setmTransnum(jo.getInt("transnum"));
                            entity.setmComnum(jo.getInt("comnum"));
                            entity.setmCreatedate(Uri.decode(jo.optString("createdate")));
                            entity.setmFromid(jo.getInt("fromid"));
                            entity.setmStatus(jo.getInt("status"));
                            entity.setmAudit(jo.getInt("audit"));
                            entity.setmPlusnum(jo.getInt("plusnum"));
                            entity.setmGroupid(jo.getInt("groupid"));
                            int vTypeId = jo.getInt("typeid");
                            entity.setmTypeid(vTypeId);
                            entity.setmFrom(Uri.decode(jo.optString("from")));
                            JSONObject typeData;
                            
                          //is transdata?
                            //如果有转发，则只需要从转发里面解析typeid
                            if(jo.has("transdata") && !jo.optString("transdata").equals("null")) {
                                entity.setmIsTran(true);
                                JSONObject tranData = jo.getJSONObject("transdata");
                                entity.setmTranName(Uri.decode(tranData.optString("nickname")));
                                entity.setmTranContent(Uri.decode(tranData.optString("content")));
                                entity.setmTranTime(Uri.decode(tranData.optString("createdate")));
                                
                                //get typeid from transdata
                                int vTtypeid = tranData.getInt("typeid");
                                entity.setmTypeid(tranData.getInt("typeid"));
                                if(tranData.has("typedata") && !tranData.optString("typedata").equals("null")) {
                                    typeData = tranData.getJSONObject("typedata");
                                    InformactionEntity.TypeData data = entity.getmTypeData();
                                    
                                    if(vTtypeid == 2) {
                                        data.thumb = Uri.decode(typeData.optString("thumb"));
                                        data.url = Uri.decode(typeData.optString("url"));
                                        
                                    //图片
                                    } else if(vTtypeid == 3) {
                                        List<InformactionEntity.TypeData.Picture> pictures = new ArrayList<InformactionEntity.TypeData.Picture>();
                                        JSONArray pictureArray = typeData.getJSONArray("list");
                                        for(int j = 0; j < pictureArray.length(); j++) {
                                            JSONObject pictureJo = pictureArray.getJSONObject(j);
                                            InformactionEntity.TypeData.Picture picture = data.newPicture();
                                            picture.fileext = Uri.decode(pictureJo.optString("fileext"));
                                            picture.filename = Uri.decode(pictureJo.optString("filename"));
                                            picture.width = Uri.decode(pictureJo.optString("width"));
                                            picture.height = Uri.decode(pictureJo.optString("height"));
                                            picture.size = Uri.decode(pictureJo.optString("size"));
                                            picture.server = Uri.decode(pictureJo.optString("server"));
                                            picture.title = Uri.decode(pictureJo.optString("title"));
                                            picture.ws = Uri.decode(pictureJo.optString("ws"));
                                            picture.w100 = Uri.decode(pictureJo.optString("w100"));
                                            picture.w460 = Uri.decode(pictureJo.optString("w460"));
                                            pictures.add(picture);
                                        }
                                        data.pictures = pictures;
                                        
                                    //应用
                                    } else if(vTtypeid == 4 || vTtypeid == 5){ 
                                        App app = new App();
                                        data.setvSoftshortdesc(Uri.decode(typeData.optString("softshortdesc")));
                                        data.setvGrade(Uri.decode(typeData.optString("grade")));
                                        data.setvDo(Uri.decode(typeData.optString("grade")));
                                        data.setvSoftname(Uri.decode(typeData.optString("softname")));
                                        data.setvSofticon(Uri.decode(typeData.optString("softicon")));
                                        data.setvSoftid(Uri.decode(typeData.optString("softid")));
                                        data.setvVersion(Uri.decode(typeData.optString("version")));
                                        String pidNetwork = Uri.decode(typeData.optString("softid"));
                                        app.setPid(pidNetwork);
                                        app.setName(Uri.decode(typeData.optString("softname")));
                                        if(typeData.has("packagename")) {
                                            app.setPackgeName(Uri.decode(typeData.optString("packagename")));
                                        }
                                        app.setLogoUrl(data.getvSofticon());
                                        entity.setmApp(app);
                                    }
                                }
                            //no transdata  
                            } else if(jo.has("typedata") && !jo.optString("typedata").equals("null")) {
                                entity.setmIsTran(false);
                                typeData = jo.getJSONObject("typedata");
                                InformactionEntity.TypeData data = entity.getmTypeData();
                                
                                if(vTypeId == 2) {
                                    data.thumb = Uri.decode(typeData.optString("thumb"));
                                    data.url = Uri.decode(typeData.optString("url"));
                                    
                                //图片
                                } else if(vTypeId == 3) {
                                    List<InformactionEntity.TypeData.Picture> pictures = new ArrayList<InformactionEntity.TypeData.Picture>();
                                    JSONArray pictureArray = typeData.getJSONArray("list");
                                    for(int j = 0; j < pictureArray.length(); j++) {
                                        JSONObject pictureJo = pictureArray.getJSONObject(j);
                                        InformactionEntity.TypeData.Picture picture = data.newPicture();
                                        picture.fileext = Uri.decode(pictureJo.optString("fileext"));
                                        picture.filename = Uri.decode(pictureJo.optString("filename"));
                                        picture.width = Uri.decode(pictureJo.optString("width"));
                                        picture.height = Uri.decode(pictureJo.optString("height"));
                                        picture.size = Uri.decode(pictureJo.optString("size"));
                                        picture.server = Uri.decode(pictureJo.optString("server"));
                                        if(pictureJo.has("title")){
                                            picture.title = Uri.decode(pictureJo.optString("title"));
                                        }
                                        picture.ws = Uri.decode(pictureJo.optString("ws"));
                                        picture.w100 = Uri.decode(pictureJo.optString("w100"));
                                        picture.w460 = Uri.decode(pictureJo.optString("w460"));
                                        pictures.add(picture);
                                    }
                                    data.pictures = pictures;
                                    
                                //应用    
                                } else if(vTypeId == 4 || vTypeId == 5){
                                    App app = new App();
                                    data.setvSoftshortdesc(Uri.decode(typeData.optString("softshortdesc")));
                                    data.setvGrade(Uri.decode(typeData.optString("grade")));
                                    data.setvDo(Uri.decode(typeData.optString("grade")));
                                    data.setvSoftname(Uri.decode(typeData.optString("softname")));
                                    data.setvSofticon(Uri.decode(typeData.optString("softicon")));
                                    data.setvSoftid(Uri.decode(typeData.optString("softid")));
                                    data.setvVersion(Uri.decode(typeData.optString("version")));
                                    String pidNetwork = Uri.decode(typeData.optString("softid"));
                                    app.setPid(pidNetwork);
                                    app.setName(Uri.decode(typeData.optString("softname")));
                                    if(typeData.has("packagename")){
                                        app.setPackgeName(Uri.decode(typeData.optString("packagename")));
                                    }
                                    app.setLogoUrl(data.getvSofticon());
                                    entity.setmApp(app);
                                }
                            }
                            result.add(entity);
                        }
                        resp.put("result", result);
                    } else {
                        resp.put("result", result);
                    }
                }
            }
        }
        return resp;
    }

	protected static HashMap<String, Object> getMasterInfo(Context ctx,
			String userid) throws ClientProtocolException, IOException,
			JSONException {
		HashMap<String, Object> resp = null;
		if (checkUserLogin(ctx)) {
			JSONObject jsonResp = null;
			JSONObject jsonResp1 = null;
			boolean bReadCache = false;
			//userid, pagetotal, pagecurr
			if (!bReadCache) {
				AppStoreApplication.protoMasterInfoParams = getProtoMasterInfoParams(ctx, userid, "", "");
				jsonResp1 = HTTPUtil.getHttpPostJSON("http://cloud.store.example//?r=store/user/index",
						AppStoreApplication.protoMasterInfoParams);

				Log.d(TAG, "http://cloud.store.example//?r=store/user/index-----"
						+ AppStoreApplication.protoMasterInfoParams);
				Log.d(TAG, "http://cloud.store.example//?r=store/user/index----jsonResp1::-"
						+ jsonResp1);

				if (jsonResp1 != null) {
					if (checkState(jsonResp1)) {
						jsonResp = jsonResp1.getJSONObject("data");
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
			resp = new HashMap<String, Object>();
			boolean reqStatus = checkState(jsonResp1);
			
			resp.put("reqsuccess", reqStatus);
			if (!reqStatus) {
				storeErrorMsg(resp, jsonResp1, ctx);
			} else {
				Master m = new Master();
				m.setmUid(jsonResp.getString("userid"));
				m.setmNickname(jsonResp.getString("nickname"));
				m.setmIcon(jsonResp.getString("icon"));
				resp.put("master_info", m);
			}
		}
		return resp;
	}

	 protected static HashMap<String, Object> getMasterApps(Context ctx,
	            String userid, String totalPage, String curPage) 
	            throws ClientProtocolException, IOException, JSONException {
	        HashMap<String, Object> resp = null;
	        if (checkUserLogin(ctx)) {
	            JSONObject jsonResp = null; 
	            JSONObject jsonResp1 = null;

	            boolean bReadCache = false;
	            
	            JSONArray appArray = null;
	            if (!bReadCache) {
	                AppStoreApplication.protoMasterInfoParams = getProtoMasterInfoParams(ctx, userid, curPage, totalPage);

	                jsonResp1 = HTTPUtil.getHttpPostJSON("http://cloud.store.example//?r=store/user/app",
	                        AppStoreApplication.protoMasterInfoParams);

	                Log.d(TAG, "http://cloud.store.example//?r=store/user/app-----"
	                        + AppStoreApplication.protoMasterInfoParams);
	                Log.d(TAG, "http://cloud.store.example//?r=store/user/app----jsonResp1::-"
	                        + jsonResp1);
	                if (jsonResp1 != null) {
	                    if (checkState(jsonResp1)) {
	                        jsonResp = jsonResp1.getJSONObject("data");
	                        appArray = jsonResp.getJSONArray("list");
	                    } else {
	                        return null;
	                    }
	                    
	                } else {
	                    return null;
	                }
	            }
	            
	            resp = new HashMap<String, Object>();
	            boolean reqStatus = checkState(jsonResp1);
	            
	            resp.put("reqsuccess", reqStatus);
	            if (!reqStatus) {
	                storeErrorMsg(resp, jsonResp1, ctx);
	            } else {
	                resp.put("total_page", jsonResp.optInt("pagetotal", -1));
	                resp.put("page_no", jsonResp.getInt("pagecurr"));
	                ArrayList<App> appList = new ArrayList<App>();
	                int appArrayLength = appArray.length();
	                if (appArray != null && appArrayLength != 0) {
	                    for (int i = 0; i < appArrayLength; i++) {
	                        JSONObject jo = appArray.getJSONObject(i);
	                        App app = new App();
	                        String pidNetwork = Uri.decode(jo.getString("softid"));
	                        app.setPid(pidNetwork);
	                        app.setLogoUrl(Uri.decode(jo.getString("softicon")));
	                        app.setName(Uri.decode(jo.getString("softname")));
	                        app.setAppVersion(Uri.decode(jo.getString("version")));
	                        if (jo.has("downloadcount")) {
	                            app.setDownloadTimes(jo.getInt("downloadcount"));
	                        }
	                        appList.add(app);
	                    }
	                    resp.put("app_list", appList);
	                } else {
	                    resp.put("app_list", appList);
	                }
	            }
	        }
	        return resp;
	    }
    protected static HashMap<String, Object> getAppMarket(Context ctx, String packagename) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getProtoNineteenParams(ctx, packagename);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example/?r=market",
                    params);
            Log.d(TAG, "http://app.store.example/?r=market-----" + params);
            Log.d(TAG, "http://app.store.example/?r=market---jsonResp1::--" + jsonResp1);

            if (jsonResp1 != null) {
                if (checkState(jsonResp1)) {
                    resp = new HashMap<String, Object>();
                    resp.put("appid", jsonResp1.getJSONObject("data").getString("appid"));
                }
                
            }
        } 
        return resp;
    }

    /**
     * send sms / get sms check code
     * @param ctx activity
     * @param mobile mobile
     * @return result map, or null when the request gave no response
     * @throws ClientProtocolException 
     * @throws IOException IOException on network failure
     * @throws JSONException JSONException when parse json data
     */
    protected static HashMap<String, Object> sendSMS(Context ctx, String mobile) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getSendSMSParams(ctx, mobile);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example//wap/account/sendsms",
                    params);
            Log.d(TAG, "http://open.store.example//wap/account/sendsms-----" + params);
            Log.d(TAG, "http://open.store.example//wap/account/sendsms-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                boolean reqStatus = jsonResp1.getInt("error_code") == 0;
                if (reqStatus) {
                    resp.put("account", jsonResp1.getJSONObject("data").getString("account"));
                } else {
                    resp.put("error_msg", jsonResp1.getString("error_msg"));
                }
                resp.put("reqsuccess", reqStatus);
            }
        }
        return resp;
    }

    /**
     * Check sms code
     * @param ctx activity
     * @param mobile mobile
     * @param code code
     * @return result map, or null when the request gave no response
     * @throws ClientProtocolException 
     * @throws IOException IOException on network failure
     * @throws JSONException JSONException when parse json data
     */
    protected static HashMap<String, Object> checkSMS(Context ctx, String mobile, String code) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getCheckSMSParams(ctx, mobile, code);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example/wap/account/checkmobilecode",
                    params);
            Log.d(TAG, "http://open.store.example/wap/account/checkmobilecode-----" + params);
            Log.d(TAG, "http://open.store.example/wap/account/checkmobilecode-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                boolean reqStatus = jsonResp1.getInt("error_code") == 0;
                if (reqStatus) {
                    resp.put("account", jsonResp1.getJSONObject("data").getString("account"));
                } else {
                    resp.put("error_msg", jsonResp1.getString("error_msg"));
                }
                resp.put("reqsuccess", reqStatus);
            }
        }
        return resp;
    }

    /**
     * Oauth
     * @param ctx activity
     * @param client_id client_id
     * @param client_secret client_secret
     * @param grant_type grant_type
     * @param username username
     * @param password password
     * @param redirect_uri redirect_uri
     * @return result map, or null when the request gave no response
     * @throws ClientProtocolException 
     * @throws IOException IOException on network failure
     * @throws JSONException JSONException when parse json data
     */
    protected static HashMap<String, Object> accountOauth(Context ctx, String client_id, String client_secret, 
            String grant_type, String username, String password, String redirect_uri) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getAccountOauthParams(ctx, client_id, client_secret, 
                    grant_type, username, password, redirect_uri);
            List<NameValuePair> param = HTTPUtil.getPostRequestParams(params);
            JSONObject jsonResp1 = HTTPUtil.getJsonObject(HTTPUtil
                    .getHttpPostInputStream("http://open.store.example/oauth2/token", param), false);
            // only keys and the error code are logged: values hold the secret, password and tokens
            Log.d(TAG, "http://open.store.example/oauth2/token-----" + params.keySet());
            Log.d(TAG, "http://open.store.example/oauth2/token::jsonResp1-----"
                    + (jsonResp1 == null ? "null" : jsonResp1.optString("error_code")));
            if (jsonResp1 == null) {
                return null;
            }
            resp = new HashMap<String, Object>();
            boolean reqStatus = jsonResp1.getInt("error_code") == 0;
            if (reqStatus) {
                JSONObject jsonResp = jsonResp1.getJSONObject("data");
                resp.put("access_token", jsonResp.getString("access_token"));
                resp.put("expires_in", jsonResp.getInt("expires_in"));
                resp.put("token_type", jsonResp.getString("token_type"));
                resp.put("scope", jsonResp.get("scope"));
                resp.put("user_id", jsonResp.getString("user_id"));
                resp.put("refresh_token", jsonResp.getString("refresh_token"));
            } else {
                resp.put("error_msg", jsonResp1.getString("error_msg"));
            }
            resp.put("reqsuccess", reqStatus);
        }
        return resp;
    }

    /**
     * Register
     * @param ctx activity
     * @param nickname nickname
     * @param pwd password
     * @param mobile mobile
     * @return result map, or null when the request gave no response
     * @throws ClientProtocolException 
     * @throws IOException IOException on network failure
     * @throws JSONException JSONException when parse json data
     */
    protected static HashMap<String, Object> accountRegister(Context ctx, String nickname, 
            String pwd, String mobile)
                throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getAccountRegisterParams(ctx, nickname, pwd, mobile);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example/wap/account/ExampleAppstore",
                    params);
            // only keys are logged: the values hold the password
            Log.d(TAG, "http://open.store.example/wap/account/ExampleAppstore-----" + params.keySet());
            Log.d(TAG, "http://open.store.example/wap/account/ExampleAppstore-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                boolean reqStatus = jsonResp1.getInt("error_code") == 0;
                if (reqStatus) {
                    resp.put("userid", jsonResp1.getJSONObject("data").getString("userid"));
                } else {
                    resp.put("error_msg", jsonResp1.getString("error_msg"));
                }
                resp.put("reqsuccess", reqStatus);
            }
        }
        return resp;
    }
}
