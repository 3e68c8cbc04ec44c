package com.briveno.mobile.appstore.paytest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.app.IAlixPay;
import com.briveno.mobile.appstore.R;

import java.util.List;

/**
 * 检测安全支付服务是否已安装。
 */
public class MobileSecurePayHelper {

	public static final String TAG = MobileSecurePayHelper.class.getSimpleName();

	private Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	/**
	 * The service counts as installed when some package answers the intent that PaymentActivity
	 * binds (the IAlixPay action). If none does, the user is told so and false is returned.
	 */
	public boolean detectMobile_sp() {
		List<ResolveInfo> vServices = mContext.getPackageManager().queryIntentServices(
				new Intent(IAlixPay.class.getName()), 0);
		boolean vInstalled = vServices != null && !vServices.isEmpty();
		Log.d(TAG, "detectMobile_sp: " + vInstalled);
		if (!vInstalled) {
			String vMsg = "未安装支付宝安全支付服务，无法使用安全支付。";
			if (mContext instanceof Activity)
				BaseHelper.showDialog((Activity) mContext, "提示", vMsg, R.drawable.icon);
			else
				Toast.makeText(mContext, vMsg, Toast.LENGTH_LONG).show();
		}
		return vInstalled;
	}
}
