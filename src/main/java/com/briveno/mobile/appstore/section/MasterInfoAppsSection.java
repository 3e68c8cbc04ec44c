/*
 * Fills a grid with one user's recommended apps, loaded page by page on a background thread and
 * shown through a paging adapter. start() either redraws data that is already loaded or calls
 * getRequestData, which fills the adapter and posts a message to the shared Handler. doMessage
 * then switches between the empty text, the loading view and the grid on the UI thread. The
 * adapter calls back nextPage for later pages and getView for each cell, and PhotoLoader fetches
 * icons through download, pausing while the grid flings. initial must run before start or any
 * callback, because it binds the views, the handler and the photo loader they use.
 */
package com.briveno.mobile.appstore.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.MasterInfoActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter4MasterApps;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * The section is the adapter's data source and cell renderer, the photo loader's downloader, and
 * the grid's scroll and click listener.
 */
public class MasterInfoAppsSection implements ISection, PhotoLoader.IDownloadBitmap,
        IFLYAPageAdapter4MasterApps.IIFLYAPageAdapter<App>, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    // Message parameters
    private static final int MSG_REFRESH_NEW_LIST_DATA = 101;
    /**
     * These codes travel through the Handler shared with the activity, and doMessage returns true
     * only for MSG_REFRESH_NEW_LIST_DATA.
     */
    private static final int MSG_HAVE_NONE_DATA = 102;
    
    private MasterInfoActivity mContext;
    
    private String mUserId;
    
    private boolean mIsNext = false;
    private int mCurrPage = 1;
    /**
     * mTotalPage stays -1 until a successful response sets it, so nextPage turns down any page
     * before the first load; for example -1 < 2 returns null.
     */
    private int mTotalPage = -1;
    /**
     * The request sends its own literal "20", so changing this alone leaves the adapter's page
     * size and the server's page size out of step.
     */
    private final int PAGE_SIZE = 20;
    
    // New Master Info View.
    private TextView mNoneAppTextView;
    private GridView mMasterAppsGridView;
    private View mLoading;
    
    // Adapter of master's recommended apps.
    private IFLYAPageAdapter4MasterApps<App> mAdapter;

    // Photo loader.
    private PhotoLoader mPhotoLoader;
    
    private Handler mHandler;
    
    private int mNetWorkRetryId;
    
    public MasterInfoAppsSection( Context pContext, String pUserId) {
        // The cast requires the context to be a MasterInfoActivity and throws ClassCastException
        // otherwise.
        this.mContext = (MasterInfoActivity) pContext;
        this.mUserId = pUserId;
        // The adapter is built here rather than in initial, so it outlives each start call, and
        // start can tell that data is already loaded.
        mAdapter = new IFLYAPageAdapter4MasterApps<App>(mContext, this, PAGE_SIZE, R.layout.master_apps_list_item);
    }
    
    @Override
    public void initial(Handler pHandler) {
        mHandler = pHandler;
        
        mNoneAppTextView = ( TextView )mContext.findViewById( R.id.master_info_view_apps_none );
        mMasterAppsGridView = ( GridView )mContext.findViewById( R.id.master_info_view_apps_gridview );
        mLoading = (View)mContext.findViewById( R.id.id_loading_master_apps );
       
        // Icons show default_icon until download returns a bitmap.
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        
        mMasterAppsGridView.setAdapter(mAdapter);
        mMasterAppsGridView.setOnScrollListener(this);
        mMasterAppsGridView.setOnItemClickListener( this );
        
    }

    @Override
    public void start() {
        // Check back from details page situation, no need load data again.
        if(mAdapter.getCount() > 0 && !mIsNext) {
            mHandler.sendEmptyMessage(MSG_REFRESH_NEW_LIST_DATA);
        } else {
            // The network call runs off the UI thread, and the views change only through handler
            // messages.
            new Thread(){
                @Override
                public void run() {
                    List<App> vTmp = getRequestData( mUserId,mCurrPage);
                    if (vTmp != null) {
                        if(vTmp.size() > 0){
                            try{
                                // Page 1 sets the start position to 1 and replaces the data. Later
                                // pages append and clear mIsNext, and no refresh message is sent
                                // from this branch.
                                if(mCurrPage == 1){
                                    mAdapter.setStartPosition(1);
                                    mAdapter.setInitData(vTmp);
                                    mHandler.sendEmptyMessage(MSG_REFRESH_NEW_LIST_DATA);
                                }else{
                                    mAdapter.addData(vTmp);
                                    mIsNext = false;
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        } else {
                        	// An empty list shows the "none" text.
                        	mHandler.sendEmptyMessage(MSG_HAVE_NONE_DATA);
                        }
                    } else {
                        // Opening the tab again asks once more.
                        mContext.showLoadFailed(mLoading);
                    }
                }                
            }.start();
        }
    }
    
    @Override
    public boolean doMessage(Message pMsg) {
        boolean vRtn = false;
        switch (pMsg.what) {
            case MSG_REFRESH_NEW_LIST_DATA:
                mNoneAppTextView.setVisibility( View.GONE );
                mLoading.setVisibility(View.GONE);
                mMasterAppsGridView.setVisibility( View.VISIBLE );
                mAdapter.notifyDataSetChanged();
                vRtn = true;
                break;
            case MSG_HAVE_NONE_DATA:
                mNoneAppTextView.setVisibility( View.VISIBLE );
                mLoading.setVisibility(View.GONE);
                mMasterAppsGridView.setVisibility( View.GONE);
                break;
        }
        return vRtn;
    }

    @Override
    public void onResume() {
        mPhotoLoader.resume();
    }
    
    @Override
    public void onDestroy() {
        if (mPhotoLoader != null) {
            mPhotoLoader.stop();
        }
    }
    
    /**
     * Returns the page's app list only when the response reports reqsuccess. It returns null after
     * a protocol or JSON error, after an IOException with no proxy set, or when reqsuccess is
     * false. As a side effect it updates mTotalPage.
     */
    public List<App> getRequestData(String userId, int pCurPage) {
        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try {
            vTmp = NetworkManager.getMasterApps(mContext, userId, "20",  pCurPage + "");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Retry once without the CMWAP proxy.
            if (NetworkManager.getCMWAP() != null) {
                // Clearing the proxy is global and comes before the recursive call, so the retry
                // happens at most once. Its result is returned because vTmp is still null here.
                NetworkManager.setCMWAP(null);
                vResult = getRequestData( userId, pCurPage);
            }else{
            	return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (vTmp != null) {
            // The casts expect reqsuccess as a Boolean and, on success, total_page as an Integer.
            if ((Boolean) vTmp.get("reqsuccess")) {
                vResult = (ArrayList<App>) vTmp.get("app_list");
                mTotalPage = (Integer) vTmp.get("total_page");
            }
        }
        return vResult;
    }
    
    /**
     * Download bitmap and exception handling.
     */
    @Override
    public Bitmap download(String pUrl) throws OutOfMemoryError {
        // An IOException yields null. An OutOfMemoryError is not caught and passes to the
        // PhotoLoader.
        Bitmap vRtnBitmap = null;
        try {
            vRtnBitmap = NetworkManager.getPicBitmap(pUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vRtnBitmap;
    }
    
    
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int pPosition, long id) {
        if( mAdapter != null ){
            App vAppInfo = (App)mAdapter.getItem( pPosition );
            if (vAppInfo != null) {
                    Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
                    vIntent.putExtra("app_pid", vAppInfo.getPid());
                    vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
                    // With CLEAR_TOP, an existing detail activity in the task is reused, and the
                    // activities above it are closed.
                    vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(vIntent);
            }
        }
    }
    
    /**
     * Pauses photo loading while the list is flinging.
     */
    @Override
    public void onScrollStateChanged(AbsListView pView, int pScrollState) {
        // Loading pauses only during a fling and resumes on idle or touch scrolling, so icons fill
        // in once the grid slows down.
        if (pScrollState == SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }
    
    @Override
    public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount) {
        
    }


    @Override
    public List<App> nextPage(int pStartPosition, int pageSiae) {
        // The requested page is recorded before the range check and the page size is ignored. With
        // three total pages, a request for page 4 returns null and the network call runs on the
        // caller's thread.
        mCurrPage = pStartPosition;
        if( mTotalPage < pStartPosition ){
            return null;
        }
        return getRequestData( mUserId, pStartPosition );
    }



    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup parent, App pTmp) {
        // The convert view is used directly, so the adapter must pass an inflated item view.
        // Caching the holder in its tag means each recycled view is searched only once.
        ViewHolder pRHolder = (ViewHolder)pConvertView.getTag();
        if(pRHolder == null){
            pRHolder = new ViewHolder();
            pRHolder.pRIcon = ( ImageView )pConvertView.findViewById(R.id.master_apps_icon );
            pRHolder.pRName = (TextView)pConvertView.findViewById( R.id.master_apps_name );
            pConvertView.setTag(pRHolder);
        }        
        //photo loader
        if (pTmp != null) {
            mPhotoLoader.loadPhoto( pRHolder.pRIcon, pTmp.getLogoUrl());
            pRHolder.pRName.setText(pTmp.getName());
        }       
       
        return pConvertView;
    }
    static class ViewHolder{
        ImageView pRIcon;
        TextView pRName;
    }

}
