/*
 * Runs an in-app purchase screen: it loads a shop payment page in a WebView, lets that page drive
 * the screen through a JavaScript bridge, and can pass the order to the Alipay secure-pay service,
 * which it binds over AIDL. onCreate fills the shared StaticCache device fields, then builds the
 * page URL from the launching intent's extras. When the page asks for secure pay, a background
 * task binds the service and fetches order details, and the main thread then signs an order string
 * and hands it to the service. Pressing back asks the server whether the app is paid, then returns
 * the download path or a cancel result to the caller.
 */
package com.briveno.mobile.appstore.paytest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.encryption.*;
import com.briveno.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity implements ExtendedWebViewClient.WebClientListener {
	/**
	 * Signature algorithm doCheck uses to verify RSA signatures over response data.
	 */
	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	// S:支付宝客户端调用
	private final static String msecurePalId = "ALIPAY_PARTNER_ID"; // 支付宝中的PalId(安全支付服务商标识)
	/**
	 * The binder is static, so it outlives a single activity instance. initSecurePayTask binds
	 * only while it is null, and onDestroy and the pay flow clear it after unbinding.
	 */
	private static IAlixPay mAlixPay = null;
	private Context mContext;
	private WebView mWebView;
	private ProgressDialog mDialog;
	private PayDao mPayDao;
	private String mAppid;
	private String userid;
	private Button mClose;
	private Handler mHandler = new Handler();
	/**
	 * The page sets this visibility through showButton. It is applied to the close button when the
	 * next page finishes, then reset to GONE.
	 */
	private int mShowBtn = View.GONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These calls must run before setUpModels, because initialize builds the page URL from
		// these StaticCache fields.
		DeviceUtil.setUserAgent(this);
		StaticCache.BasicParams.imei = DeviceUtil.getIMEI(this);
		StaticCache.BasicParams.imsi = DeviceUtil.getIMSI(this);
		StaticCache.BasicParams.pn = DeviceUtil.getPN();
		StaticCache.BasicParams.screen = DeviceUtil.getScreenSize(this);
		StaticCache.BasicParams.ver = DeviceUtil.getVersionCode(this) + "";
		StaticCache.BasicParams.versioncode = DeviceUtil.getVersionName(this);

		setUpViews();
		setUpModels();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBound) {
			unbindService(mAlixPayConnection);
			isBound = false;
			mAlixPay = null;
		}
		destory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = true;
		// The first back press, not an auto-repeat, never closes the screen directly. It asks the
		// server whether the app is paid, and PaymentVerify then finishes the activity with the
		// matching result.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			new PaymentVerify().execute(mAppid);
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	private void webViewSettings(WebView webView) {
		webView.requestFocus();
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setUseWideViewPort(true);
	}

	protected void setUpViews() {
		mContext = (Context) this;
		// requestWindowFeature has to come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_payment);
		mWebView = (WebView) findViewById(R.id.pay_webview);
		mWebView.requestFocus();
		mClose = (Button) findViewById(R.id.close);
		webViewSettings(mWebView);
		mWebView.setWebViewClient(new ExtendedWebViewClient(this));
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// WebChromeClient reports progress from 0 to 100, while the window progress bar
				// spans 0 to 10000, so 45% becomes 4500.
				PaymentActivity.this.setProgress(progress * 100);
			}
		});
	}

	protected void setUpModels() {
		Intent intent = getIntent();
		if (intent != null)
			initialize(intent);
		else
			Toast.makeText(mContext, "参数错误", Toast.LENGTH_LONG).show();
	}

	protected void destory() {
		if (mWebView != null) {
			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.destroy();
		}
	}

	private void initialize(Intent intent) {
		String url = null, uri = null;
		// A non-empty pay_url extra is required; without it the screen shows an error toast and
		// closes.
		String payUrl = intent.getStringExtra("pay_url");
		if (!TextUtils.isEmpty(payUrl)) {
			mAppid = intent.getStringExtra("appId");
			uri = "9";
			mPrice = intent.getStringExtra("price");
			mName = intent.getStringExtra("name");
			userid = intent.getStringExtra("userid");
			// After payUrl comes a query from StaticCache starting with '&': the device and login
			// fields, proto=9 and the app id. The user id and the securityAliPay flag follow.
			url = "http://shop.example/" + payUrl
					+ StaticCache.getAppinfoParams(uri, mAppid) + "&userid="
					+ userid + "&securityAliPay=1";
			// Exposes JavaScriptInterface to the page under the name jsExtend. It is registered
			// before loadUrl so that the first page can already call it.
			mWebView.addJavascriptInterface(
					new JavaScriptInterface(), "jsExtend");
			mWebView.loadUrl(url);
			mClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mClose.setVisibility(View.GONE);
							// The close button hides itself and calls the page's own agree()
							// function.
							mWebView.loadUrl("javascript:agree()");
						}
					});
				}
			});
			// PaymentVerify shows this non-cancelable dialog while it checks the payment.
			mDialog = new ProgressDialog(this);
			mDialog.setCancelable(false);

		} else {
			Toast.makeText(mContext, "参数错误", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private int getVersionCode(Context context) {
		// Stays -1 when the package manager cannot find this package.
		int versionCode = -1;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Loads every link in this same WebView and returns true to mark the navigation as handled
	 * here.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The pending visibility is used once and then reset, so a page must call showButton(1)
		// again on each load to keep the button.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mClose.setVisibility(mShowBtn);
				mShowBtn = View.GONE;
			}
		});
	}

	final class JavaScriptInterface {

		/**
		 * Steps back through the page history, or closes the screen when there is none.
		 */
		public void goBack() {
			if (mWebView.canGoBack())
				mWebView.goBack();
			else {
				finish();
			}
		}

		public void exit() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		public void quit() {
			// Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
			// tell this exit apart.
			setResult(1);
			finish();
		}

		public int getVersionCode() {
			return PaymentActivity.this.getVersionCode(mContext);
		}

		public void showButton(int nShow) {
			// Only 1 shows the button; any other value hides it.
			if (nShow == 1)
				mShowBtn = View.VISIBLE;
			else
				mShowBtn = View.GONE;
		}

		public void showPaypal() {
		}

		public void showSecurePay() {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
					PaymentActivity.this.mContext);
			// The secure-pay task starts only when the helper reports the payment client present;
			// otherwise the call does nothing.
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (isMobile_spExist) {
				new initSecurePayTask().execute("");
			}
		}
	}

	/**
	 * Asks the server, off the main thread, whether the app in param[0] is paid; the map it gets
	 * back decides the activity result.
	 */
	class PaymentVerify extends AsyncTask<String, Void, HashMap<String, Object>> {

		@Override
		protected void onPreExecute() {
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.setMessage(getString(R.string.verify_payment));
				mDialog.show();
			}
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... param) {
			HashMap<String, Object> downloadPath = null;
			try {
				// With no argument the request is skipped and null is returned, which
				// onPostExecute treats as unpaid.
				if (param.length != 0)
					downloadPath = NetworkManager.getDownloadPath(
							PaymentActivity.this, param[0], "");
			} catch (ClientProtocolException e) {
				Log.e("AppDetailActivity.java", "doInBackground", e);
			} catch (IOException e) {
				Log.e("AppDetailActivity.java", "doInBackground", e);
			} catch (JSONException e) {
				Log.e("AppDetailActivity.java", "doInBackground", e);
			}
			return downloadPath;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> data) {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			boolean paid = false;
			// A missing map or a missing paid key counts as not paid.
			if (data != null && data.get("paid") != null)
				paid = (Boolean) data.get("paid");
			if (paid) {
				String url = ((String) data.get("download_path")).trim();
				if (!url.startsWith("http"))
					url = "http://shop.example//" + url;
				String downloadID = (String) data.get("download_id");
				Intent i = new Intent();
				i.putExtra("downloadPath", url);
				i.putExtra("downloadID", downloadID);
				// The caller receives the download URL and id in the result intent.
				setResult(RESULT_OK, i);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	// S：支付宝客户端
	private ProgressDialog securePay_ProgressDialog = null;

	private void initSecurePayProgressDialog() {
		securePay_ProgressDialog = ProgressDialog.show(PaymentActivity.this,
				"", "正在准备数据");
		securePay_ProgressDialog.setCancelable(false);
	}

	@SuppressWarnings("deprecation")
	class initSecurePayTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			// The dialog is created once and reused on later runs.
			if (securePay_ProgressDialog == null) {
				// 初始化dialog
				initSecurePayProgressDialog();
			}
			if (!securePay_ProgressDialog.isShowing()) {
				securePay_ProgressDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Binds only when no binder is held; a static binder kept from earlier skips
				// straight to the order request.
				if (mAlixPay == null) {
					// Android 5+ binds a service by an explicit intent only: name the package
					// that answers the action (detectMobile_sp has found it)
					Intent payIntent = new Intent(IAlixPay.class.getName());
					payIntent.setPackage(getPackageManager().resolveService(payIntent, 0).serviceInfo.packageName);
					isBound = bindService(payIntent,
							mAlixPayConnection, Context.BIND_AUTO_CREATE);
				}
				// Blocks this background thread until onServiceConnected, on the main thread,
				// stores the binder and calls notify. Checking under the lock keeps a connection
				// that arrived before the wait from being missed, and a failed bind (isBound
				// false) skips the wait.
				synchronized (lock) {
					if (mAlixPay == null && isBound) {
						lock.wait();
					}
				}
				// An empty string means no service could be reached; onPostExecute shows a toast
				// for it.
				if (mAlixPay == null) {
					return "";
				}

				if (mPayDao == null) {
					mPayDao = new PayDaoImpl(mContext);
				}
				// Requests order data with proto 35, the app id and the URL-encoded user id; the
				// JSON reply is read in onPostExecute.
				return mPayDao
						.getAliPayStatus(
								StaticCache.getAppinfoParams("35", mAppid)
										+ "&userid="
										+ URLEncoder.encode(userid));
			} catch (IllegalStateException ex) {
				if (null != ex) {
					Log.e("PaymentActivity.java", "doInBackground", ex);
				}
			} catch (InterruptedException e) {
				if (null != e) {
					Log.e("PaymentActivity.java", "doInBackground", e);
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String tempRetStr) {
			if (TextUtils.isEmpty(tempRetStr)) {
				Toast.makeText(mContext, "支付准备失败，请稍后重试", Toast.LENGTH_LONG).show();
			}
			try {
				// An empty or malformed reply throws here and is caught below, which skips the
				// payment call.
				JSONObject jo = new JSONObject(tempRetStr);
				// error 0 marks success; a missing key reads as -1.
				int isSuc = jo.optInt("error", -1);
				if (isSuc == 0) {
					JSONObject tempJo = jo.optJSONObject("data");
					if (null != tempJo) {
						// getOrderInfo reads these fields, so they must be set before getOrderStr;
						// the name from the server replaces the one from the intent.
						ordernumber = tempJo.getString("ordernumber");
						softdescription = tempJo.getString("appdesc");
						mName = tempJo.getString("appname");

						String param = getOrderStr();// 本地订单预处理
						// The callback stays registered while Pay runs, so the service can launch
						// its screens through mCallBack.startActivity. After Pay returns, the
						// callback is removed and the service unbound.
						mAlixPay.registerCallback(mCallBack);

						// 调用安全支付客户端
						if (null != param && null != mAlixPay) {
							strRet = mAlixPay.Pay(param);
						} else {
							return;
						}
						mAlixPay.unregisterCallback(mCallBack);

						try {
							if (null != mAlixPayConnection && isBound) {
								unbindService(mAlixPayConnection);
								isBound = false;
								mAlixPay = null;
							}
						} catch (Exception e) {
							if (null != e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (JSONException e) {
				if (null != e) {
					e.printStackTrace();
				}
			} catch (RemoteException e) {
				if (null != e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				if (null != e) {
					e.printStackTrace();
				}
			}
			// 隐藏进度框
			if (securePay_ProgressDialog != null
					&& securePay_ProgressDialog.isShowing()) {
				// Dismiss is skipped when the activity is already finishing.
				if (!isFinishing()) {
					securePay_ProgressDialog.dismiss();
				}
			}

			if (null != strRet) {
				try {
					String resultStatus = "resultStatus=";
					// The status is the text between "resultStatus=" and ";memo=". For
					// "resultStatus=9000;memo=ok" the start is 0+13=13 and the end 17, giving
					// "9000".
					int imemoStart = strRet.indexOf("resultStatus=");
					imemoStart += resultStatus.length();
					int imemoEnd = strRet.indexOf(";memo=");
					resultStatus = strRet.substring(imemoStart, imemoEnd);

					ResultChecker resultChecker = new ResultChecker(strRet);
					resultChecker.checkSign();
					// 返回码
					if (resultStatus.equals("9000")) {
						BaseHelper.showDialog(PaymentActivity.this,
								"提示",
								"支付成功。交易状态码："
										+ resultStatus, R.drawable.icon);
						// 支付成功取消付款确认页面
						PaymentActivity.this.finish();
					} else {
						setResult(RESULT_CANCELED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BaseHelper.showDialog(PaymentActivity.this,
							"提示",
							PaymentActivity.this.strRet, R.drawable.icon);
				}
			}
			super.onPostExecute(tempRetStr);
		}

	};

	private String strRet;
	/**
	 * Monitor shared by the background wait in initSecurePayTask and the notify in
	 * onServiceConnected.
	 */
	private Integer lock = 0;
	private String ordernumber = "";// 订单号
	private String softdescription = "";// 软件描述
	private String mPrice = "";// 应用价格
	private String mName = "";// 应用名称

	// 生成订单信息及签名
	public String getOrderStr() {
		// The result has the form orderInfo&sign="<URL-encoded signature>"&sign_type="RSA"; only
		// orderInfo is signed.
		String orderInfo = getOrderInfo();
		String signType = getSignType();
		String strsign = sign(signType, orderInfo);
		if (strsign != null) {
			strsign = URLEncoder.encode(strsign);
		}
		String info = orderInfo + "&sign=\"" + strsign + "\"&"
				+ getSignType();

		return info;
	}

	/**
	 * 
	 * @function 生成订单信息
	 */
	public String getOrderInfo() {
		// Builds key="value" pairs joined by '&'. Partner and seller share one id, and the notify
		// URL is fixed.
		String strOrderInfo = "partner=" + "\"ALIPAY_PARTNER_ID\""; // 合作商户ID
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"ALIPAY_PARTNER_ID\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + ordernumber + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + mName + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + softdescription + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + mPrice + "\"";// price
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\""
				+ "http://shop.example/?r=payment/alipaynotify" + "\"";

		return strOrderInfo;
	}

	/**
	 * 
	 * @function 获取签名类型参数
	 */
	public String getSignType() {
		String getSignType = "sign_type=" + "\"RSA\"";
		return getSignType;
	}

	/**
	 * 
	 * @function 对订单信息进行Sign签名
	 * @param signType
	 *            签名类型
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String signType, String content) {
		String sign = null;

		// The signer is chosen by a substring of signType. getSignType always yields text
		// containing RSA, so getOrderStr takes the RSA branch.
		if (signType.indexOf("RSA") >= 0) {
			sign = Rsa.sign(content, AlipayConf.privateKey_Rsa);
		} else if (signType.indexOf("DSA") >= 0) {
			sign = Dsa.sign(content, AlipayConf.privateKey_Dsa);
		} else if (signType.indexOf("MD5") >= 0) {
			sign = Md5.sign(content, AlipayConf.privateKey_Rsa);
		}

		return sign;
	}

	/**
	 * 
	 * @function 验签，通过验签就证明返回的数据是支付宝的
	 * @param strOriginalData
	 *            ,待验签数据
	 * @param strSignData
	 *            ,待验签名
	 */
	public static boolean doCheck(String strOriginalData, String strSignData,
			String strPublicKeyKey) {
		boolean bChecked;
		try {
			KeyFactory keyFactory = null;
			// Build.VERSION.SDK holds the API level as a string. Below 16 the default RSA provider
			// is used; from 16 on the BC provider is named.
			if (Integer.parseInt(Build.VERSION.SDK) < 16) {
				keyFactory = KeyFactory.getInstance("RSA");
			} else {
				keyFactory = KeyFactory.getInstance("RSA", "BC");
			}

			// The key is Base64 X.509 text, the signature is also Base64, and both are checked
			// over the UTF-8 bytes of the data.
			byte[] encodedKey = Base64.decode(strPublicKeyKey);
			PublicKey pubKey = keyFactory
					.generatePublic(new X509EncodedKeySpec(encodedKey));

			java.security.Signature signature = java.security.Signature
					.getInstance(SIGN_ALGORITHMS);

			signature.initVerify(pubKey);
			signature.update(strOriginalData.getBytes("utf-8"));

			bChecked = signature.verify(Base64.decode(strSignData));
		} catch (Exception e) {
			bChecked = false;
			e.printStackTrace();
		}

		return bChecked;
	}

	/**
	 * True from a successful bindService until an unbind. onDestroy and the pay flow both check
	 * and reset it, so only one of them unbinds.
	 */
	private boolean isBound = false;

	// 当服务与Activity之间建立连接后，不论是第一次绑定还是重新绑定。这个方法都会被调用。
	private ServiceConnection mAlixPayConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			synchronized (lock) {
				// The binder is stored and notified under lock, so the waiting background task
				// wakes with it already set.
				mAlixPay = IAlixPay.Stub.asInterface(service);
				lock.notify();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// A lost connection clears the binder, but isBound stays true, so onDestroy still
			// unbinds.
			mAlixPay = null;
		}
	};

	/**
	 * Callback handed to the payment service, so it can ask this activity to start its screens.
	 */
	private IRemoteServiceCallback mCallBack = new IRemoteServiceCallback.Stub() {

		public void startActivity(String packageName, String className,
				int iCallingPid, Bundle bundle) throws RemoteException {

			// Starts the component the service names with ACTION_MAIN. The caller pid is added as
			// CallingPid to the bundle passed in, or to a new empty one when it is null.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			if (bundle == null) {
				bundle = new Bundle();
			}

			try {
				bundle.putInt("CallingPid", iCallingPid);
				intent.putExtras(bundle);
			} catch (Exception e) {
				if (null != e) {
					e.printStackTrace();
				}
			}

			intent.setClassName(packageName, className);
			PaymentActivity.this.startActivity(intent);
		}

		// 纯代码支付结束回调方法
		public void payEnd(boolean isPayOk, String resultStatus) throws RemoteException {

		}

		public boolean isHideLoadingScreen() throws RemoteException {
			return false;
		}
	};
}
