package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.InformactionEntity;
import com.briveno.mobile.appstore.entity.QuickSearch;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.Author;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network parsing methods that fetch app lists, app picks and information
 * feeds, turning the JSON responses into maps of app and feed entities.
 */
public class HTTParser {
	private static final String TAG = HTTParser.class.getSimpleName();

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
					jsonResp = jsonResp1.getJSONObject("data");
					appArray = jsonResp.getJSONArray("list");
				}
			}

			if (jsonResp != null) {
				resp = new HashMap<String, Object>();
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
		HashMap<String, Object> resp = null;
		if (!checkUserLogin(ctx)) {
			return resp;
		}
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		boolean bReadCache = false;
		if (!bReadCache) {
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
					app.setFileName(Uri.decode(jo.getString("filename")));
					app.setPackgeName(Uri.decode(jo.getString("packagename")));
					app.setSize(Long.parseLong(Uri.decode(jo.getString("appsize"))));
					if("null".equals(jo.getString("version"))){
						app.setVersion(1);
					}else{
						app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
					}
					
					String s = Uri.decode(jo.getString("appver"));
					String s1 = "null";
					if(s1.equals(s)){
						app.setAppVersion("1");
					}else{
						app.setAppVersion(Uri.decode(jo.getString("appver")));
					}
					
					/* 设置应用的状态 */

					String appStatus = Uri.decode(jo.getString("appstat")).trim();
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
		HashMap<String, Object> resp = null;
		if (!checkUserLogin(ctx)) {
			return resp;
		}
		JSONObject jsonResp = null;
		JSONArray appArray = null;
		boolean bReadCache = false;
		
		if (!bReadCache) {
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
					app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
					app.setAppVersion(Uri.decode(jo.getString("appver")));
					
					app.setSlogan(Uri.decode(jo.getString("slogan")));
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
		resp.put("total", jsonResp.getInt("total"));
		if(jsonResp.getInt("total")!=0){
		appArray = jsonResp.getJSONArray("list");
		resp.put("pagesize", jsonResp.getInt("pagesize"));
		boolean reqStatus = checkState(jsonResp1);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if(!paging.equalsIgnoreCase("no")){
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
					entity.setmTypeid(tranData.getInt("typeid"));
					/* ### 各种类型解析 ### */
					if (tranData.has("typedata")&&!tranData.getString("typedata").equals("null")) {
						typeData = tranData.getJSONObject("typedata");
						InformactionEntity.TypeData data = entity.getmTypeData();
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
				result.add(entity);
			}
			resp.put("result", result);
			if (storedAppCursor != null)
				storedAppCursor.close();
		} else {
			resp.put("result", result);
		}
		}}
		return resp;
	}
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
			appArray = jsonResp.getJSONArray("list");
		}

		resp = new HashMap<String, Object>();
		resp.put("pagesize", jsonResp.getInt("pagesize"));
		resp.put("time", jsonResp.getString("time"));
		boolean reqStatus = jsonResp.getBoolean("reqsuccess");
		resp.put("reqsuccess", reqStatus);
		if (!reqStatus) {
			storeErrorMsg(resp, jsonResp, ctx);
		} else {
			if(!paging.equalsIgnoreCase("no")){
				resp.put("total", jsonResp.getInt("total"));
			}
			ArrayList<InformactionEntity> appList = new ArrayList<InformactionEntity>();
			int appArrayLength = appArray.length();
			if (appArray != null && appArrayLength != 0) {
			
				for (int i = 0; i < appArrayLength; i++) {
					JSONObject jo = appArray.getJSONObject(i);
					InformactionEntity entity = new InformactionEntity();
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



	
}
