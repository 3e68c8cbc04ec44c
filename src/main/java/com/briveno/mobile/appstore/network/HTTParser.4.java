package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.Comment;
import com.briveno.mobile.appstore.single.Author;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTParser {

    private static final String TAG = HTTParser.class.getSimpleName();
    
    protected static HashMap<String, Object> userInfo(Context ctx,String access_token) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
    
    protected static HashMap<String, Object> getUserScore(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
    
    protected static HashMap<String, Object> getUserSign(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
    
    protected static HashMap<String, Object> getIsUserSign(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
    
    protected static HashMap<String, Object> getActivityCount(Context ctx) throws ClientProtocolException, IOException, JSONException{
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
            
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
    
    protected static HashMap<String, Object> editPwd(Context ctx,String userid, String oldpwd, 
            String newpwd) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
    
    protected static HashMap<String, Object> sharecallback(Context ctx,String type) throws ClientProtocolException,
    IOException, JSONException {

HashMap<String, Object> result = null;

boolean userLoginStatus = HTTParser.checkUserLogin(ctx);

if(!userLoginStatus){
    return null;
}else{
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
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
                app.setPid(pid);
                app.setDownloadTimes((int) jsonResp.getInt("downloads"));
                app.setLogoUrl(Uri.decode(jsonResp.getString("logo_url")));
                
                Author author = new Author();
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
                    app.setSize(jsonResp.getInt("filesize"));
                }
                if (size != null && size.equals("null")) {
                }
                
                if (jsonResp.has("packagename")) {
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
                app.setLongDesc(desc);
                
                String slogan = jsonResp.getString("slogan");
                app.setSlogan(slogan);
                
                String price = jsonResp.getString("price");
                price = Uri.decode(price);
                app.setPrice(price);
                                
                result.put("app_detail", app);
                
                String eula = jsonResp.getString("appeula");
                eula = Uri.decode(eula);
                result.put("app_eula", eula);
                
                List<String> app_image = new ArrayList<String>();
                String img1 = jsonResp.getString("screenshot1");
                String img2 = jsonResp.getString("screenshot2");
                String img3 = jsonResp.getString("screenshot3");
                app_image.add(img1);
                app_image.add(img2);
                app_image.add(img3);
                
                result.put("app_img", app_image);
            }
        }
        return result;
    }
    
    protected static HashMap<String, Object> getAppCommentList(Context ctx, String pid,
            String numPerPage, String paging, String sort) throws ClientProtocolException, IOException, JSONException {
        
        return getAppCommentList(ctx, pid, numPerPage, paging,null, sort);
        
    }
    
    protected static HashMap<String, Object> getAppCommentList(Context ctx, String pid,
            String numPerPage, String paging, String pageNo, String sort) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
                    result.put("reqsuccess", bInfo);
                    
                    JSONObject jsonResp = jsonResp1.getJSONObject("data");
                    
                    if(!bInfo){
                        storeErrorMsg(result, jsonResp, ctx);
                    }else{
                        if (!paging.equalsIgnoreCase("no")) {
                            result.put("total_page", jsonResp.optInt("pagetotal", -1));
                        }
                        
                        result.put("page_no", jsonResp.getInt("pagesize"));
                        
                        
                        JSONArray appComments = jsonResp.getJSONArray("list");
                        
                        // Checking possible errors. 
                        if (appComments != null) {
                            int commentArrayLength = appComments.length();
                            if (commentArrayLength == 0) {
                                return result;
                            }
                            
                            ArrayList<Comment> commentList = new ArrayList<Comment> ();
                            
                            for (int i = 0; i < commentArrayLength; i++) {
                                
                                JSONObject currComment = appComments.getJSONObject(i);
                                
                                Comment comment = new Comment();
                                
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
                                rate = Uri.decode(rate);
                                
                                comment.setRate(rate);
                                
                                String content = currComment.getString("comment_content");
                                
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
    
    protected static HashMap<String, Object> getAuthorInfo(Context ctx, String pid) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
                    storeErrorMsg(result, jsonResp, ctx);
                }
            }
        }
        return result;
    }
    
    protected static HashMap<String, Object> postRating(Context ctx, String pid, float rate) throws ClientProtocolException, IOException, JSONException {
       
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
        
        return getSMSDownloadPath(ctx, pid, null);
    }
    protected static HashMap<String, Object> getSMSDownloadPath(Context ctx, String pid, String range) throws ClientProtocolException, IOException, JSONException {
        
        HashMap<String, Object> result = null;
        
        boolean userLoginStatus = HTTParser.checkUserLogin(ctx);
        
        if(!userLoginStatus){
            return null;
        }else{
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
                    String appIdValue = jsonResp.getString("appid");
                    appIdValue = Uri.decode(appIdValue);
                    result.put("appId", appIdValue);
                    
                    String eulaValue = jsonResp.getString("eulastat");
                    eulaValue = Uri.decode(eulaValue);
                    
                    result.put("download_eula_status", eulaValue);
                    
                    String payed = jsonResp.getString("payed");
                    payed = Uri.decode(payed);
                    
                    if(payed.equalsIgnoreCase("true")) {
                        
                        result.put("paid", true);
                        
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
    
    protected static HashMap<String, Object> getDownloadPath(Context ctx, String pid, boolean isPay, String from) throws ClientProtocolException, IOException, JSONException {
        
        return getDownloadPath(ctx, pid, null, isPay, from);
    }
    
    protected static HashMap<String, Object> getDownloadPath(Context ctx, String pid, String from) throws ClientProtocolException, IOException, JSONException {
        
        return getDownloadPath(ctx, pid, null, false, from);
    }
       
  }
