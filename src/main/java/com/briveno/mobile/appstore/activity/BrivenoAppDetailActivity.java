/*
 * Shows one store app's detail screen and drives its download button through download, pause,
 * resume, payment, install and open. Launch extras go into a bundle for the intro section. Once
 * initAPP is given the loaded app, start posts messages to mHandler2, where all button and status
 * changes happen. A click either starts a ReqDownloadUrl request, whose reply comes back to
 * mHandler2 as MSG_REQ_DOWNLOAD_URL, or acts on DownloadManager directly; paid apps pass through
 * PaymentActivity and return through onActivityResult. Download progress reaches the screen only
 * as messages posted by mAppDownloadListener, and package broadcasts trigger a full status
 * refresh.
 */
package com.briveno.mobile.appstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.ThreadManager;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.view.ProgressButton;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.paytest.PaymentActivity;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.AppDetailInstroSection;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Implements PhotoLoader.IDownloadBitmap so the photo loader fetches icons through download below.
 * The OnClickListener side serves the share, back and refresh views, while the download button has
 * its own listener, mBtnClick.
 */
public class BrivenoAppDetailActivity extends BaseFragmentActivity
        implements View.OnClickListener, PhotoLoader.IDownloadBitmap {

    public static String TAG = BrivenoAppDetailActivity.class.getSimpleName();

    /**
     * Builds the photo loader and the section handler before onCreate runs, so both exist when
     * sections are initialised. The handler offers each message to the sections in list order and
     * stops at the first whose doMessage returns true, so an earlier section can keep a message
     * from later ones. It relies on mSections having been set in onCreate before any message
     * arrives.
     */
    public BrivenoAppDetailActivity() {
        Log.d(TAG, "BrivenoAppDetailActivity");
        mPhotoLoader = new PhotoLoader(this, this, R.drawable.default_icon);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message pMsg) {
                for (ISection vS : mSections) {
                    if (vS.doMessage(pMsg)) {
                        break;
                    }
                }
            }
        };
    }

    /**
     * Extra keys read in selLoad; PID and PACKAGE_NAME are also copied into the section bundle
     * under the same keys.
     */
    public static final String PID = "app_pid";

    public static final String APP_LOGO = "app_bitmap";

    public static final String PACKAGE_NAME = "app_packagename";

    public static final String POSITION = "postion";

    /**
     * Message codes handled by mHandler2. For the request, state-change and pay codes, arg1
     * carries a sub-state; for progress it carries the percentage.
     */
    public static final int MSG_LOAD_ICON_DONE = 0x1;

    public static final int MSG_SHOW_ICON_VIEW = 0x2;

    public static final int MSG_SHOW_APP_NAME = 0x3;

    public static final int MSG_DOWNLOAD_REFRFRESH = 0x4;

    public static final int MSG_REQ_DOWNLOAD_URL = 0x5;

    public static final int MSG_DOWNLOAD_CHANGE_STATE = 0x6;

    public static final int MSG_DOWNLOAD_PROGRESS = 0x7;

    public static final int MSG_DOWNLOAD_DONE = 0x8;

    public static final int MSG_DOWNLOAD_ERROR = 0x9;

    public static final int MSG_START_DOWNLOAD = 0xa;

    public static final int MSG_START_PAY = 0x0f;

    /**
     * Each section gets mHandler and every message mHandler receives. Only the intro section is
     * added, and onStart calls start on index 0.
     */
    protected List<ISection> mSections = null;

    /**
     * The caller's "from" extra. It is passed to every ReqDownloadUrl and stored on the app and in
     * the provider before each download request.
     */
    private String mFrom;

    private Handler mHandler;

    private View mNetErrorView;

    private Button mRefresh;

    private View mContentView;

    /**
     * Order matters: views must be found before selLoad sets the logo, and selLoad must fill
     * mBundle before the section is built with it. An OutOfMemoryError while reading the passed
     * bitmap is caught so the screen still opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.briveno_detail);
        mProvider = AppContentProvider.getInstance(this);
        initialComponentUI();
        AppStoreApplication.getInstance().addActivity(this);
        mIntent = getIntent();

        try {
            selLoad(mIntent);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        mSections = new ArrayList<ISection>();
        mSections.add(new AppDetailInstroSection(this, mBundle));
        for (ISection vS : mSections) {
            vS.initial(mHandler);
        }
        // The receiver refreshes the app's status on package added or removed broadcasts, and on
        // the onRestart broadcast this activity sends itself from onResume.
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mDownloadStatusFilter.addAction("onRestart");
        registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
        mDmger = DownloadManager.getIntance();
    }

    /**
     * Only the download button is wired to mBtnClick; back and refresh share this activity's
     * onClick.
     */
    private void initialComponentUI() {
        Log.d(TAG, "initialComponentUI");
        mTitle = (TextView) findViewById(R.id.id_top_bar_title);
        mImage = (ImageView) findViewById(R.id.id_detail_logo);
        mSharedBtn = (Button) findViewById(R.id.id_shared_btn);
        mSharedBtn.setOnClickListener(this);
        mDownloadBtn = (ProgressButton) findViewById(R.id.id_detail_download_btn);
        mDownloadBtn.setOnClickListener(mBtnClick);
        mDownloadBtn.setEnabled(true);
        mBack = findViewById(R.id.back);
        mBack.setClickable(true);
        mBack.setOnClickListener(this);
        mNetErrorView = findViewById(R.id.net_error_part);
        mContentView = findViewById(R.id.content_part);
        mRefresh = (Button) findViewById(R.id.id_net_not_well_fresh);
        mRefresh.setOnClickListener(this);
    }

    /**
     * Maps the download status to button text, background and progress. Status 4 shows install, 1
     * shows the on-disk percentage, 5 shows open, and 2 shows continue while keeping the progress.
     * Any other value shows download. The app is stored as the button tag so mBtnClick acts on the
     * same object.
     */
    private void bindDataToView(App vApp) {
        Log.d(TAG, "bindDataToView");
        mDownloadBtn.setTag(vApp);
        if (vApp.getDownloadedStatus() == 4) {
            mDownloadBtn.setProgress(0);
            mDownloadBtn.setText(R.string.manage_soft_install);
            mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_install_selector));
        } else if (vApp.getDownloadedStatus() == 1) {
            int vCurProgressValue = getProgressValue(vApp);
            mDownloadBtn.setProgress(vCurProgressValue);
            mDownloadBtn.setText(vCurProgressValue + "%");
            mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
        } else if (vApp.getDownloadedStatus() == 5) {
            mDownloadBtn.setText(R.string.manage_soft_open);
            mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_open_selector));
        } else if (vApp.getDownloadedStatus() == 2) {
            int vCurProgressValue = getProgressValue(vApp);
            mDownloadBtn.setProgress(vCurProgressValue);
            mDownloadBtn.setText(R.string.continues);
            mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
        } else {
            mDownloadBtn.setText(R.string.download);
            mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_selector));
        }
    }

    /**
     * Needs a non-null app, because the messages start posts dereference mApp in mHandler2.
     */
    public void initAPP(App pApp) {
        Log.d(TAG, "initAPP");
        mApp = pApp;
        start();
    }

    public App getApp() {
        Log.d(TAG, "getApp");
        return mApp;
    }

    public String getAuthorName() {
        Log.d(TAG, "getAuthorName");
        return mApp != null && mApp.getAuthor() != null ? mApp.getAuthor().getName() : null;
    }

    /**
     * Posts messages rather than calling directly, so the title, button binding and listener
     * registration run on mHandler2's thread after the current work. Icon loading is skipped when
     * the SettingSection display flag is off.
     */
    public void start() {
        Log.d(TAG, "start");
        Message vMsg = new Message();
        vMsg.what = MSG_SHOW_APP_NAME;
        mHandler2.sendMessage(vMsg);
        if (SettingSection.IS_DISPLAY_ICON) {
            Message vMsg2 = new Message();
            vMsg2.what = MSG_LOAD_ICON_DONE;
            mHandler2.sendMessage(vMsg2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Assumes at least one section exists, which onCreate guarantees by adding the intro
        // section.
        mSections.get(0).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Broadcasting onRestart makes DownloadStatusReceiver recompute the status, catching
        // installs or removals that happened while the screen was hidden. The flag value read by
        // getNotifyFlags is reset on every resume.
        if (mApp != null) {
            sendBroadcast(new Intent("onRestart"));
        }
        mGlobalDownloadState = 16;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ISection vS : mSections) {
            vS.onDestroy();
        }
        unregisterReceiver(mDownloadStatusReceiver);
        // Pairs with the registerNotify calls for the loaded app.
        if (mApp != null) {
            mDmger.unRegisterNotify(mApp.getPid(), mAppDownloadListener);
        }
        AppStoreApplication.getInstance().removeActivity(this);
    }

    /**
     * Copies only the package name, pid and from into mBundle. The bitmap extra stays in mObj and
     * is shown at once, with the default icon when it is absent. A null intent leaves mBundle
     * unset.
     */
    private void selLoad(Intent pIntent) {
        Log.d(TAG, "selLoad");
        if (pIntent != null) {
            String vPkgName = pIntent.getStringExtra(PACKAGE_NAME);
            String vPid = pIntent.getStringExtra(PID);
            mObj = pIntent.getParcelableExtra(APP_LOGO);
            mBundle = new Bundle();
            mBundle.putString(PACKAGE_NAME, vPkgName);
            mBundle.putString(PID, vPid);
            mFrom = pIntent.getStringExtra("from");
            mBundle.putString("from", mFrom);
        }
        if (mObj != null) {
            mImage.setImageBitmap((Bitmap) mObj);
        } else {
            mImage.setImageResource(R.drawable.default_icon);
        }
    }

    private TextView mTitle;

    private ImageView mImage;

    private Button mSharedBtn;

    private ProgressButton mDownloadBtn;

    private View mBack;

    private App mApp;

    private Bundle mBundle;

    private Object mObj;

    private AppContentProvider mProvider;

    private int mGlobalDownloadState = 16;

    private PhotoLoader mPhotoLoader;

    /**
     * Returns the percentage of the partial file on disk against the size the provider stored. It
     * returns 0 when there is no path, no file or a non-positive total, or when the file is larger
     * than the total. The multiplication happens in long before dividing, so large files don't
     * overflow. For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
     */
    private int getProgressValue(App pApp) {
        Log.d(TAG, "getProgressValue");
        int vCurProgress = 0;
        String vPath = mProvider.getInstallingAppLocalPath(pApp.getPid());
        if (vPath != null) {
            File vFile = new File(vPath);
            if (vFile.exists()) {
                long vCurSize = vFile.length();
                long vTotalSize = mProvider.getInstallingAppFileSize(pApp.getPid());
                if (vTotalSize > 0 && vCurSize <= vTotalSize) {
                    vCurProgress = (int) ((vCurSize * 100) / vTotalSize);
                }
            }
        }
        return vCurProgress;
    }

    private DownloadManager mDmger;

    /**
     * Created on the activity's thread when the activity is constructed. Listener and request
     * callbacks that post here therefore have their view work run on that thread.
     */
    private Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message pMsg) {
            Log.d(TAG, "mHandler2" + "--" + "handleMessage" + "--" + "msg.what=" + pMsg.what);
            switch (pMsg.what) {
            case MSG_LOAD_ICON_DONE:
                // PhotoLoader fetches the logo through download below, with the default icon given
                // in the constructor as fallback.
                mPhotoLoader.loadPhoto(mImage, "http://app.briveno.com//" + mApp.getLogoUrl());
                break;
            case MSG_SHOW_APP_NAME:
                mTitle.setText(mApp.getName());
                bindDataToView(mApp);
                Log.d("注册：", "详请" + "--" + "handleMessage" + "--" + "MSG_SHOW_APP_NAME");
                // Registering here ties mAppDownloadListener to this pid; onDestroy unregisters it
                // for mApp's pid.
                mDmger.registerNotify(mApp.getPid(), mAppDownloadListener);
                break;
            case MSG_DOWNLOAD_REFRFRESH:
                bindDataToView(mApp);
                break;
            // Reply from ReqDownloadUrl. arg1 2 resumes a paused download, or otherwise opens
            // PaymentActivity with request code 105. 3 queues and starts the download, and 4
            // resets the status to 0.
            case MSG_REQ_DOWNLOAD_URL:
                if (mApp != null) {
                    switch (pMsg.arg1) {
                    case 2:
                        if (mApp != null) {
                            if (mApp.getDownloadedStatus() == 2) {
                                // Resuming re-adds the task and re-registers the listener before
                                // play; the status becomes 1 only if play reports success.
                                mDmger.addTask(mApp);
                                Log.d("注册：", "详请" + "--" + "handleMessage" + "--" + "MSG_REQ_DOWNLOAD_URL--TYPE_PAY");
                                mDmger.registerNotify(mApp.getPid(), mAppDownloadListener);
                                if (mDmger.play(mApp.getPid())) {
                                    mApp.setDownloadedStatus(1);

                                }

                            } else {
                                // The reply map is read for the pay_url, appId and app keys;
                                // nothing starts when the map is null.
                                HashMap<String, Object> datas = (HashMap<String, Object>) pMsg.obj;
                                Intent in = new Intent();
                                in.setClass(BrivenoAppDetailActivity.this, PaymentActivity.class);

                                if (datas != null) {
                                    App mapp = (App) datas.get("app");
                                    in.putExtra("pay_url", datas.get("pay_url").toString());
                                    in.putExtra("appId", datas.get("appId").toString());
                                    in.putExtra("name", mapp == null ? "" : mapp.getPackgeName());
                                    in.putExtra("price", mapp == null ? "" : mapp.getPrice());
                                    in.putExtra("pid", mApp.getPid());
                                    in.putExtra("userid", GeneralUtil.userYun.mUserid);

                                    startActivityForResult(in, 105);

                                }
                            }
                        }
                        break;
                    case 3:
                        mDmger.addTask(mApp);
                        Log.d("注册：", "详请" + "--" + "handleMessage" + "--" + "MSG_REQ_DOWNLOAD_URL--TYPE_FREE");
                        mDmger.registerNotify(mApp.getPid(), mAppDownloadListener);
                        if (mDmger.play(mApp.getPid())) {
                            mApp.setDownloadedStatus(1);
                        }
                        break;
                    case 4:
                        mApp.setDownloadedStatus(0);
                        break;
                    default:
                        break;
                    }
                }
                break;
            // arg1 comes from onStateChange. 1 marks downloading and first calls deleteLoveApp if
            // the provider reports the pid as included; 2 marks paused; 3 resets to 0.
            case MSG_DOWNLOAD_CHANGE_STATE:
                switch (pMsg.arg1) {
                case 1:
                    if (mProvider.isIncludeApp(mApp.getPid()) == 1) {
                        mProvider.deleteLoveApp(mApp.getPid());
                    }
                    mApp.setDownloadedStatus(1);
                    mDownloadBtn.setText(R.string.download);
                    mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_dowloadingl_selector));
                    break;
                case 2:
                    mApp.setDownloadedStatus(2);
                    mDownloadBtn.setText(R.string.continues);
                    mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_dowloadingl_selector));
                    break;
                case 3:
                    mApp.setDownloadedStatus(0);
                    mDownloadBtn.setText(R.string.download);
                    mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_dowloadingl_selector));
                    break;
                default:
                    break;
                }
                break;
            // The percentage comes straight from onProgress, without the file-size calculation
            // used by getProgressValue.
            case MSG_DOWNLOAD_PROGRESS:
                mDownloadBtn.setProgress(pMsg.arg1);
                mDownloadBtn.setText(pMsg.arg1 + "%");
                break;
            // Status 4 matches the install branch in both bindDataToView and mBtnClick, so later
            // clicks install the file.
            case MSG_DOWNLOAD_DONE:
                mApp.setDownloadedStatus(4);
                mDownloadBtn.setProgress(0);
                mDownloadBtn.setText(R.string.manage_soft_install);
                mDownloadBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_install_selector));
                break;
            case MSG_DOWNLOAD_ERROR:
                if (mApp != null) {
                    mApp.setDownloadedStatus(0);
                    mDownloadBtn.setText(R.string.default_item_state_str);
                }
                break;
            // Sent by onActivityResult after a successful payment; it queues, registers and plays
            // the download for mApp.
            case MSG_START_DOWNLOAD:
                App vApp = (App) pMsg.obj;
                if (vApp != null) {
                    mDmger.addTask(mApp);
                    Log.d("注册：", "详请" + "--" + "handleMessage" + "--" + "MSG_REQ_DOWNLOAD_URL--TYPE_PAY");
                    mDmger.registerNotify(mApp.getPid(), mAppDownloadListener);
                    if (mDmger.play(mApp.getPid())) {
                        mApp.setDownloadedStatus(1);

                    }

                }
                break;
            // arg1 3 starts the download, 4 resets the status, and 2 shows the payment error
            // toast.
            case MSG_START_PAY:
                if (mApp != null) {
                    switch (pMsg.arg1) {
                    case 3:
                        mDmger.addTask(mApp);
                        Log.d("注册：", "详请" + "--" + "handleMessage" + "--" + "MSG_START_PAY--TYPE_FREE");
                        mDmger.registerNotify(mApp.getPid(), mAppDownloadListener);
                        if (mDmger.play(mApp.getPid())) {
                            mApp.setDownloadedStatus(1);
                        }
                        break;
                    case 4:
                        mApp.setDownloadedStatus(0);
                        break;
                    case 2:
                        Toast.makeText(BrivenoAppDetailActivity.this, getString(R.string.error_in_paying), 1000).show();
                        break;
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Only request 105, the PaymentActivity launch, is handled. RESULT_OK continues through
     * MSG_START_DOWNLOAD; a result of 0, which is RESULT_CANCELED, shows the payment error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult" );
        switch (requestCode) {
        case 105:
            if (resultCode == RESULT_OK) {
                Message msg = new Message();
                msg.what = BrivenoAppDetailActivity.MSG_START_DOWNLOAD;
                msg.obj = mApp;
                mHandler2.sendMessage(msg);

            } else if (resultCode == 0) {

                Toast.makeText(BrivenoAppDetailActivity.this, getString(R.string.error_in_paying), 1000).show();
            }

            break;
        default:
            break;
        }
    }

    /**
     * Acts on the app in the button tag according to its status. 0 requests a download URL, 1
     * pauses, 4 installs the saved file and 5 opens the package. When mApp's status is 2, the URL
     * is requested again to resume. Every path ends with UpdateAppStatus on the tagged app.
     */
    View.OnClickListener mBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View pV) {
            App vApp = (App) pV.getTag();

            if (vApp != null) {
                if (vApp.getDownloadedStatus() == 0) {

                    // A price that is non-null, not "0.00" and not blank counts as paid and needs
                    // a logged-in user. Without one, the user is sent to login and nothing else
                    // happens for this click.
                    if (vApp.getPrice() != null && !vApp.getPrice().equals("0.00")
                            && !vApp.getPrice().trim().equals("")) {
                        if (GeneralUtil.userYun == null) {

                            Toast.makeText(BrivenoAppDetailActivity.this, getString(R.string.ispaylogin), Toast.LENGTH_SHORT).show();
                            Intent vIntent = new Intent(BrivenoAppDetailActivity.this,
                                    LoginActivity.class);
                            vIntent.putExtra("enter_mode", "other_enter");
                            startActivity(vIntent);
                            return;
                        }

                        Message vMsg = new Message();
                        vMsg.what = MSG_REQ_DOWNLOAD_URL;
                        vMsg.obj = vApp;
                        // The request thread replies to mHandler2 with vMsg, whose code is
                        // MSG_REQ_DOWNLOAD_URL.
                        new ReqDownloadUrl(getApplicationContext(), vApp, mHandler2, vMsg,mFrom)
                                .start();

                        vApp.setmFrom(mFrom);
                        mProvider.updateAppFrom(vApp,mFrom); // 刷新数据库
                        // This empty message goes to the sections through mHandler, not to
                        // mHandler2.
                        mHandler.sendEmptyMessage(5); // 刷新界面

                    } else {

                        Message vMsg = new Message();
                        vMsg.what = MSG_REQ_DOWNLOAD_URL;
                        vMsg.obj = vApp;
                        vApp.setmFrom(mFrom);
                        mProvider.updateAppFrom(vApp,mFrom); // 刷新数据库
                        new ReqDownloadUrl(getApplicationContext(), vApp, mHandler2, vMsg,mFrom)
                                .start();
                        mHandler.sendEmptyMessage(5); // 刷新界面
                    }

                    // Calls LoveBack for mApp's pid on the ThreadManager pool, keeping the network
                    // call off the UI thread; its exceptions are only printed.
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            try {

                                NetworkManager.LoveBack(BrivenoAppDetailActivity.this, mApp.getPid());
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    ThreadManager.submitTask(r);

                } else if (vApp.getDownloadedStatus() == 1) {

                    // The status is set to 2 before pausing, so the next click takes the resume
                    // branch.
                    vApp.setDownloadedStatus(2);
                    mDmger.pause(vApp.getPid());
                } else if (vApp.getDownloadedStatus() == 4) {
                    // Uses the path the provider stored for the pid and passes the app's price to
                    // installApk along with it.
                    String path = AppContentProvider.getInstance(BrivenoAppDetailActivity.this)
                            .getInstallingAppLocalPath(vApp.getPid());
                    String vPrice = vApp.getPrice();
                    GeneralUtil.installApk(BrivenoAppDetailActivity.this, path, vPrice);
                } else if (vApp.getDownloadedStatus() == 5) {
                    FileManager.openApp(vApp.getPackgeName(), BrivenoAppDetailActivity.this);
                } else if (mApp.getDownloadedStatus() == 2) {

                    Message vMsg = new Message();
                    vMsg.what = MSG_REQ_DOWNLOAD_URL;
                    vMsg.obj = vApp;
                    new ReqDownloadUrl(getApplicationContext(), vApp, mHandler2, vMsg,mFrom)
                            .start();

                    vApp.setmFrom(mFrom);
                    mProvider.updateAppFrom(vApp,mFrom); // 刷新数据库

                    mHandler.sendEmptyMessage(5); // 刷新界面
                }
                GeneralUtil.UpdateAppStatus(BrivenoAppDetailActivity.this, vApp);
            }

        }
    };

    /**
     * Each callback only posts a message to mHandler2, so button updates run on the handler's
     * thread whichever thread calls back.
     */
    IDownloadListener mAppDownloadListener = new IDownloadListener() {

        @Override
        public void onStateChange(int pState) {
            Message vMsg = new Message();
            vMsg.what = MSG_DOWNLOAD_CHANGE_STATE;
            vMsg.arg1 = pState;
            mHandler2.sendMessage(vMsg);
        }

        @Override
        public void onProgress(int pValue) {
            Message vMsg = new Message();
            vMsg.arg1 = pValue;
            vMsg.what = MSG_DOWNLOAD_PROGRESS;
            mHandler2.sendMessage(vMsg);
        }

        @Override
        public void onFinish() {

            mHandler2.sendEmptyMessage(MSG_DOWNLOAD_DONE);
        }

        @Override
        public void onError(int pErrorMsg) {
            Message vMsg = new Message();
            vMsg.arg1 = pErrorMsg;
            vMsg.what = MSG_DOWNLOAD_ERROR;
            mHandler2.sendMessage(vMsg);
        }

        // Reports mGlobalDownloadState, which starts at 16 and is set back to 16 in onResume.
        @Override
        public int getNotifyFlags() {
            return mGlobalDownloadState;
        }

    };

    private IntentFilter mDownloadStatusFilter;

    private Intent mIntent;

    /**
     * Ignores broadcasts until mApp is set. Otherwise it recomputes the status through
     * UpdateAppStatus and then redraws the button via MSG_DOWNLOAD_REFRFRESH.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DownloadStatusReceiver" );
            if (mApp != null) {
                GeneralUtil.UpdateAppStatus(getApplicationContext(), mApp);
                mHandler2.sendEmptyMessage(MSG_DOWNLOAD_REFRFRESH);
            }
        }
    }

    private DownloadStatusReceiver mDownloadStatusReceiver;

    /**
     * Handles share and back; the refresh button is also registered here but has no case, so it
     * falls through to default.
     */
    @Override
    public void onClick(View v) {
        Log.e(TAG, "onClick" );
        switch (v.getId()) {
        case R.id.id_shared_btn:
            GeneralUtil.share(this, "share_briveno");
            break;
        case R.id.back:
            finish();
            break;
        default:
            break;
        }

    }

    /**
     * Called by PhotoLoader for each icon URL. An IOException is printed and yields null, while an
     * OutOfMemoryError is left to the caller.
     */
    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        Bitmap vBitmap = null;
        try {
            vBitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vBitmap;
    }
}
