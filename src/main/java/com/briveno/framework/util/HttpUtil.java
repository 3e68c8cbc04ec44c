package com.briveno.framework.util;

import android.net.Uri;

import com.briveno.framework.net.http.RequestParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * <p>
 * <b>包名：</b>com.briveno.framework.util
 * </p>
 * <p>
 * <b>类名：</b>HttpUtil
 * </p>
 * <p>
 * <b>描述</b>
 * <ul>
 * <li>Http相关辅助类</li>
 * </ul>
 * </p>
 * 
 */

public class HttpUtil {
	/**
	 * 重写URL的host
	 * @param url 原始地址
	 * @param host 设置host
	 * @return 返回URL字符串
	 */
	public static String replaceHostWith(String url, String host) {
		try {
			// A malformed URL is reported as an unchecked exception that carries both inputs.
			String oldHost = new URL(url).getHost();
			url = url.replaceFirst(oldHost, host);
		} catch (MalformedURLException e) {
			throw new RuntimeException("替换host失败 原始地址:" + url + ", 设置host:" + host);
		}
		return url;
	}

	/**
	 * 把参数字符串列表转换为HTTP Get查询字符串
	 * 
	 * @param _params
	 *            添加转换的参数列表
	 * @return 返回HTTP Get的查询参数列表
	 */
	public static String paramToString(List<RequestParam> _params) {
		// Each pair is added with a leading "&"; the value is URL-encoded (UTF-8).
		StringBuilder result = new StringBuilder();
		for (RequestParam p : _params) {
			result.append("&" + p.getName() + "=" + Uri.encode(p.getValue()));
		}
		// Drops the first "&", e.g. [(a,1),(b,2)] gives "a=1&b=2". The list must not be empty;
		// appendParams only calls this with at least one parameter.
		return result.toString().substring(1);
	}

	/**
	 * 为URL追加参数
	 * 
	 * @param _url 需要追加参数的URL
	 * @param requestParams 需要追加的参数列表
	 * @return 返回追加后的URL
	 */
	public static String appendParams(String _url,
			List<RequestParam> requestParams) {
		// A null or empty list returns the URL unchanged.
		if (requestParams != null && requestParams.size() > 0) {
			// 先把参数列表转换为字符串
			String pStr = paramToString(requestParams);

			// 找到原url中?的位置
			int idxPF = _url.indexOf('?');

			if (idxPF == -1) {// 没有?，追加一个?号，再加上请求字符串
				_url += "?" + pStr;
			} else {
				// 如果?号在末尾
				if (idxPF == _url.length() - 1) {
					_url += pStr;
				} else {
					// 看看&的位置，如果在末尾，直接追加
					if (_url.endsWith("&")) {
						_url += pStr;
					} else {
						_url += "&" + pStr;
					}
				}
			}
		}
		return _url;
	}
}
