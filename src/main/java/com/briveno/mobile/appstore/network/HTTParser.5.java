package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Comment;
import com.briveno.mobile.appstore.entity.SubCate;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {

	private static final String TAG = HTTParser.class.getSimpleName();


	/**
	 *        获取下载地址
	 * 
	 *        返回的字段均需 Uri.decode
	 */

	protected static HashMap<String, Object> getDownloadPath(Context ctx,
			String pid, String range, boolean isPay, String from)
			throws ClientProtocolException, IOException, JSONException {

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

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

		boolean reqStatus = HTTParser.checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);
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
			resp.put("appsize", jsonResp.optString("appsize", "0"));
			try {
				resp.put("filename", Uri.decode(jsonResp.getString("filename")));
			} catch (Exception e) {
				resp.put(
						"filename",
						"filename"
								+ UUID.randomUUID().toString()
										.replaceAll("-", "") + ".apk");
			}
			if (paidValue.equalsIgnoreCase("true")) { // true has been paid
				// info returned String

				resp.put("paid", true);
				resp.put("download_version", Uri.decode(jsonResp
						.getString("version")));
				resp.put("download_path", jsonResp.getString("location"));
				resp.put("download_id", Uri.decode(jsonResp
						.getString("downloadid")));

			} else { // not paid yet
				resp.put("paid", false);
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

		String resp = null;
		JSONObject jsonResp = null;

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

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

		boolean bReadCache = false;

		if (!bReadCache) {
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

		boolean reqStatus = HTTParser.checkState(jsonResp);
		resp.put("reqsuccess", reqStatus);

		if (appSubCate != null) {
			int appSubCateLength = appSubCate.length();
			if (appSubCateLength != 0) {

				List<SubCate> appIIList = new ArrayList<SubCate>();

				for (int i = 0; i < appSubCateLength; i++) {
					JSONObject jo = appSubCate.getJSONObject(i);
					SubCate sCate = new SubCate();
					sCate.setCateName(Uri.decode(jo.getString("catename")));
					sCate.setCateIconUrl(Uri.decode(jo.getString("banner")));
					// 内部跳转
					sCate.setCateInternal(Uri.decode(jo
							.getString("cateinternal")));
					sCate.setCateUpdateTotal(Uri.decode(jo.getString("total")));
					sCate.setCateTotal(Uri.decode(jo.getString("total")));
					sCate.setCateDesc(Uri.decode(jo.getString("catedesc")));
					appIIList.add(sCate);
				}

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

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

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

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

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

			String rating = Uri.decode(jsonResp.getString("rating"));
			resp.put("rating", rating);
			String commented = Uri.decode(jsonResp.getString("comment"));
			resp.put("comment", commented);

			if (rating.equals("true")) {
				myComment.setRate(Uri.decode(jsonResp
						.getString("rating_result")));
			}

			if (commented.equals("true")) {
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

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;

		boolean isValidLoginInfo = checkUserLogin(ctx);

		if (!isValidLoginInfo) {
			return null;
		}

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
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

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

		HashMap<String, Object> resp = null;
		JSONObject jsonResp = null;
		File eulaCache_en = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_en");
		File eulaCache_cn = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_cn");
		File eulaCache_tw = new File("/data/data/com.briveno.mobile.appstore/datacache/eula_cache_tw");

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
				jsonResp = HTTPUtil.getJsonObject(eulaCache_en);
			}
		} else if (ConstantValues.LANGUAGE.equals("CN")) {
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
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);

		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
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
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}
		Bundle params = new Bundle();
		params.putString("status", "success");
		params.putString("pid", pid);// 支付成功应用pid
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
		HashMap<String, Object> resp = null;

		if (!checkUserLogin(ctx)) {
			return null;
		}

		Bundle protoSixteenParams = getProtoThirtyOneParams(ctx, pid);
		JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
				"http://app.appstore.example//alipay_getorder.php", protoSixteenParams);

		if (jsonResp == null) {
			return null;
		}
		// parse JSON and send back proper JSON for response
		resp = new HashMap<String, Object>();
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
		return getAppRanking(ctx, loadCat1, loadCat2, paging, numPerPage, null,
				sortType, rankType);
	}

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


}
