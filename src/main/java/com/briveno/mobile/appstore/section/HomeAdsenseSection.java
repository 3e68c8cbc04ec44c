/*
 * Drives the home-screen banner carousel. A background thread fetches the ad list, then messages
 * sent to the shared handler come back through doMessage. There they build one ImageView page and
 * one RadioButton indicator per ad, load each image with a LoadImage task, and auto-advance the
 * pages. Downloaded bitmaps live in a synchronized map keyed by each ad's image path; start reuses
 * it to skip the network, and stop clears it. The fetch also broadcasts the end of the splash
 * animation, waiting out the rest of ConstantValues.SHOW_SPLASH_TIME if the request was quicker.
 * Callers must construct the section, call initial with the handler, then call start, and route
 * handler messages into doMessage.
 */
package com.briveno.mobile.appstore.section;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.IScrollShellChanglePage;
import com.briveno.mobile.appstore.custom.control.ScrollShell;
import com.briveno.mobile.appstore.entity.Adsense;
import com.briveno.mobile.appstore.fragment.SpecialSubCategoryListFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeAdsenseSection implements ISection,
        android.view.View.OnClickListener, IScrollShellChanglePage {

    /**
     * Message codes handled by doMessage; the handler may carry other codes, for which doMessage
     * returns false.
     */
    private static final int MAKE_ADSENSE_VIEW = 0;

    private static final int REFRESH_ADSENSE_VIEW = 1;

    private static final int ADSENSE_LOOP = 2;

    /**
     * Milliseconds between automatic page advances; each REFRESH_ADSENSE_VIEW or ADSENSE_LOOP
     * message reschedules the next ADSENSE_LOOP with this delay.
     */
    public static final int DELAYED_LOOP = 5000;

    private ScrollShell mAdsenseCtx;

    private RadioGroup mAdsenseTab;

    private BrivenoMainActivity mContext;

    private Handler mHandler;

    private int mNetWorkRetryId;

    private List<Adsense> mAdsenseList;

    /**
     * Keys are Adsense.mImage paths, and a null value means that image is not loaded yet. Both the
     * fetch thread and LoadImage background threads write to it, so it is created as a
     * synchronized map.
     */
    private Map<String, Bitmap> mAdSenseBmpList;

    /**
     * One slot per carousel page, indexed like the page children, so stop can cancel downloads
     * that have not finished.
     */
    private LoadImage[] mLoadImage;

    private View mView;

    /**
     * Set while a fetch is in flight so repeated start calls do not launch parallel fetches; the
     * fetch thread clears it when it ends.
     */
    private boolean mStartRunLock = false;

    /**
     * Read only by initial, so it must be set before initial to hand the activity's ViewPager to
     * the ScrollShell.
     */
    private boolean mIsFlag = false;

    /**
     * The activity must be a BrivenoMainActivity or the cast throws ClassCastException.
     */
    public HomeAdsenseSection(FragmentActivity pActivity, View pView) {
        mContext = (BrivenoMainActivity) pActivity;
        mView = pView;
    }

    public void setmIsFlag(boolean mIsFlag) {
        this.mIsFlag = mIsFlag;
    }

    @Override
    public void initial(Handler pHandler) {
        // start and doMessage dereference the handler and both views, so this must run before
        // either of them.
        mHandler = pHandler;
        mAdsenseCtx = (ScrollShell) mView.findViewById(R.id.id_home_adsense);
        if (mIsFlag) {
            mAdsenseCtx.setViewPager(
                    (ViewPager) mContext.findViewById(R.id.pager), true);
        }
        mAdsenseTab = (RadioGroup) mView
                .findViewById(R.id.id_home_adsense_radio);
    }

    @Override
    public void start() {
        // Captured before the fetch so the splash delay accounts for the whole request time.
        final long vStartTime = System.currentTimeMillis();
        if (!mStartRunLock) {
            mStartRunLock = true;
            // Bitmaps kept from an earlier fetch are redrawn without network access. After stop
            // the map is empty, so the next start fetches again.
            if (mAdSenseBmpList != null && mAdSenseBmpList.size() > 0) {
                mHandler.sendEmptyMessage(REFRESH_ADSENSE_VIEW);
                mStartRunLock = false;
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> vAd = null;
                        try {
                            vAd = NetworkManager.getAppAdBar(mContext,
                                    ConstantValues.SPACE[0]);
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Worked example: if SHOW_SPLASH_TIME were 3000 ms, a 1200 ms fetch
                            // posts the broadcast 1800 ms later, while a 3500 ms fetch broadcasts
                            // at once.
                            final long vTime = System.currentTimeMillis() - vStartTime;
                            if (vTime >= ConstantValues.SHOW_SPLASH_TIME) {//如果主界面广告请求过长
                                //发送广播使SplashActivity结束
                                mContext.sendBroadcast(new Intent("com.briveno.mobile.appstore.stop_splash_animation"));
                            } else {
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContext.sendBroadcast(new Intent("com.briveno.mobile.appstore.stop_splash_animation"));
                                    }
                                }, ConstantValues.SHOW_SPLASH_TIME - vTime);
                            }
                        }
                        // Only a response flagged reqsuccess with a non-null arrayList replaces
                        // the ads; a network or JSON failure leaves the current pages as they are.
                        if (vAd != null
                                && vAd.get("reqsuccess") != null
                                && (Boolean) vAd.get("reqsuccess") == true) {
                            mAdsenseList = (List<Adsense>) vAd.get("arrayList");
                            if (mAdsenseList != null) {
                                // The handler processes MAKE_ADSENSE_VIEW before
                                // REFRESH_ADSENSE_VIEW, so the pages exist when the refresh walks
                                // them. Every key is seeded with null, so the refresh starts a
                                // LoadImage for each page.
                                mAdSenseBmpList = Collections.synchronizedMap(new HashMap<String, Bitmap>());
                                mHandler.sendEmptyMessage(MAKE_ADSENSE_VIEW);
                                for (int i = 0; i < mAdsenseList.size(); i++) {
                                    String vKey = mAdsenseList.get(i).mImage;
                                    mAdSenseBmpList.put(vKey, null);
                                }
                                mHandler.sendEmptyMessage(REFRESH_ADSENSE_VIEW);
                            }
                        }
                        // Released here so a later start can fetch again.
                        mStartRunLock = false;
                    }
                }.start();
            }
        }
    }

    /**
     * Cancels the auto-advance and any unfinished downloads, then drops cached bitmaps so the next
     * start goes back to the network.
     */
    public void stop() {
        if (mHandler != null) {
            mHandler.removeMessages(ADSENSE_LOOP);
        }
        if (mLoadImage != null && mLoadImage.length > 0) {
            int vLen = mLoadImage.length;
            for (int i = 0; i < vLen; i++) {
                if (mLoadImage[i] != null
                        && mLoadImage[i].getStatus() != AsyncTask.Status.FINISHED) {
                    mLoadImage[i].cancel(true);
                }
            }
        }
        if (mAdSenseBmpList != null) {
            mAdSenseBmpList.clear();
        }
    }

    @Override
    public void onResume() {
        
    }

    @Override
    public boolean doMessage(Message pMsg) {
        boolean vReturn = true;
        switch (pMsg.what) {
            case MAKE_ADSENSE_VIEW:
                this.makeAdsenseView();
                break;

            // For each page, a cached bitmap is drawn immediately; otherwise a LoadImage task
            // downloads it, stores it in the map and sets it when done.
            case REFRESH_ADSENSE_VIEW:
                Adsense vAdsense;
                ImageView vImg;
                for (int i = 0; i < this.mAdsenseCtx.getChildCount(); i++) {
                    vImg = (ImageView) this.mAdsenseCtx.getChildAt(i);
                    vAdsense = (Adsense) vImg.getTag();
                    if (vAdsense != null) {
                        Bitmap vBmp = mAdSenseBmpList.get(vAdsense.mImage);
                        if (vBmp != null) {
                            vImg.setBackgroundDrawable(new BitmapDrawable(vBmp));
                        } else {
                            // The task array is reallocated only when the page count changes. For
                            // example, going from 3 pages to 5 allocates five fresh slots and
                            // drops the old task references.
                            if (mLoadImage == null
                                    || mLoadImage.length != this.mAdsenseCtx.getChildCount()) {
                                mLoadImage = new LoadImage[this.mAdsenseCtx
                                        .getChildCount()];
                            }
                            mLoadImage[i] = new LoadImage(vImg);
                            mLoadImage[i].execute(vAdsense.mImage);
                        }
                    }
                }

                // Selects the indicator of the current screen; makeAdsenseView only checks an
                // indicator when the current screen is past 0.
                onChangePage(this.mAdsenseCtx.getCurScreen());
                // Removing first keeps exactly one pending ADSENSE_LOOP, so repeated refreshes do
                // not stack timers.
                this.mHandler.removeMessages(ADSENSE_LOOP);
                this.mHandler
                        .sendEmptyMessageDelayed(ADSENSE_LOOP, DELAYED_LOOP);
                break;

            case ADSENSE_LOOP:
                // advance to the next ad, wrapping back to the first one
                int vCurScreen = this.mAdsenseCtx.getCurScreen();
                // With 4 pages, page 3 wraps to page 0, and pages 0 to 2 move to the next index.
                if (vCurScreen + 1 == this.mAdsenseCtx.getChildCount()) {
                    this.mAdsenseCtx.snapToScreen(0);
                } else {
                    this.mAdsenseCtx.snapToScreen(vCurScreen + 1);
                }
                // Reschedules itself, so the loop runs until stop or onDestroy removes the
                // message.
                this.mHandler.removeMessages(ADSENSE_LOOP);
                this.mHandler
                        .sendEmptyMessageDelayed(ADSENSE_LOOP, DELAYED_LOOP);
                break;

            default:
                vReturn = false;
                break;
        }
        return vReturn;
    }

    @Override
    public void onDestroy() {
        // Stops the auto-advance only; the bitmap cache and running downloads are left to stop.
        if (mHandler != null) {
            mHandler.removeMessages(ADSENSE_LOOP);
        }
    }

    private void makeAdsenseView() {
        // Pages and indicators are rebuilt in the same order, and each RadioButton id equals its
        // page index so onClick and onChangePage can map between them.
        this.mAdsenseCtx.removeAllViews();
        this.mAdsenseTab.removeAllViews();
        DisplayMetrics vDm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(vDm);
        for (int i = 0; i < mAdsenseList.size(); i++) {
            ImageView vImg = new ImageView(this.mContext);
            vImg.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // An OutOfMemoryError while setting the default background is ignored, leaving that
            // page without it; garbage collection is requested either way.
            try {
                vImg.setBackgroundResource(R.drawable.adsense_defualt_bg);
            } catch (OutOfMemoryError e) {
            } finally {
                System.gc();
            }
            vImg.setTag(mAdsenseList.get(i));
            vImg.setOnClickListener(this);
            this.mAdsenseCtx.addView(vImg);

            RadioButton vRb = new RadioButton(mContext);
            vRb.setButtonDrawable(R.drawable.home_adsense_tab_item_bg);
            // Indicators are 20dp square, converted to pixels for the current screen density.
            int vHeight = GeneralUtil.dip2px(mContext, 20.0F);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vHeight, vHeight);
            vRb.setLayoutParams(lp);
            vRb.setId(i);
            vRb.setOnClickListener(this);
            this.mAdsenseTab.addView(vRb);
        }
        this.mAdsenseCtx.setOnChangePageListener(this);
        if (this.mAdsenseTab.getChildCount() > 0
                && this.mAdsenseCtx.getCurScreen() > 0) {
            RadioButton vRb = (RadioButton) this.mAdsenseTab
                    .getChildAt(this.mAdsenseCtx.getCurScreen());
            vRb.setChecked(true);
        }
    }

    /**
     * Downloads one ad image off the UI thread and sets it on the page it was created for, also
     * caching the bitmap in the shared map under the image path.
     */
    class LoadImage extends AsyncTask<String, Integer, Bitmap> {
        private ImageView mIV;

        public LoadImage(ImageView pIV) {
            mIV = pIV;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap vBmp = null;
            if (params != null && params.length > 0) {
                try {
                    // The ad's image path is appended to a fixed base address to form the download
                    // URL.
                    vBmp = NetworkManager
                            .getPicBitmap("http://appstore.example/"
                                    + params[0]);
                    mAdSenseBmpList.put(params[0], vBmp);

                } catch (Exception e) {
                    // On failure the task yields null, so onPostExecute leaves the default
                    // background and the map entry stays null, and the next refresh tries the
                    // download again.
                    if (vBmp != null) {
                        vBmp.recycle();
                    }
                    vBmp = null;
                    System.gc();
                    e.printStackTrace();
                }
            }
            return vBmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so the view can be changed here.
            if (result != null) {
                mIV.setBackgroundDrawable(new BitmapDrawable(result));
            }
        }

    }

    @Override
    public void onClick(View v) {
        // A page click opens an album listing when the ad has an album key, treating the literal
        // string "null" as none; otherwise it opens the app detail screen. An indicator click
        // jumps to the page whose index equals the button's id.
        if (v instanceof ImageView) {
            Adsense vAD = (Adsense) v.getTag();
            ImageView vImg = (ImageView) v;
            if (vAD != null && vImg != null) {
                if (vAD.mAlbumKey != null && !vAD.mAlbumKey.equals("null")) {
                    Bundle vBundle = new Bundle();
                    vBundle.putString("cate", vAD.mAlbumKey);
                    // If no TabChildManager instance exists, the click does nothing.
                    if (BrivenoMainActivity.TabChildManager.getInstance() != null)
                        BrivenoMainActivity.TabChildManager.getInstance().startFragment(
                                SpecialSubCategoryListFragment.class, vBundle);
                } else {
                    Intent vIntent = new Intent(mContext,
                            BrivenoAppDetailActivity.class);
                    vIntent.putExtra("IMAGE_URL", vAD.mImage);
                    vIntent.putExtra("app_pid", vAD.mAppId);
                    vIntent.putExtra("app_name", vAD.mAppName);
                    vIntent.putExtra("app_rating", (float) vAD.mRate);
                    vIntent.putExtra("app_state", "");
                    vIntent.putExtra("app_bytes", "");
                    vIntent.putExtra("app_packagename", vAD.mPackageName);
                    vIntent.putExtra("from", "ad");
                    // Clears any activities stacked above an existing detail activity instead of
                    // adding another copy.
                    vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(vIntent);
                }
            }
        } else if (v instanceof RadioButton) {
            // The id was set to the page index in makeAdsenseView.
            int vId = v.getId();
            this.mAdsenseCtx.snapToScreen(vId);
        }
    }

    @Override
    public void onChangePage(int pCurPage) {
        // getChildAt returns null for an index outside the children, for example before indicators
        // are built, so the null check avoids a crash.
        RadioButton rb = (RadioButton) this.mAdsenseTab.getChildAt(pCurPage);
        if (rb != null) {
            rb.setChecked(true);
        }
    }
}
