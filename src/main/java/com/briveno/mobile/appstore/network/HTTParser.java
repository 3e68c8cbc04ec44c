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
import com.briveno.mobile.appstore.entity.InformactionEntity;
import com.briveno.mobile.appstore.entity.Master;
import java.util.List;
import org.apache.http.NameValuePair;
import com.briveno.mobile.appstore.entity.Comment;
import com.briveno.mobile.appstore.variable.ConstantValues;
import com.briveno.mobile.appstore.entity.SubCate;
import java.io.File;
import java.util.UUID;
import com.briveno.mobile.appstore.entity.QuickSearch;
import android.os.Build;
import com.briveno.mobile.appstore.encryption.Md5;
import com.briveno.mobile.appstore.entity.Users;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import org.apache.http.HttpResponse;
import java.io.FileOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import com.briveno.mobile.appstore.entity.Buyed;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Every member is static, and session data lives in static fields here and in GeneralUtil,
 * StaticCache and AppStoreApplication, so all callers in the process share one login and one set
 * of saved request parameters.
 */
public class HTTParser {
	
	/**
	 * Holds the same text as the error code that storeErrorMsg answers with repeated login
	 * attempts; storeErrorMsg spells that code inline.
	 */
	private static final String ERROR_NO_FOUR = "e04";
	/**
	 * Created on the first successful login by checkAndStoreRecommendTimeArg and reused on every
	 * later login to store changed recommendation timing; it stays null until that first login.
	 */
	private static SoftRecommendAlarmManager mSoftRecommendAlarmManager;
	
	/**
	 * True until the first call of checkAndStoreRecommendTimeArg, which flips it so the alarm
	 * manager is created and started at most once per process.
	 */
	private static boolean isFirstTime = true;
	
	/**
	 * Trimmed recommendation time from the first login; later logins compare the trimmed server
	 * value against it.
	 */
	private static String mLastRecommendTime = "";
	/**
	 * Interval from the first login, -1 before any login; compared with each later login's
	 * interval together with the time above.
	 */
	private static int mLastRecommendInterval = -1;

	/**
	 * Log tag; every request method logs its endpoint and reply under this tag.
	 */
	private final static String TAG = HTTParser.class.getSimpleName();
	
	/**
	 * Guards checkUserLogin so that callers whose session has expired do not start overlapping
	 * logins; getUserLogin is additionally synchronized on the class itself.
	 */
	private static Object sLock = new Object();
	
	/**
	 * Total hit count of the last search page that had items, written by getSearchList; a search
	 * returning no items leaves the previous value in place.
	 */
	public static int SEARCHTOTAL=0;
	
	/**
	 * Answers whether a usable session id exists, logging in again when needed. The map from
	 * getUserLogin counts as success when it is non-null and has no errno entry. Any exception
	 * thrown by getUserLogin is printed and turned into false, so a network failure during login
	 * shows up as false rather than an exception.
	 */
	public static boolean checkUserLogin(Context ctx) throws ClientProtocolException, IOException, JSONException {
		
		// Holding sLock for the whole check means a second thread waits here while the first logs
		// in, and then sees the fresh assign time instead of logging in again.
		synchronized(sLock) {
			// get the session id assign time
			long sidAssignTime = GeneralUtil.user.getSidAssignTime();
			
			// Worked example: a sid stamped at time t is reused for every call before t +
			// 3,480,000 ms (58 × 60 × 1000); the first call at or after that instant logs in
			// again, and so does any call while the assign time is still 0.
			long currLoginTime = System.currentTimeMillis();
			// the session id has not been assigned yet or is older than 58 minutes
			if (sidAssignTime == 0 || 
					currLoginTime - sidAssignTime >= (60 * 1000 * 58)) {
				
				// Stays null when getUserLogin throws, which the check below reports as a failed
				// login.
				HashMap<String, Object> userMap = null;
				
				try {
					userMap = getUserLogin(ctx);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// getUserLogin returns null both when nothing arrives and when the reply's error
				// is not 0, so both cases report failure here.
				if (userMap == null) return false;
				
				// A map that carries errno counts as failure even though it is non-null.
				if (userMap.get("errno") != null) return false;
				
				return true;
			}
			
		}
		

		// A session younger than 58 minutes is trusted without contacting the server.
		return true;
	}

	/**
	 * Logs the device in and, on success, fills the shared GeneralUtil.user with uid, status and
	 * sid, mirrors them into StaticCache.LoginParams, updates the picks and eula caches and
	 * recommendation timing, stamps the assign time and persists the user. Returns null when no
	 * reply arrives or error is not 0; otherwise the map holds reqsuccess true and the user
	 * object.
	 */
	public static synchronized HashMap<String, Object> getUserLogin(Context ctx) throws ClientProtocolException, IOException, JSONException {
		
		// The device, client, language, channel and saved yun_ values all come from
		// getProtoOneParams.
		Bundle protoOneParams = getProtoOneParams(ctx);
		// The return value is not kept here; only the call itself happens before the request.
		GeneralUtil.getUserAgent(ctx);
		String url = "http://app.appstore.example//?r=auth/login&";
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url, protoOneParams);
		
		Log.d(TAG, url + "-----" + protoOneParams);
		
		Log.d(TAG, url + "-----" + jsonResp);
		
		// No reply, for example after a network failure inside HTTPUtil, gives null, which
		// checkUserLogin reads as a failed login.
		if (jsonResp == null) return null;
		
		if (!checkState(jsonResp)) return null;
		
		// data must hold uid, status, sid, picks, eula, picksoft_time and picksoft_interval; a
		// missing one throws JSONException after earlier fields may already have been written into
		// GeneralUtil.user.
		JSONObject data = jsonResp.getJSONObject("data");
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		
		// checkState is evaluated again for the map, and it is true at this point because a
		// failing reply returned above.
		resp.put("reqsuccess", checkState(jsonResp));
		
		if (!checkState(jsonResp)) {
			storeErrorMsg(resp, data, ctx);
		} else {
		
			// The user object is shared, so every holder of GeneralUtil.user sees the new uid and
			// sid as soon as they are set.
			User user = GeneralUtil.user;
			// uid and sid arrive percent-encoded and are decoded before they are stored.
			user.setUid(Uri.decode(data.getString("uid")));
			user.setStatus(data.getBoolean("status"));
			String vSid = Uri.decode(data.getString("sid"));
			user.setSid(vSid);
			
			// The broadcast goes out as soon as the sid is set, before picks, eula and timing are
			// parsed, so it is sent even if a later field is missing and the method throws.
			ctx.sendBroadcast(new Intent("open_home_index_html"));		
					
			// StaticCache keeps its own copy of sid and uid, which this assignment keeps in step
			// on every login.
			StaticCache.LoginParams.sid = vSid;
			StaticCache.LoginParams.uid = user.getUid();
			
			int newPicksCache = data.getInt("picks");
			// The server's picks counter is passed to GeneralUtil, which compares it with the
			// cached one.
			GeneralUtil.updatePicksCache(ctx, newPicksCache);
			
			int newEulaCache = data.getInt("eula");
			// The eula counter goes the same way; getSystemEula later consults
			// GeneralUtil.isEulaCacheUpdatable to choose between the cache file and the server.
			GeneralUtil.updateEulaCache(ctx, newEulaCache);
			
			long currLoginTime = System.currentTimeMillis();
			// checkUserLogin measures its 58-minute window from this stamp, so it is taken only
			// after a successful reply.
			user.setSidAssignTime(currLoginTime);
	
			resp.put("user", user);
			
			GeneralUtil.user.getSidAssignTime();
			
			// The first login in a process starts the recommendation alarm manager; later logins
			// only store changed values.
			checkAndStoreRecommendTimeArg(ctx, data.getString("picksoft_time"), data.getInt("picksoft_interval"));
			
			// Persists the fully updated user through GeneralUtil as the last step.
			GeneralUtil.setUser(ctx, user);

		}
		
		return resp;

	}
	
	/**
	 * Logs into the account service with account, password and type. Returns null on no reply;
	 * otherwise reqsuccess is whether error is 0. On failure error and msg are added; on success a
	 * UserYun built from the reply goes into the map and into GeneralUtil.userYun, and uid,
	 * phoneid, phonename and platformid are saved to preferences so later login bundles can send
	 * them.
	 */
	public static HashMap<String, Object> setLoginInfo(Context ctx, String account, String password, String type, String id) throws ClientProtocolException, IOException, JSONException {
		
		// One PreferencesWrapper serves both to read the previous yun_ values into the request and
		// to save the new ones afterwards.
		PreferencesWrapper vPw = new PreferencesWrapper(ctx);
		Bundle protoThreeParams = getProtoThreeParams(ctx, account, password, type, id, vPw);
		
		String url = "http://passport.appstore.example/client/login";
		
		// The credentials travel only in the POST body built by getProtoThreeParams.
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url , protoThreeParams);
		
		// the request parameters hold the password, so they are not logged
		Log.d(TAG, url + "---");
		
		// net report an error or has not any response,return
		if (jsonResp == null) return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		// error is read as an int here; a reply without it throws JSONException before the map is
		// returned.
		boolean reqStatus = jsonResp.getInt("error") == 0 ? true : false;
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			// On failure both error and msg must be present, since getInt and getString throw when
			// a key is missing.
			resp.put("error", jsonResp.getInt("error"));
			resp.put("msg", jsonResp.getString("msg"));
		} else {
			////////////用户信息基项//////////////////
			UserYun vUserYun = new UserYun();
			// sid, uid and the phone values sit at the top level of the reply; the profile fields
			// come from the nested data object read afterwards.
			vUserYun.mSid = jsonResp.getString("sid");
			// Each value is committed at once, so if a later getString throws, preferences already
			// hold the new top-level values while GeneralUtil.userYun is still the old one.
			vPw.setStringValueAndCommit("yun_uid", jsonResp.getString("uid"));
			vPw.setStringValueAndCommit("yun_phoneid", jsonResp.getString("phoneid"));
			vPw.setStringValueAndCommit("yun_phonename", jsonResp.getString("phonename"));
			vPw.setStringValueAndCommit("yun_platformid", jsonResp.getString("platformid"));
			// jsonResp is repointed at the nested data object; the top-level reply is not needed
			// after this line.
			jsonResp = jsonResp.getJSONObject("data");
			vUserYun.mUserid = jsonResp.getString("userid");
			// status and contactstatus are ints, the other profile fields strings, matching the
			// UserYun fields they fill.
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
			// Replaces any previous cloud user globally; builders such as getProtoNineParams,
			// getProtoInformactionParams and getMyCenterParams read its userid and sid.
			GeneralUtil.userYun = vUserYun;
		}
		
		return resp;
	}
	
	/**
	 * Fetches the account page for the current cloud user. On success it fills the existing
	 * GeneralUtil.userYun, or a new one registered there, with userid, email, mobile, icon,
	 * nickname and balance. Returns null on no reply; when error is not "0" the map holds
	 * reqsuccess false and the error string.
	 */
	public static HashMap<String, Object> setMyCenter() throws ClientProtocolException, IOException, JSONException {
		
		// getMyCenterParams reads GeneralUtil.userYun's sid and userid, so a cloud login through
		// setLoginInfo must have set it first.
		Bundle protoThreeParams = getMyCenterParams();
		
		String url = "http://cloud.appstore.example/?r=store/account/index";
		
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url , protoThreeParams);
		
		Log.d(TAG, url + "-----" + protoThreeParams);
		Log.d(TAG, url + "-----" + "jsonResp1:" + jsonResp);
		
		// net report an error or has not any response,return
		if (jsonResp == null) return null;
		
		HashMap<String, Object> resp = new HashMap<String, Object>();
		// error is compared as text with "0", ignoring case; getString also turns a numeric 0 into
		// "0".
		boolean reqStatus = jsonResp.getString("error").equalsIgnoreCase("0") ? true : false;
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			resp.put("error", jsonResp.getString("error"));
		} else {
			////////////用户信息基项//////////////////
			UserYun vUserYun = null;
			// Updating the existing object in place keeps every holder of GeneralUtil.userYun in
			// step with the new values.
			if(GeneralUtil.userYun != null) {
				vUserYun = GeneralUtil.userYun;
			} else {
				vUserYun = new UserYun();
				GeneralUtil.userYun = vUserYun;
			}
			
			// All profile fields below come from the nested data object, and each must be present.
			jsonResp = jsonResp.getJSONObject("data");
			vUserYun.mUserid = jsonResp.getString("userid");
			vUserYun.mEmail = jsonResp.getString("email");
			vUserYun.mMobile = jsonResp.getString("mobile");

			// The icon path is avatar_path, then the text 50, then avatar; for example "p/" and
			// "x.jpg" give "p/50x.jpg".
			vUserYun.mIcon = jsonResp.getString("avatar_path") + "50" + jsonResp.getString("avatar");

			
			vUserYun.mNickName = jsonResp.getString("nickname");
			// balance is kept as the text the server sent.
			vUserYun.mBalance = jsonResp.getString("balance");

			
			resp.put("user", vUserYun);
			
		}
		return resp;
	}
	
	/**
	 * Posts the old and new password for the current cloud user and reports only whether error was
	 * "0", adding the error string on failure. Returns null on no reply. GeneralUtil.userYun must
	 * be set, because getModifyPasswordParams reads its sid and userid.
	 */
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
		// Success is the text "0" in error, as in setMyCenter.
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
		// The first call keeps a manager instance, remembers the trimmed time and the interval,
		// stores them through that instance and then starts the alarm manager.
		if(isFirstTime == true) {
			mSoftRecommendAlarmManager = new SoftRecommendAlarmManager(context);
			// Only the remembered copy is trimmed; storeRecommendTimeArg receives the time exactly
			// as the server sent it.
			mLastRecommendTime = time.trim();
			mLastRecommendInterval = interval;
			mSoftRecommendAlarmManager.storeRecommendTimeArg(time, interval);
			isFirstTime = false;
			// startSRManager runs on a second, newly created instance rather than the one kept in
			// the field.
			new SoftRecommendAlarmManager(context).startSRManager();
		} else {
			// The remembered values stay those of the first call, because this branch does not
			// overwrite them; a time or interval that differs from the first login is therefore
			// stored again on each later login. Example: first "09:00"/30, later " 09:00"/30 is
			// unchanged after trimming, while "10:00"/30 is stored.
			if(!mLastRecommendTime.equals(time.trim()) || mLastRecommendInterval != interval) {
				mSoftRecommendAlarmManager.storeRecommendTimeArg(time, interval);
			}
		}
	}

	/**
	 * Asks whether a newer client exists. After a valid session it posts the sid and channel; on
	 * success the map holds client_app, an App with pid "1", the name from resources and filename,
	 * appver, versioncode and size from data, plus the explain text. Returns null on failed login,
	 * no reply or an error other than 0.
	 */
	protected static HashMap<String, Object> getSelfVerUpgrade(Context ctx) throws ClientProtocolException, IOException,
			JSONException {

		if (!checkUserLogin(ctx))
			return null;

		// The version check sends only the sid and the two channel entries.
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

		// The reply already passed checkState above, so reqStatus is true here.
		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);

		JSONObject data = jsonResp.getJSONObject("data");
		if (reqStatus) {
			App app = new App();
			// A fixed pid of "1" is given to the App record that stands for this client.
			app.setPid("1");
			// The display name comes from the app's own resources, not from the reply.
			app.setName(ctx.getResources().getString(R.string.app_name));
			app.setFileName(Uri.decode(data.getString("filename")));
			app.setAppVersion(Uri.decode(data.getString("appver")));
			// versioncode and size fall back to 0 when missing, unlike filename, appver and
			// explain, which throw if absent.
			app.setVersion(data.optInt("versioncode", 0));
			app.setSize(data.optInt("size",0));
			resp.put("client_app", app);
			// explain is stored raw, without Uri.decode.
			resp.put("explain", data.getString("explain"));
		} else { // log error, access is denied
			storeErrorMsg(resp, jsonResp, ctx);
		}
		return resp;
	}
	
	/**
	 * Fetches the current notice for this device. Returns a Pull built from element 0 of the data
	 * array with content, puttime, title, url and newurl, plus phoneid and phonename read from the
	 * top level of the reply. Returns null on failed login, no reply or an error other than 0.
	 */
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

		// data is an array here, unlike most endpoints whose data is an object; only its first
		// element is read.
		JSONArray data = jsonResp.getJSONArray("data");
		if (reqStatus) {
			// An empty data array makes getJSONObject(0) throw JSONException out of the method.
			JSONObject vJsonPull = data.getJSONObject(0);
			Pull pull = new Pull();
			pull.setContent(Uri.decode(vJsonPull.getString("content")));
			pull.setPuttime(Uri.decode(vJsonPull.getString("puttime")));
			pull.setTitle(Uri.decode(vJsonPull.getString("title")));
			pull.setUrl(Uri.decode(vJsonPull.getString("url")));
			pull.setNewUrl(Uri.decode(vJsonPull.getString("newurl")));
			// phoneid and phonename sit beside data at the top level, not inside the notice
			// object.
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

		// -1 is the answer when the cursor is null, empty, or has no row with this pid.
		int status = -1;

		// moveToFirst also rewinds a cursor that an earlier scan left at its end, so the same
		// cursor can be searched once per pid, as getAppManage does.
		if (cursor != null && cursor.moveToFirst()) {

			do {
				// The scan does not stop at a match, so with duplicate pids the last matching row
				// wins; rows (7, status 1) and (7, status 4) give 4 for pid 7. Pids compare
				// ignoring case.
				if (cursor.getString(cursor.getColumnIndexOrThrow("pid")).equalsIgnoreCase(pidNetwork)) {
					int appCurrStatus = cursor.getInt(cursor.getColumnIndexOrThrow("download_status"));
					status = appCurrStatus;
				}
			} while (cursor.moveToNext());
		}

		return status;
	}
	
	/**
	 * Short form that sends no page number, search keyword or category.
	 */
	protected static HashMap<String, Object> getSearchList(Context ctx, String paging, String numPerPage,
			String sortType) throws ClientProtocolException, IOException, JSONException {
		return getSearchList(ctx, paging, numPerPage, null, sortType, null, null);
	}
		
	/**
	 * Runs one search page. On success the map holds reqsuccess, page_no, total_page unless paging
	 * is "no" (-1 when pagetotal is missing) and app_list, which is empty for a page without
	 * items. SEARCHTOTAL is updated only when the page has items. Returns null on failed login, no
	 * reply or an error other than 0.
	 */
	protected static HashMap<String, Object> getSearchList(Context ctx, String paging, String numPerPage, String pageNo, String sortType ,String appname, String loadCat1) throws ClientProtocolException,
			IOException, JSONException {

		if (!checkUserLogin(ctx))
			return null;

		// The saved bundle is the latest call's only; each search overwrites the shared field
		// before posting.
		AppStoreApplication.protoSeventeenParams = getProtoSeventeenParams(ctx, paging, numPerPage, pageNo, sortType, appname, loadCat1);

		String url = "http://app.appstore.example//?r=app/search";

		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(url,
				AppStoreApplication.protoSeventeenParams);
		
		Log.d(TAG, url + "-----" + AppStoreApplication.protoSeventeenParams);
		Log.d(TAG, url + "-----" + "jsonResp1::" + jsonResp);

		// net report an error or has not any response,return
		if (jsonResp == null)
			return null;

		// Replies without an int error field also fail here, because checkState treats a missing
		// field as failure.
		if (!checkState(jsonResp))
			return null;

		HashMap<String, Object> resp = new HashMap<String, Object>();

		JSONObject data = jsonResp.getJSONObject("data");

		// checkState is re-run for the map and is true at this point.
		resp.put("reqsuccess", checkState(jsonResp));

		// paging must be non-null; "no" in any letter case leaves total_page out of the map.
		if (!paging.equalsIgnoreCase("no")) {
			resp.put("total_page", data.optInt("pagetotal",-1));
		}
		
		// page is required and throws JSONException when missing.
		resp.put("page_no", data.getInt("page"));

		// get the detail information of the app detail
		JSONArray appArray = data.getJSONArray("list");

		int appArrayLength = appArray.length();

		ArrayList<App> appList = new ArrayList<App>();

		// An empty list returns an empty app_list without opening the stored-app cursor or
		// touching SEARCHTOTAL.
		if (appArrayLength == 0) {
			resp.put("app_list", appList);
		} else {

			// total is required once the page has items.
			SEARCHTOTAL = data.getInt("total");

			AppContentProvider DB = AppContentProvider.getInstance(ctx);
			Cursor cursor = DB.getCurrentStoredApp();

			for (int i = 0; i < appArrayLength; i++) {
				JSONObject jsonInfoObject = appArray.getJSONObject(i);

				App app = new App();

				// The decoded appid becomes the App's pid, the key the local app records are
				// matched on.
				String pidNetwork = Uri.decode(jsonInfoObject.getString("appid"));
				app.setPid(pidNetwork);
				app.setLogoUrl(Uri.decode(jsonInfoObject.getString("logo_url")));
				app.setName(Uri.decode(jsonInfoObject.getString("appname")));
				app.setPackgeName(Uri.decode(jsonInfoObject.getString("packagename")));

				Author author = new Author();
				author.setName(Uri.decode(jsonInfoObject.getString("authorname")));
				app.setAuthor(author);

				// JSONObject.get throws for a missing key, so a record without filesize ends the
				// parse with JSONException.
				if (jsonInfoObject.get("filesize") != null)
					app.setSize(jsonInfoObject.getLong("filesize"));

				app.setPrice(Uri.decode(jsonInfoObject.getString("price")));

				// version arrives as a decimal string; "12" gives 12, while "1.2" throws
				// NumberFormatException, which is outside the declared exceptions.
				app.setVersion(new Integer(Uri.decode(jsonInfoObject.getString("version"))));
				app.setAppVersion(Uri.decode(jsonInfoObject.getString("appver")));
				app.setSlogan(Uri.decode(jsonInfoObject.getString("slogan")));
				
				// Each app is passed to GeneralUtil.UpdateAppStatus before it is listed, as in the
				// other list parsers that call it.
				GeneralUtil.UpdateAppStatus(ctx,app);
				appList.add(app);

			}
			resp.put("app_list", appList);
			if (cursor != null)
				cursor.close();

		}

		return resp;
	}


	/**
	 * Loads one page of a category list together with its ad banners. On success the map holds
	 * reqsuccess, page_no, total_page unless paging is "no", app_list and ad_list; both lists may
	 * be empty. Returns null on failed login, no reply or an error other than 0.
	 */
	protected static HashMap<String, Object> getAppList(Context ctx, String loadCat1, String loadCat2, String paging,
			String numPerPage, String pageNo, String sortType, String from) throws ClientProtocolException, IOException,
			JSONException {

		if (!checkUserLogin(ctx))
			return null;

		JSONObject jsonResp = null;
		JSONArray appArray = null;
		JSONArray adArray = null;
		JSONObject data = null;
		// bReadCache is fixed at false, so the network branch below runs on every call.
		boolean bReadCache = false;


		if (!bReadCache) {
			// loadCat1 and loadCat2 are combined by getProtoThreeParams, and the bundle is kept in
			// AppStoreApplication.protoThreeParams.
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
			// ad is required alongside list; a reply without it throws JSONException.
			adArray = data.getJSONArray("ad");

		}

		HashMap<String, Object> resp = new HashMap<String, Object>();
		
		// Re-evaluated for the map; a failing reply already returned above.
		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);
		
		if (!reqStatus) { // log error, access is denied
			storeErrorMsg(resp, jsonResp, ctx);
		} else {

			if (!paging.equalsIgnoreCase("no")) {
				// pagetotal is optional and becomes -1 when missing.
				resp.put("total_page", data.optInt("pagetotal",-1));
			}
			resp.put("page_no", data.getInt("page"));

			ArrayList<App> appList = new ArrayList<App>();
			ArrayList<Adsense> adList = new ArrayList<Adsense>();

			int appArrayLength = appArray.length();
			int adArrayLength = adArray.length();

			// When both arrays are empty, both lists are returned empty without opening the
			// cursor.
			if ((appArray == null || appArrayLength == 0) && (adArray == null || adArrayLength == 0)) {
				resp.put("app_list", appList);
				resp.put("ad_list", adList);
			} else {

				AppContentProvider DB = AppContentProvider.getInstance(ctx);
				Cursor cursor = DB.getCurrentStoredApp();

				// Apps are parsed first and ads afterwards; either loop is skipped when its array
				// is empty.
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
					// version must parse as an integer, as in getSearchList.
					app.setVersion(new Integer(Uri.decode(jsonInfoObject.getString("version"))));
					app.setAppVersion(Uri.decode(jsonInfoObject.getString("appver")));
					app.setSlogan(Uri.decode(jsonInfoObject.getString("slogan")));
					// filesize is optional here: has guards the read.
					if (jsonInfoObject.has("filesize"))
						app.setSize(jsonInfoObject.getLong("filesize"));

					GeneralUtil.UpdateAppStatus(ctx,app);
					appList.add(app);

				}
				
				resp.put("app_list", appList);

				for (int i = 0; i < adArrayLength; i++) {

					JSONObject jsonAdObject = adArray.getJSONObject(i);
					Adsense ad = new Adsense();
					// Ad items carry softid, img and name, stored decoded as mAppId, mImage and
					// mAppName.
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

    /**
     * 根据类型取得指定数量的应用程序
     */
    protected static HashMap<String, Object> getRank4Share(Context ctx, String loadCat1, String loadCat2,
            String numPerPage, String pageNo) throws ClientProtocolException, IOException, JSONException {
        // Loads a ranking page ordered by share count. On success the map holds reqsuccess,
        // total_page (-1 when missing), page_no and app_list, where each app may also get its
        // download count, size and share count as rank count. Returns null on failed login, no
        // reply or an error other than 0.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // Empty strings go in the paging, sortType and from slots; the category is loadCat1
            // alone when loadCat2 is empty, otherwise loadCat1|loadCat2.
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

            // jsonResp1 is the whole reply and jsonResp its data object; checkState runs on
            // jsonResp1 both here and below.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        // True at this point, because a failing reply returned above.
        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // total_page is put without a paging test, since this request sends paging as an empty
            // string.
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            // The stored-app cursor is opened only when there is at least one item, and closed
            // after the loop.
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
                // version must be an integer string; any other text throws NumberFormatException.
                app.setVersion(new Integer(Uri.decode(jo.getString("version"))));

                app.setAppVersion(Uri.decode(jo.getString("appver")));
                app.setSlogan(Uri.decode(jo.getString("slogan")));
                // downloadcount, filesize and sharenum are optional; each setter runs only when
                // its key is present.
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // The share count is what this ranking sorts on, stored as the app's rank count.
                if (jo.has("sharenum"))
                    app.setRankCount(jo.getInt("sharenum"));

                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            // app_list is present on success even when the page had no items.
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
        // Same flow as the share ranking, but from the favourites ranking endpoint; the rank count
        // comes from favornum.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // Paging, sort and from are sent empty, as in the other rank requests.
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

            // data holds pagetotal, page and list.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // -1 stands for a missing pagetotal.
            resp.put("total_page", jsonResp.optInt("pagetotal", -1));
            resp.put("page_no", jsonResp.getInt("page"));
            App app = null;
            JSONObject jo = null;
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            Cursor storedAppCursor = null;
            // The cursor is opened only for a non-empty list.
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
                // Download count and size are optional.
                if (jo.has("downloadcount"))
                    app.setDownloadTimes(jo.getInt("downloadcount"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // favornum fills the rank count when present; otherwise the app keeps whatever
                // default App has.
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
        // Same flow as the other rank requests against the like ranking endpoint; the rank count
        // comes from downloadcount_m.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // The request bundle replaces the one saved by the previous list request in
            // AppStoreApplication.protoThreeParams.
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

            // data must contain list; a reply without it throws JSONException.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // total_page falls back to -1.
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
                // downloadcount fills the download times, and downloadcount_m, when present, the
                // rank count.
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
            // An empty list still yields an empty app_list.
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

        // Same flow as the other rank requests against the download ranking endpoint; rank count
        // again comes from downloadcount_m.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // loadCat2 must not be null, since the builder calls equals on it.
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

            // data holds the page values and the list read below.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // -1 means pagetotal was missing.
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
                // downloadcount_m becomes the rank count when present.
                if (jo.has("downloadcount_m"))
                    app.setRankCount(jo.getInt("downloadcount_m"));
                if (jo.has("filesize"))
                    app.setSize(jo.getLong("filesize"));
                // 判断应用插件
                GeneralUtil.UpdateAppStatus(ctx, app);

                appList.add(app);
            }
            // app_list is put on every successful reply.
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
        // Loads the favourites list page in the same shape as the rank requests, but without a
        // rank count.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // Empty paging, sort and from, as in the rank requests.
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

            // data must hold list.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // -1 when pagetotal is missing.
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
                // Only download count and size are optional extras here.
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
        // Loads picks recommended by players; each app carries a list of the users who picked it,
        // taken from its userlist.
        if (!checkUserLogin(ctx))
            return null;
        JSONObject jsonResp1 = null;
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        if (!bReadCache) {
            // The bundle is kept in AppStoreApplication.protoThreeParams like the other list
            // requests.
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

            // data holds pagetotal, page and list.
            jsonResp = jsonResp1.getJSONObject("data");
            appArray = jsonResp.getJSONArray("list");
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        boolean reqStatus = checkState(jsonResp1);
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            storeErrorMsg(resp, jsonResp1, ctx);
        } else {
            // -1 when pagetotal is missing.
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

                // Every app gets a player list, which stays empty when userlist is missing or
                // empty.
                ArrayList<User> players = new ArrayList<User>();
                if (jo.has("userlist")) {
                    JSONArray playerArray = jo.getJSONArray("userlist");
                    if (playerArray != null && playerArray.length() > 0) {
                        for (int k = 0; k < playerArray.length(); k++) {
                            // jo is reused for each player object; all app fields were read before
                            // this, so only userlist entries are read after the reassignment.
                            jo = playerArray.getJSONObject(k);
                            // The constructor receives userid, nickname and usericon, and the same
                            // values are set again through the setters.
                            User u = new User(jo.getString("userid"), jo.getString("nickname"),
                                    jo.getString("usericon"));

                            u.setUid(jo.getString("userid"));
                            u.setNickName(jo.getString("nickname"));
                            u.setIconUrl(jo.getString("usericon"));
                            players.add(u);
                        }
                    }
                }
                // The list is attached even when empty, so callers need no null check.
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


    /**
     * Loads one page of a user's feed. Returns null on failed login, no reply or an error other
     * than 0. The map gets total; when total is not 0 it also gets pagesize, reqsuccess,
     * total_page and result, a list of InformactionEntity items. With total 0 only total is
     * present.
     */
    protected static HashMap<String, Object> getMasterMsg(Context ctx, String userid, String totalPage, String curPage) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            JSONObject jsonResp = null; 
            JSONObject jsonResp1 = null;
            boolean bReadCache = false;

            if (!bReadCache) {
                // curPage fills the builder's paging parameter and totalPage its pageNo parameter;
                // the sid is added only when GeneralUtil.userYun is set.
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
            // total is required and decides whether anything else is parsed.
            resp.put("total", jsonResp.getInt("total"));
            if (jsonResp.getInt("total") != 0) {
                JSONArray appArray = jsonResp.getJSONArray("list");
                resp.put("pagesize", jsonResp.getInt("pagesize"));
                // Re-evaluated from the whole reply and true here, because a failing reply
                // returned above.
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
                            // Numeric fields use getInt and throw when missing; text fields use
                            // optString, which gives "" for a missing key, so Uri.decode receives
                            // "" rather than null.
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
                            // The outer typeid is stored first and may be replaced by the
                            // forwarded item's typeid below.
                            int vTypeId = jo.getInt("typeid");
                            entity.setmTypeid(vTypeId);
                            entity.setmFrom(Uri.decode(jo.optString("from")));
                            JSONObject typeData;
                            
                          //is transdata?
                            //如果有转发，则只需要从转发里面解析typeid
                            if(jo.has("transdata") && !jo.optString("transdata").equals("null")) {
                                // A forwarded item stores the forwarded author, content and time
                                // separately from the outer item.
                                entity.setmIsTran(true);
                                JSONObject tranData = jo.getJSONObject("transdata");
                                entity.setmTranName(Uri.decode(tranData.optString("nickname")));
                                entity.setmTranContent(Uri.decode(tranData.optString("content")));
                                entity.setmTranTime(Uri.decode(tranData.optString("createdate")));
                                
                                //get typeid from transdata
                                int vTtypeid = tranData.getInt("typeid");
                                // For a forwarded item the type id of the forwarded content
                                // replaces the outer one, and the type data is read from
                                // transdata.
                                entity.setmTypeid(tranData.getInt("typeid"));
                                // typedata counts only when present and not the text null;
                                // optString on a JSON null yields "null", which this comparison
                                // excludes.
                                if(tranData.has("typedata") && !tranData.optString("typedata").equals("null")) {
                                    typeData = tranData.getJSONObject("typedata");
                                    InformactionEntity.TypeData data = entity.getmTypeData();
                                    
                                    // Type 2 carries thumb and url, type 3 a picture list, types 4
                                    // and 5 an app; any other type leaves the TypeData unfilled.
                                    if(vTtypeid == 2) {
                                        data.thumb = Uri.decode(typeData.optString("thumb"));
                                        data.url = Uri.decode(typeData.optString("url"));
                                        
                                    //图片
                                    } else if(vTtypeid == 3) {
                                        List<InformactionEntity.TypeData.Picture> pictures = new ArrayList<InformactionEntity.TypeData.Picture>();
                                        JSONArray pictureArray = typeData.getJSONArray("list");
                                        // Each picture is made through data.newPicture and keeps
                                        // every size variant as decoded text.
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
                                        // Types 4 and 5 fill both the TypeData fields and a
                                        // separate App, which is attached to the entity.
                                        App app = new App();
                                        data.setvSoftshortdesc(Uri.decode(typeData.optString("softshortdesc")));
                                        data.setvGrade(Uri.decode(typeData.optString("grade")));
                                        // The Do field is filled from grade, the same source as
                                        // the grade field.
                                        data.setvDo(Uri.decode(typeData.optString("grade")));
                                        data.setvSoftname(Uri.decode(typeData.optString("softname")));
                                        data.setvSofticon(Uri.decode(typeData.optString("softicon")));
                                        data.setvSoftid(Uri.decode(typeData.optString("softid")));
                                        data.setvVersion(Uri.decode(typeData.optString("version")));
                                        String pidNetwork = Uri.decode(typeData.optString("softid"));
                                        app.setPid(pidNetwork);
                                        app.setName(Uri.decode(typeData.optString("softname")));
                                        // packagename is optional; the App keeps no package name
                                        // when it is missing.
                                        if(typeData.has("packagename")) {
                                            app.setPackgeName(Uri.decode(typeData.optString("packagename")));
                                        }
                                        // The app's logo is the decoded softicon already stored in
                                        // the TypeData.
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
                                        // Here title is read only when present; in the forwarded
                                        // branch optString gives "" for a missing title.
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
                            // Items without usable transdata or typedata are still added, with
                            // only their plain fields.
                            result.add(entity);
                        }
                        // result is put in both branches, so on success the key exists even for an
                        // empty list.
                        resp.put("result", result);
                    } else {
                        resp.put("result", result);
                    }
                }
            }
        }
        return resp;
    }

	/**
	 * Fetches one user's profile: userid, nickname and icon go into a Master stored under
	 * master_info. Returns null on failed login, no reply or an error other than 0. These three
	 * fields are stored raw, without Uri.decode.
	 */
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
				// Paging values are sent as empty strings, since only the profile is wanted.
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
			// True here, because a failing reply returned above.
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

	 /**
	  * Lists the apps of one user: softid, softicon, softname and version map to pid, logo, name
	  * and app version, with download count when present. page_no comes from pagecurr here rather
	  * than page. Returns null on failed login, no reply or an error other than 0.
	  */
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
	                // As in getMasterMsg, curPage fills the paging slot and totalPage the page
	                // slot of the builder.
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
	                // pagecurr is required; pagetotal is optional and falls back to -1.
	                resp.put("page_no", jsonResp.getInt("pagecurr"));
	                ArrayList<App> appList = new ArrayList<App>();
	                int appArrayLength = appArray.length();
	                if (appArray != null && appArrayLength != 0) {
	                    for (int i = 0; i < appArrayLength; i++) {
	                        JSONObject jo = appArray.getJSONObject(i);
	                        App app = new App();
	                        // These records use the soft... field names instead of appid and
	                        // appname, and no local status update is made.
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
    /**
     * Looks up an app id by package name. The map, with only appid, exists only for a reply whose
     * error is 0; a failed login, no reply or any other error gives null, and no reqsuccess key is
     * set.
     */
    protected static HashMap<String, Object> getAppMarket(Context ctx, String packagename) 
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            // The bundle carries the package name, version code, user agent and channel; no uid or
            // sid is sent.
            Bundle params = getProtoNineteenParams(ctx, packagename);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.store.example/?r=market",
                    params);
            Log.d(TAG, "http://app.store.example/?r=market-----" + params);
            Log.d(TAG, "http://app.store.example/?r=market---jsonResp1::--" + jsonResp1);

            if (jsonResp1 != null) {
                if (checkState(jsonResp1)) {
                    resp = new HashMap<String, Object>();
                    // appid is read from data without Uri.decode.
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
        // Requests a verification SMS for mobile. This service reports its outcome in error_code
        // rather than error: 0 returns the account from data, anything else returns error_msg.
        // Null when the login check fails or nothing arrives.
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            // Only the mobile number is sent; no session or channel values are added.
            Bundle params = getSendSMSParams(ctx, mobile);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example//wap/account/sendsms",
                    params);
            Log.d(TAG, "http://open.store.example//wap/account/sendsms-----" + params);
            Log.d(TAG, "http://open.store.example//wap/account/sendsms-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                // A reply without error_code throws JSONException.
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
        // Checks the SMS code sent to mobile; same reply shape as sendSMS, with account on success
        // and error_msg otherwise.
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            // The bundle holds just mobile and code.
            Bundle params = getCheckSMSParams(ctx, mobile, code);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example/wap/account/checkmobilecode",
                    params);
            Log.d(TAG, "http://open.store.example/wap/account/checkmobilecode-----" + params);
            Log.d(TAG, "http://open.store.example/wap/account/checkmobilecode-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                // error_code 0 means the code was accepted.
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
        // Exchanges credentials for an OAuth token. The bundle becomes name-value pairs, is posted
        // as a raw stream and parsed by HTTPUtil.getJsonObject with false as its second argument.
        // On error_code 0 the map gets access_token, expires_in, token_type, scope, user_id and
        // refresh_token; otherwise error_msg.
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            Bundle params = getAccountOauthParams(ctx, client_id, client_secret, 
                    grant_type, username, password, redirect_uri);
            // This endpoint is reached through getHttpPostInputStream rather than getHttpPostJSON,
            // so the pairs are built here.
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
            // error_code is required; a reply that lacks it throws JSONException.
            boolean reqStatus = jsonResp1.getInt("error_code") == 0;
            if (reqStatus) {
                JSONObject jsonResp = jsonResp1.getJSONObject("data");
                resp.put("access_token", jsonResp.getString("access_token"));
                // expires_in is stored as an int, the other token values as strings.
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
        // Registers an account with nickname, password and mobile. error_code 0 returns the new
        // userid from data; otherwise error_msg. Null when the login check fails or nothing
        // arrives.
        HashMap<String, Object> resp = null;
        if (checkUserLogin(ctx)) {
            // The bundle holds only nickname, pwd and mobile.
            Bundle params = getAccountRegisterParams(ctx, nickname, pwd, mobile);
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.store.example/wap/account/ExampleAppstore",
                    params);
            // only keys are logged: the values hold the password
            Log.d(TAG, "http://open.store.example/wap/account/ExampleAppstore-----" + params.keySet());
            Log.d(TAG, "http://open.store.example/wap/account/ExampleAppstore-----jsonResp1::" + jsonResp1);
            if (jsonResp1 != null) {
                resp = new HashMap<String, Object>();
                // Success is decided by error_code, as with the other account calls.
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

    
    /**
     * Fetches the user behind access_token: userid and nickname on error_code 0, error_msg
     * otherwise. Returns null when the login check fails or nothing arrives.
     */
    protected static HashMap<String, Object> userInfo(Context ctx,String access_token) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle carries only the access token.
            Bundle protoUserInfoParams = getUserInfoParams(ctx,access_token);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.vendor.example/user/me", protoUserInfoParams);
            
            // The request parameters carry the access token, so they are not logged.
            Log.d(TAG,"http://open.vendor.example/user/me"+"-----"+"<hidden>");
            Log.d(TAG,"http://open.vendor.example/user/me"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                boolean bInfo = jsonResp1.getInt("error_code")==0?true:false;
                // Both userid and nickname must be in data.
                if(bInfo){
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    String userId = jsonResp.getString("userid");
                    String uName = jsonResp.getString("nickname");
                    
                    result.put("userid", userId);
                    result.put("nickname", uName);
                } else {
                    result.put("error_msg", jsonResp1.getString("error_msg"));
                }
                result.put("reqsuccess", bInfo);
            }
        }
        return result;
    }
    
    /**
     * Fetches the user's score. The bundle holds the userid from Users and a signature; error_code
     * 0 returns score as text, otherwise error_msg.
     */
    protected static HashMap<String, Object> getUserScore(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // getUserScoreParams signs the userid with an MD5 of a fixed prefix followed by the
            // userid.
            Bundle protoUserScoreParams = getUserScoreParams(ctx);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example/?r=vipcenter/GetUserScore", protoUserScoreParams);
            
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/GetUserScore"+"-----"+protoUserScoreParams);
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/GetUserScore"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
              } else {
                  result = new HashMap<String, Object>();
                
                  // Parsing the response.
                  boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
                  if(bInfo){
                      JSONObject jsonResp = jsonResp1.getJSONObject("data");
                      // score is kept as text.
                      String uScore = jsonResp.getString("score");
                      
                      result.put("score", uScore);
                  } else {
                      result.put("error_msg", jsonResp1.getString("error_msg"));
                  }
                  result.put("reqsuccess", bInfo);
              }
        }
        return result;
    }
    
    /**
     * Signs the user in for the day. Uses the same signed userid bundle as getUserScore; on
     * success the map holds succ, task_score and total_score as text.
     */
    protected static HashMap<String, Object> getUserSign(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The sign-in request reuses the score builder, so both send identical parameters.
            Bundle protoUserSignParams = getUserScoreParams(ctx);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example/?r=vipcenter/signin", protoUserSignParams);
            
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/signin"+"-----"+protoUserSignParams);
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/signin"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
                if(bInfo){
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    // All three values are required in data.
                    String succ = jsonResp.getString("succ");
                    String task_score = jsonResp.getString("task_score");
                    String total_score = jsonResp.getString("total_score");
                    
                    result.put("succ", succ);
                    result.put("task_score", task_score);
                    result.put("total_score", total_score);
                } else {
                    result.put("error_msg", jsonResp1.getString("error_msg"));
                }
                result.put("reqsuccess", bInfo);
            }
        }
        return result;
    }
    
    /**
     * Asks whether the user has already signed in; sign_flag is returned as text on success.
     */
    protected static HashMap<String, Object> getIsUserSign(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // Again the score builder supplies userid and signature.
            Bundle protoIsUserSignParams = getUserScoreParams(ctx);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example/?r=vipcenter/issignin", protoIsUserSignParams);
            
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/issignin"+"-----"+protoIsUserSignParams);
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/issignin"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
                if(bInfo){
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    // sign_flag is kept as the server's text.
                    String sign_flag = jsonResp.getString("sign_flag");
                    
                    result.put("sign_flag", sign_flag);
                } else {
                    result.put("error_msg", jsonResp1.getString("error_msg"));
                }
                result.put("reqsuccess", bInfo);
            }
        }
        return result;
    }
    
    /**
     * Fetches an activity count. No parameters are sent. On success num is returned as text; on
     * failure only reqsuccess false is set and no error message is read.
     */
    protected static HashMap<String, Object> getActivityCount(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            
            // A null bundle is passed, so the request carries no body values, not even channel
            // entries.
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example/?r=vipcenter/activitycount", null);
            
            Log.d(TAG,"http://app.vendor.example/?r=vipcenter/activitycount"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
                if(bInfo){
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    String num = jsonResp.getString("num");
                    
                    result.put("num", num);
                }
                result.put("reqsuccess", bInfo);
            }
        }
        return result;
    }
    
    /**
     * Changes the password of userid from oldpwd to newpwd. error_code 0 returns the userid echoed
     * in data; otherwise error_msg.
     */
    protected static HashMap<String, Object> editPwd(Context ctx,String userid, String oldpwd, 
            String newpwd) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle holds only userid, oldpwd and newpwd.
            Bundle protoEditPwdParams = getEditPwdParams(ctx,userid,oldpwd,newpwd);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://open.vendor.example/wap/user/editpwd", protoEditPwdParams);
            
            // The request parameters carry the passwords, so they are not logged.
            Log.d(TAG,"http://open.vendor.example/wap/user/editpwd"+"::protoEditPwdParams-----"+"<hidden>");
            Log.d(TAG,"http://open.vendor.example/wap/user/editpwd"+"::jsonResp1-----"+jsonResp1);
            
            if(jsonResp1 == null) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
                // Success requires data with userid.
                if(bInfo){
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    String resUserid = jsonResp.getString("userid");
                    result.put("userid", resUserid);
                } else {
                    result.put("error_msg", jsonResp1.getString("error_msg"));
                }
                result.put("reqsuccess", bInfo);
            }
        }
        return result;
    }
    
    /**
     * Reports a share of the given type to the score service; on failure only error_msg is added,
     * and success carries no data.
     */
    protected static HashMap<String, Object> sharecallback(Context ctx,String type) throws ClientProtocolException,
    IOException, JSONException {

HashMap<String, Object> result = null;

boolean userLoginStatus = HTTParser.checkUserLogin(ctx);

if(!userLoginStatus){
    return null;
}else{
    // The bundle carries the userid, the type and the same MD5 signature as the score requests.
    Bundle protoSharecallbackParams = getShareCallbackParams(ctx,type);
    
    JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example/?r=vipcenter/sharecallback", protoSharecallbackParams);
    
    Log.d(TAG,"http://app.vendor.example/?r=vipcenter/sharecallback"+"::protoEditPwdParams-----"+protoSharecallbackParams);
    Log.d(TAG,"http://app.vendor.example/?r=vipcenter/sharecallback"+"::jsonResp1-----"+jsonResp1);
    
    if(jsonResp1 == null) {
        return null;
    } else {
        result = new HashMap<String, Object>();
        
        // Parsing the response.
        boolean bInfo = jsonResp1.getInt("error_code") == 0 ? true : false;
        // Nothing from data is read on success.
        if(!bInfo){
            result.put("error_msg", jsonResp1.getString("error_msg"));
        }
        result.put("reqsuccess", bInfo);
    }
}
return result;
}
    /**
     * Fetches the basic information of an app.
     *  
     * */
    protected static HashMap<String, Object> getAppDetailInfo(Context ctx, String pid, String postion, String from) throws ClientProtocolException, IOException, JSONException {
        
        // Loads the detail of pid. On success the map holds reqsuccess, app_detail, app_eula and
        // app_img, a list of exactly three screenshot strings in order 1 to 3, kept as sent.
        // Returns null on failed login, no reply or an error other than 0.
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle is kept in AppStoreApplication.protoFiveParams and carries pid, sid,
            // language, version code, channel and from.
            AppStoreApplication.protoFiveParams = getProtoFiveParams(ctx, pid, postion, from);
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example//?r=AppDetails/index", AppStoreApplication.protoFiveParams);
            
            Log.d(TAG,"http://app.vendor.example//?r=AppDetails/index"+"-----"+AppStoreApplication.protoFiveParams);
            Log.d(TAG,"http://app.vendor.example//?r=AppDetails/index"+"----jsonResp1::-"+jsonResp1);
            
            // Is default response an error?
            if( jsonResp1 == null ) {
                return null;
            } else {
                if (!checkState(jsonResp1)) {
                    return null;
                } 
                
                JSONObject jsonResp = jsonResp1.getJSONObject("data");
                
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                result.put("reqsuccess", checkState(jsonResp1));
                
                App app = new App();
                // The pid passed in is used as the app id; the reply is not asked for one.
                app.setPid(pid);
                // downloads is required.
                app.setDownloadTimes((int) jsonResp.getInt("downloads"));
                app.setLogoUrl(Uri.decode(jsonResp.getString("logo_url")));
                
                Author author = new Author();
                // getJSONObject throws rather than returning null, so author is required, and each
                // of its five fields too.
                JSONObject authorInfo = jsonResp.getJSONObject("author");
                if (authorInfo != null) {

                    String aid = authorInfo.getString("author_id");
                    aid = Uri.decode(aid);
                    author.setAid(aid);

                    String aName = authorInfo.getString("author_name");
                    aName = Uri.decode(aName);

                    author.setName(aName);

                    String aUrl = authorInfo.getString("author_url");
                    aUrl = Uri.decode(aUrl);

                    author.setUrl(aUrl);

                    String aEmail = authorInfo.getString("author_email");
                    aEmail = Uri.decode(aEmail);

                    author.setEmail(aEmail);

                    String aPhone = authorInfo.getString("author_phone");
                    aPhone = Uri.decode(aPhone);

                    author.setPhone(aPhone);

                }
                app.setAuthor(author);
                
                String size = null;
                if (jsonResp.has("filesize")) {
                    // filesize is read as an int here, while the list parsers read it as a long.
                    app.setSize(jsonResp.getInt("filesize"));
                }
                if (size != null && size.equals("null")) {
                }
                
                if (jsonResp.has("packagename")) {
                    // packagename is stored as sent, without decoding.
                    app.setPackgeName(jsonResp.getString("packagename"));
                }
                
                String appVer = jsonResp.getString("appver");
                appVer = Uri.decode(appVer);
                app.setAppVersion(appVer);
                
                if (jsonResp.has("filename")) {
                    app.setFileName(Uri.decode(jsonResp.getString("filename")));
                }
                
                String name = jsonResp.getString("appname");
                name = Uri.decode(name);
                app.setName(name);
                
                String desc = jsonResp.getString("appshortdesc");
                desc = Uri.decode(desc);
                // appshortdesc fills the App's long description.
                app.setLongDesc(desc);
                
                String slogan = jsonResp.getString("slogan");
                // slogan is kept raw here, while the list parsers decode it.
                app.setSlogan(slogan);
                
                String price = jsonResp.getString("price");
                price = Uri.decode(price);
                app.setPrice(price);
                                
                result.put("app_detail", app);
                
                String eula = jsonResp.getString("appeula");
                // The eula text is decoded and returned separately from the App.
                eula = Uri.decode(eula);
                result.put("app_eula", eula);
                
                List<String> app_image = new ArrayList<String>();
                String img1 = jsonResp.getString("screenshot1");
                String img2 = jsonResp.getString("screenshot2");
                String img3 = jsonResp.getString("screenshot3");
                // Screenshots are kept raw, always three entries, whatever their content.
                app_image.add(img1);
                app_image.add(img2);
                app_image.add(img3);
                
                result.put("app_img", app_image);
            }
        }
        return result;
    }
    
    /**
     * Short form that sends no page number.
     */
    protected static HashMap<String, Object> getAppCommentList(Context ctx, String pid,
            String numPerPage, String paging, String sort) throws ClientProtocolException, IOException, JSONException {
        
        return getAppCommentList(ctx, pid, numPerPage, paging,null, sort);
        
    }
    
    /**
     * Fetches a page of comments for pid. On success the map holds reqsuccess, page_no, total_page
     * unless paging is "no", and comment_list; for an empty page the map is returned without
     * comment_list, so callers must treat a missing key as no comments. Returns null on failed
     * login, no reply or an error other than 0.
     */
    protected static HashMap<String, Object> getAppCommentList(Context ctx, String pid,
            String numPerPage, String paging, String pageNo, String sort) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle is kept in AppStoreApplication.protoSixParams.
            AppStoreApplication.protoSixParams = getProtoSixParams(ctx, pid, numPerPage, paging, pageNo, sort);
            
            
            JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.vendor.example//?r=AppDetails/CommentList", AppStoreApplication.protoSixParams);
            
            Log.d(TAG,"http://app.vendor.example//?r=AppDetails/CommentList"+"-----"+AppStoreApplication.protoSixParams);
            Log.d(TAG,"http://app.vendor.example//?r=AppDetails/CommentList"+"----jsonResp1-"+jsonResp1);
            
            // Is default response an error?
            if( jsonResp1 == null ) {
                return null;
            } else {
                if (!checkState(jsonResp1)) {
                    return null;
                }
                    
                    result = new HashMap<String, Object>();
                    
                    // Parsing the response.
                    boolean bInfo = checkState(jsonResp1);
                    // True here, since a failing reply returned above.
                    result.put("reqsuccess", bInfo);
                    
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    
                    if(!bInfo){
                        storeErrorMsg(result, jsonResp, ctx);
                    }else{
                        if (!paging.equalsIgnoreCase("no")) {
                            result.put("total_page", jsonResp.optInt("pagetotal", -1));
                        }
                        
                        // page is required in data.
                        result.put("page_no", jsonResp.getInt("page"));
                        
                        
                        JSONArray appComments = jsonResp.getJSONArray("list");
                        
                        // Checking possible errors. 
                        if (appComments != null) {
                            int commentArrayLength = appComments.length();
                            if (commentArrayLength == 0) {
                                // Returns early so an empty page has no comment_list key at all.
                                return result;
                            }
                            
                            ArrayList<Comment> commentList = new ArrayList<Comment> ();
                            
                            for (int i = 0; i < commentArrayLength; i++) {
                                
                                JSONObject currComment = appComments.getJSONObject(i);
                                
                                Comment comment = new Comment();
                                
                                // The pid passed in is set on each comment; the reply does not
                                // supply one.
                                comment.setPid(pid);
                                
                                String uid = currComment.getString("uid");
                                uid = Uri.decode(uid);
                                
                                comment.setUid(uid);
                                
                                String name = currComment.getString("comment_name");
                                name = Uri.decode(name);
                                
                                comment.setName(name);
                                
                                String time = currComment.getString("comment_time");
                                time = Uri.decode(time);
                                
                                comment.setTime(time);
                                
                                String rate = currComment.getString("comment_rate");
                                // The rating arrives as text and is stored decoded as text.
                                rate = Uri.decode(rate);
                                
                                comment.setRate(rate);
                                
                                String content = currComment.getString("comment_content");
                                
                                // content is stored without Uri.decode, unlike the other comment
                                // fields.
                                comment.setContent(content);
                                
                                commentList.add(comment);
                            }
                            
                            result.put("comment_list", commentList);
                        }
                    }
                }
        }
        return result;
    }
    
    /**
     * Fetches author details for pid in the older reply format: proto and a boolean reqsuccess
     * instead of an error field. On success the Author holds the decoded id, name, url, email and
     * phone; on failure storeErrorMsg adds errno and errmsg and may retry the login.
     */
    protected static HashMap<String, Object> getAuthorInfo(Context ctx, String pid) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle holds proto number, uid, pid, sid, language, version code and channel.
            Bundle protoSevenParams = getProtoSevenParams(ctx, pid);
            
            JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://app.vendor.example//authorinfo.php", protoSevenParams);
            
            Log.d(TAG,"http://app.vendor.example//authorinfo.php"+"-----"+protoSevenParams);
            Log.d(TAG,"http://app.vendor.example//authorinfo.php"+"---jsonResp::--"+jsonResp);
            // Is default response an error?
            if( jsonResp == null ) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                result.put("proto", jsonResp.getInt("proto"));
                // reqsuccess must be a JSON boolean or its text form.
                boolean bInfo = jsonResp.getBoolean("reqsuccess");
                result.put("reqsuccess", bInfo);
                if(bInfo){
                    Author author = new Author();
                    
                    String aid = jsonResp.getString("author_id");
                    aid = Uri.decode(aid);
                    
                    author.setAid(aid);
    
                    String aName = jsonResp.getString("author_name");
                    aName = Uri.decode(aName);
                    
                    author.setName(aName);
    
                    String aUrl = jsonResp.getString("author_url");
                    aUrl = Uri.decode(aUrl);
                    
                    author.setUrl(aUrl);
                    
                    String aEmail = jsonResp.getString("author_email");
                    aEmail = Uri.decode(aEmail);
                    
                    author.setEmail(aEmail);
    
                    String aPhone = jsonResp.getString("author_phone");
                    aPhone = Uri.decode(aPhone);
                    
                    author.setPhone(aPhone);
    
                    result.put("author", author);
                } else {
                    // storeErrorMsg needs errno and errmsg in the reply and throws JSONException
                    // when either is missing.
                    storeErrorMsg(result, jsonResp, ctx);
                }
            }
        }
        return result;
    }
    
    /**
     * Sends a rating for pid, in the older reply format. On success the decoded status is
     * returned; on failure storeErrorMsg adds the error and may retry the login.
     */
    protected static HashMap<String, Object> postRating(Context ctx, String pid, float rate) throws ClientProtocolException, IOException, JSONException {
       
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // rate is converted to text in getProtoEightParams.
            Bundle protoEightParams = getProtoEightParams(ctx, pid, rate);
            
            JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://app.vendor.example//submitrating.php", protoEightParams);
            
            Log.d(TAG,"http://app.vendor.example//submitrating.php"+"-----"+protoEightParams);
            Log.d(TAG,"http://app.vendor.example//submitrating.php"+"-----jsonResp::"+jsonResp);
            
            // Is default response an error?
            if( jsonResp == null ) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                result.put("proto", jsonResp.getInt("proto"));
                boolean bInfo = jsonResp.getBoolean("reqsuccess");
                result.put("reqsuccess", bInfo);
                if(bInfo){
                    
                    // status is required when reqsuccess is true.
                    String status = jsonResp.getString("status");
                    status = Uri.decode(status);
                    
                    result.put("status", status);
                } else {
                    storeErrorMsg(result, jsonResp, ctx);
                }
            }
        }
        return result;
    }

    /**
     * Gets the download information of a specific app.
     *  
     * */
    protected static HashMap<String, Object> getSMSDownloadPath(Context ctx, String pid) throws ClientProtocolException, IOException, JSONException {
        
        // Short form that sends no range.
        return getSMSDownloadPath(ctx, pid, null);
    }
    /**
     * Older-format download request. When reqsuccess is true and payed is "true" in any case, the
     * map holds paid true with download_version, download_path and download_id; otherwise paid
     * false plus either the SMS payment fields or pay_url. Returns null on failed login or no
     * reply.
     */
    protected static HashMap<String, Object> getSMSDownloadPath(Context ctx, String pid, String range) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            // The bundle also carries the SMS values held in ConstantValues.
            Bundle protoEighteenParams = getProtoEighteenParams(ctx, pid, range);
            
            JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://app.vendor.example//smsdownload.php", protoEighteenParams);
            
            Log.d(TAG,"http://app.vendor.example//smsdownload.php"+"-----"+protoEighteenParams);
            Log.d(TAG,"http://app.vendor.example//smsdownload.php"+"-----jsonResp::"+jsonResp);
            
            // Is default response an error?
            if( jsonResp == null ) {
                return null;
            } else {
                result = new HashMap<String, Object>();
                
                // Parsing the response.
                result.put("proto", jsonResp.getInt("proto"));
                boolean bInfo = jsonResp.getBoolean("reqsuccess");
                result.put("reqsuccess", bInfo);
                if(!bInfo){
                    storeErrorMsg(result, jsonResp, ctx);
                } else {
                    // appid and eulastat are required whenever reqsuccess is true.
                    String appIdValue = jsonResp.getString("appid");
                    appIdValue = Uri.decode(appIdValue);
                    result.put("appId", appIdValue);
                    
                    String eulaValue = jsonResp.getString("eulastat");
                    eulaValue = Uri.decode(eulaValue);
                    
                    result.put("download_eula_status", eulaValue);
                    
                    String payed = jsonResp.getString("payed");
                    payed = Uri.decode(payed);
                    
                    // equalsIgnoreCase accepts "True" or "TRUE" as paid.
                    if(payed.equalsIgnoreCase("true")) {
                        
                        result.put("paid", true);
                        
                        // The same local variable is reused for version, location and downloadid;
                        // each is decoded before it is stored.
                        payed = jsonResp.getString("version");
                        payed = Uri.decode(payed);
                        result.put("download_version", payed);
                        
                        payed = jsonResp.getString("location");
                        payed = Uri.decode(payed);
                        result.put("download_path", payed);
                        
                        payed = jsonResp.getString("downloadid");
                        payed = Uri.decode(payed);
                        result.put("download_id", payed);
                    } else {
                        result.put("paid", false);
                        
                        // The branch depends on the client's configured payway, not on the reply.
                        if(ConstantValues.paywayValue.equals("SMS")) {
                            
                            result.put("payway", ConstantValues.paywayValue);
                            
                            String smshint = jsonResp.getString("smshint");
                            smshint = Uri.decode(smshint);
                            result.put("smshint", smshint);
                            
                            String spcode = jsonResp.getString("spcode");
                            spcode = Uri.decode(spcode);
                            result.put("spcode", spcode);
                            
                            String spcontent = jsonResp.getString("spcontent");
                            spcontent = Uri.decode(spcontent);
                            result.put("spcontent", spcontent);
                            
                            String sendtime = jsonResp.getString("sendtime");
                            sendtime = Uri.decode(sendtime);
                            result.put("sendtime", sendtime);
                            
                            String forcevalidate = jsonResp.getString("forcevalidate");
                            forcevalidate = Uri.decode(forcevalidate);
                            result.put("forcevalidate", forcevalidate);
                        } else {
                            // For non-SMS payment only the popup url is returned.
                            String pay_url = jsonResp.getString("popupurl");
                            pay_url = Uri.decode(pay_url);
                            
                            result.put("pay_url", pay_url);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Forwards with range null, so no range key is sent.
     */
    protected static HashMap<String, Object> getDownloadPath(Context ctx, String pid, boolean isPay, String from) throws ClientProtocolException, IOException, JSONException {
        
        // isPay false makes getProtoNineParams add encrypt=no.
        return getDownloadPath(ctx, pid, null, isPay, from);
    }
    
    /**
     * Forwards with no range and isPay false.
     */
    protected static HashMap<String, Object> getDownloadPath(Context ctx, String pid, String from) throws ClientProtocolException, IOException, JSONException {
        
        return getDownloadPath(ctx, pid, null, false, from);
    }
       



	/**
	 *        获取下载地址
	 * 
	 *        返回的字段均需 Uri.decode
	 */

	protected static HashMap<String, Object> getDownloadPath(Context ctx,
			String pid, String range, boolean isPay, String from)
			throws ClientProtocolException, IOException, JSONException {

		// Requests the download address for pid. On success the map holds appId,
		// download_eula_status, packagename ("" when missing), appsize ("0" when missing),
		// filename and paid; paid apps add download_version, download_path and download_id, unpaid
		// ones payway, pay_url and download_path. Returns null on failed login, no reply or an
		// error other than 0.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

		// The bundle is kept in AppStoreApplication.protoNineParams.
		AppStoreApplication.protoNineParams = getProtoNineParams(ctx, pid,
				range, isPay, from);

		jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=download/index",
				AppStoreApplication.protoNineParams);

		Log.d(TAG, "http://app.appstore.example/?r=download/index" + "-----"
				+ AppStoreApplication.protoNineParams);
		Log.d(TAG, "http://app.appstore.example/?r=download/index" + "-----" + "jsonResp::" + jsonResp);

		if (jsonResp == null) {
			return null;
		}
		
		/*
		 * 请求失败肯定不返回status 0
		 */
		if(!checkState(jsonResp)){
			return null;
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		// True here, since a failing reply returned above.
		boolean reqStatus = HTTParser.checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);
		// Everything after this is read from the data object.
		jsonResp = jsonResp.getJSONObject("data");

		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			resp.put("appId", Uri.decode(jsonResp.getString("appid")));
			String eulaValue = Uri.decode(jsonResp.getString("eulastat"));
			resp.put("download_eula_status", eulaValue);

			String paidValue = Uri.decode(jsonResp.getString("payed"));

			// 记录安装包的包名以及安装包大小
			resp.put("packagename", jsonResp.optString("packagename", ""));
			// appsize stays text; "0" stands in when the key is missing.
			resp.put("appsize", jsonResp.optString("appsize", "0"));
			// When filename is missing a name is made instead: filename followed by a UUID without
			// its dashes, 32 hex digits, then .apk.
			try {
				resp.put("filename", Uri.decode(jsonResp.getString("filename")));
			} catch (Exception e) {
				resp.put(
						"filename",
						"filename"
								+ UUID.randomUUID().toString()
										.replaceAll("-", "") + ".apk");
			}
			// equalsIgnoreCase accepts any case of true.
			if (paidValue.equalsIgnoreCase("true")) { // true has been paid
				// info returned String

				resp.put("paid", true);
				resp.put("download_version", Uri.decode(jsonResp
						.getString("version")));
				// location is stored raw in this branch but decoded in the unpaid branch.
				resp.put("download_path", jsonResp.getString("location"));
				resp.put("download_id", Uri.decode(jsonResp
						.getString("downloadid")));

			} else { // not paid yet
				resp.put("paid", false);
				// payway comes from the client's configuration, not from the reply.
				resp.put("payway", ConstantValues.paywayValue);
				resp.put("pay_url", Uri.decode(jsonResp.getString("popupurl")));
				resp.put("download_path", Uri.decode(jsonResp
						.getString("location")));
			}
		}
		return resp;
	}

	/**
	 * 
	 * @param ctx
	 * @return spcode
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	protected static String getStartSMS(Context ctx)
			throws ClientProtocolException, IOException, JSONException {

		// Fetches an SMS code without a login check or parameters. Returns the decoded spcode, or
		// null on no reply; a reply without spcode throws JSONException.
		String resp = null;
		JSONObject jsonResp = null;

		// A null bundle posts no values.
		jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example//startsms.php", null);
		Log.d(TAG, "http://app.appstore.example//startsms.php" + "-----");
		if (jsonResp == null) {
			return null;
		}

		resp = Uri.decode(jsonResp.getString("spcode"));

		return resp;
	}

	/**
	 * @proto 10
	 * 
	 *        获取某一分类下子分类的摘要列表
	 */
	protected static HashMap<String, Object> getSubCategory(Context ctx,
			String load, String from) throws ClientProtocolException,
			IOException, JSONException {

		// Lists subcategories for load. The list goes under tool_list, game_list or sub_cates_list
		// when load is cate_tool, cate_game or cate_album; any other value, or an empty data
		// array, leaves only reqsuccess. Returns null on failed login, no reply or an error other
		// than 0.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

		boolean bReadCache = false;

		if (!bReadCache) {
			// The bundle is kept in AppStoreApplication.protoTenParams and holds load, sid or "0",
			// language, channel and from.
			AppStoreApplication.protoTenParams = getProtoTenParams(ctx, load,
					from);
			jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=app/category",
					AppStoreApplication.protoTenParams);
			Log.d(TAG, "http://app.appstore.example/?r=app/category" + "-----"
					+ AppStoreApplication.protoTenParams);
			Log.d(TAG, "http://app.appstore.example/?r=app/category" + "-----" + "jsonResp1::"
					+ jsonResp);
			if (jsonResp == null) {
				return resp;
			}
			if (!checkState(jsonResp)) {
				return resp;
			}

		}
		// parse JSON and send back proper JSON for response

		JSONArray appSubCate = jsonResp.getJSONArray("data");

		resp = new HashMap<String, Object>();

		// True here, since a failing reply returned above.
		boolean reqStatus = HTTParser.checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);

		if (appSubCate != null) {
			int appSubCateLength = appSubCate.length();
			if (appSubCateLength != 0) {

				List<SubCate> appIIList = new ArrayList<SubCate>();

				for (int i = 0; i < appSubCateLength; i++) {
					JSONObject jo = appSubCate.getJSONObject(i);
					SubCate sCate = new SubCate();
					// All six category fields are required; banner becomes the icon url.
					sCate.setCateName(Uri.decode(jo.getString("catename")));
					sCate.setCateIconUrl(Uri.decode(jo.getString("banner")));
					// 内部跳转
					sCate.setCateInternal(Uri.decode(jo
							.getString("cateinternal")));
					sCate.setCateUpdateTotal(Uri.decode(jo.getString("total")));
					// total fills both the update total and the total.
					sCate.setCateTotal(Uri.decode(jo.getString("total")));
					sCate.setCateDesc(Uri.decode(jo.getString("catedesc")));
					appIIList.add(sCate);
				}

				// load is compared with equals, so it must not be null.
				if (load.equals("cate_tool")) {
					resp.put("tool_list", appIIList);
				}
				if (load.equals("cate_game")) {
					resp.put("game_list", appIIList);
				}
				if (load.equals("cate_album")) {
					resp.put("sub_cates_list", appIIList);
				}

			}
		}

		return resp;
	}

	/**
	 * @proto 11
	 * 
	 *        发送下载成功通知
	 */
	protected static HashMap<String, Object> postDownloadSuccess(Context ctx,
			String pid, String downloadId, String from, String status)
			throws ClientProtocolException, IOException, JSONException {

		// Reports a download outcome for pid and downloadId. The map holds only reqsuccess, which
		// is whether error is 0; null on failed login or no reply.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

		// getProtoElevenParams also adds the network mode, the userid from Users and its MD5
		// signature.
		Bundle protoElevenParams = getProtoElevenParams(ctx, pid, downloadId,
				from, status);
		jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=download/callback",
				protoElevenParams);

		Log.d(TAG, "http://app.appstore.example/?r=download/callback" + "-----" + protoElevenParams);
		Log.d(TAG, "http://app.appstore.example/?r=download/callback" + "----" + "jsonResp::-" + jsonResp);

		if (jsonResp == null) {
			return resp;
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		// A reply without error throws JSONException here instead of giving false.
		boolean reqStatus = jsonResp.getInt("error") == 0;
		resp.put("reqsuccess", reqStatus);

		return resp;
	}

	/**
	 * @proto 12
	 * 
	 *        查询自己应用评论
	 */

	protected static HashMap<String, Object> getMyReview(Context ctx, String pid)
			throws ClientProtocolException, IOException, JSONException {

		// Fetches the user's own review of pid in the older format. rating and comment arrive as
		// flags; rating_result and comment_result are read only when the matching flag is "true",
		// and the review goes under review as a Comment. Returns null on failed login or no reply.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

		// The bundle holds proto number, uid, pid, IMEI, sid, package name, screen size, language,
		// version code and channel.
		Bundle protoTwelveParams = getProtoTwelveParams(ctx, pid);
		jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example//myrating.php",
				protoTwelveParams);
		Log.d(TAG, "http://app.appstore.example//myrating.php" + "-----" + protoTwelveParams);
		Log.d(TAG, "http://app.appstore.example//myrating.php" + "---" + "jsonResp::--" + jsonResp);
		if (jsonResp == null) {
			return resp;
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		resp.put("proto", jsonResp.getInt("proto"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			Comment myComment = new Comment();
			myComment.setPid(pid);

			// Both flags are stored in the map as decoded text.
			String rating = Uri.decode(jsonResp.getString("rating"));
			resp.put("rating", rating);
			String commented = Uri.decode(jsonResp.getString("comment"));
			resp.put("comment", commented);

			// Compared with equals, so only lowercase true counts.
			if (rating.equals("true")) {
				myComment.setRate(Uri.decode(jsonResp
						.getString("rating_result")));
			}

			if (commented.equals("true")) {
				// comment_result must be an object when comment is "true"; getJSONObject throws
				// otherwise.
				JSONObject jo = jsonResp.getJSONObject("comment_result");
				if (jo != null) {
					myComment.setTime(Uri.decode(jo.getString("comment_time")));
					myComment.setContent(jo.getString("comment_content")); // not URL-decoded
				}
			}
			resp.put("review", myComment);
		}
		return resp;
	}

	/**
	 * @proto 13
	 * 
	 *        发表应用评论
	 * 
	 * 
	 *        无返回数据说明
	 */
	protected static HashMap<String, Object> postComment(Context ctx,
			String pid, String myComment) throws ClientProtocolException,
			IOException, JSONException {

		// Posts myComment for pid. On success the map holds reqsuccess and status true; on failure
		// storeErrorMsg adds errno and errmsg. Returns null on failed login or no reply.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

		// The comment text goes into the bundle as given.
		Bundle protoThirteenParams = getProtoThirteenParams(ctx, pid, myComment);
		jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example/?r=AppDetails/CommentSave",
				protoThirteenParams);

		Log.d(TAG, "http://app.appstore.example/?r=AppDetails/CommentSave" + "-----" + protoThirteenParams);
		Log.d(TAG, "http://app.appstore.example/?r=AppDetails/CommentSave" + "----" + "jsonResp::-" + jsonResp);
		if (jsonResp == null) {
			return resp;
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		// reqsuccess follows the reply's error field.
		resp.put("reqsuccess", HTTParser.checkState(jsonResp));
		if (!HTTParser.checkState(jsonResp)) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			resp.put("status", true);
		}
		return resp;
	}

	/**
	 * @proto 15
	 * 
	 * 
	 *        应用所需权限列表
	 */
	protected static HashMap<String, Object> getPermission(Context ctx,
			String pid) throws ClientProtocolException, IOException,
			JSONException {
		// Fetches the permissions pid asks for, in the older format: package_name and, when
		// non-empty, perm_list of decoded permission names. Returns null on failed login or no
		// reply.
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

		// The bundle holds proto number, pid, uid, IMEI, sid, package name, screen size, language,
		// version code and channel.
		Bundle protoFifteenParams = getProtoFifteenParams(ctx, pid);
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example//apppermission.php",
				protoFifteenParams);

		Log.d(TAG, "http://app.appstore.example//apppermission.php" + "-----" + protoFifteenParams);
		Log.d(TAG, "http://app.appstore.example//apppermission.php" + "----" + "jsonResp::-" + jsonResp);
		if (jsonResp == null) {
			return resp;
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		resp.put("proto", jsonResp.getInt("proto"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);

		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			resp.put("package_name", Uri.decode(jsonResp
					.getString("package_name")));

			// userpmissions is required on success; an empty array leaves perm_list out of the
			// map.
			JSONArray perms = jsonResp.getJSONArray("userpmissions");
			// null check
			if (perms != null) {
				int permListLength = perms.length();
				if (permListLength != 0) {
					ArrayList<String> permList = new ArrayList<String>();
					for (int i = 0; i < permListLength; i++) {
						permList.add(Uri.decode(perms.getString(i)));
					}
					resp.put("perm_list", permList);
				}
			}
		}
		return resp;
	}

	/**
	 * @proto 16
	 * 
	 * 
	 *        Eula協議
	 * 
	 * 
	 */

	protected static HashMap<String, Object> getSystemEula(Context ctx)
			throws ClientProtocolException, IOException, JSONException {

		// Returns the user agreement for ConstantValues.LANGUAGE US, CN or TW, from a per-language
		// cache file, or from the server when GeneralUtil.isEulaCacheUpdatable is set or the file
		// is missing or empty. On reqsuccess the decoded text goes into GeneralUtil.systemEula;
		// the map carries proto and reqsuccess.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		// Each language has its own cache file at a fixed absolute path inside the app's data
		// directory.
		File eulaCache_en = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_en");
		File eulaCache_cn = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_cn");
		File eulaCache_tw = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_tw");

		// Only these three language codes are handled.
		if (ConstantValues.LANGUAGE.equals("US")) {
			// 需要更新或没有缓存时从服务器获取，否则读缓存
			if (GeneralUtil.isEulaCacheUpdatable || !eulaCache_en.exists() || eulaCache_en.length()<=0) {
				if (!checkUserLogin(ctx)) {
					return null;
				}
				Bundle protoSixteenParams = getProtoSixteenParams(ctx);
				jsonResp = HTTPUtil.getHttpPostJSON(
						"http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php", protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "-----"+ protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "---"+ "jsonResp::--" + jsonResp);
				if (jsonResp == null) {
					return null;
				}else{
					//save eula cache-en
					HTTPUtil.saveJsonToFile(jsonResp, eulaCache_en);
				}
			} else {
				// HTTPUtil.getJsonObject rebuilds the reply from the file written by an earlier
				// fetch.
				jsonResp = HTTPUtil.getJsonObject(eulaCache_en);
			}
		} else if (ConstantValues.LANGUAGE.equals("CN")) {
			// Same choice for the Chinese cache file.
			if (GeneralUtil.isEulaCacheUpdatable || !eulaCache_cn.exists() || eulaCache_cn.length()<=0) {
				if (!checkUserLogin(ctx)) {
					return null;
				}
				Bundle protoSixteenParams = getProtoSixteenParams(ctx);
				jsonResp = HTTPUtil.getHttpPostJSON(
						"http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php", protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "-----"+ protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "----"+ "jsonResp::-" + jsonResp);
				if (jsonResp == null) {
					return null;
				}else{
					//save eula cache-cn
					HTTPUtil.saveJsonToFile(jsonResp, eulaCache_cn);
				}
			} else {
				jsonResp = HTTPUtil.getJsonObject(eulaCache_cn);
			}
		} else if(ConstantValues.LANGUAGE.equals("TW")) {
			// Same choice for the third language's cache file.
			if (GeneralUtil.isEulaCacheUpdatable || !eulaCache_tw.exists() || eulaCache_tw.length()<=0) {
				if (!checkUserLogin(ctx)) {
					return null;
				}
				Bundle protoSixteenParams = getProtoSixteenParams(ctx);
				jsonResp = HTTPUtil.getHttpPostJSON(
						"http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php", protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "-----"+ protoSixteenParams);
				Log.d(TAG, "http://cloud.appstore.example/clientportal/cloud-client/appstoreeula.php" + "----"+ "jsonResp::-" + jsonResp);
				if (jsonResp == null) {
					return null;
				}else{
					//save eula cache-tw
					HTTPUtil.saveJsonToFile(jsonResp, eulaCache_tw);
				}
			} else {
				jsonResp = HTTPUtil.getJsonObject(eulaCache_tw);
			}
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		resp.put("proto", jsonResp.getInt("proto"));
		// reqsuccess and proto must be present in both cached and fresh replies.
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);

		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			// The agreement is kept globally rather than in the returned map.
			GeneralUtil.systemEula = Uri.decode(jsonResp.getString("eula"));
		}
		return resp;
	}

	/**
	 *        更新PayPal支付状态
	 */

	protected static HashMap<String, Object> updatePayPalStatus(Context ctx,
			String pid, String transactionID) throws ClientProtocolException,
			IOException, JSONException {
		// Reports a successful PayPal payment for pid with uid, sid and channel. transactionID
		// must be non-null: an empty string omits its key, and any other value is sent. The map
		// holds only reqsuccess; null on failed login or no reply.
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}
		Bundle params = new Bundle();
		// status is always sent as "success".
		params.putString("status", "success");
		params.putString("pid", pid);// 支付成功应用pid
		// getUser is called once for uid and once for sid.
		params.putString("uid", GeneralUtil.getUser(ctx).getUid());
		params.putString("sid", GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		if (!transactionID.equals("")) {
			params.putString("transactionID", transactionID);// 支付成功交易ID
		}
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example//callback_paypal.php",
				params);
		if (jsonResp == null) {
			return null;
		}
		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();
		// reqsuccess must be a boolean in the reply.
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);

		return resp;
	}

	/**
	 * @proto 31
	 * 
	 * 
	 *        支付宝支付
	 * 
	 * 
	 */

	protected static HashMap<String, Object> getSecPayPalStatus(Context ctx,
			String pid) throws ClientProtocolException, IOException,
			JSONException {
		// Requests a payment order for pid. When issuccess is true the map holds issuccess,
		// ordernumber, softname, softdescription and price; when false the map is empty rather
		// than null. Null on failed login or no reply.
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

		// getProtoThirtyOneParams swallows errors while reading the user, so uid or sid can be
		// missing from the bundle.
		Bundle protoSixteenParams = getProtoThirtyOneParams(ctx, pid);
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
				"http://app.appstore.example//alipay_getorder.php", protoSixteenParams);

		if (jsonResp == null) {
			return null;
		}
		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();
		// issuccess is required; the order fields are read only when it is true.
		boolean issuccess = jsonResp.getBoolean("issuccess");
		if (issuccess) {
			String ordernumber = jsonResp.getString("ordernumber");
			String softname = jsonResp.getString("softname");
			String softdescription = jsonResp.getString("softdescription");
			String price = jsonResp.getString("price");

			resp.put("issuccess", issuccess);
			resp.put("ordernumber", ordernumber);
			resp.put("softname", softname);
			resp.put("softdescription", softdescription);
			resp.put("price", price);
		}
		return resp;
	}

	/**
	 * @proto 22
	 * 
	 * 
	 *        进入各tab首页排行榜
	 * 
	 * 
	 */
	protected static HashMap<String, Object> getAppRanking(Context ctx,
			String loadCat1, String loadCat2, String paging, String numPerPage,
			String sortType, String rankType) throws ClientProtocolException,
			IOException, JSONException {
		// Short form that sends no page number.
		return getAppRanking(ctx, loadCat1, loadCat2, paging, numPerPage, null,
				sortType, rankType);
	}

	/**
	 * Loads a ranking in the older format: list, totalpage, pageno and sort sit at the top level
	 * and reqsuccess is a boolean. On success the map holds total_page unless paging is "no",
	 * page_no, sort and app_list. Returns null on failed login or no reply.
	 */
	protected static HashMap<String, Object> getAppRanking(Context ctx,
			String loadCat1, String loadCat2, String paging, String numPerPage,
			String pageNo, String sortType, String rankType)
			throws ClientProtocolException, IOException, JSONException {

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		if (!checkUserLogin(ctx)) {
			return null;
		}
		boolean bReadCache = false;
		if (!bReadCache) {
			// The bundle is kept in AppStoreApplication.protoTwentyTwoParams.
			AppStoreApplication.protoTwentyTwoParams = getProtoTwentyTwoParams(ctx,
					loadCat1, loadCat2, paging, numPerPage, pageNo, sortType,
					rankType);
			jsonResp = HTTPUtil.getHttpPostJSON("http://app.appstore.example//apptop.php",
					AppStoreApplication.protoTwentyTwoParams);

			Log.d(TAG, "http://app.appstore.example//apptop.php" + "-----"
					+ AppStoreApplication.protoTwentyTwoParams);
			Log.d(TAG, "http://app.appstore.example//apptop.php" + "----" + "jsonResp-" + jsonResp);
			if (jsonResp == null) {
				return null;
			}
			// list is read before reqsuccess, so even a failure reply must contain it.
			appArray = jsonResp.getJSONArray("list");
		}

		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();

		resp.put("proto", jsonResp.getInt("proto"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);

		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if (!paging.equalsIgnoreCase("no")) {
				// totalpage is optional and becomes -1 when missing.
				resp.put("total_page", jsonResp.optInt("totalpage", -1));
			}
			resp.put("page_no", jsonResp.getInt("pageno"));
			resp.put("sort", Uri.decode(jsonResp.getString("sort")));
			ArrayList<App> appList = new ArrayList<App>();
			int appArrayLength = appArray.length();
			if (appArray != null && appArrayLength != 0) {
				Cursor storedAppCursor = AppContentProvider
						.getInstance(ctx).getCurrentStoredApp();
				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jo = appArray.getJSONObject(i);
					App app = new App();
					String pidNetwork = Uri.decode(jo.getString("appid"));
					app.setPid(pidNetwork);

					app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
					app.setName(Uri.decode(jo.getString("appname")));
					app.setPackgeName(Uri.decode(jo.getString("packagename")));

					// Download count and size are optional here.
					if (jo.has("downloadcount")) {
						app.setDownloadTimes(jo.getInt("downloadcount"));
					}

					if (jo.has("filesize")) {
						app.setSize(jo.getLong("filesize"));
					}
					Author author = new Author();
					author.setName(Uri.decode(jo.getString("authorname")));
					app.setAuthor(author);
					app.setPrice(Uri.decode(jo.getString("price")));
					app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
					app.setAppVersion(Uri.decode(jo.getString("appver")));
					app.setSlogan(Uri.decode(jo.getString("slogan")));
					// This parser does not call GeneralUtil.UpdateAppStatus, so apps keep no local
					// state from it.
					appList.add(app);
				}
				resp.put("app_list", appList);
				if (storedAppCursor != null) {
					storedAppCursor.close();
				}
			} else {
				resp.put("app_list", appList);
			}
		}

		return resp;
	}



	/**
	 * Fetches quick-search suggestions; count is passed to getProtoTwentyFourParams as its text
	 * value. On success the map holds app_list_softname, a list of QuickSearch with the raw
	 * appname, which is absent when the list is empty. Null on failed login, no reply or an error
	 * other than 0.
	 */
	protected static HashMap<String, Object> getAppQuickSearch(Context ctx,
			String count) throws ClientProtocolException, IOException,
			JSONException {
		HashMap<String, Object> resp = null;
		if (checkUserLogin(ctx)) {
			JSONObject jsonResp1 = null;
			JSONArray appArray = null;
			JSONObject jsonResp = null;
			boolean bReadCache = false;
			
			if (!bReadCache) {
				// The bundle is kept in AppStoreApplication.protoTwentyFourParams.
				AppStoreApplication.protoTwentyFourParams = getProtoTwentyFourParams(
						ctx, count);
				jsonResp1 = HTTPUtil
						.getHttpPostJSON(
								"http://app.store.example//?r=app/searchtip",
								AppStoreApplication.protoTwentyFourParams);
				if (jsonResp1 == null) {
					return resp;
				}

				if (!HTTParser.checkState(jsonResp1)) {
					return resp;
				} else {
					// data must hold list.
					jsonResp = jsonResp1.getJSONObject("data");
					appArray = jsonResp.getJSONArray("list");
				}
			}

			if (jsonResp != null) {
				resp = new HashMap<String, Object>();
				// True here, since a failing reply returned above.
				boolean reqStatus = checkState(jsonResp1);
				resp.put("reqsuccess", reqStatus);
				if (!reqStatus) {
					storeErrorMsg(resp, jsonResp, ctx);
				} else {
					int appListLength = appArray.length();
					if (appListLength != 0) {
						ArrayList<QuickSearch> appList = new ArrayList<QuickSearch>();
						for (int i = 0; i < appListLength; i++) {
							JSONObject jo = appArray.getJSONObject(i);
							QuickSearch qs = new QuickSearch();
							// appname is stored without Uri.decode.
							qs.setSoftwear_name(jo.getString("appname"));
							appList.add(qs);
						}
						resp.put("app_list_softname", appList);
					}
				}
			}
		}
		return resp;
	}
	/**
	 * Short form that sends no page number.
	 */
	protected static HashMap<String, Object> getAppManage(Context ctx,
			String loadCat1,String loadCat2,String paging, String numPerPage, String softinfo)
			throws ClientProtocolException, IOException, JSONException {

		return getAppManage(ctx, loadCat1, loadCat2, paging,
				numPerPage, null, softinfo);

	}
	/**
	 * 获取升级列表
	 */
	protected static HashMap<String, Object> getAppManage(Context ctx,
			String loadCat1, String loadCat2, String paging, String numPerPage,
			String pageNo, String softinfo) throws ClientProtocolException,
			IOException, JSONException {
		// Loads the update list for the installed apps described by softinfo. Each app gets its
		// name, logo, filename, package name, size, version and status. Returns null on failed
		// login, no reply or an error other than 0.
		HashMap<String, Object> resp = null;
		if (!checkUserLogin(ctx)) {
			return resp;
		}
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		boolean bReadCache = false;
		if (!bReadCache) {
			// loadCat1 and loadCat2 reach getProtoTwentyFiveParams but are not placed in its
			// bundle; softinfo fills its sortType slot.
			AppStoreApplication.protoTwentyFiveParams = getProtoTwentyFiveParams(
					ctx, loadCat1, loadCat2, paging, numPerPage, pageNo, softinfo);
			jsonResp = HTTPUtil
					.getHttpPostJSON(
							"http://app.store.example/?r=app/update",
							AppStoreApplication.protoTwentyFiveParams);
			
			Log.d(TAG, "http://app.store.example/?r=app/update-----" + AppStoreApplication.protoTwentyFiveParams);
			Log.d(TAG, "http://app.store.example/?r=app/update-----jsonResp::" + jsonResp);
			if (jsonResp == null) {
				return null;
			}
			if (!HTTParser.checkState(jsonResp)) {
				return null;
			}
			// data is an array of app objects here.
			appArray = jsonResp.getJSONArray("data");
		}

		resp = new HashMap<String, Object>();
		boolean reqStatus = checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			ArrayList<App> appList = new ArrayList<App>();
			int appArrayLength = appArray.length();
			if (appArray != null && appArrayLength != 0) {
				// The stored-app cursor is used below to read each app's local status.
				Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
						.getCurrentStoredApp();
				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jo = appArray.getJSONObject(i);
					App app = new App();
					/* pid解析 */
					String pidNetwork = Uri.decode(jo.getString("appid"));
					app.setPid(pidNetwork);

					app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
					app.setName(Uri.decode(jo.getString("appname")));
					// filename and packagename are required in each record.
					app.setFileName(Uri.decode(jo.getString("filename")));
					app.setPackgeName(Uri.decode(jo.getString("packagename")));
					// appsize is required as a plain integer string; "2048" gives 2048, while
					// "2.0" throws NumberFormatException.
					app.setSize(Long.parseLong(Uri.decode(jo.getString("appsize"))));
					// The literal text null is treated as version 1.
					if("null".equals(jo.getString("version"))){
						app.setVersion(1);
					}else{
						app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
					}
					
					// The same rule gives app version "1" when appver is the text null.
					String s = Uri.decode(jo.getString("appver"));
					String s1 = "null";
					if(s1.equals(s)){
						app.setAppVersion("1");
					}else{
						app.setAppVersion(Uri.decode(jo.getString("appver")));
					}
					
					/* 设置应用的状态 */

					String appStatus = Uri.decode(jo.getString("appstat")).trim();
					// Looks the pid up in the stored apps; -1 when it is not there.
					int status = getAppStatus(storedAppCursor, pidNetwork);
					/* 本地状态不为 5、1、4 时按 appstat 设置 */
					if (status != 5
							&& status != 1
							&& status != 4) {
						if (appStatus.equalsIgnoreCase("payed")) {
							app.setIsPaid(true);
							app.setStatus(2);
						} else {
							app.setIsError(true);
							app.setStatus(3);
						}
					}
					appList.add(app);
				}
				resp.put("app_list", appList);
				if (storedAppCursor != null)
					storedAppCursor.close();
			} else {
				resp.put("app_list", appList);
			}
		}
		return resp;
	}

	/**
	 * Short form that sends no page number.
	 */
	protected static HashMap<String, Object> getAppPicks(Context ctx,
			String loadCat1,String loadCat2,
			String paging, String numPerPage, String sortType)
			throws ClientProtocolException, IOException, JSONException {
		return getAppPicks(ctx, loadCat1, loadCat2, paging,
				numPerPage, null, sortType);
	}
	/**
	 * @param paging 是否分页，no为暂不提供分页
	 */
	protected static HashMap<String, Object> getAppPicks(Context ctx,
			String loadCat1,String loadCat2, String paging, String numPerPage,
			String pageNo, String sortType) throws ClientProtocolException,
			IOException, JSONException {
		// Loads a picks list in the older format, with top-level list, totalpage, pageno, sort and
		// boolean reqsuccess. On success the map holds total_page unless paging is "no", page_no,
		// sort and app_list. Returns null on failed login or no reply.
		HashMap<String, Object> resp = null;
		if (!checkUserLogin(ctx)) {
			return resp;
		}
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		boolean bReadCache = false;
		
		if (!bReadCache) {
			// The bundle is kept in AppStoreApplication.protoTwentySixParams; the categories are
			// joined with | unless the second is empty.
			AppStoreApplication.protoTwentySixParams = getProtoTwentySixParams(
					ctx, loadCat1,loadCat2, paging, numPerPage, pageNo, sortType);
			jsonResp = HTTPUtil
					.getHttpPostJSON(
							"http://app.store.example//?r=app/list",
							AppStoreApplication.protoTwentySixParams);
			
			Log.d(TAG, "http://app.store.example//?r=app/list-----" + AppStoreApplication.protoTwentySixParams);
			Log.d(TAG, "http://app.store.example//?r=app/list-----jsonResp::" + jsonResp);
			if (jsonResp == null) {
				return null;
			}
			// list is read before reqsuccess, so even a failure reply must contain it.
			appArray = jsonResp.getJSONArray("list");

		}

		resp = new HashMap<String, Object>();
		resp.put("proto", jsonResp.getInt("proto"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if(!paging.equalsIgnoreCase("no")){
				// totalpage is optional and becomes -1.
				resp.put("total_page", jsonResp.optInt("totalpage", -1));
			}
			resp.put("page_no", jsonResp.getInt("pageno"));
			resp.put("sort", Uri.decode(jsonResp.getString("sort")));
			
			ArrayList<App> appList = new ArrayList<App>();
			int appArrayLength = appArray.length();
			if (appArray != null && appArrayLength != 0) {
				Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
						.getCurrentStoredApp();
				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jo = appArray.getJSONObject(i);
					App app = new App();
					/* pid解析 */
					String pidNetwork = Uri.decode(jo.getString("appid"));
					app.setPid(pidNetwork);
					app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
					app.setName(Uri.decode(jo.getString("appname")));
					app.setPackgeName(Uri.decode(jo.getString("packagename")));
					
					Author author = new Author();
					author.setName(Uri.decode(jo.getString("authorname")));
					app.setAuthor(author);
					
					app.setPrice(Uri.decode(jo.getString("price")));
					// version must parse as an integer.
					app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
					app.setAppVersion(Uri.decode(jo.getString("appver")));
					
					app.setSlogan(Uri.decode(jo.getString("slogan")));
					// No local status update is made here.
					appList.add(app);
				}
				resp.put("app_list", appList);
				if (storedAppCursor != null)
					storedAppCursor.close();
			} else {
				resp.put("app_list", appList);
			}
		}

		return resp;
	}

	/**
	 * 获取信息流列表
	 * @param paging 为 no 时不返回总页数
	 */
	public static HashMap<String, Object> getAppInformation(Context ctx,
			String page, String paging) throws ClientProtocolException,
			IOException, JSONException {
		// Loads a feed page in the same shape as getMasterMsg, but text fields are read with
		// getString, so a missing field throws JSONException. The session id comes from
		// GeneralUtil.userYun when set, otherwise from the stored user. Returns null on failed
		// login, no reply or an error other than 0.
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		JSONObject jsonResp1 = null;
		JSONArray appArray;
		if (!checkUserLogin(ctx)) {
			return resp;
		}

		boolean bReadCache = false;
		/* 是否为缓存 */
		
		if (!bReadCache) {
			/* 不读缓存 */
			AppStoreApplication.protoInformactionParams = getProtoInformactionParams(
					ctx, page);
			jsonResp1 = HTTPUtil
					.getHttpPostJSON(
							"http://cloud.store.example/?r=store/feed/list",
							AppStoreApplication.protoInformactionParams);
			
			Log.d(TAG, "http://cloud.store.example/?r=store/feed/list-----" + AppStoreApplication.protoInformactionParams);
			Log.d(TAG, "http://cloud.store.example/?r=store/feed/list-----jsonResp1::" + jsonResp1);
			if (jsonResp1 == null) {
				return null;
			}
			if (!HTTParser.checkState(jsonResp1)) {
				return null;
			}
			else{
				jsonResp = jsonResp1.getJSONObject("data");
			
			}
		}
		resp = new HashMap<String, Object>();
		// total is required; with total 0 only total is returned.
		resp.put("total", jsonResp.getInt("total"));
		if(jsonResp.getInt("total")!=0){
		appArray = jsonResp.getJSONArray("list");
		resp.put("pagesize", jsonResp.getInt("pagesize"));
		// True here, since a failing reply returned above.
		boolean reqStatus = checkState(jsonResp1);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if(!paging.equalsIgnoreCase("no")){
				// pagetotal is optional and becomes -1.
				resp.put("total_page", jsonResp.optInt("pagetotal", -1));
			}
		ArrayList<InformactionEntity> result = new ArrayList<InformactionEntity>();
		int appArrayLength = appArray.length();
		if (appArray != null && appArrayLength != 0) {
			Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
					.getCurrentStoredApp();
			for (int i = 0; i < appArrayLength; i++) {
				JSONObject jo = appArray.getJSONObject(i);
				InformactionEntity entity = new InformactionEntity();
				entity.setmFeedid(jo.getInt("feedid"));
				entity.setmUserid(jo.getInt("userid"));
				// getString on a JSON null returns the text null, which is then stored as is after
				// decoding.
				entity.setmNickname(Uri.decode(jo.getString("nickname")));
				entity.setmAvatarPath(Uri.decode(jo.getString("avatar_path")));
				entity.setmAvatar(Uri.decode(jo.getString("avatar")));
				entity.setmAuthid(jo.getInt("authid"));
				entity.setmAuthmemo(Uri.decode(jo.getString("authmemo")));
				entity.setmContent(Uri.decode(jo.getString("content")));
				entity.setmTransid(jo.getInt("transid"));
				entity.setmTransnum(jo.getInt("transnum"));
				entity.setmComnum(jo.getInt("comnum"));
				entity.setmCreatedate(Uri.decode(jo.getString("createdate")));
				entity.setmFromid(jo.getInt("fromid"));

				entity.setmStatus(jo.getInt("status"));
				entity.setmAudit(jo.getInt("audit"));
				entity.setmPlusnum(jo.getInt("plusnum"));
				entity.setmGroupid(jo.getInt("groupid"));
				/* 截取类型 */
				int vTypeId = jo.getInt("typeid");
				entity.setmTypeid(vTypeId);
				entity.setmFrom(Uri.decode(jo.getString("from")));

				/* ### 各种类型解析 ### */
				JSONObject typeData;
				// transdata counts only when present and not the text null.
				if (jo.has("transdata")&&!jo.getString("transdata").equals("null")) {
					/* 是转发的 */
					entity.setmIsTran(true);
					/* JSONObject转发的属性 */
					
					JSONObject tranData = jo.getJSONObject("transdata");
					entity.setmTranName(Uri.decode(tranData
							.getString("nickname")));
					entity.setmTranContent(Uri.decode(tranData
							.getString("content")));
					entity.setmTranTime(Uri.decode(tranData
							.getString("createdate")));
					/* 截取类型 */
					int vTtypeid = tranData.getInt("typeid");
					// The forwarded content's typeid replaces the outer one.
					entity.setmTypeid(tranData.getInt("typeid"));
					/* ### 各种类型解析 ### */
					if (tranData.has("typedata")&&!tranData.getString("typedata").equals("null")) {
						typeData = tranData.getJSONObject("typedata");
						InformactionEntity.TypeData data = entity.getmTypeData();
						// Type 2 is a link with thumb and url, type 3 a picture list, types 4 and
						// 5 an app.
						if (vTtypeid == 2) {
							/* 信息流网页外链的解析 */
							data.thumb = Uri.decode(typeData.getString("thumb"));
							data.url = Uri.decode(typeData.getString("url"));
						} else if (vTtypeid == 3) {
							/* 信息流微图的解析 */
							List<InformactionEntity.TypeData.Picture> pictures = new ArrayList<InformactionEntity.TypeData.Picture>();
							JSONArray pictureArray = typeData.getJSONArray("list");
							for (int j = 0; j < pictureArray.length(); j++) {
								JSONObject pictureJo = pictureArray.getJSONObject(j);
								InformactionEntity.TypeData.Picture picture = data
										.newPicture();
								picture.fileext = Uri.decode(pictureJo.getString("fileext"));
								picture.filename = Uri.decode(pictureJo.getString("filename"));
								picture.width = Uri.decode(pictureJo.getString("width"));
								picture.height = Uri.decode(pictureJo.getString("height"));
								picture.size = Uri.decode(pictureJo.getString("size"));
								picture.server = Uri.decode(pictureJo.getString("server"));
								// title is required here for forwarded pictures, while the direct
								// branch reads it only when present.
								picture.title = Uri.decode(pictureJo.getString("title"));
								picture.ws = Uri.decode(pictureJo.getString("ws"));
								picture.w100 = Uri.decode(pictureJo.getString("w100"));
								picture.w460= Uri.decode(pictureJo.getString("w460"));
							

								pictures.add(picture);
								}
							data.pictures = pictures;
						} else if (vTtypeid == 4||vTtypeid == 5) {
							/* 信息流软件的解析 */
							App app = new App();
							data.setvSoftshortdesc(Uri.decode(typeData
									.getString("softshortdesc")));
							data.setvGrade(Uri.decode(typeData
									.getString("grade")));
							// The Do field is filled from grade as well.
							data.setvDo(Uri.decode(typeData
									.getString("grade")));
							data.setvSoftname(Uri.decode(typeData
									.getString("softname")));
							data.setvSofticon(Uri.decode(typeData
									.getString("softicon")));
							data.setvSoftid(Uri.decode(typeData
									.getString("softid")));
							data.setvVersion(Uri.decode(typeData
									.getString("version")));
							/* 应用专用属性 */
							String pidNetwork =Uri.decode(typeData
									.getString("softid"));
							app.setPid(pidNetwork);
							app.setName(Uri.decode(typeData
									.getString("softname")));
							// packagename is optional for the app.
							if(typeData.has("packagename")){
							app.setPackgeName(Uri.decode(typeData
									.getString("packagename")));
							}
							/* 图片地址 */
							app.setLogoUrl(data.getvSofticon());
							entity.setmApp(app);
							
							
						}
						
					}
				} else if (jo.has("typedata")&&!jo.getString("typedata").equals("null")) {
					entity.setmIsTran(false);
					typeData = jo.getJSONObject("typedata");
					InformactionEntity.TypeData data = entity.getmTypeData();
					if (vTypeId == 2) {
						/* 信息流网页外链的解析 */
						data.thumb = Uri.decode(typeData.getString("thumb"));
						data.url = Uri.decode(typeData.getString("url"));
					} else if (vTypeId == 3) {
						/* 信息流微图的解析 */
						List<InformactionEntity.TypeData.Picture> pictures = new ArrayList<InformactionEntity.TypeData.Picture>();
						JSONArray pictureArray = typeData.getJSONArray("list");
						for (int j = 0; j < pictureArray.length(); j++) {
							JSONObject pictureJo = pictureArray
									.getJSONObject(j);
							InformactionEntity.TypeData.Picture picture = data
									.newPicture();
							picture.fileext = Uri
									.decode(pictureJo.getString("fileext"));
							picture.filename = Uri
									.decode(pictureJo.getString("filename"));
							picture.width = Uri.decode(pictureJo
									.getString("width"));
							picture.height = Uri.decode(pictureJo
									.getString("height"));
							picture.size = Uri.decode(pictureJo
									.getString("size"));
							picture.server = Uri.decode(pictureJo
									.getString("server"));
							
							// title is optional in this branch.
							if(pictureJo.has("title")){
								picture.title = Uri.decode(pictureJo
									.getString("title"));
							}
							picture.ws = Uri.decode(pictureJo
									.getString("ws"));
							picture.w100 = Uri.decode(pictureJo
									.getString("w100"));
							picture.w460 = Uri.decode(pictureJo
									.getString("w460"));
							

							pictures.add(picture);
						}
						data.pictures = pictures;
					} else if (vTypeId == 4||vTypeId == 5) {
						App app = new App();
						data.setvSoftshortdesc(Uri.decode(typeData
								.getString("softshortdesc")));
						data.setvGrade(Uri.decode(typeData.getString("grade")));
						data.setvDo(Uri.decode(typeData.getString("grade")));
						data.setvSoftname(Uri.decode(typeData
								.getString("softname")));
						data.setvSofticon(Uri.decode(typeData
								.getString("softicon")));
						data.setvSoftid(Uri.decode(typeData
								.getString("softid")));
						data.setvVersion(Uri.decode(typeData
								.getString("version")));
						/* 应用专用属性 */
						String pidNetwork = Uri.decode(typeData
								.getString("softid"));
						app.setPid(pidNetwork);
						app.setName(Uri.decode(typeData.getString("softname")));
						if(typeData.has("packagename")){
							app.setPackgeName(Uri.decode(typeData
									.getString("packagename")));
							}
						
						/* 图片地址 */
						app.setLogoUrl(data.getvSofticon());
		
						entity.setmApp(app);
					}

				}
				// Each item is added even when it has no type data.
				result.add(entity);
			}
			// result is present on success even for an empty list.
			resp.put("result", result);
			if (storedAppCursor != null)
				storedAppCursor.close();
		} else {
			resp.put("result", result);
		}
		}}
		return resp;
	}
	/**
	 * Reads the same feed endpoint as getAppInformation, but in the older format: list, pagesize,
	 * time and a boolean reqsuccess at the top level. Only each item's content is kept. Returns
	 * null on failed login or no reply.
	 */
	public static HashMap<String, Object> getHomeAppInformation(Context ctx,
			String page, String paging) throws ClientProtocolException,
			IOException, JSONException {
		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		if (!checkUserLogin(ctx)) {
			return resp;
		}

		boolean bReadCache = false;
		/* 是否为缓存 */
	
		if (!bReadCache) {
			/* 不读缓存 */
			AppStoreApplication.protoInformactionParams = getProtoInformactionParams(
					ctx, page);
			jsonResp = HTTPUtil
					.getHttpPostJSON(
							"http://cloud.store.example/?r=store/feed/list",
							AppStoreApplication.protoInformactionParams);
			
			Log.d(TAG, "http://cloud.store.example/?r=store/feed/list-----" + AppStoreApplication.protoInformactionParams);
			Log.d(TAG, "http://cloud.store.example/?r=store/feed/list---jsonResp::--" + jsonResp);
			if (jsonResp == null) {
				return resp;
			}
			// list is read before reqsuccess, so a failure reply must contain it too.
			appArray = jsonResp.getJSONArray("list");
		}

		resp = new HashMap<String, Object>();
		// pagesize and time are required and are put before reqsuccess is checked.
		resp.put("pagesize", jsonResp.getInt("pagesize"));
		resp.put("time", jsonResp.getString("time"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if(!paging.equalsIgnoreCase("no")){
				// total is required unless paging is "no".
				resp.put("total", jsonResp.getInt("total"));
			}
			ArrayList<InformactionEntity> appList = new ArrayList<InformactionEntity>();
			int appArrayLength = appArray.length();
			if (appArray != null && appArrayLength != 0) {
			
				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jo = appArray.getJSONObject(i);
					InformactionEntity entity = new InformactionEntity();
					// Each entity gets only its decoded content.
					entity.setmContent(Uri.decode(jo.getString("content")));
					appList.add(entity);
				}
				resp.put("app_list", appList);
			
			} else {
				resp.put("app_list", appList);
			}
		}
		return resp;
	}



	

    /**
     * Fetches extra screenshots of appid in the older format; on success app_list holds one App
     * per screenshot with only its screenshot set, and the key is absent when the list is empty.
     * Returns null on failed login or no reply.
     */
    public static HashMap<String, Object> getMoreScreenshot(Context ctx, String appid, String count)
            throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> resp = null;
        JSONObject jsonResp = null;
        boolean reqStatus = true;
        JSONArray apps;
        if (checkUserLogin(ctx)) {
            // The bundle is kept in AppStoreApplication.protoTwentyNineParams; count fills its
            // comID slot.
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
                    // list is required on success.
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
                                // Each screenshot is decoded and wrapped in an otherwise empty
                                // App.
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

    /**
     * Asks the server to clear a record for target in the older format; on success the map adds
     * issuccess. Returns null on failed login or no reply.
     */
    public static HashMap<String, Object> getCleanRecord(Context ctx, String target) throws ClientProtocolException,
            IOException, JSONException {
        HashMap<String, Object> resp = null;
        JSONObject jsonResp = null;
        boolean reqStatus = true;
        boolean isScuccess = false;
        if (checkUserLogin(ctx)) {
            // The bundle is kept in AppStoreApplication.protoThirtyParams; target fills its app
            // label slot.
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
                // issuccess is read before reqsuccess is checked, so every reply must contain it.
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

    /**
     * Fetches the ads for space. Only a reply whose error is 0 produces a map, with reqsuccess and
     * arrayList of Adsense items; failed login, no reply or another error give null.
     */
    public static HashMap<String, Object> getAppAdbBar(Context ctx, String space) throws ClientProtocolException,
            IOException, JSONException {
        HashMap<String, Object> resp = null;

        boolean reqStatus = true;
        JSONObject jsonResp1 = null;
        if (checkUserLogin(ctx)) {
            // The bundle is kept in AppStoreApplication.protoThrityTwoParams; space fills its
            // level slot.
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
                        // All six ad fields are required and stored raw, without Uri.decode.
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

    /**
     * Loads a picks page in the same shape as the rank lists, but without total_page or page_no.
     * Returns null on failed login, no reply or an error other than 0.
     */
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
            // Paging, sort and from go out empty.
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
        // True here, since a failing reply returned above.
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
                    // packagename is optional in this list, unlike the category lists.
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
                    // Download count and size are optional.
                    if (jo.has("downloadcount")) {
                        app.setDownloadTimes(jo.getInt("downloadcount"));
                    }
                    if (jo.has("filesize")) {
                        app.setSize(jo.getLong("filesize"));
                    }
                    GeneralUtil.UpdateAppStatus(ctx, app);
                    appList.add(app);
                }
                // app_list is present on success even for an empty page.
                resp.put("app_list", appList);

                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
            }
        }
        return resp;
    }

    /**
     * Builds the login bundle: proto number, IMSI, IMEI, client version, package name, screen
     * size, language, build app version, version code, an android-app marker, SDK level, the saved
     * yun_ values and channel. The yun_ values are empty strings until setLoginInfo has saved
     * them.
     */
    public static Bundle getProtoOneParams(Context ctx) {

        PreferencesWrapper pPw = new PreferencesWrapper(ctx);
        Bundle params = new Bundle();
        // PROTO1_KEY slots 8 and 10 are not filled in this bundle.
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
        // Build.VERSION.SDK is the API level as a string.
        params.putString(ConstantValues.PROTO1_KEY[12], Build.VERSION.SDK);

        // These four keys come from PROT36_KEY, shared with the account login bundle.
        params.putString(ConstantValues.PROT36_KEY[18], pPw.getStringValue("yun_uid", ""));
        params.putString(ConstantValues.PROT36_KEY[19], pPw.getStringValue("yun_phoneid", ""));
        params.putString(ConstantValues.PROT36_KEY[20], pPw.getStringValue("yun_phonename", ""));
        params.putString(ConstantValues.PROT36_KEY[21], pPw.getStringValue("yun_platformid", ""));

        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    /**
     * Only sid and channel are sent; GeneralUtil.getUser must return a user.
     */
    private static Bundle getProtoTwoParams(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO2_KEY[3], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    /**
     * Builds list parameters. uid and sid fall back to "0" when getUser returns null; loadCat2
     * must be non-null. The category is loadCat1 alone for an empty loadCat2, otherwise both
     * joined with |, for example "game" and "rpg" give "game|rpg". A null pageNo leaves its key
     * out.
     */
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
        // Empty paging or sort strings are still sent as keys.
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
        // from is put even when null.
        params.putString("from", from);
        return params;
    }

    /**
     * Same entries as the other list builder, except that it sends test=no_mongo and no from key.
     */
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
        // This marker entry is the only one the other list builder lacks.
        params.putString("test", "no_mongo");
        return params;
    }

    /**
     * Detail bundle: pid, sid, language, version code, channel and from. getUser must return a
     * user.
     */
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

    /**
     * Comment list bundle: proto number, uid, pid, items per page, paging, optional page number,
     * sort, sid, language, version code and channel.
     */
    private static Bundle getProtoSixParams(Context ctx, String pid, String numPerPage, String paging,
            String pageNo, String sort) throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO6_KEY[0], ConstantValues.PROTONUM[5]);
        params.putString(ConstantValues.PROTO6_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO6_KEY[2], pid);
        params.putString(ConstantValues.PROTO6_KEY[3], numPerPage);
        params.putString(ConstantValues.PROTO6_KEY[4], paging);
        // A null pageNo leaves the key out.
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

    /**
     * Author info bundle: proto number, uid, pid, sid, language, version code and channel.
     */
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

    /**
     * Rating bundle: proto number, uid, pid, rate as text, sid, language, version code and
     * channel.
     */
    private static Bundle getProtoEightParams(Context ctx, String pid, float rate)
            throws ClientProtocolException, IOException, JSONException {
        Bundle params = new Bundle();
        params.putString(ConstantValues.PROTO8_KEY[0], ConstantValues.PROTONUM[7]);
        params.putString(ConstantValues.PROTO8_KEY[1], GeneralUtil.getUser(ctx).getUid());
        params.putString(ConstantValues.PROTO8_KEY[2], pid);
        // The float turns into text through string concatenation; 3.5f becomes "3.5" and 4f
        // becomes "4.0".
        params.putString(ConstantValues.PROTO8_KEY[3], rate + "");
        params.putString(ConstantValues.PROTO8_KEY[4], GeneralUtil.getUser(ctx).getSid());
        params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
        params.putString(ConstantValues.PROTO1_KEY[8], GeneralUtil.getVersionCode(ctx) + "");
        params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return params;
    }

    /**
     * Download bundle: proto number, uid, pid, IMEI, optional range, sid, package name, screen
     * size, language, version code, cloud userid, channel, an encrypt=no entry when isPay is
     * false, network mode and from.
     */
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
        // The cloud userid is "" when no cloud user has logged in.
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
        // GeneralUtil.NetworkMode supplies the current network mode as text.
        params.putString("net", GeneralUtil.NetworkMode(ctx)); // 当前网络模式
        params.putString("from", from);
        return params;
    }

	/**
	 * 列表参数
	 * 
	 * @param pageName
	 * @param channel
	 */
	public static Bundle getProtoTenParams(Context context, String pageName,
			String channel) throws ClientProtocolException, IOException,
			JSONException {
		// Category bundle: load name, sid or "0", language, channel and from.
		Bundle params = new Bundle();

		params.putString(ConstantValues.PROTO10_KEY[2], pageName);
		// 用户号码
		if (GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO10_KEY[3], "0");
		} else {
			params.putString(ConstantValues.PROTO10_KEY[3], GeneralUtil
					.getUser(context).getSid());
		}
		// 语言
		params.putString(ConstantValues.PROTO10_KEY[7],
				ConstantValues.LANGUAGE);

		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);
		params.putString("from", channel);
		return params;
	}

	/**
	 * 下载统计参数
	 * 
	 * @param pid
	 * @param downloadId
	 * @param channel
	 * @param status
	 *            操作标志
	 */
	private static Bundle getProtoElevenParams(Context context, String pid,
			String downloadId, String channel, String status)
			throws ClientProtocolException, IOException, JSONException {
		// Download report bundle: proto number, uid, pid, IMEI, download id, sid, package name,
		// screen size, status, language, version code, channel, network mode, the userid from
		// Users, from and a signature.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO11_KEY[0],
				ConstantValues.PROTONUM[10]);
		// 用户ID
		params.putString(ConstantValues.PROTO11_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 产品id
		params.putString(ConstantValues.PROTO11_KEY[2], pid);

		// IMEI值
		params.putString(ConstantValues.PROTO11_KEY[3],
				GeneralUtil.getIMEI(context));
		// 下载ID
		params.putString(ConstantValues.PROTO11_KEY[4], downloadId);
		// 用户号码
		params.putString(ConstantValues.PROTO11_KEY[5], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO11_KEY[6], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO11_KEY[7],
				GeneralUtil.getScreenSize(context));
		// 操作标志
		params.putString(ConstantValues.PROTO11_KEY[8], status);
		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);
		// 网络
		params.putString("net", GeneralUtil.NetworkMode(context));

		// Users.getUserid supplies a separate user id from the one in GeneralUtil.user.
		String userid = Users.getUserid(context);
		params.putString("userid", userid);// 用户id
		params.putString("from", channel);// 渠道id
		params.putString("sign", Md5.getMD5("crossmoappstore" + userid));// 生成签名

		return params;
	}

	/**
	 * @param pid
	 */
	private static Bundle getProtoTwelveParams(Context context, String pid)
			throws ClientProtocolException, IOException, JSONException {
		// Own-review bundle: proto number, uid, pid, IMEI, sid, package name, screen size,
		// language, version code and channel.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO12_KEY[0],
				ConstantValues.PROTONUM[11]);
		// 用户ID
		params.putString(ConstantValues.PROTO12_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 产品id
		params.putString(ConstantValues.PROTO12_KEY[2], pid);
		// IMEI值
		params.putString(ConstantValues.PROTO12_KEY[3],
				GeneralUtil.getIMEI(context));
		// 用户号码
		params.putString(ConstantValues.PROTO12_KEY[4], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO12_KEY[5], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO12_KEY[6],
				GeneralUtil.getScreenSize(context));
		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * 贡献评论
	 * 
	 * @param pid
	 * @param mycomment
	 */
	private static Bundle getProtoThirteenParams(Context context, String pid,
			String mycomment) throws ClientProtocolException, IOException,
			JSONException {
		// Comment post bundle: proto number, uid, pid, IMEI, sid, package name, screen size, the
		// comment text, language, version code and channel.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO13_KEY[0],
				ConstantValues.PROTONUM[12]);
		// 用户ID
		params.putString(ConstantValues.PROTO13_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 产品id
		params.putString(ConstantValues.PROTO13_KEY[2], pid);
		// IMEI值
		params.putString(ConstantValues.PROTO13_KEY[3],
				GeneralUtil.getIMEI(context));
		// 用户号码
		params.putString(ConstantValues.PROTO13_KEY[4], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO13_KEY[5], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO13_KEY[6],
				GeneralUtil.getScreenSize(context));
		// 评论内容

		params.putString(ConstantValues.PROTO13_KEY[7], mycomment);

		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		// 渠道id
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * @param loadCat1
	 *            分类
	 * @param paging
	 *            是否分页
	 * @param numPerPage
	 *            每页显示数据条数
	 * @param pageNo
	 *            页码
	 */
	public static Bundle getProtoFourteenParams(Context context, String loadCat1,
			String paging, String numPerPage, String pageNo)
			throws ClientProtocolException, IOException, JSONException {

		// Category page bundle: proto number, uid, category, IMEI, sid, package name, screen size,
		// paging keys shared with the list builders, language, version code and channel.
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO14_KEY[0], ConstantValues.PROTONUM[13]);
		// 用户ID
		params.putString(ConstantValues.PROTO14_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 分类
		params.putString(ConstantValues.PROTO14_KEY[2], loadCat1);

		// IMEI值
		params.putString(ConstantValues.PROTO14_KEY[3],
				GeneralUtil.getIMEI(context));
		// 用户号码
		params.putString(ConstantValues.PROTO14_KEY[4], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO14_KEY[5], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO14_KEY[6],
				GeneralUtil.getScreenSize(context));
		// 是否分页
		params.putString(ConstantValues.PROTO3_KEY[3], paging);
		// 每页显示数据条数
		params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);

		// A null pageNo leaves the page key out.
		if (pageNo != null) {
			// 页码
			params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
		}
		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * @param pid
	 */
	private static Bundle getProtoFifteenParams(Context context, String pid)
			throws ClientProtocolException, IOException, JSONException {
		// Permission bundle: proto number, pid, uid, IMEI, sid, package name, screen size,
		// language, version code and channel.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO15_KEY[0],
				ConstantValues.PROTONUM[14]);
		// 产品id
		params.putString(ConstantValues.PROTO15_KEY[1], pid);
		// 用户ID
		params.putString(ConstantValues.PROTO15_KEY[2], GeneralUtil.getUser(
				context).getUid());
		// IMEI值
		params.putString(ConstantValues.PROTO15_KEY[3],
				GeneralUtil.getIMEI(context));
		// 用户号码
		params.putString(ConstantValues.PROTO15_KEY[4], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO15_KEY[5], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO15_KEY[6],
				GeneralUtil.getScreenSize(context));
		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	private static Bundle getProtoSixteenParams(Context context)
			throws ClientProtocolException, IOException, JSONException {
		// Agreement bundle: proto number, uid, GeneralUtil.clientVersion, sid, package name,
		// screen size, language, version code and channel.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO16_KEY[0],
				ConstantValues.PROTONUM[15]);
		// 用户ID
		params.putString(ConstantValues.PROTO16_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 客户端版本号
		params.putString(ConstantValues.PROTO16_KEY[2], ""
				+ GeneralUtil.clientVersion);
		// 用户号码
		params.putString(ConstantValues.PROTO16_KEY[3], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO16_KEY[4], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO16_KEY[5],
				GeneralUtil.getScreenSize(context));
		// 语言
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * @param paging
	 *            是否分页
	 * @param numPerPage
	 *            每页显示数据条数
	 * @param pageNo
	 *            页码
	 * @param sortType
	 *            排行方式
	 * @param appname
	 *            搜索关键词
	 * @param loadCat1
	 *            分类
	 */
	public static Bundle getProtoSeventeenParams(Context context, String paging,
			String numPerPage, String pageNo, String sortType, String appname,
			String loadCat1) throws ClientProtocolException, IOException,
			JSONException {
		// Search bundle. It tests getUid() for null rather than getUser(), so getUser must return
		// a user; a null uid is sent as "0".
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO17_KEY[0],
				ConstantValues.PROTONUM[3]);
		// 用户ID
		if (GeneralUtil.getUser(context).getUid() == null) {
			params.putString(ConstantValues.PROTO17_KEY[1], "0");
		} else {
			params.putString(ConstantValues.PROTO17_KEY[1], GeneralUtil
					.getUser(context).getUid());
		}

		// 是否分页
		params.putString(ConstantValues.PROTO17_KEY[2], paging);

		// 每页显示数据条数
		params.putString(ConstantValues.PROTO17_KEY[3], numPerPage);
		// A null pageNo leaves the page key out.
		if (pageNo != null) {
			// 页码
			params.putString(ConstantValues.PROTO17_KEY[4], pageNo);

		}
		// 排行方式
		params.putString(ConstantValues.PROTO17_KEY[5], sortType);
		// 搜索关键词
		params.putString(ConstantValues.PROTO17_KEY[6], appname);

		// 用户号码
		params.putString(ConstantValues.PROTO17_KEY[7], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO17_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO17_KEY[9], GeneralUtil
				.getScreenSize(context));
		// 语言
		params.putString(ConstantValues.PROTO17_KEY[10],
				ConstantValues.LANGUAGE);
		// 分类
		params.putString(ConstantValues.PROTO17_KEY[12], loadCat1);

		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * 获取验证信息
	 * 
	 * @param pid
	 * @param range
	 */
	private static Bundle getProtoEighteenParams(Context context,
			String pid, String range) throws ClientProtocolException,
			IOException, JSONException {

		// SMS download bundle: proto number, uid, pid, IMEI, optional range, sid, package name,
		// screen size, the SMS values held in ConstantValues, language, version code and channel.
		Bundle params = new Bundle();

		params.putString(ConstantValues.PROTO18_KEY[0],
				ConstantValues.PROTONUM[17]);
		// 用户ID
		params.putString(ConstantValues.PROTO18_KEY[1], GeneralUtil.getUser(
				context).getUid());
		// 产品id
		params.putString(ConstantValues.PROTO18_KEY[2], pid);

		// IMEI值
		params.putString(ConstantValues.PROTO18_KEY[3],
				GeneralUtil.getIMEI(context));
		
		if (range != null) {
			params.putString(ConstantValues.PROTO18_KEY[4], range);

		}
		// 用户号码
		params.putString(ConstantValues.PROTO18_KEY[5], GeneralUtil.getUser(
				context).getSid());
		// 包名
		params.putString(ConstantValues.PROTO18_KEY[6], GeneralUtil.getPN());
		// 屏幕尺寸
		params.putString(ConstantValues.PROTO18_KEY[7],
				GeneralUtil.getScreenSize(context));
		// These four values come from static ConstantValues fields, so the last values stored
		// there are what is sent.
		params.putString(ConstantValues.PROTO18_KEY[8],
				ConstantValues.forcevalidate);
		params.putString(ConstantValues.PROTO18_KEY[9],
				ConstantValues.spcode);
		params.putString(ConstantValues.PROTO18_KEY[10],
				ConstantValues.spcontent);
		params.putString(ConstantValues.PROTO18_KEY[11],
				ConstantValues.sendtime);

		// 语言

		params.putString(ConstantValues.PROTO18_KEY[12],
				ConstantValues.LANGUAGE);

		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;

	}

	/**
	 * @param packagename
	 */
	private static Bundle getProtoNineteenParams(Context context,
			String packagename) throws ClientProtocolException, IOException,
			JSONException {
		// Market lookup bundle: proto number, package name, version code, user agent and channel;
		// no session values.
		Bundle params = new Bundle();

		// 请求协议号
		params.putString(ConstantValues.PROTO19_KEY[0],
				ConstantValues.PROTONUM[16]);
		// 包名
		params.putString(ConstantValues.PROTO19_KEY[1], packagename);
		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));
		params.putString(ConstantValues.FEEDBACK_KEY[2],
				ConstantValues.usrAgent);

		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}
	
	/**
	 * 发送验证码
	 * 
	 */
	private static Bundle getSendSMSParams(Context context,
			String mobile) throws ClientProtocolException,
			IOException, JSONException {

		// Only the mobile number is sent.
		Bundle params = new Bundle();
		params.putString("mobile", mobile);//手机号码
		return params;
	}
	
	/**
	 * 检测验证码
	 * 
	 */
	private static Bundle getCheckSMSParams(Context context,
			String mobile, String code) throws ClientProtocolException,
			IOException, JSONException {
		// Mobile and code only.
		Bundle params = new Bundle();
		params.putString("mobile", mobile);//手机号码
		params.putString("code", code);//验证码
		return params;
	}
	
	/**
	 * 账号注册
	 * 
	 */
	private static Bundle getAccountRegisterParams(Context context,
			String nickname, String pwd, String mobile) throws ClientProtocolException,
			IOException, JSONException {
		// Nickname, password and mobile only.
		Bundle params = new Bundle();
		params.putString("nickname", nickname);//昵称
		params.putString("pwd", pwd);//密码
		params.putString("mobile", mobile);//手机号码
		return params;
	}
	
	/**
	 * 账号登录
	 * 
	 */
	private static Bundle getAccountOauthParams(Context context,
			String client_id, String client_secret, String grant_type, String username,
			String password, String redirect_uri) throws ClientProtocolException,
			IOException, JSONException {
		// The six OAuth fields are passed through unchanged.
		Bundle params = new Bundle();
		params.putString("client_id", client_id);//应用的ID
		params.putString("client_secret",client_secret);//安全密钥
		params.putString("grant_type", grant_type);//认证方式
		params.putString("username", username);//用户名
		params.putString("password", password);//用户密码
		params.putString("redirect_uri", redirect_uri);//回调地址
		
		
		return params;
	}
	
	/**
	 * 获取用户信息
	 * 
	 */
	private static Bundle getUserInfoParams(Context context,
			String access_token) throws ClientProtocolException,
			IOException, JSONException {
		// Only the access token.
		Bundle params = new Bundle();
		params.putString("access_token", access_token);//TOKEN
		return params;
	}
	
	/**
	 * 上传用户登录信息
	 * 
	 */
	private static Bundle getLogincallbackParams(Context context,
			String userid, String nickname) throws ClientProtocolException,
			IOException, JSONException {
		// Bundle with sid, userid, nickname and a signature: the MD5 of sid#userid#nickname, so
		// "s1", "42" and "bob" are signed as the MD5 of "s1#42#bob".
		Bundle params = new Bundle();
		
		String sid = GeneralUtil.getUser(context).getSid();
		
		params.putString("sid", sid);
		params.putString("userid", userid);
		params.putString("nickname", nickname);
		params.putString("sign", Md5.getMD5(sid+"#"+userid+"#"+nickname));//生成签名
		return params;
	}
	
	/**
	 * 获取用户积分
	 * 
	 */
	private static Bundle getUserScoreParams(Context context) throws ClientProtocolException,
			IOException, JSONException {
		// The userid comes from Users and is signed with an MD5 of a fixed prefix followed by that
		// userid.
		Bundle params = new Bundle();

		String userid = Users.getUserid(context);
		params.putString("userid", userid);
		params.putString("sign", Md5.getMD5("crossmoappstore" + userid));//生成签名
		return params;
	}
	
	/**
	 * 积分分享回调
	 * 
	 */
	private static Bundle getShareCallbackParams(Context context, String type) throws ClientProtocolException,
			IOException, JSONException {
		// Same signed userid as the score bundle, plus the share type.
		Bundle params = new Bundle();

		String userid = Users.getUserid(context);
		params.putString("userid", userid);
		params.putString("type", type);
		params.putString("sign", Md5.getMD5("crossmoappstore" + userid));//生成签名
		return params;
	}
	
	/**
	 * 修改密码
	 * 
	 */
	private static Bundle getEditPwdParams(Context context, String userid, String oldpwd, String newpwd) throws ClientProtocolException,
			IOException, JSONException {
		// Userid with old and new password, unsigned.
		Bundle params = new Bundle();
		params.putString("userid", userid);
		params.putString("oldpwd", oldpwd);
		params.putString("newpwd", newpwd);
		return params;
	}

	/**
	 * 排行榜
	 * 
	 * @param context
	 * @param loadCat1
	 *            类型
	 * @param loadCat2
	 * @param paging
	 *            是否分页
	 * @param numPerPage
	 *            每页显示数据条数
	 * @param pageNo
	 *            页码
	 * @param sortType
	 *            排行方式
	 * @param rankType
	 */
	public static Bundle getProtoTwentyTwoParams(Context context,
			String loadCat1, String loadCat2, String paging, String numPerPage,
			String pageNo, String sortType, String rankType)
			throws ClientProtocolException, IOException, JSONException {

		// Ranking bundle. uid and sid fall back to "0" without a stored user; loadCat2 and
		// rankType are not placed in the bundle.
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO22_KEY[0],
				ConstantValues.PROTONUM[18]);

		// 用户id
		if (GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO22_KEY[1], "0");
		} else {
			params.putString(ConstantValues.PROTO22_KEY[1], GeneralUtil
					.getUser(context).getUid());
		}
		// 类型
		params.putString(ConstantValues.PROTO22_KEY[2], loadCat1);
		// 是否分页
		params.putString(ConstantValues.PROTO22_KEY[3], paging);
		// 每页显示数据条数
		params.putString(ConstantValues.PROTO22_KEY[4], numPerPage);
		// A null pageNo leaves the page key out.
		if (pageNo != null) {
			// 页码
			params.putString(ConstantValues.PROTO22_KEY[5], pageNo);

		}
		// 排行方式
		params.putString(ConstantValues.PROTO22_KEY[6], sortType);
		if (GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO22_KEY[7], "0");
		} else {
		params.putString(ConstantValues.PROTO22_KEY[7], GeneralUtil
				.getUser(context).getSid());
		}
		params.putString(ConstantValues.PROTO22_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO22_KEY[9],
				GeneralUtil.getScreenSize(context));
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);

		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));

		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * 热门搜索
	 * 
	 * @param context
	 * @param loadCat1
	 * @param loadCat2
	 * @param paging
	 *            是否分页
	 * @param numPerPage
	 *            每页显示数据条数
	 * @param pageNo
	 *            页码
	 * @param sortType
	 *            排行方式
	 */
	public static Bundle getProtoTwentyThreeParams(Context context,
			String loadCat1, String loadCat2, String paging, String numPerPage,
			String pageNo, String sortType) throws ClientProtocolException,
			IOException, JSONException {

		// Hot-search bundle: proto number, uid or "0", paging, items per page, optional page,
		// sort, sid or "0", package name, screen size, language, version code and channel.
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO23_KEY[0],
				ConstantValues.PROTONUM[19]);

		// uid
		if (GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO23_KEY[1], "0");
		} else {
		params.putString(ConstantValues.PROTO23_KEY[1], GeneralUtil
				.getUser(context).getUid());
		}
		// 是否分页
		params.putString(ConstantValues.PROTO23_KEY[2], paging);
		// 每页显示数据条数
		params.putString(ConstantValues.PROTO23_KEY[3], numPerPage);
		// A null pageNo leaves its key out.
		if (pageNo != null) {
			// 页码
			params.putString(ConstantValues.PROTO23_KEY[4], pageNo);

		}
		// 排行方式
		params.putString(ConstantValues.PROTO23_KEY[5], sortType);

		// sid
		if (GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO23_KEY[6], "0");
		} else {
		params.putString(ConstantValues.PROTO23_KEY[6], GeneralUtil
				.getUser(context).getSid());
		}
		params.putString(ConstantValues.PROTO23_KEY[7], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO23_KEY[8],
				GeneralUtil.getScreenSize(context));
		params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);

		params.putString(ConstantValues.PROTO1_KEY[8], ""
				+ GeneralUtil.getVersionCode(context));

		params.putString(ConstantValues.CHANNEL[0],
				ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1],
				ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

    /**
     * In these builders the PROTONUM index runs four below the number in the method name. This one
     * uses 26, and the thirty-four builder uses 30; keep that offset when adding a protocol.
     * Exceptions from fetching the user pass to the caller.
     */
    public static Bundle getProtoThirtyParams(Context ctx, String appLabel) throws ClientProtocolException, IOException, JSONException {
	// Clean-record bundle: proto number, uid, app label, sid, package name, screen size, language,
	// version code and channel.
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROTO30_KEY[0],
		ConstantValues.PROTONUM[26]);// num
	param.putString(ConstantValues.PROTO30_KEY[1],// uid
		GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROTO30_KEY[2], appLabel);
	param.putString(ConstantValues.PROTO30_KEY[3], GeneralUtil.getUser(ctx).getSid());// sid
	param.putString(ConstantValues.PROTO30_KEY[4], GeneralUtil.getPN());
	param.putString(ConstantValues.PROTO30_KEY[5],
		GeneralUtil.getScreenSize(ctx));// res
	param.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	param.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	param.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    /**
     * Unlike its neighbours, this builder declares no exceptions, because failures while fetching
     * the user are printed and swallowed.
     */
    public static Bundle getProtoThirtyOneParams(Context ctx, String appID) {
	// Order bundle: proto number, app id and channel, then uid and sid when they can be read.
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROTO31_KEY[0], ConstantValues.PROTONUM[27]);
	
	param.putString(ConstantValues.PROTO31_KEY[1], appID);

	// 渠道参数
	param.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);

	// uid and sid are fetched in separate try blocks, so either can be missing from the Bundle
	// while the rest is still sent.
	try {
	    param.putString("uid",
		    GeneralUtil.getUser(ctx).getUid());
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	try {
	    param.putString("sid",
		    GeneralUtil.getUser(ctx).getSid());
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return param;
    }

    /**
     * Ad bundle: proto number, uid, sid, level id, screen size, version code and channel; getUser
     * must return a user.
     */
    public static Bundle getProtoThirtyTwoParams(Context ctx, String levelID)
    		throws ClientProtocolException, IOException, JSONException {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROT32_KEY[0], ConstantValues.PROTONUM[28]);
	param.putString(ConstantValues.PROT32_KEY[1], GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROT32_KEY[2], GeneralUtil.getUser(ctx).getSid());
	param.putString(ConstantValues.PROT32_KEY[3], levelID);
	param.putString(ConstantValues.PROT32_KEY[4], GeneralUtil.getScreenSize(ctx));
	param.putString(ConstantValues.PROT32_KEY[5], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    /**
     * Platform bundle with uid, sid, the platform number, screen size, version code and channel.
     */
    public static Bundle getProtoThirtyThreeParams(Context ctx, int platnum) throws ClientProtocolException, IOException, JSONException {
	Bundle param = new Bundle();
	param.putString(ConstantValues.PROT33_KEY[0], ConstantValues.PROTONUM[29]);
	param.putString(ConstantValues.PROT33_KEY[1], GeneralUtil.getUser(ctx).getUid());
	param.putString(ConstantValues.PROT33_KEY[2], GeneralUtil.getUser(ctx).getSid());
	// The platform number is the only int entry in these builders. A reader must use getInt,
	// because getString returns null for an int entry.
	param.putInt(ConstantValues.PROT33_KEY[3], platnum);
	param.putString(ConstantValues.PROT33_KEY[4], GeneralUtil.getScreenSize(ctx));
	param.putString(ConstantValues.PROT33_KEY[5], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

      /**
       * Official-account bundle with uid, sid, screen size, version code, the official id and
       * channel.
       */
      public static Bundle getProtoThirtyfourParams(Context ctx, String officialID) throws ClientProtocolException, IOException, JSONException {
	  Bundle param = new Bundle();
	  param.putString(ConstantValues.PROT34_KEY[0], ConstantValues.PROTONUM[30]);//num
	  param.putString(ConstantValues.PROT34_KEY[1], GeneralUtil.getUser(ctx).getUid());
	  param.putString(ConstantValues.PROT34_KEY[2], GeneralUtil.getUser(ctx).getSid());
	  param.putString(ConstantValues.PROT34_KEY[3], GeneralUtil.getScreenSize(ctx));
	  param.putString(ConstantValues.PROT34_KEY[4], String.valueOf(GeneralUtil.getVersionCode(ctx)));
	  param.putString(ConstantValues.PROT34_KEY[5], officialID);
	  param.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	  param.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return param;
    }

    /**
     * Without a stored user the session key is sent as "0" rather than left out.
     */
    public static Bundle getProtoTwentyFourParams(Context ctx, String updateStr) throws ClientProtocolException, IOException, JSONException {
	// Quick-search bundle; the text and session go into PROTO24 and PROTO23 keys.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO24_KEY[0], ConstantValues.PROTONUM[20]);
	params.putString(ConstantValues.PROTO24_KEY[1], updateStr);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO23_KEY[6], "0");
	} else {
	    params.putString(ConstantValues.PROTO23_KEY[6], GeneralUtil.getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
        params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	params.putString(ConstantValues.PROTO23_KEY[7], GeneralUtil.getPN()); // pn
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    /**
     * The session id comes from userYun when it is set and from the stored user otherwise. It is
     * "0" when neither exists.
     */
    public static Bundle getProtoInformactionParams(Context ctx, String paging) throws ClientProtocolException, IOException, JSONException {
	// Feed bundle with session id, page, a client entry and, for a cloud user, the user id.
	Bundle params = new Bundle();
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.INFORMATION_KEY[0], GeneralUtil.userYun.mSid);
	}else{
		User user=GeneralUtil.getUser(ctx);
		if(user==null){
			params.putString(ConstantValues.INFORMATION_KEY[0], "0");
		}else if (user!=null) {
			params.putString(ConstantValues.INFORMATION_KEY[0], GeneralUtil.getUser(ctx).getSid());
		}
	}
	
	params.putString(ConstantValues.INFORMATION_KEY[1], paging);
	// The client entry is fixed at "5" here, not the version code the other builders send.
	params.putString(ConstantValues.INFORMATION_KEY[2], "5");//client
	// The user id entry is added only when userYun is set; otherwise the key is absent.
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.INFORMATION_KEY[3], GeneralUtil.userYun.mUserid);
	}
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }
    /**
     * The session entry is added only when userYun is set.
     */
    public static Bundle getProtoMasterInfoParams(Context ctx,String uid, String paging,String pageNo) throws ClientProtocolException, IOException, JSONException {
	// User page bundle with optional session, paging, page number and uid.
	Bundle params = new Bundle();
	if(GeneralUtil.userYun!=null){
		params.putString(ConstantValues.MASTERINFO_KEY[0], GeneralUtil.userYun.mSid);
	}
	params.putString(ConstantValues.MASTERINFO_KEY[1], paging);
	params.putString(ConstantValues.MASTERINFO_KEY[2], pageNo);
	params.putString(ConstantValues.MASTERINFO_KEY[3], uid);
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
	return params;
    }
    public static Bundle getProtoTwentyFiveParams(Context ctx,
	    String category1, String category2, String paging,
	    String numPerPage, String pageNo, String sortType)
	    throws ClientProtocolException, IOException, JSONException {
	// Update-list bundle: proto number, uid, paging, items per page, optional page, sort, sid,
	// language, version code and channel.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO25_KEY[0],
		ConstantValues.PROTONUM[21]);
	// uid here and sid below each fall back to "0" when there is no stored user.
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO25_KEY[1], "0");
	} else {
	    params.putString(ConstantValues.PROTO25_KEY[1], GeneralUtil
		    .getUser(ctx).getUid());
	}
	params.putString(ConstantValues.PROTO25_KEY[2], paging);
	params.putString(ConstantValues.PROTO25_KEY[3], numPerPage);
	// A null pageNo leaves the key out of the Bundle entirely.
	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO25_KEY[4], pageNo);
	}
	params.putString(ConstantValues.PROTO25_KEY[5], sortType);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO25_KEY[6], "0");
	} else {
	    params.putString(ConstantValues.PROTO25_KEY[6], GeneralUtil
		    .getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO25_KEY[10],
		ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO25_KEY[11],
        ""+GeneralUtil.getVersionCode(ctx)); // client

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentySixParams(Context ctx,
	    String category1, String category2, String paging,
	    String numPerPage, String pageNo, String sortType)
	    throws ClientProtocolException, IOException, JSONException {
	// Picks bundle: proto number, uid, category, paging, items per page, optional page, sort, sid,
	// package name, screen size, language, version code and channel.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO26_KEY[0],
		ConstantValues.PROTONUM[22]);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO26_KEY[1], "0");
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[1], GeneralUtil
		    .getUser(ctx).getUid());
	}
	// The categories are joined with "|" unless category2 is the empty string. For example, "3"
	// and "7" give "3|7", while "3" and "" give "3".
	if ("".equals(category2)) {
	    params.putString(ConstantValues.PROTO26_KEY[2], category1);
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[2], category1 + "|"
		    + category2);
	}

	params.putString(ConstantValues.PROTO26_KEY[3], paging);
	params.putString(ConstantValues.PROTO26_KEY[4], numPerPage);
	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO26_KEY[5], pageNo);
	}
	params.putString(ConstantValues.PROTO26_KEY[6], sortType);
	if (GeneralUtil.getUser(ctx) == null) {
	    params.putString(ConstantValues.PROTO26_KEY[7], "0");
	} else {
	    params.putString(ConstantValues.PROTO26_KEY[7], GeneralUtil
		    .getUser(ctx).getSid());
	}
	params.putString(ConstantValues.PROTO26_KEY[8], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO26_KEY[9],
		GeneralUtil.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentySevenParams(Context ctx,
	    String category, String paging, String numPerPage, String pageNo)
	    throws ClientProtocolException, IOException, JSONException {
	// Category bundle with uid, category, IMEI, sid, package name, screen size, paging, language,
	// version code and channel; getUser must return a user.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO27_KEY[0],
		ConstantValues.PROTONUM[23]);
	params.putString(ConstantValues.PROTO27_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO27_KEY[2], category);
	params.putString(ConstantValues.PROTO27_KEY[3], GeneralUtil
		.getIMEI(ctx));
	params.putString(ConstantValues.PROTO27_KEY[4], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO27_KEY[5], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO27_KEY[6], GeneralUtil
		.getScreenSize(ctx));
	// The paging entries use keys from PROTO3_KEY rather than PROTO27_KEY.
	params.putString(ConstantValues.PROTO3_KEY[3], paging);
	params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);

	if (pageNo != null) {
	    params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
	}
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentyEightParams(Context ctx,
	    String appLabel, String appName) throws ClientProtocolException,
	    IOException, JSONException {
	// Bundle with uid, app label, app name, sid, package name, screen size, language, version code
	// and channel.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO28_KEY[0],
		ConstantValues.PROTONUM[24]);
	params.putString(ConstantValues.PROTO28_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO28_KEY[2], appLabel);
	params.putString(ConstantValues.PROTO28_KEY[3], appName);
	params.putString(ConstantValues.PROTO28_KEY[4], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO28_KEY[5], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO28_KEY[6], GeneralUtil
		.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client
	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    public static Bundle getProtoTwentyNineParams(Context ctx, String appID,
	    String comID) throws ClientProtocolException, IOException,
	    JSONException {
	// Screenshot bundle with uid, app id, sid, package name, screen size, comID, language, version
	// code and channel.
	Bundle params = new Bundle();
	params.putString(ConstantValues.PROTO29_KEY[0],
		ConstantValues.PROTONUM[25]);
	params.putString(ConstantValues.PROTO29_KEY[1], GeneralUtil.getUser(
		ctx).getUid());
	params.putString(ConstantValues.PROTO29_KEY[2], appID);
	params.putString(ConstantValues.PROTO29_KEY[3], GeneralUtil.getUser(
		ctx).getSid());
	params.putString(ConstantValues.PROTO29_KEY[4], GeneralUtil.getPN());
	params.putString(ConstantValues.PROTO29_KEY[5], GeneralUtil
		.getScreenSize(ctx));
	params.putString(ConstantValues.PROTO29_KEY[6], comID);
	params.putString(ConstantValues.PROTO1_KEY[6], ConstantValues.LANGUAGE);// language
	params.putString(ConstantValues.PROTO1_KEY[8], ""+GeneralUtil.getVersionCode(ctx)); // client

	// 渠道参数
	params.putString(ConstantValues.CHANNEL[0],
		ConstantValues.CHANNELCONTENT[0]);
	params.putString(ConstantValues.CHANNEL[1],
		ConstantValues.CHANNELCONTENT[1]);
	return params;
    }

    /**
     * Stores the decoded errno and errmsg in requestResult. getString throws JSONException if
     * either field is absent, before anything is stored.
     */
    private static void storeErrorMsg(HashMap<String, Object> requestResult, JSONObject jobj, Context ctx) 
                                          throws JSONException, 
                                                 ClientProtocolException, 
                                                 IOException  {
        
        // Uri.decode undoes percent-encoding in both values.
        String errno = Uri.decode(jobj.getString("errno"));         // 取得错误码
        String errmsg = Uri.decode(jobj.getString("errmsg"));       // 取得错误信息
        // Both values are stored before any retry, so callers see the server's error even when a
        // later login succeeds.
        requestResult.put("errno", errno);
        requestResult.put("errmsg", errmsg);
	
        // 如果是04错误则尝试5次进行登录
        if (errno.equalsIgnoreCase("e04")) {
        
            // Any letter case, such as E04, starts the retries. Each attempt is a fresh
            // getUserLogin, which on success replaces the session in GeneralUtil.user; the
            // original request is not resent, so callers must ask again.
            HashMap<String, Object> getParams = null;        // 可变参数表
            
            // User登录
            for (int count = 0; count < 5; count++) {
                
                // Up to five login attempts run back to back with no wait between them. A null
                // result counts as a failure, and the loop stops at the first result whose
                // reqsuccess is true.
                getParams = getUserLogin(ctx);
                
                // A map whose reqsuccess is false, or a null map, lets the loop try again until
                // five attempts are used.
                if (getParams != null) {
                    if ((Boolean) getParams.get("reqsuccess")) break;
                }
            }
        }
    }
    
    /**
     * To get specified bitmap according to provided address.
     * 
     * @param address picture URL
     * @return Bitmap, null if address is empty or no stream could be opened
     * @throws IOException 
     */
    protected static Bitmap getPicInBitmap(String address) throws IOException {
        
        // Stays null for an empty address or a missing stream.
        Bitmap pic = null;
        
        // 如果点击链接为空
        if (TextUtils.isEmpty(address)) {
            return pic;
        }
        
        // HTTPUtil.getInputStream opens the address; a null stream gives a null bitmap.
        InputStream inStr = HTTPUtil.getInputStream(address);
        
        // decodeStream returns null for bytes it cannot decode, so a null result also means the
        // picture could not be decoded.
        if (inStr != null) { // 获得网络图片流
            try {
                pic = BitmapFactory.decodeStream(inStr);
            } finally {
                // finally closes the stream even when decoding throws.
                inStr.close();
            }
        }
        
        return pic;
    }
    
    
    
    /**
     * Returns the raw picture body. Returns null when the address is empty, no response arrives,
     * the status is not 200, no stream opens, or memory runs out while buffering.
     */
    protected static byte[] getPicInByte(String address) throws IOException {
        // Stays null for every failure case listed above.
        byte[] pic = null;
        
        // 如果点击链接为空
        if (TextUtils.isEmpty(address)) {
            return pic;
        }
        // Only status 200 goes on; any other status, such as 404, returns null without reading the
        // body.
        HttpResponse response = HTTPUtil.getHttpGetResponse(address);
        if(response==null || response.getStatusLine().getStatusCode()!=200)
        	return pic;
        // The stream comes from the response already received rather than from a second request.
        InputStream inStr = HTTPUtil.getInputStream(response);
        if(inStr != null) {
        	try{
        		ByteArrayOutputStream out = new ByteArrayOutputStream();
        		// The body is read in 10240-byte chunks and held in memory, and toByteArray then
        		// copies it. A large picture briefly needs about twice its size.
        		byte[] buf = new byte[10240];
        		int ch = -1;
        		while ((ch = inStr.read(buf)) != -1) {
        			out.write(buf, 0, ch);
        		}
        		pic = out.toByteArray();
        	}catch(IOException ex) {
        		throw ex;
        	}catch(OutOfMemoryError ex) {
        		// The error is swallowed, pic stays null, and the caller sees the same result as a
        		// failed download.
        		ex.printStackTrace();
        		System.gc();
        	}finally {
        		// The stream is closed on every path, including when the IOException is rethrown.
        		inStr.close();
        		System.gc();
        	}
        }
        return pic;
    }
    
    /**
     * Reads the whole file into one array sized from f.length(). An empty file yields a
     * zero-length array.
     */
    public static byte[] getBytesFromFile(File f) throws IOException {        
		// The file is opened before its size is checked.
		InputStream is = new FileInputStream(f);

		// 获得文件长度
		long length = f.length();
		// Array lengths are ints, so a file larger than Integer.MAX_VALUE bytes cannot fit and is
		// refused.
		if( length > Integer.MAX_VALUE) {
			throw new IOException("File is to large "+f.getName());
		}
		try {
			// 创建bytes数组
			byte[] bytes = new byte[(int)length];

			// 读入文件
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than requested. Loop until the array is full or read
			// returns -1 at end of file.
			while (offset<bytes.length
						&&(numRead = is.read(bytes,offset,bytes.length-offset))>=0){
				offset += numRead;
			}
			//确认所有的文件已经完全的读出
			if (offset < bytes.length){
				// Reached when the file ended before f.length() bytes arrived, for example because
				// it shrank after its size was taken.
				throw new IOException("Could not completely read file "+f.getName());
			}
			return bytes;
		} finally {
			if (is != null) {
				is.close();
			}
		}        
}
    
    /**
     * Loads a cached picture. Returns null when there is no cache dir, no file, a read error or
     * not enough memory.
     */
    private static Bitmap loadSdPhoto(String url) {
            
            try {
                    if(GeneralUtil.mainCachedDir == null)  return null;          
                    
                    // The file name is the MD5 of the url appended directly to mainCachedDir. No
                    // separator is added, so mainCachedDir has to end with one.
                    String filepath = GeneralUtil.mainCachedDir + Md5.getMD5(url);
                    File file = new File(filepath);
                    
                    // A missing file counts as a cache miss, and the caller then downloads the
                    // picture.
                    if(!file.exists()) return null;
                    
                    try {
                    
                            Bitmap bmp = null;
                            byte[] data = getBytesFromFile(file);
                            if(data != null) {
                                    // 跳过文件开头的伪字符前缀
                                    int len = GeneralUtil.PSEDO_CHAR.length();
                                    // The cached file begins with PSEDO_CHAR, so decoding starts
                                    // after that many bytes and covers only the rest. The string's
                                    // char count is used as the byte count.
                                    bmp = BitmapFactory.decodeByteArray(data, len, data.length-len);
                                    // Touching the modification time on every read lets it serve
                                    // as a last-access time for the cache.
                                    file.setLastModified(System.currentTimeMillis());  //设置最后访问时间.
                                    return bmp;
                            }else
                                    return null;
                    } catch (IOException ex) {
                            ex.printStackTrace();
                            // An unreadable cache file is deleted so the next lookup misses
                            // instead of failing again.
                            file.delete();
                            return null;
                    } catch(OutOfMemoryError e) {
                            e.printStackTrace();
                            System.gc();
                            return null;
                    }
            } catch(OutOfMemoryError e) {
                    // This outer catch covers memory failures while the path is built, before any
                    // file is read.
                    e.printStackTrace();
                    System.gc();
                    return null;
            }
    }
	
	
	/**
	 *  Get the picture url from cache or remote
	 * @param srcUrl the target uri
	 * @return picture bitmap
	 */
    protected static Bitmap getPicBitmap(final String srcUrl) throws IOException
    {
        // check whether the srcUrl has been cached
        Bitmap tmp = loadSdPhoto(srcUrl);
        // It's not in cache, try to load it from network
        if (null == tmp)
        {
            // An empty address returns null after the cache miss, before any network work.
            if (TextUtils.isEmpty(srcUrl)) {return null;}
            Bundle params = null;
            HttpUriRequest req = HTTPUtil.getHttpConn(srcUrl, params);
            // A new client with the shared user agent is made for every download and closed in
            // finally.
            ProxyHttpClient httpclient = new ProxyHttpClient(AppStoreApplication.getInstance(),ConstantValues.usrAgent);
            
            HttpResponse res = null;
            HttpEntity entity = null;
            InputStream is = null;
            ByteArrayOutputStream bais = null;
            FileOutputStream fos = null;
            try
            {
            	res = httpclient.execute(req);
            	//close http connection though it have not been opened
            	if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            	{
            		if (httpclient != null) {httpclient.close();}
            		return null;
            	}
                
                // The entity gives the body stream read below.
                entity = res.getEntity();
                is = entity.getContent();
                if (null == is)
                {
                    if (entity != null) {entity.consumeContent();}
                    if (httpclient != null) {httpclient.close();}
                    return null;
                }
                
                byte[] imgContent = null;
                String saveFilePath = "";
                if(null != GeneralUtil.mainCachedDir)
                {
                	// GeneralUtil.clearDir runs on the cache directory before each save; what it
                	// removes is decided inside GeneralUtil.
                	GeneralUtil.clearDir(GeneralUtil.mainCachedDir);
                	// The file name is the MD5 of the source address, the same name loadSdPhoto
                	// looks for.
                	saveFilePath = GeneralUtil.getFolder(GeneralUtil.mainCachedDir) + Md5.getMD5(srcUrl);
                }
                	
            	File file = new File(saveFilePath);
            	// An existing file is not overwritten; fos stays null and the picture is decoded
            	// only in memory.
            	if(!TextUtils.isEmpty(saveFilePath) && !file.exists()){
            		fos = new FileOutputStream(saveFilePath);
            	}
                bais = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                // The prefix bytes are written first so loadSdPhoto can skip them when decoding a
                // cached file.
                byte[] psedochar = GeneralUtil.PSEDO_CHAR.getBytes();
                
                if (null != fos)
                {
                	fos.write(psedochar,0,psedochar.length);
                }
                
                while (-1 != (count = is.read(buffer, 0, buffer.length)))
                {
                    // Each chunk goes both into memory, for decoding, and into the cache file when
                    // one is open.
                    bais.write(buffer, 0, count);
                    if(null != fos){
                    	fos.write(buffer,0,count);
                    }
                }
                if (null != fos)
                {
                	fos.flush();
                }
                
                imgContent = bais.toByteArray();
                // decodeByteArray returns null for bytes it cannot decode, which the caller
                // receives as null.
                tmp = BitmapFactory.decodeByteArray(imgContent, 0, imgContent.length);
            }
            catch (IOException e) {
            	// IO failures reach the caller; other exceptions are printed and leave tmp null.
            	throw e;
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            finally
            {
				// finally releases stream, entity, client and buffers on every path, including the
				// early returns above.
				if (is != null) { is.close();}
				if (entity != null) {entity.consumeContent();}
				if (httpclient != null) {httpclient.close();}
                if (null != bais) { bais.close();bais = null;}
                if (null != fos) { fos.close();fos = null;}
                System.gc();
            }
        }
        return tmp;
    }

	
	/**
	 * Requests a payment order for AppId in the older format. The map holds proto, reqsuccess and
	 * merchantOrder as the JSON text of that object; merchantOrder is read whatever reqsuccess
	 * says, so a reply without it throws. Returns null on failed login or no reply.
	 */
	public static HashMap<String, Object> PayMent(Context context, String AppId) throws ClientProtocolException, IOException,
			JSONException {
		if (!checkUserLogin(context)) {
			return null;
		}
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://market.example//upop_pay.php", getProtoThirtyFiveParams(
				context, AppId));
		HashMap<String, Object> resp = null;
		if (jsonResp != null) {
			resp = new HashMap<String, Object>();
			resp.put("proto", jsonResp.getInt("proto"));
			boolean reqStatus = jsonResp.getBoolean("reqsuccess");
			if (jsonResp != null) {
				resp.put("reqsuccess", reqStatus);
				resp.put("merchantOrder", jsonResp.getJSONObject("merchantOrder")
						.toString());
			}
		} else {
			return null;
		}
		return resp;
	}

	/**
	 * Payment bundle: proto number, uid, sid, app id and channel; getUser must return a user.
	 */
	public static Bundle getProtoThirtyFiveParams(Context context, String AppId)
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROT35_KEY[0], ConstantValues.PROTONUM[31]);
		params.putString(ConstantValues.PROT35_KEY[1], GeneralUtil.getUser(context)
				.getUid());
		params.putString(ConstantValues.PROT35_KEY[2], GeneralUtil.getUser(context)
				.getSid());
		params.putString(ConstantValues.PROT35_KEY[3], AppId);
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}
	
	
	/**
	 * Sends feedback text. Only a reply whose error is 0 produces a map, with reqsuccess, result
	 * and msg from data; failed login, no reply or another error give null.
	 */
	public static HashMap<String, Object> feedback(Context context,
			String pContent) throws ClientProtocolException, IOException,
			JSONException {
		HashMap<String, Object> resp = null;
		
		if (checkUserLogin(context)) {
			
			// The bundle is kept in AppStoreApplication.protoFeedbackParams.
			AppStoreApplication.protoFeedbackParams = getProtoFeedbackParams(context, pContent);
			JSONObject jsonResp = HTTPUtil.getHttpPostJSON("http://market.example//?r=feedback/add",
					AppStoreApplication.protoFeedbackParams);
			Log.d(TAG, "http://market.example//?r=feedback/add-----" + AppStoreApplication.protoFeedbackParams.keySet());
			Log.d(TAG, "http://market.example//?r=feedback/add----jsonResp1-" + jsonResp);
			if (jsonResp != null && checkState(jsonResp)) {
				resp = new HashMap<String, Object>();
				boolean reqStatus = checkState(jsonResp);
				resp.put("reqsuccess", reqStatus);
				if (!reqStatus) {
					storeErrorMsg(resp, jsonResp, context);
				} else {
					JSONObject data = jsonResp.getJSONObject("data");
					resp.put("result", data.getBoolean("result"));
					resp.put("msg", data.getString("msg"));
				}
			}
		}
		return resp;
	}

	public static Bundle getProtoFeedbackParams(Context context, String pContent)
			throws ClientProtocolException, IOException, JSONException {
	
		// Feedback bundle: sid and uid, or "0" for both without a stored user, user agent, text
		// and channel.
		Bundle params = new Bundle();
		if(GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.FEEDBACK_KEY[0],"0");
			params.putString(ConstantValues.FEEDBACK_KEY[1],"0");
		} else {
			params.putString(ConstantValues.FEEDBACK_KEY[0], GeneralUtil.getUser(context)
					.getSid());
			params.putString(ConstantValues.FEEDBACK_KEY[1], GeneralUtil.getUser(context)
					.getUid());
		}
		params.putString(ConstantValues.FEEDBACK_KEY[2], ConstantValues.usrAgent);
		params.putString(ConstantValues.FEEDBACK_KEY[3], pContent);
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}
	
	/**
	 * 获取应用首页信息
	 */
	public static HashMap<String, Object> getAppHome(Context context)
			throws ClientProtocolException, IOException, JSONException {
		// Loads the home page sections. On success the map holds master_list, tool_list,
		// player_list, catedesc when the album list has items, and menulist_name with the six
		// section names in the order master, tool, album, game, think, player. Returns null on
		// failed login, no reply or an error other than 0.
		if (!checkUserLogin(context)) {
			return null;
		} else {
			// The bundle is kept in AppStoreApplication.protoAppHomeParams and holds sid and
			// channel.
			AppStoreApplication.protoAppHomeParams = getProtoAppHomeParams(context);
			JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://market.example/?r=apptest/index",
					AppStoreApplication.protoAppHomeParams);
			Log.d(TAG, "http://market.example/?r=apptest/index-----" + AppStoreApplication.protoAppHomeParams.keySet());
			Log.d(TAG, "http://market.example/?r=apptest/index--jsonResp1---" + jsonResp1);
			HashMap<String, Object> resp = null;
			if (jsonResp1 == null) {
				return null;
			} else {
				if (!checkState(jsonResp1)) {
					return null;
				}
			}
			
			resp = new HashMap<String, Object>();
			boolean reqStatus = checkState(jsonResp1);
			resp.put("reqsuccess", reqStatus);
			if (!reqStatus) {
				storeErrorMsg(resp, jsonResp1, context);
			} else {
				JSONObject jsonResp = jsonResp1.getJSONObject("data");
				// names gets one entry per section in a fixed order, and every section object must
				// carry name.
				String[] names = new String[6];
				// 获取达人推荐列表
				JSONObject jsonMaster = jsonResp
						.getJSONObject("recommend_master");
				names[0] = jsonMaster.getString("name");
				// false makes AppParser build Master items from the list.
				resp.put("master_list", AppParser(jsonMaster, false));// 达人类

				// 获取实用工具列表
				JSONObject jsonTool = jsonResp.getJSONObject("cate_tool");
				names[1] = jsonTool.getString("name");
				resp.put("tool_list", AppParser(jsonTool, true));

				// 获取热门图片列表
				JSONObject jsonAlbum = jsonResp.getJSONObject("cate_album");
				names[2] = jsonAlbum.getString("name");
				JSONArray jsonDesc = jsonAlbum.optJSONArray("list");
				// catedesc holds catename, cateinternal and catename again, taken from the first
				// album item.
				if (jsonDesc.length() > 0) {
					JSONObject desc = (JSONObject) jsonDesc.get(0);

					String[] cateDesc = {
							desc.optString("catename"),
							desc.optString("cateinternal"),
							desc.optString("catename"), };
					resp.put("catedesc", cateDesc);
				}

				// 获取游戏应用列表
				JSONObject jsonGame = jsonResp.getJSONObject("cate_game");
				// The game and think sections supply only their names here.
				names[3] = jsonGame.getString("name");

				// 获取思考达人信息
				JSONObject jsonThink = jsonResp.getJSONObject("recommend_think");
				names[4] = jsonThink.getString("name");

				// 获取明星玩家
				JSONObject jsonPlayer = jsonResp
						.getJSONObject("recommend_player");
				names[5] = jsonPlayer.getString("name");
				resp.put("player_list", AppParser(jsonPlayer, true));

				resp.put("menulist_name", names);
			}
			return resp;
		}
	}

	/**
	 * Builds App items when isFlag is true and Master items otherwise, from json's list array; the
	 * list must be present.
	 */
	private static ArrayList<Object> AppParser(JSONObject json, boolean isFlag)
			throws JSONException {
		ArrayList<Object> appList = new ArrayList<Object>();
		JSONArray joArray = json.getJSONArray("list");
		for (int i = 0; i < joArray.length(); i++) {
			JSONObject jo = joArray.getJSONObject(i);
			Object item;
			if (isFlag) {
				item = new App();
				((App) item).setPid(Uri.decode(jo.getString("appid")));
				((App) item).setName(Uri.decode(jo.getString("appname")));
				((App) item).setPrice(Uri.decode(jo.getString("price")));
				((App) item).setAppVersion(Uri.decode(jo.getString("appver")));
				((App) item).setSlogan(Uri.decode(jo.getString("slogan")));
				if (jo.has("packagename")) {
					((App) item).setPackgeName(Uri.decode(jo.getString("packagename")));
				}
				((App) item).setLogoUrl(Uri.decode(jo.getString("logo_url")));
				((App) item).setVersion(jo.getInt("version"));
				if(jo.has("downloadcount")){
					((App) item).setDownloadTimes(jo.getInt("downloadcount"));
				}
				if(jo.has("filesize")) {
					((App) item).setSize(jo.getLong("filesize"));
				}
			
				Author author=new Author();
				author.setName(Uri.decode(jo.getString("authorname")));
				((App) item).setAuthor(author);
			} else {
				// Master items need every listed field, since each is read with getString or
				// getInt.
				item = new Master();
				((Master) item).setmUid(Uri.decode(jo.getString("userid")));
				((Master) item).setmIcon(Uri.decode(jo.getString("icon")));
				((Master) item).setmFansnum(jo.getInt("fansnum"));
				((Master) item).setmPhoneid(jo.getInt("phoneid"));
				((Master) item).setmPhonename(Uri.decode(jo.getString("phonename")));
				((Master) item).setmNickname(Uri.decode(jo.getString("nickname")));
				((Master) item).setmEmail(Uri.decode(jo.getString("email")));
				((Master) item).setmAvatarPath(Uri.decode(jo.getString("avatar_path")));
				((Master) item).setmFollownum(jo.getInt("follownum"));
				((Master) item).setmOnlinestatus(jo.getInt("onlinestatus"));
				((Master) item).setmAvatar(Uri.decode(jo.getString("avatar")));
				((Master) item).setmSharenum(jo.getInt("sharenum"));
			}
			appList.add(item);
		}
		return appList;
	}

	public static Bundle getProtoAppHomeParams(Context context)
			throws ClientProtocolException, IOException, JSONException {
		// Only sid, or "0" without a stored user, and channel.
		Bundle params = new Bundle();
		if(GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.PROTO3_KEY[7],"0");
		} else {
			params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(
					context).getSid());
		}
			params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
			params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}

	/**
	 * Loads more apps from the same provider as pPid. On success the map holds reqsuccess,
	 * page_no, total_page unless pPage is "no", and app_list. Returns null on failed login, no
	 * reply or an error other than 0.
	 */
	public static HashMap<String, Object> getDetailMore(Context context,
			String pPid, String pPage, String pPagesize)
			throws ClientProtocolException, IOException, JSONException {
		if (!checkUserLogin(context)) {
			return null;
		} else {
			JSONObject jsonResp1 = null;
			JSONArray appArray = null;
			JSONObject jsonResp = null;
			
			boolean bReadCache = false;
				if (!bReadCache) {	
				// The bundle is kept in AppStoreApplication.protoDetailMoreParams.
				AppStoreApplication.protoDetailMoreParams = getProtoDetailMoreParams(
						context, pPid, pPage, pPagesize);
				jsonResp1 = HTTPUtil.getHttpPostJSON("http://market.example//?r=AppDetails/RelationByProvider",
						AppStoreApplication.protoDetailMoreParams);
				Log.d(TAG, "http://market.example//?r=AppDetails/RelationByProvider-----" + AppStoreApplication.protoDetailMoreParams.keySet());
				Log.d(TAG, "http://market.example//?r=AppDetails/RelationByProvider--jsonResp1---" + jsonResp1);
				if (jsonResp1 == null) {
					return null;
				} else if (!checkState(jsonResp1)) {
					return null;
				}
				jsonResp = jsonResp1
						.getJSONObject("data");
				appArray = jsonResp.getJSONArray("list");
			}	
			HashMap<String, Object> resp = new HashMap<String, Object>();
			boolean reqStatus = checkState(jsonResp1);
			resp.put("reqsuccess", reqStatus);
			if (!reqStatus) {
				storeErrorMsg(resp, jsonResp1, context);
			} else {
				// 不是左下角展开更多应用的请求，返回总页数和当前页数
				if (!pPage.equalsIgnoreCase("no")) {
					resp.put("total_page", jsonResp.optInt("pagetotal", -1));
				}
				// page is required in data.
				resp.put("page_no", jsonResp.getInt("page"));

				ArrayList<App> appList = new ArrayList<App>();
				int appArrayLength = appArray.length();
				if (null==appArray||appArrayLength==0) {
					resp.put("app_list", appList);
				} else {
					Cursor storedAppCursor = AppContentProvider.getInstance(
							context).getCurrentStoredApp();
					for (int i = 0; i < appArrayLength; i++) {
						JSONObject jo = appArray.getJSONObject(i);
						App app = new App();
						
						// 从网络得到的原始appid
						String pidNetwork = Uri.decode(jo.getString("appid"));
						app.setPid(pidNetwork);
						app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
						app.setName(Uri.decode(jo.getString("appname")));
						app.setPackgeName(Uri.decode(jo.getString("packagename")));
						Author author=new Author();
						author.setName(Uri.decode(jo.getString("authorname")));
						app.setAuthor(author);
						app.setPrice(Uri.decode(jo.getString("price")));
						// version must parse as an integer.
						app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
						app.setAppVersion(Uri.decode(jo.getString("appver")));
						app.setSlogan(Uri.decode(jo.getString("slogan")));
						if (jo.has("filesize")){
							app.setSize(jo.getLong("filesize"));
						}
						// Each app gets its local status before it is listed.
						GeneralUtil.UpdateAppStatus(context, app);
						appList.add(app);
					}
					resp.put("app_list", appList);
					if (storedAppCursor != null)
						storedAppCursor.close();
				}
			}
			return resp;
		}
	}

	public static Bundle getProtoDetailMoreParams(Context context,
			String pPid, String pPage, String pPagesize)
			throws ClientProtocolException, IOException, JSONException {
		
		// uid goes under key 1 and sid under key 0, each "0" without a stored user.
		Bundle params = new Bundle();
		if(GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.DETAIL_MORE_KEY[1],"0");
		} else {
			params.putString(ConstantValues.DETAIL_MORE_KEY[1], GeneralUtil
					.getUser(context).getUid());
		}
		
		if(GeneralUtil.getUser(context) == null) {
			params.putString(ConstantValues.DETAIL_MORE_KEY[0],"0");
		} else {
			params.putString(ConstantValues.DETAIL_MORE_KEY[0], GeneralUtil
					.getUser(context).getSid());
		}
		
		// getUserAgent is called only while ConstantValues.usrAgent is null, and the value put
		// next is read from that field afterwards.
		if (null == ConstantValues.usrAgent) {
			GeneralUtil.getUserAgent(context);
		}
		params.putString(ConstantValues.DETAIL_MORE_KEY[2], ConstantValues.usrAgent);
		params.putString(ConstantValues.DETAIL_MORE_KEY[3], pPid);
		params.putString(ConstantValues.DETAIL_MORE_KEY[4], pPage);
		params.putString(ConstantValues.DETAIL_MORE_KEY[5], pPagesize);
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}
	
	
	
	/**
	 * Adds pPid to the user's favourites. A reply whose error is 0 gives a map with msg and the
	 * result under the key reslut; otherwise null.
	 */
	public static HashMap<String, Object> LoveBack(Context ctx, String pPid) throws ClientProtocolException, IOException,
			JSONException {

		HashMap<String, Object> resp = null;
		if (checkUserLogin(ctx)) {

			// The bundle is kept in AppStoreApplication.protoDetailLoveParams.
			AppStoreApplication.protoDetailLoveParams = getProtoDetailLoveParams(ctx, pPid);// 参数
			JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
					"http://app.market.example//?r=AppDetails/addfavor",
					AppStoreApplication.protoDetailLoveParams);

			if (jsonResp != null && checkState(jsonResp)) {
				JSONObject jsonResp1 = jsonResp.getJSONObject("data");
				resp = new HashMap<String, Object>();
				resp.put("msg", jsonResp1.getString("msg"));
				resp.put("reslut", jsonResp1.getString("result"));

			}
		}
		return resp;
	}

	public static Bundle getProtoDetailLoveParams(Context ctx, String pPid) throws ClientProtocolException, IOException,
			JSONException {

		// Favourite bundle: uid under key 1, sid under key 0, each "0" without a stored user, then
		// user agent, pid and channel.
		Bundle params = new Bundle();

		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.DETAIL_LOVE_KEY[1], "0");
		} else {
			params.putString(ConstantValues.DETAIL_LOVE_KEY[1], GeneralUtil.getUser(ctx).getUid());
		}

		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.DETAIL_LOVE_KEY[0], "0");
		} else {
			params.putString(ConstantValues.DETAIL_LOVE_KEY[0], GeneralUtil.getUser(ctx).getSid());
		}

		if (ConstantValues.usrAgent == null) {
			GeneralUtil.getUserAgent(ctx);
		}
		params.putString(ConstantValues.DETAIL_LOVE_KEY[2], ConstantValues.usrAgent);
		params.putString(ConstantValues.DETAIL_LOVE_KEY[3], pPid);

		// channel相关
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * Loads apps related to pPid. On success the map holds reqsuccess, page_no, total_page unless
	 * page is "no", and app_list. Returns null on failed login, no reply or an error other than 0.
	 */
	public static HashMap<String, Object> getRelationInfo(Context ctx, String pPid, String page, String pagesize)
			throws ClientProtocolException, IOException, JSONException {

		HashMap<String, Object> resp;
		if (!checkUserLogin(ctx)) {
			return null;
		} else {
			JSONObject jsonResp = null;
			JSONArray appArray = null;
			JSONObject jsonResp1 = null;
			boolean bReadCache = false;
			if (!bReadCache) {
				// The bundle is kept in AppStoreApplication.protoReatilParams.
				AppStoreApplication.protoReatilParams = getprotoReatilParams(ctx, pPid, page, pagesize);
				jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.market.example//?r=AppDetails/Relation",
						AppStoreApplication.protoReatilParams);
				Log.d(TAG, "http://app.market.example//?r=AppDetails/Relation-----");
				Log.d(TAG, ("http://app.market.example//?r=AppDetails/Relation" + "---jsonResp1--" + jsonResp1));
				if (jsonResp1 == null) {
					return null;
				}
				if (!checkState(jsonResp1)) {
					return null;
				}
				jsonResp = jsonResp1.getJSONObject("data");

				appArray = jsonResp.getJSONArray("list");

			}
			resp = new HashMap<String, Object>();

			boolean reqStatus = checkState(jsonResp1);
			resp.put("reqsuccess", reqStatus);

			if (!reqStatus) {
				storeErrorMsg(resp, jsonResp1, ctx);
			} else {

				if (!page.equalsIgnoreCase("no")) {
					resp.put("total_page", jsonResp.optInt("pagetotal", -1));
				}
				// page is required in data.
				resp.put("page_no", jsonResp.getInt("page"));

				ArrayList<App> appList = new ArrayList<App>();
				int appArrayLength = appArray.length();
				if (appArray != null && appArrayLength != 0) {

					Cursor storedAppCursor = AppContentProvider.getInstance(ctx).getCurrentStoredApp();
					for (int i = 0; i < appArrayLength; i++) {

						JSONObject jo = appArray.getJSONObject(i);
						App app = new App();
						String pidNetwork = Uri.decode(jo.getString("appid"));
						app.setPid(pidNetwork);// 应用的ID
						app.setLogoUrl(Uri.decode(jo.getString("logo_url")));// 应用的图片
						app.setName(Uri.decode(jo.getString("appname")));// 应用的名字
						app.setPackgeName(Uri.decode(jo.getString("packagename")));// 应用的包名

						Author author = new Author();
						author.setName(Uri.decode(jo.getString("authorname")));// 作者名
						app.setAuthor(author);

						app.setPrice(Uri.decode(jo.getString("price")));// 设置价格
						app.setVersion(new Integer(Uri.decode(jo.getString("version"))));// 设置版本
						app.setAppVersion(Uri.decode(jo.getString("appver")));// 设置内部版本
						app.setSlogan(Uri.decode(jo.getString("slogan")));// 设置slogan
						if (jo.has("filesize"))
							app.setSize(jo.getLong("filesize"));// 设置文件大小
						// Each app gets its local status before it is listed.
						GeneralUtil.UpdateAppStatus(ctx, app);
						appList.add(app);
					}

					resp.put("app_list", appList);
					if (storedAppCursor != null) {
						storedAppCursor.close();
					}
				} else {
					resp.put("app_list", appList);
				}

			}
		}

		return resp;
	}

	public static Bundle getprotoReatilParams(Context ctx, String pPid, String pPage, String pPagesize)
			throws ClientProtocolException, IOException, JSONException {

		// Related-apps bundle: uid and sid, each "0" without a stored user, user agent, pid, page,
		// page size and channel.
		Bundle params = new Bundle();

		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.RATEAIL_KEY[1], "0");
		} else {
			params.putString(ConstantValues.RATEAIL_KEY[1], GeneralUtil.getUser(ctx).getUid());
		}

		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.RATEAIL_KEY[0], "0");
		} else {
			params.putString(ConstantValues.RATEAIL_KEY[0], GeneralUtil.getUser(ctx).getSid());
		}

		if (ConstantValues.usrAgent == null) {
			GeneralUtil.getUserAgent(ctx);
		}
		params.putString(ConstantValues.RATEAIL_KEY[2], ConstantValues.usrAgent);
		params.putString(ConstantValues.RATEAIL_KEY[3], pPid);
		params.putString(ConstantValues.RATEAIL_KEY[4], pPage);
		params.putString(ConstantValues.RATEAIL_KEY[5], pPagesize);
		// channel相关
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * Removes pPid from favourites; the same bundle as LoveBack is used, but msg is read from
	 * errmsg in data.
	 */
	public static HashMap<String, Object> DeleteLoveBack(Context ctx, String pPid) throws ClientProtocolException,
			IOException, JSONException {

		HashMap<String, Object> resp = null;
		if (checkUserLogin(ctx)) {

			AppStoreApplication.protoDetailLoveParams = getProtoDetailLoveParams(ctx, pPid);// 参数
			JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
					"http://app.market.example//?r=AppDetails/delfavor",
					AppStoreApplication.protoDetailLoveParams);

			if (jsonResp != null && checkState(jsonResp)) {
				JSONObject jsonResp1 = jsonResp.getJSONObject("data");
				resp = new HashMap<String, Object>();
				// errmsg and result must both be present in data.
				resp.put("msg", jsonResp1.getString("errmsg"));
				resp.put("reslut", jsonResp1.getString("result"));

			}
		}
		return resp;
	}


	public static Bundle getProtoThreeParams(Context ctx, String account, String password, String type, String id,
			PreferencesWrapper pPw) throws ClientProtocolException, IOException, JSONException {

		// Account login bundle: proto number, IMSI, IMEI, password, package name, version code,
		// client version strings, account, current time, type, SDK level, saved yun_ values,
		// screen size, an android-app marker and channel.
		Bundle params = new Bundle();

		// 公共参数
		params.putString(ConstantValues.PROT36_KEY[0], ConstantValues.PROTONUM[2]);
		params.putString(ConstantValues.PROT36_KEY[1], GeneralUtil.getIMSI(ctx));
		params.putString(ConstantValues.PROT36_KEY[2], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROT36_KEY[4], password);
		params.putString(ConstantValues.PROT36_KEY[6], GeneralUtil.getPN());
		params.putString(ConstantValues.PROT36_KEY[8], "" + GeneralUtil.getVersionCode(ctx));
		// clientVer and the version code are joined as text; "v" and 12 give "v12".
		params.putString(ConstantValues.PROT36_KEY[9], GeneralUtil.clientVer + GeneralUtil.getVersionCode(ctx));
		params.putString(ConstantValues.PROT36_KEY[10], GeneralUtil.clientAppversion);
		params.putString(ConstantValues.PROT36_KEY[11], "" + GeneralUtil.clientVersion);
		params.putString(ConstantValues.PROT36_KEY[12], account);
		// The current time is sent as text.
		params.putString(ConstantValues.PROT36_KEY[13], "" + GeneralUtil.getCurrentTime());
		// 类型
		params.putString(ConstantValues.PROT36_KEY[14], type);

		// SDK 版本
		params.putString(ConstantValues.PROT36_KEY[17], Build.VERSION.SDK);

		params.putString(ConstantValues.PROT36_KEY[18], pPw.getStringValue("yun_uid", ""));
		params.putString(ConstantValues.PROT36_KEY[19], pPw.getStringValue("yun_phoneid", ""));
		params.putString(ConstantValues.PROT36_KEY[20], pPw.getStringValue("yun_phonename", ""));
		params.putString(ConstantValues.PROT36_KEY[21], pPw.getStringValue("yun_platformid", ""));

		// window 大小
		params.putString(ConstantValues.PROTO1_KEY[5], GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO1_KEY[11], "android-app");

		// channel相关
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

		return params;
	}

	/**
	 * True only when the reply has an int error field equal to 0. A missing or non-numeric error
	 * is printed and counts as false, so replies in the older reqsuccess format fail this check.
	 */
	public static boolean checkState(JSONObject object) {
		try {
			int errorNo = object.getInt("error");
			if (errorNo == 0) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * get Master
	 * 
	 * @param ctx
	 * @param curpage
	 * @param totalpage
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	protected static HashMap<String, Object> getMasterList(Context ctx, String curpage, String totalpage)
			throws ClientProtocolException, IOException, JSONException {

		// Loads recommended users with their app lists. On success the map holds reqsuccess,
		// total_page and app_list of Master items. Returns null on failed login, no reply or an
		// error other than 0.
		HashMap<String, Object> resp;
		if (!checkUserLogin(ctx)) {
			return null;
		} else {
			// The bundle is kept in AppStoreApplication.protoMasterParams.
			AppStoreApplication.protoMasterParams = getProtoMasterParams(ctx, curpage, totalpage);// 参数
			JSONObject jsonResp1 = HTTPUtil.getHttpPostJSON("http://app.market.example/?r=cloud/RecommendMaster",
					AppStoreApplication.protoMasterParams);
			Log.d(TAG, "http://app.market.example/?r=cloud/RecommendMaster-----");
			Log.d(TAG,
					("http://app.market.example/?r=cloud/RecommendMaster" + "--jsonResp1---" + jsonResp1));

			if (jsonResp1 == null) {
				return null;
			}
			if (!checkState(jsonResp1)) {
				return null;
			} else {
				JSONObject jsonResp = jsonResp1.getJSONObject("data");

				JSONArray appArray = jsonResp.getJSONArray("list");
				resp = new HashMap<String, Object>();
				boolean reqStatus = checkState(jsonResp1);
				resp.put("reqsuccess", reqStatus);
				// total_page is put before the success branch and becomes -1 when missing.
				resp.put("total_page", jsonResp.optInt("pagetotal", -1));

				if (!reqStatus) {
					storeErrorMsg(resp, jsonResp1, ctx);
				} else {

					ArrayList<Master> masterList = new ArrayList<Master>();
					int appArrayLength = appArray.length();
					if (appArray != null && appArrayLength != 0) {

						for (int i = 0; i < appArrayLength; i++) {

							JSONObject jo = appArray.getJSONObject(i);
							Master master = new Master();

							// 如果对应的applist 节点有数据 则做如下解析
							if (jo.has("applist") && !jo.isNull("applist")) {

								JSONArray jsonArray = jo.getJSONArray("applist");
								int jsonArrayLength = jsonArray.length();
								if (jsonArray != null && jsonArrayLength != 0) {

									List<App> appList = new ArrayList<App>();
									for (int j = 0; j < jsonArrayLength; j++) {

										JSONObject appJO = jsonArray.getJSONObject(j);
										App ob = new App();
										// App entries here read versioncode and downloadcount as
										// required ints.
										ob.setVersion(appJO.getInt("versioncode"));
										ob.setDownloadTimes(appJO.getInt("downloadcount"));
										ob.setPackgeName(Uri.decode(appJO.getString("packagename")));
										ob.setName(Uri.decode(appJO.getString("appname")));
										ob.setPid(Uri.decode(appJO.getString("appid")));
										ob.setLogoUrl(Uri.decode(appJO.getString("logo_url")));
										appList.add(ob);
									}
									master.setmAppList(appList);
								}
							}
							// 其余节点解析如下
							master.setmUid(Uri.decode(jo.getString("userid")));// userid
							master.setmIcon(Uri.decode(jo.getString("icon")));// 头像修改后的地址
							master.setmFansnum(jo.getInt("fansnum"));// 粉丝数字
							master.setmPhoneid(jo.getInt("phoneid"));// phoneid
							master.setmPhonename(Uri.decode(jo.getString("phonename")));// phonename
							master.setmNickname(Uri.decode(jo.getString("nickname")));// 名字
							master.setmEmail(Uri.decode(jo.getString("email")));// 电子邮箱
							master.setmAvatarPath(Uri.decode(jo.getString("avatar_path")));// 头像存放的地址
							master.setmFollownum(jo.getInt("follownum"));// 关注数字
							master.setmOnlinestatus(jo.getInt("onlinestatus"));// 在线状态
							master.setmAvatar(Uri.decode(jo.getString("avatar")));// 头像的路径
							master.setmSharenum(jo.getInt("sharenum"));// 分享的数字
							masterList.add(master);

						}
						resp.put("app_list", masterList);

					} else {
						resp.put("app_list", masterList);
					}

				}
			}
		}
		return resp;
	}

	public static Bundle getProtoMasterParams(Context ctx, String curpage, String totalpage)
			throws ClientProtocolException, IOException, JSONException {

		// sid or "0", then curpage under PROTO6_KEY[5] and totalpage under PROTO6_KEY[3], the keys
		// the comment list uses for page number and items per page.
		Bundle params = new Bundle();
		// 公共参数
		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.PROTO3_KEY[7], "0");
		} else {
			params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
		}

		params.putString(ConstantValues.PROTO6_KEY[5], curpage);
		params.putString(ConstantValues.PROTO6_KEY[3], totalpage);

		// channel相关
		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}

	/**
	 * 注册账号
	 * 
	 * @param ctx
	 * @param telnumber
	 * @param password
	 * @param nickname
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static HashMap<String, Object> registerNewAccount(Context ctx, String telnumber, String password,
			String nickname) throws ClientProtocolException, IOException, JSONException {

		// Registers a cloud account with phone number, password and nickname in the older format.
		// On success the map holds userid, status, mobilestatus, the sp_ values and sid; on
		// failure errno and errmsg. Returns null on no reply; no login check is made first.
		HashMap<String, Object> resp;
		// Device, client and session values come from getProtoregisterNewAccountParams.
		Bundle protoOneParams = getProtoregisterNewAccountParams(ctx, telnumber, password, nickname);// 参数
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
				"http://cloud.market.example/clientportal/cloud-client/regpost.php",
				protoOneParams);
		Log.d(TAG, ("http://cloud.market.example/clientportal/cloud-client/regpost.php" + "-----"
				+ AppStoreApplication.protoOneParams));
		Log.d(TAG, "http://cloud.market.example/clientportal/cloud-client/regpost.php" + "----jsonResp1-");
		if (jsonResp == null) {
			resp = null;
		} else {

			resp = new HashMap<String, Object>();
			resp.put("proto", jsonResp.getInt("proto"));

			boolean reqStatus = jsonResp.getBoolean("reqsuccess");
			resp.put("reqsuccess", reqStatus);

			if (!reqStatus) {
				storeErrorMsg(resp, jsonResp, ctx);
				// The raw errno replaces the decoded one that storeErrorMsg stored.
				resp.put("errno", jsonResp.getString("errno"));
			} else {

				// userid, status and mobilestatus are ints; the sp_ values and sid are text.
				resp.put("userid", jsonResp.getInt("userid"));
				resp.put("status", jsonResp.getInt("status"));
				resp.put("mobilestatus", jsonResp.getInt("mobilestatus"));
				resp.put("sp_number", jsonResp.getString("sp_number"));// sp
																		// number
				resp.put("sp_content", jsonResp.getString("sp_content"));// sp
																			// cont
				resp.put("sp_hint", jsonResp.getString("sp_hint"));// sp hint
				resp.put("sp_timeout", jsonResp.getString("sp_timeout"));// sp
																			// time
				resp.put("sid", jsonResp.getString("sid"));
			}
		}
		return resp;
	}

	public static Bundle getProtoregisterNewAccountParams(Context ctx, String telnumber, String password,
			String nickname) throws ClientProtocolException, IOException, JSONException {

		// Registration bundle: proto number, IMSI, IMEI, phone number, password, package name,
		// nickname, version code, client version strings, current time, sid or "0" and channel.
		Bundle params = new Bundle();

		// 公共参数
		params.putString(ConstantValues.PROT36_KEY[0], ConstantValues.PROTONUM[0]);
		params.putString(ConstantValues.PROT36_KEY[1], GeneralUtil.getIMSI(ctx));
		params.putString(ConstantValues.PROT36_KEY[2], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROT36_KEY[3], telnumber);
		params.putString(ConstantValues.PROT36_KEY[4], password);
		params.putString(ConstantValues.PROT36_KEY[6], GeneralUtil.getPN());
		// 昵称
		params.putString(ConstantValues.PROT36_KEY[7], nickname);
		params.putString(ConstantValues.PROT36_KEY[8], "" + GeneralUtil.getVersionCode(ctx));
		// client version
		params.putString(ConstantValues.PROT36_KEY[9], GeneralUtil.clientVer + GeneralUtil.getVersionCode(ctx));
		params.putString(ConstantValues.PROT36_KEY[10], GeneralUtil.clientAppversion);
		params.putString(ConstantValues.PROT36_KEY[11], "" + GeneralUtil.clientVersion);

		params.putString(ConstantValues.PROT36_KEY[13], "" + GeneralUtil.getCurrentTime());

		if (GeneralUtil.getUser(ctx) == null) {
			params.putString(ConstantValues.PROT36_KEY[16], "0");
		} else {
			params.putString(ConstantValues.PROT36_KEY[16], GeneralUtil.getUser(ctx).getSid());
		}

		params.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
		params.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
		return params;
	}

	/**
	 * 获取服务器中的云设置信息
	 * 
	 * @param ctx
	 * @return
	 */
	public static JSONObject getCloudSetInfo(Context ctx) {

		// Returns the data object of the cloud settings reply for GeneralUtil.userYun, or null on
		// no reply, an error other than 0, or any IO or JSON failure, which is printed. userYun
		// must be set.
		JSONObject object = null;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("sid", GeneralUtil.userYun.mSid);
			bundle.putString("userid", GeneralUtil.userYun.mUserid);

			// 渠道号
			bundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
			bundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

			// The endpoint comes from ConstantValues.CLOUND_SET_PAGE.
			JSONObject jsonResp = HTTPUtil.getHttpPostJSON(ConstantValues.CLOUND_SET_PAGE, bundle);
			if (jsonResp != null && CheckData(jsonResp)) {
				object = jsonResp.getJSONObject("data");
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

		return object;
	}

	/**
	 * 更改头像
	 * 
	 * @param ctx
	 * @param imgList
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject setUserIcon(Context ctx, List<String> imgList) throws ClientProtocolException, IOException,
			JSONException {
		// Uploads the images in imgList and returns the whole reply when its error is 0, null
		// otherwise.
		JSONObject jsonResp = HTTPUtil.getHttpPostPublishJSON(ctx,
				"http://cloud.market.example/?r=android/settings/modifyavatar", imgList, "");

		if (jsonResp == null) {
			return null;
		} else {
			if (!CheckData(jsonResp))
				return null;
		}

		return jsonResp;
	}

	/**
	 * Same test as checkState: true only for an int error equal to 0.
	 */
	public static boolean CheckData(JSONObject object) {
		try {
			int errorNo = object.getInt("error");
			if (errorNo == 0) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


    /**
     * Requests a password-reset SMS for the mobile number. True only when a reply arrives with
     * error 0; failures, including IO and JSON errors, are printed and give false.
     */
    public static boolean setForgetSMS(Context mContext, String moblie) {
        JSONObject jsonResp = null;

        boolean bResult = false;

        try {
            Bundle vBundle = new Bundle();
            vBundle.putString("mobile", moblie);
            vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
            vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
            // No session values are sent, only the mobile number and channel.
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

    /**
     * Checks the reset code for the mobile number; true only for error 0, false for any failure.
     */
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

    /**
     * Sets a new password for the mobile number with pwd and repwd; true only for error 0, false
     * for any failure.
     */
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

    /**
     * Checks registration for sid and userid in the older format. On success the map holds userid,
     * status, mobilestatus, mobilesignstatus and nickname; on failure errno and errmsg. Returns
     * null on no reply; no login check is made first.
     */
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
                // The raw errno replaces the decoded one stored by storeErrorMsg.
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

    /**
     * Registration-check bundle: proto number, IMSI, IMEI, package name, version code, client
     * version strings, the given sid and userid, and channel.
     */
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

    /**
     * Lists the user's purchases without a login check. On success the map holds reqsuccess and
     * buys, each with appid, appname, the price to two decimals and the pay time. Returns null on
     * no reply or an error other than 0.
     */
    protected static HashMap<String, Object> getBuyList(Context ctx) throws ClientProtocolException, IOException, JSONException {
        String vTime;
        // Parsing with this pattern stops after the day, so trailing time text is dropped and the
        // month loses a leading zero; unparseable text is kept as received.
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
                // data is an array of purchase objects.
                jsonResps = jsonResp1.getJSONArray("data");
                List<Buyed> vBuyeds = new ArrayList<Buyed>();
                if (reqStatus) {
                    for (int i = 0; i < jsonResps.length(); i++) {
                        JSONObject jsonResp = jsonResps.getJSONObject(i);
                        Buyed vBuy = new Buyed();
                        vBuy.mAppid = jsonResp.getString("appid");
                        vBuy.mAppname = jsonResp.getString("appname");
                        String vPrice = jsonResp.getString("price");
                        // "2.5" becomes "2.50" and "3" becomes "3.00"; a non-numeric price throws
                        // NumberFormatException.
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

    /**
     * Needs both GeneralUtil.userYun, for the userid, and the stored user, for the sid.
     */
    private static Bundle getBuyListParams(Context ctx) throws ClientProtocolException, IOException, JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO38_KEY[0], GeneralUtil.userYun.mUserid);
        vBundle.putString(ConstantValues.PROTO38_KEY[1], GeneralUtil.getUser(ctx).getSid());
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);
        return vBundle;

    }

    /**
     * Both values come from GeneralUtil.userYun, which must be set.
     */
    private static Bundle getMyCenterParams() throws ClientProtocolException, IOException, JSONException {
        Bundle vBundle = new Bundle();
        vBundle.putString(ConstantValues.PROTO39_KEY[0], GeneralUtil.userYun.mSid);
        vBundle.putString(ConstantValues.PROTO39_KEY[1], GeneralUtil.userYun.mUserid);
        vBundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
        vBundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

        return vBundle;
    }

    /**
     * The cloud user's sid and userid, then the old and new password.
     */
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

    /**
     * Reports a start count without a login check. The map holds startnum, ok and nexttime as
     * text, each only when present; no status field is checked. Returns null on no reply.
     */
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

    /**
     * The start count is put as an int and must be read with getInt.
     */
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
        // Loads the newest apps. On success the map holds reqsuccess, page_no and app_list, plus
        // total_page only when the list has items, defaulting to 0 here rather than -1. Returns
        // null on failed login, no reply or an error other than 0.
        HashMap<String, Object> resp;
        if (!checkUserLogin(ctx)) {
            return null;
        } else {
            JSONObject jsonResp1 = null;
            JSONArray appArray = null;
            JSONObject jsonResp = null;

            boolean bReadCache = false;
            if (!bReadCache) {

                // The bundle is kept in AppStoreApplication.protoNewAppParams.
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
                        // version must parse as an integer.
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

        // uid and sid fall back to "0" without a stored user; load is added only when non-empty
        // and must be non-null; a null pageNo leaves its key out.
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
        // Loads the download ranking in the same shape as getNewAppList; the parameters are also
        // kept in AppStoreApplication.protoNewAppParams, and nothing is logged.
        HashMap<String, Object> resp;
        if (!checkUserLogin(ctx)) {
            return null;
        } else {
            JSONObject jsonResp1 = null;
            JSONArray appArray = null;
            JSONObject jsonResp = null;

            boolean bReadCache = false;
            if (!bReadCache) {

                // Shares the new-list builder, so the same keys are sent.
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
