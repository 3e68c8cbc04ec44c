/*
 * Declares the synchronous store request that returns a payment order's raw reply.
 */
package com.briveno.mobile.appstore.paytest;

public interface PayDao {

	/**
	 * 获取支付宝订单：同步请求商店，返回应答原文（JSON：error，data.ordernumber/appdesc/appname）。
	 * 
	 * @param queryParams
	 *            "&"开头的请求参数
	 */
	String getAliPayStatus(String queryParams);
}
