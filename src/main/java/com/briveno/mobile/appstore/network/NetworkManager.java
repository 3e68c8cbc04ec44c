/*
 * Gives the rest of the app one static front over the HTTParser request-and-parse methods and the
 * lower-level HTTPUtil helpers. Most methods capture their arguments in an anonymous Callable,
 * hand it to ThreadManager.submitTask and return that call's result directly. The caller therefore
 * gets the finished value rather than a future, and its thread does not go on until submitTask
 * returns. A smaller group calls HTTParser or HTTPUtil straight on the caller's own thread. The
 * class has no fields, so calls share no state here, and parameters are final because Java lets
 * anonymous classes capture only final locals.
 */
package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.briveno.mobile.appstore.ThreadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for network requests; most calls are run through ThreadManager.
 */
public final class NetworkManager {

	/**
	 * Hands HTTParser.getUserLogin to submitTask with only the Context, so this call takes no user
	 * input of its own. The map that submitTask returns becomes this method's result unchanged.
	 */
	public static HashMap<String, Object> getUserLogin(final Context ctx) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				// This runs inside the task. The outer method has no try/catch, so what happens to
				// anything HTTParser throws here is decided by ThreadManager.submitTask.
				return HTTParser.getUserLogin(ctx);
			}
			
		});
	}
	/**
	 * 获取最新版本信息
	 */
	public static HashMap<String, Object> getSelfVerUpgrade(final Context ctx) throws ClientProtocolException, IOException, JSONException{
		// Same wrapping as getUserLogin. The Context is the only input, and the HashMap built by
		// HTTParser.getSelfVerUpgrade inside the task comes back as the return value.
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getSelfVerUpgrade(ctx);
			}
		});
	}

	/**
	 * Passes only the Context to HTTParser.getPull through submitTask. The keys of the returned
	 * map are set by HTTParser, not here.
	 */
	public static HashMap<String, Object> getPull(final Context ctx) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getPull(ctx);
			}
		});
	}
	/**
	 * 获取购买列表
	 */
	public static HashMap<String, Object> getBuyList(final Context ctx) throws ClientProtocolException, IOException, JSONException{
		// Routes HTTParser.getBuyList through submitTask with just the Context and returns that
		// parser's map as is.
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getBuyList(ctx);
			}
		});
	}

	/**
	 * Captures the four login strings and forwards them to HTTParser.setLoginInfo in the order
	 * account, password, type, id. All four are Strings, so a swapped argument would still compile
	 * and has to be checked by eye when either side is edited.
	 */
	public static HashMap<String, Object> setLoginHashMap(final Context ctx,
														  final String account,
														  final String password,
														  final String type,
														  final String id) throws ClientProtocolException, IOException, JSONException {
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.setLoginInfo(ctx, account, password, type, id);}});
		
	}


	/**
	 * Unlike most methods here, this takes no Context. Only the original and new password are
	 * captured and passed to HTTParser.setModifyPassword on the submitted task.
	 */
	public static HashMap<String, Object> setModifyPassword(final String originalPassword,
														 	final String newPassword) throws ClientProtocolException, IOException, JSONException {
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){
			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.setModifyPassword(originalPassword, newPassword);}});
	}

    /**
     * Takes no arguments at all, and the Callable simply invokes HTTParser.setMyCenter. Nothing
     * that identifies a user is supplied by this method.
     */
    public static HashMap<String, Object> setMyCenterHashMap() throws ClientProtocolException, IOException,
            JSONException {
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){
            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.setMyCenter();}});
    }
    
    /**
     * Returns a JSONObject rather than a map. The imgList object itself, not a copy, is captured
     * by the Callable and handed to HTTParser.setUserIcon.
     */
    public static JSONObject setUserIcon(final Context ctx, final List<String> imgList) throws ClientProtocolException, IOException,
    															JSONException, SocketTimeoutException {
    	return ThreadManager.submitTask(new Callable<JSONObject>(){
    		@Override
    		public JSONObject call() throws Exception {
    			return HTTParser.setUserIcon(ctx, imgList);}});
    }

	/**
	 * Forwards six query strings to HTTParser.getSearchList in the order paging, numPerPage,
	 * pageNo, sortType, appname, loadCat1. This puts the category last, unlike getAppList, which
	 * starts with loadCat1 and loadCat2.
	 */
	public static HashMap<String, Object> getSearchList(final Context ctx,
														final String paging,
														final String numPerPage,
														final String pageNo,
														final String sortType,
														final String appname,
														final String loadCat1) throws ClientProtocolException, IOException, JSONException {
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getSearchList(ctx, paging, numPerPage, pageNo, sortType, appname, loadCat1);
			}
		});
	}
    /**
     * Convenience overload that fills the trailing from argument with an empty string. For
     * example, getAppList(ctx, a, b, p, n, g, s) runs exactly as getAppList(ctx, a, b, p, n, g, s,
     * ""). It submits no task itself but reaches ThreadManager through that overload.
     */
    public static HashMap<String, Object> getAppList(Context ctx, String loadCat1, String loadCat2, String paging,
            String numPerPage, String pageNo, String sortType) throws ClientProtocolException, IOException, JSONException {
        return getAppList(ctx, loadCat1, loadCat2, paging, numPerPage, pageNo, sortType, "");
    }
    /**
     * Captures all eight arguments and calls HTTParser.getAppList on the submitted task. The order
     * loadCat1, loadCat2, paging, numPerPage, pageNo, sortType, from is purely positional among
     * Strings, so callers and the parser must agree on it.
     */
    public static HashMap<String, Object> getAppList(final Context ctx,
                                             final String loadCat1,
                                             final String loadCat2,
                                             final String paging,
                                             final String numPerPage,
                                             final String pageNo,
                                             final String sortType,
                                             final String from) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {

                return HTTParser.getAppList(ctx, loadCat1, loadCat2, paging, numPerPage, pageNo, sortType, from);}});
    }
    /**
     * Forwards the category pair and paging to HTTParser.getYourLike. There is no paging flag or
     * sort argument here, only numPerPage and pageNo.
     */
    public static HashMap<String, Object> getYourLike(final Context ctx,
            final String loadCat1,
            final String loadCat2,
            final String numPerPage,
            final String pageNo) throws ClientProtocolException, IOException, JSONException{

		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getYourLike(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }
    
    /**
     * getRank4Share, getRank4Rise, getRank4Adhesive and getRank4Popularity share one shape: the
     * same five arguments go to the matching HTTParser method on a submitted task. A change to
     * that argument list has to be repeated in all four.
     */
    public static HashMap<String, Object> getRank4Share(final Context ctx,
    										   final String loadCat1,
    										   final String loadCat2,
    										   final String numPerPage,
    										   final String pageNo) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getRank4Share(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }
    
    /**
     * Identical to getRank4Share except that the task calls HTTParser.getRank4Rise.
     */
    public static HashMap<String, Object> getRank4Rise(final Context ctx,
    										   final String loadCat1,
    										   final String loadCat2,
    										   final String numPerPage,
    										   final String pageNo) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getRank4Rise(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }
    
    /**
     * Same five-argument pattern, routed to HTTParser.getRank4Adhesive.
     */
    public static HashMap<String, Object> getRank4Adhesive(final Context ctx,
											   final String loadCat1,
											   final String loadCat2,
											   final String numPerPage,
											   final String pageNo) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getRank4Adhesive(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }
    
    /**
     * Same five-argument pattern, routed to HTTParser.getRank4Popularity.
     */
    public static HashMap<String, Object> getRank4Popularity(final Context ctx,
											   final String loadCat1,
											   final String loadCat2,
											   final String numPerPage,
											   final String pageNo) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getRank4Popularity(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }
    
    /**
     * Same five-argument pattern as the rank calls, routed to HTTParser.getplayerRecommend.
     */
    public static HashMap<String, Object> getplayerRecommend(final Context ctx,
											   final String loadCat1,
											   final String loadCat2,
											   final String numPerPage,
											   final String pageNo) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getplayerRecommend(ctx, loadCat1, loadCat2, numPerPage, pageNo);}});
    }

    /**
     * Keys the request by userId instead of by categories. numPerPage and pageNo go unchanged to
     * HTTParser.getMasterApps on the submitted task.
     */
    public static HashMap<String, Object> getMasterApps(final Context ctx,
                                                final String userId,
                                                final String numPerPage,
                                                final String pageNo) throws ClientProtocolException, IOException, JSONException{
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getMasterApps(ctx, userId, numPerPage, pageNo);}});

    }

      /**
       * Same userId-plus-paging shape as getMasterApps, but the task calls HTTParser.getMasterMsg.
       */
      public static HashMap<String, Object> getMasterMsg(final Context ctx,
                                            final String userId,
                                            final String numPerPage,
                                            final String pageNo) throws ClientProtocolException, IOException, JSONException{
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getMasterMsg(ctx, userId, numPerPage, pageNo);

            }});

    }
    /**
     * Needs only the userId besides the Context. HTTParser.getMasterInfo runs inside the Callable
     * and its map is returned.
     */
    public static HashMap<String, Object> getMasterInfo(final Context ctx,
                                            final String userId) throws ClientProtocolException, IOException, JSONException{
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getMasterInfo(ctx,userId);
            }});

    }



    /**
     * Forwards pid, postion and from, in that order, to HTTParser.getAppDetailInfo on the
     * submitted task.
     */
    public static HashMap<String, Object> getAppDetailInfo(final Context ctx,
                                                   final String pid,
                                                   final String postion,
                                                   final String from) throws ClientProtocolException, IOException, JSONException{
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getAppDetailInfo(ctx, pid, postion, from);   }});
    }

    /**
     * Six-argument overload that passes pageNo between paging and sort. The five-argument overload
     * below drops pageNo, so there the fourth String after the Context is sort instead of pageNo.
     * A call written for one overload with an extra or missing String lands in the other with
     * shifted meanings.
     */
    public static HashMap<String, Object> getAppCommentList(final Context ctx,
                                               final String pid,
                                               final String numPerPage,
                                               final String paging,
                                               final String pageNo,
                                               final String sort) throws ClientProtocolException, IOException, JSONException {
            return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

                @Override
                public HashMap<String, Object> call() throws Exception {
                    return HTTParser.getAppCommentList(ctx, pid, numPerPage, paging, pageNo, sort);   }});
    }

    /**
     * Forwards to the HTTParser.getAppCommentList overload that takes no page number. Which page
     * that fetches is decided by the parser.
     */
    public static HashMap<String, Object> getAppCommentList(final Context ctx,
                                               final String pid,
                                               final String numPerPage,
                                               final String paging,
                                               final String sort) throws ClientProtocolException, IOException, JSONException {
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getAppCommentList(ctx,pid,numPerPage,paging,sort);

            }});
    }
    /**
     * Looks up by pid alone through HTTParser.getAuthorInfo on the submitted task.
     */
    public static HashMap<String, Object> getAuthorInfo(final Context ctx,
                                                final String pid) throws ClientProtocolException, IOException, JSONException {

            return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

                @Override
                public HashMap<String, Object> call() throws Exception {
                    return HTTParser.getAuthorInfo(ctx, pid);   }});
    }
    /**
     * Captures only the pid and asks HTTParser.getSecPayPalStatus for its map. updatePayPalStatus
     * below is the variant that also sends a transactionID.
     */
    public static HashMap<String, Object> getSecPayPalStatus(final Context ctx,
                                                final String pid
                                                ) throws ClientProtocolException, IOException, JSONException {

            return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

                @Override
                public HashMap<String, Object> call() throws Exception {
                    return HTTParser.getSecPayPalStatus(ctx, pid);

                }});
    }

    /**
     * The rating is a primitive float, so the Callable captures its value at call time. pid and
     * rating reach HTTParser.postRating unchanged, with no range check here.
     */
    public static HashMap<String, Object> postRating(final Context ctx,
                                                 final String pid,
                                                 final float rating) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.postRating(ctx, pid, rating);   }});
    }

    /**
     * The three getDownloadPath overloads take (pid, from), (pid, isPay, from) and (pid, range,
     * isPay, from). The compiler picks one by argument count and by the position of the boolean,
     * and each forwards to the HTTParser overload of the same shape.
     */
    public static HashMap<String, Object> getDownloadPath(final Context ctx,
                                                  final String pid,
                                                  final String from) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getDownloadPath(ctx, pid,from);   }});
    }
    /**
     * Adds the isPay flag between pid and from. Being a boolean, it cannot be mixed up with the
     * neighbouring Strings.
     */
    public static HashMap<String, Object> getDownloadPath(final Context ctx,
                                                          final String pid,
                                                          final boolean isPay,
                                                          final String from) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getDownloadPath(ctx, pid, isPay,from);   }});
    }
    
    /**
     * Fetches through HTTParser.getSMSDownloadPath with only the pid. No from value is sent,
     * unlike the getDownloadPath overloads.
     */
    public static HashMap<String, Object> getSMSDownloadPath(final Context ctx,
                                                  final String pid) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getSMSDownloadPath(ctx, pid);}});
    }
    /**
     * Returns a plain String rather than a map. The Callable is typed to String so that the value
     * submitTask hands back matches this method's return type.
     */
    public static String getStartSMS(final Context ctx) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return HTTParser.getStartSMS(ctx);   }});
    }

    /**
     * The largest getDownloadPath overload adds a range string after pid. range and from are both
     * Strings, so only their positions on either side of isPay keep them apart.
     */
    public static HashMap<String, Object> getDownloadPath(final Context ctx,
                                                  final String pid,
                                                  final String range,
                                                  final boolean isPay,
                                                  final String from) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getDownloadPath(ctx, pid, range,isPay,from);   }});
    }

    /**
     * Calls HTTParser.getSubCategory directly, without ThreadManager. The parser call therefore
     * runs on whichever thread calls this method.
     */
    public static HashMap<String, Object> getSubCategory(final Context ctx,
                                                 final String load,
                                                 final String from) throws ClientProtocolException, IOException, JSONException {
        return HTTParser.getSubCategory(ctx, load,from);}

    /**
     * Forwards pid, downloadId, from and status, in that order, to HTTParser.postDownloadSuccess
     * on the submitted task. All four are Strings, so the order is not checked by the compiler.
     */
    public static HashMap<String, Object> postDownloadSuccess(final Context ctx,
                                                      final String pid,
                                                      final String downloadId,
                                                      final String from,
                                                      final String status) throws ClientProtocolException, IOException, JSONException {
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.postDownloadSuccess(ctx, pid, downloadId, from, status);   }});
    }

    /**
     * Queries HTTParser.getMyReview with the pid on the submitted task.
     */
    public static HashMap<String, Object> getMyReview(final Context ctx,
                                              final String pid) throws ClientProtocolException, IOException, JSONException {

        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>(){

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getMyReview(ctx, pid);    }});

    }

    /**
     * Like getSubCategory, this skips ThreadManager. HTTParser.postComment runs on the caller's
     * thread, so the caller decides which thread does that work.
     */
    public static HashMap<String, Object> postComment(final Context ctx,
                                              final String pid,
                                              final String mycomment) throws ClientProtocolException, IOException, JSONException {
        return HTTParser.postComment(ctx, pid, mycomment);}

    /**
     * Passes the pid to HTTParser.getPermission through submitTask and returns its map.
     */
    public static HashMap<String, Object> getPermission(final Context ctx, final String pid) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getPermission(ctx, pid);}});
    }
    /**
     * Context-only request to HTTParser.getSystemEula, wrapped like the other single-argument
     * calls.
     */
    public static HashMap<String, Object> getSystemEula(final Context ctx) throws ClientProtocolException, IOException, JSONException {
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.getSystemEula(ctx);}}) ;

    }

    /**
     * Sends pid and transactionID, in that order, to HTTParser.updatePayPalStatus on the submitted
     * task.
     */
    public static HashMap<String, Object> updatePayPalStatus(final Context ctx,
                                              final String pid,
                                              final String transactionID) throws ClientProtocolException, IOException, JSONException {
        return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

            @Override
            public HashMap<String, Object> call() throws Exception {
                return HTTParser.updatePayPalStatus(ctx, pid,transactionID);   }});
    }
    /**
     * Asks HTTParser.getAppMarket about packageName, passing the string through unchanged.
     */
    public static HashMap<String, Object> getAppMarket(final Context ctx,
            final String packageName) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppMarket(ctx, packageName);   }});
    }
    /**
     * Forwards the mobile number to HTTParser.sendSMS. checkSMS below takes the same number plus a
     * code string.
     */
    public static HashMap<String, Object> sendSMS(final Context ctx,
            final String mobile) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.sendSMS(ctx, mobile);   }});
    }
    /**
     * Passes mobile and code to HTTParser.checkSMS. Both are Strings, so their order must match
     * the parser's.
     */
    public static HashMap<String, Object> checkSMS(final Context ctx,
            final String mobile,final String code) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.checkSMS(ctx, mobile,code);   }});
    }
    /**
     * Forwards nickname, password and mobile, in that order, to HTTParser.accountRegister.
     * registerNewAccount further down takes similar values in a different order and calls a
     * different parser method.
     */
    public static HashMap<String, Object> accountRegister(final Context ctx,
            final String nickname,final String password,final String mobile) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.accountRegister(ctx,nickname,password,mobile);   }});
    }
    /**
     * Passes six Strings positionally to HTTParser.accountOauth: client_id, client_secret,
     * grant_type, username, password, redirect_uri. None is validated or defaulted here, so null
     * or empty values reach the parser as given.
     */
    public static HashMap<String, Object> accountOauth(final Context ctx,
            final String client_id,final String client_secret,final String grant_type,
            final String username,final String password,final String redirect_uri) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.accountOauth(ctx, client_id, client_secret, grant_type, username, password, redirect_uri);   }});
    }
    /**
     * Sends only the accesstoken string to HTTParser.userInfo.
     */
    public static HashMap<String, Object> userInfo(final Context ctx,
            final String accesstoken) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.userInfo(ctx, accesstoken);   }});
    }
    /**
     * Context-only request to HTTParser.getUserScore on the submitted task.
     */
    public static HashMap<String, Object> getUserScore(final Context ctx) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getUserScore(ctx);}});
    }
    /**
     * Context-only request to HTTParser.getUserSign. getIsUserSign below calls a different parser
     * method with the same single argument.
     */
    public static HashMap<String, Object> getUserSign(final Context ctx) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getUserSign(ctx);}});
    }
    /**
     * Context-only request to HTTParser.getIsUserSign.
     */
    public static HashMap<String, Object> getIsUserSign(final Context ctx) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getIsUserSign(ctx);}});
    }
    /**
     * Context-only request to HTTParser.getActivityCount.
     */
    public static HashMap<String, Object> getActivityCount(final Context ctx) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getActivityCount(ctx);}});
    }
    /**
     * Takes userid explicitly, unlike setModifyPassword, which sends only the two passwords.
     * userid, oldpwd and newpwd go to HTTParser.editPwd in that order.
     */
    public static HashMap<String, Object> editPwd(final Context ctx,
            final String userid,final String oldpwd,final String newpwd) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.editPwd(ctx, userid, oldpwd, newpwd);}});
    }
    
    /**
     * Forwards the type string to HTTParser.sharecallback on the submitted task.
     */
    public static HashMap<String, Object> sharecallback(final Context ctx,
            final String type) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.sharecallback(ctx, type);}});
    }
    
    /**
     * Same leading arguments as the eight-argument getAppList, except that the last String is
     * rankType instead of from. The task calls HTTParser.getAppRanking.
     */
    public static HashMap<String, Object> getAppRanking(final Context ctx,
           final String loadCat1,final String loadCat2,final String paging,final String numPerPage,
           final String pageNo,final String sortType,final String rankType) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppRanking(ctx, loadCat1,loadCat2,paging,numPerPage,pageNo,sortType,rankType);}});
    }  
   
    /**
     * count is a String, not an int, and is passed unparsed to HTTParser.getAppQuickSearch.
     */
    public static HashMap<String, Object> getAppQuickSearch(final Context ctx,
            final String count) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppQuickSearch(ctx, count);}});
    }
    
    /**
     * Seven-argument listing call ending in sort, forwarded as is to HTTParser.getAppManage.
     */
    public static HashMap<String, Object> getAppManage(final Context ctx,
            final String loadCat1,final String loadCat2,final String paging,final String numPerPage,
            final String pageNo,final String sort) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppManage(ctx, loadCat1,loadCat2,paging,numPerPage,pageNo,sort);}});
    }
    /**
     * Same argument layout as getAppManage, routed to HTTParser.getAppPicks.
     */
    public static HashMap<String, Object> getAppPicks(final Context ctx,
            final String loadCat1,final String loadCat2,final String paging,final String numPerpage,
            final String pageNo,final String sort) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppPicks(ctx, loadCat1,loadCat2,paging,numPerpage,pageNo,sort);}});
    }
    /**
     * Takes page before paging, and both Strings go to HTTParser.getAppInformation as given.
     */
    public static HashMap<String, Object> getAppInformation(final Context ctx,
            final String page,final String paging) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppInformation(ctx, page, paging);}});
    } 

    /**
     * Same page, paging pair as getAppInformation, but routed to HTTParser.getHomeAppInformation.
     */
    public static HashMap<String, Object> getHomeAppInformation(final Context ctx,
            final String page,final String paging) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getHomeAppInformation(ctx, page, paging);}});
    } 

    /**
     * appid and count, both Strings, go to HTTParser.getMoreScreenshot in that order.
     */
    public static HashMap<String, Object> getMoreScreenshot(final Context ctx,
            final String appid,final String count) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getMoreScreenshot(ctx,appid,count);}});
    }
    /**
     * Passes the target string to HTTParser.getCleanRecord on the submitted task.
     */
    public static HashMap<String, Object> getCleanRecord(final Context ctx,
            final String target) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getCleanRecord(ctx, target);}});
    }
    
    /**
     * The public name is getAppAdBar, but the task calls HTTParser.getAppAdbBar with the space
     * string.
     */
    public static HashMap<String, Object> getAppAdBar(final Context ctx,
            final String space) throws ClientProtocolException, IOException, JSONException {
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.getAppAdbBar(ctx, space);}});
    }

    /**
     * Five-argument category-and-page call shaped like getYourLike, routed to
     * HTTParser.getMypicks.
     */
    public static HashMap<String, Object> getMyPicks(final Context ctx,
                                                     final String loadCat1,
                                                       final String loadCat2,
                                                       final String numPerPage,
                                                       final String pageNo) throws ClientProtocolException, IOException, JSONException{
           return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

               @Override
               public HashMap<String, Object> call() throws Exception {
                   return HTTParser.getMypicks(ctx,loadCat1,loadCat2,numPerPage,pageNo);}});

       }
	/**
	 * Returns HTTPUtil's stream for the URL directly, without ThreadManager, so opening it happens
	 * on the calling thread. Nothing here closes the returned stream.
	 */
	public static InputStream getInputStream(final String streamUrl) throws IOException {
		return HTTPUtil.getInputStream(streamUrl);}

	/**
	 * Takes a stream from an HttpResponse the caller already holds, through HTTPUtil, on the
	 * caller's thread.
	 */
	public static InputStream getInputStream(final HttpResponse response) throws IllegalStateException, IOException, JSONException {
		return HTTPUtil.getInputStream(response);
	}
	/**
	 * Copies the stream at streamUrl to localPath through HTTPUtil.getFileFromInputStream inside a
	 * task, and returns the File that call produces.
	 */
	public static File getFileFromInputStream(final String streamUrl,
											  final String localPath) throws IOException{
		return ThreadManager.submitTask(new Callable<File>() {
			
			@Override
			public File call() throws Exception {
				return HTTPUtil.getFileFromInputStream(streamUrl, localPath);}});

	}

	/**
	 * Issues a GET through HTTPUtil.getHttpGetResponse on the caller's thread. Unlike
	 * getHttpPostResponse, no task is submitted.
	 */
	public static HttpResponse connect(final String url) throws ClientProtocolException, IOException{
		return HTTPUtil.getHttpGetResponse(url);
	}

    /**
     * Turns a Bundle into a NameValuePair list through HTTPUtil, as local work with no task. The
     * result has the params form that getHttpPostResponse and getHttpPostInputStream accept.
     */
    public static List<NameValuePair> getPostRequestParams(final Bundle params){
        return HTTPUtil.getPostRequestParams(params);
    }

    /**
     * The stream is read inside the task, not on the caller's thread. Because the InputStream
     * object itself is captured, it should not be read elsewhere while the task runs.
     */
    public static String convertStreamToString(final InputStream is) throws IOException{
		return ThreadManager.submitTask(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return HTTPUtil.convertStreamToString(is);}});
    }

    /**
     * Posts params to url inside a task and returns the raw HttpResponse. getJsonObject or
     * getJsonArray can then turn that response into JSON, each through a task of its own.
     */
    public static HttpResponse getHttpPostResponse(final String url,
			  final List<NameValuePair> params) throws ClientProtocolException, IOException{
    	return ThreadManager.submitTask(new Callable<HttpResponse>() {

			@Override
            public HttpResponse call() throws Exception {
                return HTTPUtil.getHttpPostResponse(url, params);
            }
        });
    }

    /**
     * Passes the response object itself to HTTPUtil.getJsonObject inside a task and returns the
     * parsed object.
     */
    public static JSONObject getJsonObject(final HttpResponse response) throws IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<JSONObject>() {

			@Override
			public JSONObject call() throws Exception {
				return HTTPUtil.getJsonObject(response);
			}
		});
    }

    /**
     * Adds the isGBK flag, passed straight to the two-argument HTTPUtil.getJsonObject. What the
     * flag changes is decided in HTTPUtil.
     */
    public static JSONObject getJsonObject(final HttpResponse response, final boolean isGBK) throws IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<JSONObject>() {
    		
    		@Override
    		public JSONObject call() throws Exception {
    			return HTTPUtil.getJsonObject(response, isGBK);}});
    }

    /**
     * Array counterpart of getJsonObject for responses whose body is parsed as a JSONArray, also
     * done inside a task.
     */
    public static JSONArray getJsonArray(final HttpResponse response) throws IllegalStateException, IOException, JSONException{
    	
    	return ThreadManager.submitTask(new Callable<JSONArray>() {

			@Override
			public JSONArray call() throws Exception {
				return HTTPUtil.getJsonArray(response);}});
    }
    /**
     * Wraps HTTParser.getPicInBitmap in a task, whereas getPicBitmap below calls
     * HTTParser.getPicBitmap directly on the caller's thread. Choose between them by which thread
     * should do the work.
     */
    public static Bitmap getPicInBitmap(final String picUrl) throws IOException {
        return ThreadManager.submitTask(new Callable<Bitmap>() {

			@Override
			public Bitmap call() throws Exception {
				return HTTParser.getPicInBitmap(picUrl);}});
    }
    /**
     * No task is submitted, so HTTParser.getPicBitmap runs on the calling thread.
     */
    public static Bitmap getPicBitmap(final String picUrl) throws IOException{
    	return HTTParser.getPicBitmap(picUrl);
    }
    /**
     * Returns HTTPUtil's NetworkInfo array for the Context without any task.
     */
    public static NetworkInfo[] getNetworkInfo(Context context)
    {
		return HTTPUtil.getNetworkInfo(context);
    }
    /**
     * Byte-array variant of the picture fetch, run through a task via HTTParser.getPicInByte.
     */
    public static byte[] getPicInByte(final String picUrl)throws IOException{
    	return ThreadManager.submitTask(new Callable<byte[]>() {

			@Override
			public byte[] call() throws Exception {
				return HTTParser.getPicInByte(picUrl);}});
    }
    
    /**
     * Returns an open stream produced inside the task. Reading it afterwards happens on the
     * caller's thread, outside ThreadManager.
     */
    public static InputStream getHttpPostInputStream(final String url, final List<NameValuePair> params)
			throws MalformedURLException, IOException{
    	return ThreadManager.submitTask(new Callable<InputStream>() {

			@Override
			public InputStream call() throws Exception {
				return HTTPUtil.getHttpPostInputStream(url, params);}});
    }
    /**
     * GET counterpart of getHttpPostInputStream: the stream is obtained in a task, but the caller
     * reads the returned stream.
     */
    public static InputStream getHttpGetInputStream(final String url)
			throws MalformedURLException, IOException{
    	return ThreadManager.submitTask(new Callable<InputStream>() {

			@Override
			public InputStream call() throws Exception {
				return HTTPUtil.getHttpGetInputStream(url);}});
    }
    /**
     * Returns HTTPUtil.getCMWAP() unchanged, and nothing is stored in this class.
     */
    public static String getCMWAP(){
    	return HTTPUtil.getCMWAP();
    }
    /**
     * Takes a String, not a boolean, and forwards it to HTTPUtil.setCMWAP as is.
     */
    public static void  setCMWAP(String isCMWAP){
    	HTTPUtil.setCMWAP(isCMWAP);
    }

    /**
     * Forwards appId to HTTParser.PayMent on the submitted task.
     */
    public static HashMap<String, Object> PayMent(final Context ctx,
            final String appId) throws ClientProtocolException, IOException, JSONException{
    	return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {
    		
    		@Override
    		public HashMap<String, Object> call() throws Exception {
    			return HTTParser.PayMent(ctx, appId);}});
    }

    /**
     * Sends the content string to HTTParser.feedback. No length or emptiness check is made here.
     */
    public static HashMap<String, Object> feedback(final Context ctx,
										final String content) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

		@Override
		public HashMap<String, Object> call() throws Exception {
			return HTTParser.feedback(ctx, content);}});
	}
    /**
     * Context-only request to HTTParser.getAppHome on the submitted task.
     */
    public static HashMap<String, Object> getAppHome(final Context ctx) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getAppHome(ctx);}});
	}
    
    /**
     * The public name getDeatilMore calls HTTParser.getDetailMore, passing pid, page and pagesize
     * in that order.
     */
    public static HashMap<String, Object> getDeatilMore(final Context ctx, final String pid, final String page, final String pagesize) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getDetailMore(ctx, pid, page, pagesize);}});
	}
    
    /**
     * Sends the pid to HTTParser.LoveBack. DeleteLoveBack below takes the same arguments and calls
     * HTTParser.DeleteLoveBack instead.
     */
    public static HashMap<String, Object> LoveBack(final Context ctx, final String pid) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.LoveBack(ctx, pid);}});
	}
    
	/**
	 * Same pid, page, pagesize layout as getDeatilMore, routed to HTTParser.getRelationInfo.
	 */
	public static HashMap<String, Object> getRelationInfo(final Context ctx, final String pid, final String page, final String pagesize) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getRelationInfo(ctx, pid, page, pagesize);}});
	}

	/**
	 * Takes the same ctx and pid arguments as LoveBack, but the task calls
	 * HTTParser.DeleteLoveBack.
	 */
	public static HashMap<String, Object> DeleteLoveBack(final Context ctx, final String pid) throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.DeleteLoveBack(ctx, pid);}});
	}
	/**
	 * Passes curPage and totalPage as Strings to HTTParser.getMasterList. No arithmetic or
	 * comparison is done on them here.
	 */
	public static HashMap<String, Object> getMasterList(final Context ctx,final String curPage, final String totalPage)
			throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.getMasterList(ctx, curPage, totalPage);}});
	}
	/**
	 * The order here is phone, password, nickname, while accountRegister above uses nickname,
	 * password, mobile. Copying a call from one to the other means reordering the arguments.
	 */
	public static HashMap<String, Object> registerNewAccount(final Context ctx, final String mPhoneString, final String mPwdString, final String mNickNameString)
			throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.registerNewAccount(ctx, mPhoneString, mPwdString, mNickNameString);}});
	}

	/**
	 * Forwards sid and userid, in that order, to HTTParser.checkRegister.
	 */
	public static HashMap<String, Object> checkRegister(final Context ctx,final String sid, final String userid)
			throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<HashMap<String,Object>>() {

			@Override
			public HashMap<String, Object> call() throws Exception {
				return HTTParser.checkRegister(ctx, sid, userid);}});
	}

	/**
	 * The Callable<Boolean> result is unboxed with booleanValue(), so this returns a primitive. If
	 * the task yielded a null Boolean, the unboxing would throw NullPointerException rather than
	 * return false.
	 */
	public static boolean setForgetSMS(final Context ctx, final String mobile)
			throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return HTTParser.setForgetSMS(ctx, mobile);}}).booleanValue();
	}

	/**
	 * Same Boolean-unboxing pattern, forwarding mobile and code to HTTParser.setForgetSMSCheck.
	 */
	public static boolean setForgetSMSCheck(final Context ctx, final String mobile, final String code)
			throws ClientProtocolException, IOException, JSONException{
		return ThreadManager.submitTask(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return HTTParser.setForgetSMSCheck(ctx, mobile, code);}}).booleanValue();
	}

    /**
     * Unboxes the Boolean from HTTParser.setResetPassword. pwd and repwd are both passed on, so
     * any check that they match is left to the parser.
     */
    public static boolean setResetPassword(final Context ctx, final String mobile, final String pwd, final String repwd)
            throws ClientProtocolException, IOException, JSONException{
        return ThreadManager.submitTask(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return HTTParser.setResetPassword(ctx, mobile, pwd, repwd);}}).booleanValue();
    }

    /**
     * Runs HTTParser.checkStartTimeInfo directly on the caller's thread, passing the int pStartNum
     * through as given.
     */
    public static HashMap<String, Object> getStartTime(final Context pContext, final int    pStartNum) throws ClientProtocolException, IOException, JSONException{
        return  HTTParser.checkStartTimeInfo(pContext, pStartNum);
    }

	/**
	 * No task is submitted: HTTParser.getNewAppList is called on the caller's thread with pageNo,
	 * pageSize and load in that order.
	 */
	public static HashMap<String, Object> getNewAppList(final Context ctx, final String pageNo, final String pageSize, final String load) throws ClientProtocolException, IOException, JSONException{
		return HTTParser.getNewAppList(ctx, pageNo, pageSize, load);
	}


	/**
	 * Same direct, task-free shape as getNewAppList, calling HTTParser.getDownLoadAppList.
	 */
	public static HashMap<String, Object> getDownloadAppList(final Context ctx, final String pageNo, final String pageSize, final String load) throws ClientProtocolException, IOException, JSONException{
		return HTTParser.getDownLoadAppList(ctx, pageNo, pageSize, load);
	}
    
}
