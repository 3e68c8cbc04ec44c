package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Master;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
	
	private static final String TAG = HTTParser.class.getSimpleName();
	
	public static HashMap<String, Object> LoveBack(Context ctx, String pPid) throws ClientProtocolException, IOException,
			JSONException {

		HashMap<String, Object> resp = null;
		if (checkUserLogin(ctx)) {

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
				resp.put("msg", jsonResp1.getString("errmsg"));
				resp.put("reslut", jsonResp1.getString("result"));

			}
		}
		return resp;
	}


	public static Bundle getProtoThreeParams(Context ctx, String account, String password, String type, String id,
			PreferencesWrapper pPw) throws ClientProtocolException, IOException, JSONException {

		Bundle params = new Bundle();

		// 公共参数
		params.putString(ConstantValues.PROT36_KEY[0], ConstantValues.PROTONUM[2]);
		params.putString(ConstantValues.PROT36_KEY[1], GeneralUtil.getIMSI(ctx));
		params.putString(ConstantValues.PROT36_KEY[2], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROT36_KEY[4], password);
		params.putString(ConstantValues.PROT36_KEY[6], GeneralUtil.getPN());
		params.putString(ConstantValues.PROT36_KEY[8], "" + GeneralUtil.getVersionCode(ctx));
		params.putString(ConstantValues.PROT36_KEY[9], GeneralUtil.clientVer + GeneralUtil.getVersionCode(ctx));
		params.putString(ConstantValues.PROT36_KEY[10], GeneralUtil.clientAppversion);
		params.putString(ConstantValues.PROT36_KEY[11], "" + GeneralUtil.clientVersion);
		params.putString(ConstantValues.PROT36_KEY[12], account);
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

		HashMap<String, Object> resp;
		if (!checkUserLogin(ctx)) {
			return null;
		} else {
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

		HashMap<String, Object> resp;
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
				resp.put("errno", jsonResp.getString("errno"));
			} else {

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

		JSONObject object = null;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("sid", GeneralUtil.userYun.mSid);
			bundle.putString("userid", GeneralUtil.userYun.mUserid);

			// 渠道号
			bundle.putString(ConstantValues.CHANNEL[0], ConstantValues.CHANNELCONTENT[0]);
			bundle.putString(ConstantValues.CHANNEL[1], ConstantValues.CHANNELCONTENT[1]);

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

}
