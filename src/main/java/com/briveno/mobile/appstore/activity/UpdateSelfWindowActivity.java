/*
 * Shows the store's self-update prompt and, on confirm, hands the downloaded client package to
 * FileManager.install. onCreate reads the package name from the launching intent and fills the
 * title and description from the static GeneralUtil fields, showing null as empty text. onClick
 * turns that name into an existing file through getClientFilePath before installing. If the file
 * is missing, the window stays open and shows a toast; once an install has been attempted, whether
 * it returns or throws, the window closes.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;

/**
 * 商店自身升级提示窗口：显示新版本号和更新说明（GeneralUtil.clientAppversion、
 * GeneralUtil.explain），【确定】安装已下载的客户端文件（extra "client_file_name"），【取消】关闭。
 */
public class UpdateSelfWindowActivity extends Activity implements View.OnClickListener {
	private static final String TAG = UpdateSelfWindowActivity.class.getSimpleName();
	/** 客户端安装包的文件名（或完整路径） */
	private String mClientFileName;
	private TextView mTitleDetailed;
	private TextView mVersionDesc;
	private Button mOkBtn;
	private Button mCancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_self_window);
		// Read once here. A null or empty extra makes getClientFilePath return null, so every tap
		// on OK ends in the missing-file toast.
		mClientFileName = getIntent().getStringExtra("client_file_name");
		Log.d(TAG, "onCreate client_file_name->" + mClientFileName);

		mTitleDetailed = (TextView) findViewById(R.id.updata_self_window_title_detailed);
		String vVersion = GeneralUtil.clientAppversion == null ? "" : GeneralUtil.clientAppversion;
		mTitleDetailed.setText(getString(R.string.find_update) + " " + vVersion);
		mVersionDesc = (TextView) findViewById(R.id.id_version_desc);
		mVersionDesc.setText(GeneralUtil.explain == null ? "" : GeneralUtil.explain);

		mOkBtn = (Button) findViewById(R.id.update_self_window_okbtn);
		mOkBtn.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.update_self_window_cancelbtn);
		mCancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_self_window_okbtn:
			// The path is resolved again on each tap, so a package that finishes downloading while
			// the window is open is found on the next tap.
			String vPath = getClientFilePath(mClientFileName);
			Log.d(TAG, "install->" + vPath);
			if (vPath == null) {
				// 安装包还没有下载完成或已被删除，窗口保留
				Toast.makeText(this, R.string.update_file_not_exist, Toast.LENGTH_SHORT).show();
				return;
			}
			// An exception from the installer is only printed; finish() below still runs.
			try {
				FileManager.install(vPath, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		case R.id.update_self_window_cancelbtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * A full path is taken as it is. A bare file name is looked for in the upgrade folder beside
	 * the download folder (where UpgradeService saves the client), then in the download folder.
	 * Returns null when no such file exists.
	 */
	private String getClientFilePath(String pFileName) {
		if (pFileName == null || pFileName.length() == 0) {
			return null;
		}
		File vFile = new File(pFileName);
		if (vFile.isAbsolute()) {
			return vFile.isFile() ? vFile.getAbsolutePath() : null;
		}
		// Both candidate folders are built from the download manager's save folder, so without it
		// no lookup is possible.
		String vSaveFolder = DownloadManager.getIntance().getSaveFolder();
		if (vSaveFolder == null) {
			return null;
		}
		// The upgrade folder is a sibling of the save folder: a save folder of
		// /sdcard/store/download gives /sdcard/store/upgrade.
		File vUpgradeFolder = new File(new File(vSaveFolder).getParent(), "upgrade");
		vFile = new File(vUpgradeFolder, pFileName);
		if (vFile.isFile()) {
			return vFile.getAbsolutePath();
		}
		vFile = new File(vSaveFolder, pFileName);
		if (vFile.isFile()) {
			return vFile.getAbsolutePath();
		}
		return null;
	}
}
