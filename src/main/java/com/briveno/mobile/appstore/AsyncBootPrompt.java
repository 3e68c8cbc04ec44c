/*
 * Checks in the background whether the server has a newer version of this app, and when it does,
 * stores the remote details in GeneralUtil's static fields and broadcasts an update-check intent.
 * doInBackground returns the server's result map, or null when any of the three caught exceptions
 * occurs. onPostExecute treats a null, empty or unsuccessful result as a failure and starts one
 * fresh task flagged as a retry, so a failed check runs at most twice.
 */
package com.briveno.mobile.appstore;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AsyncBootPrompt extends AsyncTask<Void, Void, HashMap<String, Object>> {

	private Context mContext = null;
	private AsyncBootPrompt mAsyncBootPrompt = null;
	/**
	 * Set only on the task created as the retry, which then stops after its own failure; a new
	 * instance is needed because an AsyncTask can execute only once.
	 */
	private boolean mIsRetry = false;
	private boolean mIsShowUpdateDialog;
	
	public AsyncBootPrompt(Context pContext, boolean pIsShowUpdateDialog) {
		super();
		mContext = pContext;
		mIsShowUpdateDialog = pIsShowUpdateDialog;
	}

	@Override
	protected HashMap<String, Object> doInBackground(Void... arg0) {
		HashMap<String, Object> vDataMap = null;
		try {
			vDataMap = NetworkManager.getSelfVerUpgrade(mContext);
			return vDataMap;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(HashMap<String, Object> pResult) {
		if(pResult != null && pResult.size() != 0 && (Boolean)pResult.get("reqsuccess")) {
			App vApp = (App) pResult.get("client_app");
			// With no client_app entry the remote version is 0, so the comparison below does not
			// read a null app for non-negative local codes.
			int vVerRemote = vApp != null ? vApp.getVersion() : 0;
			GeneralUtil.explain = (String) pResult.get("explain");
			String vVersion = "";
			if(vApp != null) {
				vVersion = vApp.getAppVersion();	
				// A literal "null" string from the server is stored as an empty version, the same
				// as a missing one.
				if(vVersion == null || vVersion.equals("null")) {
					vVersion = "";
				} 
			}
			GeneralUtil.clientAppversion = vVersion;// 取得最新版本号
			
			int vVerLocal = GeneralUtil.getVersionCode(mContext);// 取得本地版本号
			// For example, a local code of 5 and a remote code of 7 send the broadcast, while
			// equal codes send nothing.
			if(vVerLocal < vVerRemote) {
				GeneralUtil.clientFileName = vApp.getFileName();
				Intent vUpdate = new Intent("com.briveno.mobile.appstore.check.update");
				// The flag given to the constructor is passed on so the receiver decides whether
				// to show the update dialog.
				vUpdate.putExtra("isShowUpdateDialog", mIsShowUpdateDialog);
				mContext.sendBroadcast(vUpdate);
			}
		} else if(!mIsRetry) {
			// Retry the upgrade check once
			mAsyncBootPrompt = new AsyncBootPrompt(mContext, mIsShowUpdateDialog);
			mAsyncBootPrompt.mIsRetry = true;
			mAsyncBootPrompt.execute();
		}
	}

}
