/*
 * Helper owned by the main activity that runs the splash animation, routes incoming intents and
 * optionally checks for app updates. The constructor registers the splash receiver and onDestroy
 * must unregister it. onCreate must run before focus or exit calls, because it looks up the splash
 * views. The splash animation starts on the first window focus and stops on a stop-splash
 * broadcast or on any new intent. onNewIntent sends "pull" intents through AppStoreJS.goView,
 * which parses JSON params with Gson and posts fragment or activity starts to a Handler. check()
 * can run getRequestData on a worker thread, which sends the installed user apps to the server and
 * shows a notification with the number of upgrades.
 */
package com.briveno.mobile.appstore.single;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity.TabChildManager;
import com.briveno.mobile.appstore.activity.BrivenoSearchActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.fragment.HomeCategoryFragment;
import com.briveno.mobile.appstore.fragment.ManagerFragment;
import com.briveno.mobile.appstore.fragment.RankingFragment;
import com.briveno.mobile.appstore.fragment.SoftListFragment;
import com.briveno.mobile.appstore.fragment.SpecialFragment;
import com.briveno.mobile.appstore.fragment.SpecialSubCategoryListFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BrivenoMainActivityConfig {

    /**
     * Extra key whose value picks the destination in onNewIntent: "pull", update, or
     * download_manage.
     */
    public static final String KEY_JUMP_FRAGMENT = "jump_fragment";
    public static final String KEY_JUMP_UPDATE = "update";
    public static final String KEY_JUMP_MANAGE = "manage";
    public static final String KEY_JUMP_DOWNLOAD_MANAGE = "download_manage";

    public static final String ACTION_STOP_SPLASH_ANIM = "com.briveno.mobile.appstore.stop_splash_animation";

    /**
     * The owning activity, used for view lookups, receiver registration and starting activities.
     */
    private final Activity mContext;

    /**
     * True from construction until the first focus gain, so the splash animation is started at
     * most once.
     */
    private boolean mFirstVisible = false;

    public View mSplash;
    private AnimationDrawable mSplashAnimation;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this config.
     */
    private Handler mHandler = new Handler();

    /**
     * The receiver is registered at once; onDestroy is the matching unregister.
     */
    public BrivenoMainActivityConfig(Activity pContext) {
        mContext = pContext;
        mFirstVisible = true;
        IntentFilter vFilter = new IntentFilter();
        vFilter.addAction(ACTION_STOP_SPLASH_ANIM);
        mContext.registerReceiver(mSplashReceiver, vFilter);
    }

    public void onCreate() {
        // Stores the default locale's country code, for example "US" for an en_US device.
        ConstantValues.LANGUAGE = Locale.getDefault().getCountry();
        GeneralUtil.getUserAgent(mContext);
        mSplash = mContext.findViewById(R.id.main_loading_layout);
        // The ImageView's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        mSplashAnimation = (AnimationDrawable) ((ImageView) mContext.findViewById(R.id.image_loading)).getBackground();
    }

    /**
     * The app-update query uses the network, so it runs on a new thread; the store's self-check
     * goes through GeneralUtil.
     */
    public void check() {
        if (SettingSection.IS_AUTO_CHECK_APPSTORE_UPDATE) {
            GeneralUtil.startCheckingUpdateService(mContext, true, null, false);
        }
        if (SettingSection.IS_AUTO_CHECK_APP_UPDATE) {
            new Thread() {
                public void run() {
                    getRequestData();
                };
            }.start();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // The animation is started on window focus rather than in onCreate, because an
        // AnimationDrawable started before its window is attached may not animate.
        if (hasFocus && mFirstVisible) {
            mSplashAnimation.start();
            mFirstVisible = false;
        }
    }

    public void exitSplash() {
        // Guards against the stop broadcast or a new intent arriving before onCreate has looked up
        // the views; mSplash is set in the same step.
        if (mSplashAnimation != null) {
            mSplashAnimation.stop();
            mSplash.setVisibility(View.GONE);
        }
    }

    /**
     * The splash is dismissed first. A "pull" that goView accepts ends here, while an unknown pull
     * type falls through to the search check. For example, jump_fragment="pull" with type="rank"
     * returns true and stops.
     */
    public void onNewIntent(Intent pIntent) {
        if (pIntent != null) {
            exitSplash();
            String vJumpFragmentValue = pIntent.getStringExtra(KEY_JUMP_FRAGMENT);
            if ("pull".equals(vJumpFragmentValue)) {
                if (doPull(pIntent))
                    return;
            } else if (KEY_JUMP_UPDATE.equals(vJumpFragmentValue) && TabChildManager.getInstance() != null) {
                Bundle vBundle = new Bundle();
                vBundle.putInt("CurrIndx", 0);
                TabChildManager.getInstance().startFragment(ManagerFragment.class, vBundle);
                return;
            } else if (KEY_JUMP_DOWNLOAD_MANAGE.equals(vJumpFragmentValue) && TabChildManager.getInstance() != null) {
                Bundle vBundle = new Bundle();
                vBundle.putInt("CurrIndx", 0);
                TabChildManager.getInstance().startFragment(ManagerFragment.class, vBundle);
                return;
            }
            if (Intent.ACTION_SEARCH.equals(pIntent.getAction())) {
                Intent vIntent = new Intent(mContext, BrivenoSearchActivity.class);
                // Forwards the SearchManager query to the search activity under the extra
                // "key_word".
                vIntent.putExtra("key_word", pIntent.getStringExtra(SearchManager.QUERY));
                mContext.startActivity(vIntent);
            }
        }
    }

    /**
     * Maps a view type and its JSON params to a fragment or activity start, always posting the UI
     * work through mHandler.
     */
    public class AppStoreJS {
        private final String TAG = AppStoreJS.class.getSimpleName();
        /**
         * Captured once at construction, so it stays null if no TabChildManager existed then;
         * albumDetail instead looks the manager up again when its runnable runs.
         */
        private final TabChildManager mTabChildManager = TabChildManager.getInstance();
        /**
         * Replaced on each goView call; the app_list runnable reads this field when it runs, not
         * when it is posted.
         */
        ParamsObject paramsObject = null;

        public AppStoreJS() {

        }

        /**
         * params is parsed by Gson into ParamsObject by field name, for example
         * {"appid":"12","packageName":"p.one"} for app_detail. The result is true only for the
         * five known types, which tells doPull the intent was handled.
         */
        public boolean goView(String type, final String title, String params) {
            Log.d(TAG, String.format("type:%s, title:%s, params:%s", type, title, params));
            boolean result = false;
            Gson gson = new Gson();
            paramsObject = gson.fromJson(params, ParamsObject.class);

            if (type.equals("app_list")) {
                // app_list posts a runnable that calls goSoftList, which posts again, so that
                // fragment starts one message later than the other types.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        goSoftList(title, paramsObject);
                    }
                });
                result = true;
            } else if (type.equals("app_detail")) {
                appDetail(paramsObject);
                result = true;
            } else if (type.equals("album")) {
                album(title);
                result = true;
            } else if (type.equals("rank")) {
                ranking(title, paramsObject);
                result = true;
            } else if (type.equals("cate_list")) {
                category(title, paramsObject);
                result = true;
            }
            return result;
        }

        public void goSoftList(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    // The single load string from the JSON becomes the list fragment's
                    // "loadvalue".
                    b.putString("loadvalue", param.load);

                    mTabChildManager.startFragment(SoftListFragment.class, b);

                }
            });
        }

        public void ranking(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    // Bundle needs an ArrayList, so the rank_type array is copied;
                    // ["week","month"] becomes a two-element list.
                    b.putStringArrayList("loadvalue", new ArrayList<String>(Arrays.asList(param.rank_type)));
                    mTabChildManager.startFragment(RankingFragment.class, b);
                }
            });
        }

        public void album(final String title) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    mTabChildManager.startFragment(SpecialFragment.class, b);
                }
            });
        }

        public void category(final String title, final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("title", title);
                    // cate_type is copied the same way before it goes into the category fragment's
                    // bundle.
                    b.putStringArrayList("loadvalue", new ArrayList<String>(Arrays.asList(param.cate_type)));
                    mTabChildManager.startFragment(HomeCategoryFragment.class, b);
                }
            });
        }

        public void appDetail(final ParamsObject param) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                    vIntent.putExtra("app_pid", param.appid);
                    vIntent.putExtra("app_packagename", param.packageName);
                    // If the detail activity is already in the task, the activities above it are
                    // cleared instead of a second copy being stacked.
                    vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(vIntent);
                }
            });
        }

        public void albumDetail(final String albumKey) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle vBundle = new Bundle();
                    // The album key is passed under "cate", and the manager is checked for null
                    // when the runnable runs.
                    vBundle.putString("cate", albumKey);
                    if (TabChildManager.getInstance() != null)
                        TabChildManager.getInstance().startFragment(SpecialSubCategoryListFragment.class, vBundle);
                }
            });
        }

    }

    /**
     * Gson target for the goView params; fields are filled by matching JSON key names, and absent
     * keys stay null.
     */
    static class ParamsObject {
        String appid;
        String[] rank_type;
        String[] cate_type;
        String load;
        String packageName;

        static ParamsObject valueOf(Object object) {
            ParamsObject paramsObject = new ParamsObject();

            return paramsObject;
        }

        @Override
        public String toString() {
            // Only appid and load are printed; the arrays and packageName are left out.
            return "ParamsObject [appid=" + appid + ", load=" + load + "]";
        }

    }

    /**
     * Reads the type, title and params extras and returns goView's verdict, so false lets
     * onNewIntent continue to the search check.
     */
    private boolean doPull(Intent intent) {
        String type = intent.getStringExtra("type");
        String title = intent.getStringExtra("title");
        String params = intent.getStringExtra("params");

        return new AppStoreJS().goView(type, title, params);
    }

    /** The MENU key switches the home pages (onKeyDown), so there is no options menu. */
    public boolean onCreateOptionsMenu(Menu pMenu) {
        return false;
    }

    /**
     * Must be called exactly once, matching the constructor; a second unregister throws
     * IllegalArgumentException.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mSplashReceiver);
    }

    /**
     * Field initialisers run before the constructor body, so this receiver is already non-null
     * when the constructor registers it.
     */
    BroadcastReceiver mSplashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            exitSplash();
        }
    };

    /**
     * Runs on the worker thread started by check(). Client-protocol and JSON failures leave vHash
     * null, so nothing is shown.
     */
    private void getRequestData() {
        String vPkgInfos = getInstalledSoftWareInfo();

        HashMap<String, Object> vHash = null;
        try {
            vHash = NetworkManager.getAppManage(mContext, "manage_app_upgrade", "", "yes", "100", "0", vPkgInfos);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // retry once without the CMWAP proxy
            if (NetworkManager.getCMWAP() != null) {
                NetworkManager.setCMWAP(null);
                getRequestData();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (vHash != null) {
            // On success, a non-empty list posts a notification with its size (three upgrades give
            // updateApps(3)); an empty list does nothing; a null list shows a toast.
            if ((Boolean) vHash.get("reqsuccess")) {
                List<App> vTmpList = (ArrayList<App>) vHash.get("app_list");
                if (vTmpList != null) {
                    if (vTmpList.size() > 0) {
                        NotificationManagerUtil.getInstance().updateApps(vTmpList.size());
                    }
                } else {
                    // This method runs off the main thread, so the toast is posted to the UI
                    // thread.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.nothing_was_found, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds one "package,versionName,versionCode|" entry per user-installed app, for example
     * "p.one,1.0,1|p.two,2.3,23|", with a trailing pipe.
     */
    private String getInstalledSoftWareInfo() {
        StringBuffer vAppBuff = new StringBuffer();
        List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
        int count = packages.size();
        for (int i = 0; i < count; i++) {
            PackageInfo p = packages.get(i);
            ApplicationInfo appInfo = p.applicationInfo;
            // Apps with the FLAG_SYSTEM bit set are skipped, and so is this app itself.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                continue;
            if (appInfo.packageName.equals(mContext.getPackageName()))
                continue;
            vAppBuff.append(appInfo.packageName).append(",").append(p.versionName).append(",").append(p.versionCode)
                    .append("|");
        }
        return vAppBuff.toString();
    }

}
