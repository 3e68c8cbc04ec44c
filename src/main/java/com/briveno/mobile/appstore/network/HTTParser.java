package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.Adsense;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Pull;
import com.briveno.mobile.appstore.entity.User;
import com.briveno.mobile.appstore.entity.UserYun;
import com.briveno.mobile.appstore.paytest.StaticCache;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.SoftRecommendAlarmManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
	
	private static final String ERROR_NO_FOUR = "e04";
	private static SoftRecommendAlarmManager mSoftRecommendAlarmManager;
	
	private static boolean isFirstTime = true;
	
	private static String mLastRecommendTime = "";
	private static int mLastRecommendInterval = -1;

	private final static String TAG = HTTParser.class.getSimpleName();
	
	private static Object sLock = new Object();
	
	public static int SEARCHTOTAL=0;
	
	public static boolean checkUserLogin(Context ctx) throws ClientProtocolException, IOException, JSONException {
		
		synchronized(sLock) {
			// get the session id assign time
			long sidAssignTime = GeneralUtil.user.getSidAssignTime();
			
			long currLoginTime = System.currentTimeMillis();
			// the session id has not been assigned yet or is older than 58 minutes
			if (sidAssignTime == 0 || 
					currLoginTime - sidAssignTime >= (60 * 1000 * 58)) {
				
				HashMap<String, Object> userMap = null;
				
				try {
					userMap = getUserLogin(ctx);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (userMap == null) return false;
				
				if (userMap.get("errno") != null) return false;
				
				return true;
			}
			
		}
		

		return true;
	}

	public static synchronized HashMap<String, Object> getUserLogin(Context ctx) throws ClientProtocolException, IOException, JSONException {
		
		Bundle protoOneParams = getProtoOneParams(ctx);
		GeneralUtil.getUserAgent(ctx);
		String url = "http://app.appstore.example//?r=auth/login&";
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url, protoOneParams);
		
		Log.d(TAG, url + "-----" + protoOneParams);
		
		Log.d(TAG, url + "-----" + jsonResp);
		
		if (jsonResp == null) return null;
		
		if (!checkState(jsonResp)) return null;
		
		JSONObject data = jsonResp.getJSONObject("data");
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		
		resp.put("reqsuccess", checkState(jsonResp));
		
		if (!checkState(jsonResp)) {
			storeErrorMsg(resp, data, ctx);
		} else {
		
			User user = GeneralUtil.user;
			user.setUid(Uri.decode(data.getString("uid")));
			user.setStatus(data.getBoolean("status"));
			String vSid = Uri.decode(data.getString("sid"));
			user.setSid(vSid);
			
			ctx.sendBroadcast(new Intent("open_home_index_html"));		
					
			StaticCache.LoginParams.sid = vSid;
			StaticCache.LoginParams.uid = user.getUid();
			
			int newPicksCache = data.getInt("picks");
			GeneralUtil.updatePicksCache(ctx, newPicksCache);
			
			int newEulaCache = data.getInt("eula");
			GeneralUtil.updateEulaCache(ctx, newEulaCache);
			
			long currLoginTime = System.currentTimeMillis();
			user.setSidAssignTime(currLoginTime);
	
			resp.put("user", user);
			
			GeneralUtil.user.getSidAssignTime();
			
			checkAndStoreRecommendTimeArg(ctx, data.getString("picksoft_time"), data.getInt("picksoft_interval"));
			
			GeneralUtil.setUser(ctx, user);

		}
		
		return resp;

	}
	
	public static HashMap<String, Object> setLoginInfo(Context ctx, String account, String password, String type, String id) throws ClientProtocolException, IOException, JSONException {
		
		PreferencesWrapper vPw = new PreferencesWrapper(ctx);
		Bundle protoThreeParams = getProtoThreeParams(ctx, account, password, type, id, vPw);
		
		String url = "http://passport.appstore.example/client/login";
		
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url , protoThreeParams);
		
		// the request parameters hold the password, so they are not logged
		Log.d(TAG, url + "---");
		
		// net report an error or has not any response,return
		if (jsonResp == null) return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		boolean reqStatus = jsonResp.getInt("error") == 0 ? true : false;
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			resp.put("error", jsonResp.getInt("error"));
			resp.put("msg", jsonResp.getString("msg"));
		} else {
			////////////用户信息基项//////////////////
			UserYun vUserYun = new UserYun();
			vUserYun.mSid = jsonResp.getString("sid");
			vPw.setStringValueAndCommit("yun_uid", jsonResp.getString("uid"));
			vPw.setStringValueAndCommit("yun_phoneid", jsonResp.getString("phoneid"));
			vPw.setStringValueAndCommit("yun_phonename", jsonResp.getString("phonename"));
			vPw.setStringValueAndCommit("yun_platformid", jsonResp.getString("platformid"));
			jsonResp = jsonResp.getJSONObject("data");
			vUserYun.mUserid = jsonResp.getString("userid");
			vUserYun.mStatus = jsonResp.getInt("status");
			vUserYun.mEmail = jsonResp.getString("email");
			vUserYun.mMobile = jsonResp.getString("mobile");
			vUserYun.mMobileStatus = jsonResp.getString("mobilestatus");
			vUserYun.mEmailStatus = jsonResp.getString("emailstatus");
			
			vUserYun.mIcon = jsonResp.getString("avatar");
			vUserYun.mPassword = jsonResp.getString("password");
			vUserYun.mNickName = jsonResp.getString("nickname");
			vUserYun.mContactStatus = jsonResp.getInt("contactstatus");
			
			resp.put("user", vUserYun);
			GeneralUtil.userYun = vUserYun;
		}
		
		return resp;
	}
	
	public static HashMap<String, Object> setMyCenter() throws ClientProtocolException, IOException, JSONException {
		
		Bundle protoThreeParams = getMyCenterParams();
		
		String url = "http://cloud.appstore.example/?r=store/account/index";
		
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url , protoThreeParams);
		
		Log.d(TAG, url + "-----" + protoThreeParams);
		Log.d(TAG, url + "-----" + "jsonResp1:" + jsonResp);
		
		// net report an error or has not any response,return
		if (jsonResp == null) return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		boolean reqStatus = jsonResp.getString("error").equalsIgnoreCase("0") ? true : false;
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			resp.put("error", jsonResp.getString("error"));
		} else {
			////////////用户信息基项//////////////////
			UserYun vUserYun = null;
			if(GeneralUtil.userYun != null) {
				vUserYun = GeneralUtil.userYun;
			} else {
				vUserYun = new UserYun();
				GeneralUtil.userYun = vUserYun;
			}
			
			jsonResp = jsonResp.getJSONObject("data");
			vUserYun.mUserid = jsonResp.getString("userid");
			vUserYun.mEmail = jsonResp.getString("email");
			vUserYun.mMobile = jsonResp.getString("mobile");

			vUserYun.mIcon = jsonResp.getString("avatar_path") + "50" + jsonResp.getString("avatar");

			
			vUserYun.mNickName = jsonResp.getString("nickname");
			vUserYun.mBalance = jsonResp.getString("balance");

			
			resp.put("user", vUserYun);
			
		}
		return resp;
	}
	
	public static HashMap<String, Object> setModifyPassword(String originalPassword, String newPassword) throws ClientProtocolException, IOException, JSONException {
		
		Bundle protoThreeParams = getModifyPasswordParams(originalPassword, newPassword);

		String url = "http://cloud.appstore.example/?r=store/account/modifypassword";
		
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url , protoThreeParams);
		
		// the request parameters hold the passwords, so they are not logged
		Log.d(TAG, url + "-----");
		Log.d(TAG, url + "-----" + "jsonResp1::" + jsonResp);
		
		// net report an error or has not any response,return
		if (jsonResp == null) return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		boolean reqStatus = jsonResp.getString("error").equalsIgnoreCase("0") ? true : false;
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			resp.put("error", jsonResp.getString("error"));
		}
		
		return resp;
	}

	/*
	 * This function get the value of TimeArg and Interval Arg 
	 * to check if the data changes,
	 * if the data changes,the function then store the TimeArg and Interval Arg
	 */
	private static void checkAndStoreRecommendTimeArg(Context context, String time , int interval) {
		if(isFirstTime == true) {
			mSoftRecommendAlarmManager = new SoftRecommendAlarmManager(context);
			mLastRecommendTime = time.trim();
			mLastRecommendInterval = interval;
			mSoftRecommendAlarmManager.storeRecommendTimeArg(time, interval);
			isFirstTime = false;
			new SoftRecommendAlarmManager(context).startSRManager();
		} else {
			if(!mLastRecommendTime.equals(time.trim()) || mLastRecommendInterval != interval) {
				mSoftRecommendAlarmManager.storeRecommendTimeArg(time, interval);
			}
		}
	}

	protected static HashMap<String, Object> getSelfVerUpgrade(Context ctx) throws ClientProtocolException, IOException,
			JSONException {

		if (!checkUserLogin(ctx))
			return null;

		Bundle vProtoTwo = getProtoTwoParams(ctx);

		String url = "http://app.appstore.example/?r=Version/Index";

		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url, vProtoTwo);
		
		Log.d(TAG, url + "-----" + vProtoTwo);
		Log.d(TAG, url + "-----" + "jsonResp1::" + jsonResp);

		// net report an error or has not any response,return
		if (jsonResp == null)
			return null;

		if (!checkState(jsonResp))
			return null;

		HashMap<String, Object> resp = new HashMap<String, Object>();

		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);

		JSONObject data = jsonResp.getJSONObject("data");
		if (reqStatus) {
			App app = new App();
			app.setPid("1");
			app.setName(ctx.getResources().getString(R.string.app_name));
			app.setFileName(Uri.decode(data.getString("filename")));
			app.setAppVersion(Uri.decode(data.getString("appver")));
			app.setVersion(data.optInt("versioncode", 0));
			app.setSize(data.optInt("size",0));
			resp.put("client_app", app);
			resp.put("explain", data.getString("explain"));
		} else { // log error, access is denied
			storeErrorMsg(resp, jsonResp, ctx);
		}
		return resp;
	}
	
	protected static HashMap<String, Object> getPull(Context ctx) throws ClientProtocolException, IOException,
	JSONException {
		
		if (!checkUserLogin(ctx))
			return null;
		
		Bundle vProtoTwo = getProtoTwoParams(ctx);
		
		String url = "http://app.appstore.example/?r=app/getnotice";
		
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url, vProtoTwo);

		Log.d(TAG, url + "-----" + vProtoTwo);
		Log.d(TAG, url + "----" + "jsonResp1::-" + jsonResp);
		
		// net report an error or has not any response,return
		if (jsonResp == null)
			return null;
		
		if (!checkState(jsonResp))
			return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		
		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);

		JSONArray data = jsonResp.getJSONArray("data");
		if (reqStatus) {
			JSONObject vJsonPull = data.getJSONObject(0);
			Pull pull = new Pull();
			pull.setContent(Uri.decode(vJsonPull.getString("content")));
			pull.setPuttime(Uri.decode(vJsonPull.getString("puttime")));
			pull.setTitle(Uri.decode(vJsonPull.getString("title")));
			pull.setUrl(Uri.decode(vJsonPull.getString("url")));
			pull.setNewUrl(Uri.decode(vJsonPull.getString("newurl")));
			pull.setPhoneid(Uri.decode(jsonResp.getString("phoneid")));
			pull.setPhonename(Uri.decode(jsonResp.getString("phonename")));
			resp.put("pull", pull);
		} else { // log error, access is denied
			storeErrorMsg(resp, jsonResp, ctx);
		}
		return resp;
	}

	/**
	 * get the current status of a app
	 * 
	 * @param cursor
	 *            the cursor that include the database information
	 * @param pidNetwork
	 *            the pid that received from the net
	 * @return the current status of a app
	 */
	protected static int getAppStatus(Cursor cursor, String pidNetwork) {

		int status = -1;

		if (cursor != null) {

			cursor.moveToFirst();
			do {
				if (cursor.getString(cursor.getColumnIndexOrThrow("pid")).equalsIgnoreCase(pidNetwork)) {
					int appCurrStatus = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
					status = appCurrStatus;
				}
			} while (cursor.moveToNext());
		}

		return status;
	}
	
	protected static HashMap<String, Object> getSearchList(Context ctx, String paging, String numPerPage,
			String sortType) throws ClientProtocolException, IOException, JSONException {
		return getSearchList(ctx, paging, numPerPage, sortType);
	}
		
	protected static HashMap<String, Object> getSearchList(Context ctx, String paging, String numPerPage, String pageNo, String sortType ,String appname, String loadCat1) throws ClientProtocolException,
			IOException, JSONException {

		if (!checkUserLogin(ctx))
			return null;

		AppStoreApplication.protoSeventeenParams = getProtoSeventeenParams(ctx, paging, numPerPage, pageNo, sortType, appname, loadCat1);

		String url = "http://app.appstore.example//?r=app/search";

		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url,
				AppStoreApplication.protoSeventeenParams);
		
		Log.d(TAG, url + "-----" + AppStoreApplication.protoSeventeenParams);
		Log.d(TAG, url + "-----" + "jsonResp1::" + jsonResp);

		// net report an error or has not any response,return
		if (jsonResp == null)
			return null;

		if (!checkState(jsonResp))
			return null;

		HashMap<String, Object> resp = new HashMap<String, Object>();

		JSONObject data = jsonResp.getJSONObject("data");

		resp.put("reqsuccess", checkState(jsonResp));

		if (!paging.equalsIgnoreCase("no")) {
			resp.put("total_page", data.optInt("pagetotal",-1));
		}
		
		resp.put("page_no", data.getInt("page"));

		// get the detail information of the app detail
		JSONArray appArray = data.getJSONArray("list");

		int appArrayLength = appArray.length();

		ArrayList<App> appList = new ArrayList<App>();

		if (appArrayLength == 0) {
			resp.put("app_list", appList);
		} else {

			SEARCHTOTAL = data.getInt("total");

			AppContentProvider DB = AppContentProvider.getInstance(ctx);
			Cursor cursor = DB.getCurrentStoredApp();

			for (int i = 0; i < appArrayLength; i++) {
				JSONObject jsonInfoObject = appArray.getJSONObject(i);

				App app = new App();

				String pidNetwork = Uri.decode(jsonInfoObject.getString("appid"));
				app.setPid(pidNetwork);
				app.setLogoUrl(Uri.decode(jsonInfoObject.getString("logo_url")));
				app.setName(Uri.decode(jsonInfoObject.getString("appname")));
				app.setPackgeName(Uri.decode(jsonInfoObject.getString("packagename")));

				Author author = new Author();
				author.setName(Uri.decode(jsonInfoObject.getString("authorname")));
				app.setAuthor(author);

				if (jsonInfoObject.get("filesize") != null)
					app.setSize(jsonInfoObject.getLong("filesize"));

				app.setPrice(Uri.decode(jsonInfoObject.getString("price")));

				app.setVersion(new Integer(Uri.decode(jsonInfoObject.getString("version"))));
				app.setAppVersion(Uri.decode(jsonInfoObject.getString("appver")));
				app.setSlogan(Uri.decode(jsonInfoObject.getString("slogan")));
				
				GeneralUtil.UpdateAppStatus(ctx,app);
				appList.add(app);

			}
			resp.put("app_list", appList);
			if (cursor != null)
				cursor.close();

		}

		return resp;
	}


	protected static HashMap<String, Object> getAppList(Context ctx, String loadCat1, String loadCat2, String paging,
			String numPerPage, String pageNo, String sortType, String from) throws ClientProtocolException, IOException,
			JSONException {

		if (!checkUserLogin(ctx))
			return null;

		JSONObject jsonResp = null;
		JSONArray appArray = null;
		JSONArray adArray = null;
		JSONObject data = null;
		boolean bReadCache = false;


		if (!bReadCache) {
			AppStoreApplication.protoThreeParams = getProtoThreeParams(ctx, loadCat1, loadCat2, paging, numPerPage,
					pageNo, sortType, from);

			String url = "http://app.appstore.example//?r=app/list";

			jsonResp = HTTPUtil.getHttpPostJSON(url,
					AppStoreApplication.protoThreeParams);
			
			Log.d(TAG, url + "-----" + AppStoreApplication.protoThreeParams);
			Log.d(TAG, url + "-----" + "jsonResp1:;" + jsonResp);

			// net report an error or has not any response,return
			if (jsonResp == null)
				return null;

			if (!checkState(jsonResp))
				return null;

			data = jsonResp.getJSONObject("data");

			appArray = data.getJSONArray("list");
			adArray = data.getJSONArray("ad");

		}

		HashMap<String, Object> resp = new HashMap<String, Object>();
		
		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			storeErrorMsg(resp, jsonResp, ctx);
		} else {

			if (!paging.equalsIgnoreCase("no")) {
				resp.put("total_page", data.optInt("pagetotal",-1));
			}
			resp.put("page_no", data.getInt("page"));

			ArrayList<App> appList = new ArrayList<App>();
			ArrayList<Adsense> adList = new ArrayList<Adsense>();

			int appArrayLength = appArray.length();
			int adArrayLength = adArray.length();

			if ((appArray == null || appArrayLength == 0) && (adArray == null || adArrayLength == 0)) {
				resp.put("app_list", appList);
				resp.put("ad_list", adList);
			} else {

				AppContentProvider DB = AppContentProvider.getInstance(ctx);
				Cursor cursor = DB.getCurrentStoredApp();

				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jsonInfoObject = appArray.getJSONObject(i);

					App app = new App();

					String pidNetwork = Uri.decode(jsonInfoObject.getString("appid"));
					app.setPid(pidNetwork);
					app.setLogoUrl(Uri.decode(jsonInfoObject.getString("logo_url")));
					app.setName(Uri.decode(jsonInfoObject.getString("appname")));
					app.setPackgeName(Uri.decode(jsonInfoObject.getString("packagename")));

					Author author = new Author();
					author.setName(Uri.decode(jsonInfoObject.getString("authorname")));
					app.setAuthor(author);
					app.setPrice(Uri.decode(jsonInfoObject.getString("price")));
					app.setVersion(new Integer(Uri.decode(jsonInfoObject.getString("version"))));
					app.setAppVersion(Uri.decode(jsonInfoObject.getString("appver")));
					app.setSlogan(Uri.decode(jsonInfoObject.getString("slogan")));
					if (jsonInfoObject.has("filesize"))
						app.setSize(jsonInfoObject.getLong("filesize"));

					GeneralUtil.UpdateAppStatus(ctx,app);
					appList.add(app);

				}
				
				resp.put("app_list", appList);

				for (int i = 0; i < adArrayLength; i++) {

					JSONObject jsonAdObject = adArray.getJSONObject(i);
					Adsense ad = new Adsense();
					ad.mAppId = Uri.decode(jsonAdObject.getString("softid"));
					ad.mImage = Uri.decode(jsonAdObject.getString("img"));
					ad.mAppName = Uri.decode(jsonAdObject.getString("name"));
					adList.add(ad);

				}
				resp.put("ad_list", adList);

				if (cursor != null)
					cursor.close();

			}

		}
		return resp;
	}
}
