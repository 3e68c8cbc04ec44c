/*
 * A settings screen backed by stored preferences. initial() finds the checkboxes and task-count
 * spinner in the host activity, fills them from PreferencesWrapper, and wires the clear-cache
 * dialog and the back button. onDestroy writes every control's state back and then calls loadData,
 * which copies the stored values into public static fields that other code reads. The task count
 * is stored as a spinner position, and loadData maps that position through the same string array
 * to a numeric count.
 */
package com.briveno.mobile.appstore.section;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import android.widget.ArrayAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

public class SettingSection implements ISection {
	/** the activity of this page */
	private FragmentActivity mContext = null;
	/** back button */
	private View mBack = null;
	private static final String KEY_AUTO_INSTALL = "auto_check_install";
	private static final String KEY_DISPLAY_ICON = "display_icon";
	private static final String KEY_AUTO_CHECK_SOFT_UPDATE = "app_auto_check_update";
	private static final String KEY_AUTO_CHECK_APPSTORE_UPDATE = "appstore_auto_check_update";
	private static final String KEY_WLAN_DOWNLOAD = "wlan_download";
	private static final String KEY_INSTALLED_AUTO_DELET_APK = "auto_delet_apk";
	private static final String KEY_QUIESCE_DOWNLOAD = "quiesce_download";
	private static final String KEY_DOWNLOAD_TASKS = "download_tasks";
	/**
	 * Static copies read by other code; they hold these initial values only until loadData
	 * replaces them from preferences.
	 */
	public static boolean IS_AUTO_INSTALL = true;
	public static boolean IS_DISPLAY_ICON = true;
	public static boolean IS_AUTO_CHECK_APPSTORE_UPDATE = true;
	public static boolean IS_AUTO_CHECK_APP_UPDATE = true;
	public static boolean IS_WLAN_DOWNLOAD = true;
	public static boolean IS_OUTO_DELET_APK = true;
	public static boolean IS_QUIESCE_DOWNLOAD = true;
	/**
	 * Holds the parsed task count, not the spinner position, and is written only under syncObj in
	 * loadData.
	 */
	public static int DOWNLOAD_TASKS = 8;
	/**
	 * Lock that guards the write of DOWNLOAD_TASKS in loadData.
	 */
	public static Object syncObj = new Object();
	private PreferencesWrapper mPw;

	private Button mClearCacheBtn;
	private CheckBox mQuiesceDownload;
	private CheckBox mAutoInstallCb;
	private CheckBox mDisplayIconCb;
	private CheckBox mWlanDownloadCb;
	private CheckBox mDeletApkCb;
	private CheckBox mAutoAppUpdateCb;
	private CheckBox mAutoAppstoreUpdate;
	private Spinner mDownloadTasksSn;

	public SettingSection(FragmentActivity pActivity) {
		mContext = pActivity;
		mPw = new PreferencesWrapper(mContext);
	}

	@Override
	public void initial(Handler pHandler) {
		TextView vTvTitle = (TextView) mContext.findViewById(R.id.id_top_bar_title);
		vTvTitle.setText("设置");

		mQuiesceDownload = (CheckBox) mContext.findViewById(R.id.id_quiesce_download);
		mAutoAppstoreUpdate = (CheckBox) mContext.findViewById(R.id.id_auto_check_appstore_update);
		mAutoAppUpdateCb = (CheckBox) mContext.findViewById(R.id.id_soft_update);
		mDisplayIconCb = (CheckBox) mContext.findViewById(R.id.id_display_icon);
		mWlanDownloadCb = (CheckBox) mContext.findViewById(R.id.id_wlan_download);
		mAutoInstallCb = (CheckBox) mContext.findViewById(R.id.id_auto_install);
		mDeletApkCb = (CheckBox) mContext.findViewById(R.id.id_installed_auto_delet);
		mClearCacheBtn = (Button) mContext.findViewById(R.id.id_clear_cache);
		mDownloadTasksSn = (Spinner) mContext.findViewById(R.id.id_download_tasks);
		// The spinner rows come from setting_task_count, the same array loadData indexes. A stored
		// position therefore means the same count in both places only while this array keeps its
		// order.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item);
		String[] level = mContext.getResources().getStringArray(R.array.setting_task_count);
		for (int i = 0; i < level.length; i++) {
			adapter.add(level[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDownloadTasksSn.setAdapter(adapter);

		// These defaults match the ones in loadData, so the controls and the static flags agree
		// when nothing has been stored yet. The WLAN key is the only one that defaults to false.
		mQuiesceDownload.setChecked(mPw.getBooleanValue(KEY_QUIESCE_DOWNLOAD, true));
		mAutoAppUpdateCb.setChecked(mPw.getBooleanValue(KEY_AUTO_CHECK_SOFT_UPDATE, true));
		mAutoAppstoreUpdate.setChecked(mPw.getBooleanValue(KEY_AUTO_CHECK_APPSTORE_UPDATE, true));
		mDisplayIconCb.setChecked(mPw.getBooleanValue(KEY_DISPLAY_ICON, true));
		mWlanDownloadCb.setChecked(mPw.getBooleanValue(KEY_WLAN_DOWNLOAD, false));
		mAutoInstallCb.setChecked(mPw.getBooleanValue(KEY_AUTO_INSTALL, true));
		mDeletApkCb.setChecked(mPw.getBooleanValue(KEY_INSTALLED_AUTO_DELET_APK, true));
		// The stored value is a spinner position, and the default 2 selects the third array entry.
		mDownloadTasksSn.setSelection(mPw.getIntValue(KEY_DOWNLOAD_TASKS, 2), true);
		mClearCacheBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is deleted until the user confirms. The cancel button has a null
				// listener, so it only closes the dialog.
				new CustomDialog.Builder(mContext).setMessage(R.string.alert_dialog_clean_cache_message).setTitle(R.string.network_error_dialog_title)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clears the download manager and cancels all notifications before
								// the cache folders are wiped. The external briveno_app folder,
								// the app cache directory and the app files directory are then
								// emptied.
								DownloadManager.getIntance().clear();
								NotificationManagerUtil.getInstance().cancelAll();
								String VsdcardPath = Environment.getExternalStorageDirectory().getPath();
								GeneralUtil.clearCache(VsdcardPath + "/briveno_app");
								GeneralUtil.clearCache(VsdcardPath + "/briveno_app");
								GeneralUtil.clearCache(mContext.getCacheDir().getPath());
								GeneralUtil.clearCache(mContext.getFilesDir().getPath());
								Toast.makeText(mContext, R.string.alert_complete_info, Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.btn_cancel, null).create().show();
			}
		});

		// Back pops the current fragment through the shared TabChildManager instead of finishing
		// the activity.
		mBack = mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrivenoMainActivity.TabChildManager.getInstance().backFragment();
			}
		});
	}

	@Override
	public void start() {

	}

	@Override
	public boolean doMessage(Message pMsg) {
		return false;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {
		// Depends on initial() having run, because the control fields are still null before that.
		// Each key is committed on its own.
		mPw.setBooleanValueAndCommit(KEY_AUTO_CHECK_SOFT_UPDATE, mAutoAppUpdateCb.isChecked());
		mPw.setBooleanValueAndCommit(KEY_AUTO_CHECK_APPSTORE_UPDATE, mAutoAppstoreUpdate.isChecked());
		mPw.setBooleanValueAndCommit(KEY_DISPLAY_ICON, mDisplayIconCb.isChecked());
		mPw.setBooleanValueAndCommit(KEY_WLAN_DOWNLOAD, mWlanDownloadCb.isChecked());
		mPw.setBooleanValueAndCommit(KEY_AUTO_INSTALL, mAutoInstallCb.isChecked());
		mPw.setBooleanValueAndCommit(KEY_INSTALLED_AUTO_DELET_APK, mDeletApkCb.isChecked());
		mPw.setBooleanValueAndCommit(KEY_QUIESCE_DOWNLOAD, mQuiesceDownload.isChecked());
		mPw.setIntValueAndCommit(KEY_DOWNLOAD_TASKS, mDownloadTasksSn.getSelectedItemPosition());
		// Reloads the static flags at once, so other code sees the new choices as soon as this
		// screen is destroyed.
		loadData(mContext);
	}

	/**
	 * Static so it can run with any Context, for example before this screen exists. It reads the
	 * same keys and defaults as initial().
	 */
	public static void loadData(Context pContext) {
		PreferencesWrapper vPw = new PreferencesWrapper(pContext);
		String[] vTaskNum = pContext.getResources().getStringArray(R.array.setting_task_count);
		IS_AUTO_INSTALL = vPw.getBooleanValue(KEY_AUTO_INSTALL, true);
		IS_DISPLAY_ICON = vPw.getBooleanValue(KEY_DISPLAY_ICON, true);
		IS_AUTO_CHECK_APP_UPDATE = vPw.getBooleanValue(KEY_AUTO_CHECK_SOFT_UPDATE, true);
		IS_AUTO_CHECK_APPSTORE_UPDATE = vPw.getBooleanValue(KEY_AUTO_CHECK_APPSTORE_UPDATE, true);
		IS_WLAN_DOWNLOAD = vPw.getBooleanValue(KEY_WLAN_DOWNLOAD, false);
		IS_OUTO_DELET_APK = vPw.getBooleanValue(KEY_INSTALLED_AUTO_DELET_APK, true);
		IS_QUIESCE_DOWNLOAD = vPw.getBooleanValue(KEY_QUIESCE_DOWNLOAD, true);
		synchronized (syncObj) {
			// Converts the stored position to a count. For example, a stored 0 gives
			// Integer.parseInt of the first array entry. A position past the end of the array
			// would throw here, and so would an entry that is not an integer.
			DOWNLOAD_TASKS = Integer.parseInt(vTaskNum[vPw.getIntValue(KEY_DOWNLOAD_TASKS, 2)]);
		}
	}

}
