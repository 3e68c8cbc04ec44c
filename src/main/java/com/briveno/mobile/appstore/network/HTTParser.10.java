package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.encryption.Md5;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Master;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {
	
	private static final String TAG = HTTParser.class.getSimpleName(); 
	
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
            if (TextUtils.isEmpty(srcUrl)) {return null;}
            Bundle params = null;
            HttpUriRequest req = HTTPUtil.getHttpConn(srcUrl, params);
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
                	GeneralUtil.clearDir(GeneralUtil.mainCachedDir);
                	saveFilePath = GeneralUtil.getFolder(GeneralUtil.mainCachedDir) + Md5.getMD5(srcUrl);
                }
                	
            	File file = new File(saveFilePath);
            	if(!file.exists()){
            		fos = new FileOutputStream(saveFilePath);
            	}
                bais = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                byte[] psedochar = GeneralUtil.PSEDO_CHAR.getBytes();
                
                if (null != fos)
                {
                	fos.write(psedochar,0,psedochar.length);
                }
                
                while (-1 != (count = is.read(buffer, 0, buffer.length)))
                {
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
                tmp = BitmapFactory.decodeByteArray(imgContent, 0, imgContent.length);
            }
            catch (IOException e) {
            	throw e;
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            finally
            {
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
	
	
	public static HashMap<String, Object> feedback(Context context,
			String pContent) throws ClientProtocolException, IOException,
			JSONException {
		HashMap<String, Object> resp = null;
		
		if (checkUserLogin(context)) {
			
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
		if (!checkUserLogin(context)) {
			return null;
		} else {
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
				String[] names = new String[6];
				// 获取达人推荐列表
				JSONObject jsonMaster = jsonResp
						.getJSONObject("recommend_master");
				names[0] = jsonMaster.getString("name");
				resp.put("master_list", AppParser(jsonMaster, false));// 达人类

				// 获取实用工具列表
				JSONObject jsonTool = jsonResp.getJSONObject("cate_tool");
				names[1] = jsonTool.getString("name");
				resp.put("tool_list", AppParser(jsonTool, true));

				// 获取热门图片列表
				JSONObject jsonAlbum = jsonResp.getJSONObject("cate_album");
				names[2] = jsonAlbum.getString("name");
				JSONArray jsonDesc = jsonAlbum.optJSONArray("list");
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
						app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
						app.setAppVersion(Uri.decode(jo.getString("appver")));
						app.setSlogan(Uri.decode(jo.getString("slogan")));
						if (jo.has("filesize")){
							app.setSize(jo.getLong("filesize"));
						}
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
	
}
