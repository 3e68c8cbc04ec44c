package com.briveno.mobile.appstore.network;

import android.content.Context;
import android.os.Bundle;
import com.briveno.mobile.appstore.encryption.Md5;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import java.io.IOException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Builds request parameter Bundles for the protocol calls.
 */
public class HTTParser {

	/**
	 * 列表参数
	 * 
	 * @param pageName
	 * @param channel
	 */
	public static Bundle getProtoTenParams(Context context, String pageName,
			String channel) throws ClientProtocolException, IOException,
			JSONException {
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

}
