/*
 * Builds the software-upgrade list screen: a list adapter whose rows are apps with a newer server
 * version, followed by the other user-installed apps. Each row offers upgrade, pause, resume,
 * install or uninstall. start() collects installed packages on a background thread, sends them to
 * the server and posts message 5, and doMessage() then rebuilds the rows on the handler's thread.
 * Download progress comes in through one DownloadListener per app id, which also posts to that
 * handler. The rows come from shared state in mUpgrade (apps still to upgrade),
 * mUpgradeAndInstalled (row source) and mResult (rows shown), and the owner must construct, call
 * initial() before start(), pass this class's messages to doMessage(), and call onDestroy().
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SoftUpgradeListSection extends BaseAdapter implements ISection, AbsListView.OnScrollListener, PhotoLoader.IDownloadBitmap, View.OnClickListener
{
    /** 应用程序的上下文 */
    private FragmentActivity mContext;
    /**父窗口对像*/
    private View mView;
    /** 主线程Handler */
    private Handler mHandler;
    /**所有展示的数据*/
    private List<App> mResult;
    /**加载图片线程*/
    private PhotoLoader mPhotoLoader;
    /**下载管理对象*/
    private DownloadManager mDmger;
    /**
     * Inflates one manager_list_item layout for each row that getView() cannot recycle.
     */
    private LayoutInflater mInflater;
    /**列表控件*/
    private ListView mListView;
    /**等待画面*/
    private View mLoading;
    /**每次请求的条目数*/
    public final int PAGE_SIZE = 100;
    /**需要更新的应用集合*/
    private List<App> mUpgrade;
    /**删除页面中顶部更新的文本提示*/
    private TextView mUpdateCount;
    /**更新布局*/
    private View mLayout;
    /**加载数据*/
    private boolean mLock;
    /**保存子下载状态的Map*/
    private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
    /**监听下载状态*/
    private DownloadStatusReceiver mDownloadStatusReceiver;
    /**下载状态过滤器对象*/
    private IntentFilter mDownloadStatusFilter;
    /**对新软件进行下载*/
    private Button mUpdateAppBtn;    
    /**
     * Used to list installed packages, to load labels and icons, and to look up the package
     * carried by message 7.
     */
    private PackageManager mPm;
    //DownloadManager的状态量
    private int mGlobalDownloadState = 13;
    /**需要更新的应用和已安装应用的集合*/
    private List<App> mUpgradeAndInstalled;
    private long mCodeSize;
    private boolean isNetChange = false;
    
    /**
     * Registers the package added/removed receiver at once, so onDestroy() has to run to
     * unregister it. The view lookups wait for initial().
     */
    public SoftUpgradeListSection(FragmentActivity pActivity, View pView)
    {
        mContext = pActivity;
        mView = pView;
        mDmger = DownloadManager.getIntance();
        mPm = mContext.getPackageManager();
        //初始化图片加载器，设置默认图片
        mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
        mInflater = LayoutInflater.from(mContext);
        mResult = new ArrayList<App>();
        mUpgradeAndInstalled = new Vector<App>();
        mLock = false;
        mDownloadStatusReceiver = new DownloadStatusReceiver();
        mDownloadStatusFilter = new IntentFilter();
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
        mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS");
        mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
        
    }
    
    /**
     * Stores the Handler and binds the header, the bulk-update button and the list from the parent
     * view. start() and every download callback post to mHandler, so this must run first.
     */
    public void initial(Handler pHandler)
    {
        mHandler = pHandler;
        mLayout = mView.findViewById(R.id.id_app_update);
        mUpdateAppBtn = (Button) mView.findViewById(R.id.id_update_app);
        mUpdateAppBtn.setOnClickListener(onClickListener);
        mUpdateCount = (TextView) mLayout.findViewById(R.id.id_update_count);
        mListView = (ListView) mView.findViewById(R.id.soft_update_manager_list);
        mListView.setOnScrollListener(this);
        mLoading = mView.findViewById(R.id.id_soft_manager_loading);
        mListView.setAdapter(this);
        mListView.setOnScrollListener(this);
    }

    public void start()
    {
        if (mUpgrade == null)
        {
            // 避免重复的访问网络
            if (!mLock) 
            {
                // mLock stops a second start() call from launching another load while this thread
                // runs. It is cleared at the end of run().
                mLock = true;
                new Thread()
                {
                    public void run()
                    {
                        // Runs off the UI thread. It fills mUpgradeAndInstalled with one status-5
                        // entry per user-installed package and gets back the package/version
                        // string that is sent to the server.
                        mUpgradeAndInstalled.clear();
                        String vPkgs = getInstalledAppInfo(mUpgradeAndInstalled);
                        List<App> vTmp = null;
                        // The server is asked only when a connection exists. Otherwise vTmp stays
                        // null and mUpgrade ends up as an empty list, so later start() calls take
                        // the refresh branch and never fetch again.
                        boolean isNet = GeneralUtil.isNetworkStateConnected(mContext);
                        if (isNet)
                        {
                            vTmp = getRequestData("manage_app_upgrade", "", 1, vPkgs);
                        }
                        List<App> vUpgrade = new ArrayList<App>();
                        if (vTmp != null)
                        {
                            for (int i = 0; i < vTmp.size(); i++)
                            {
                                App vApp = vTmp.get(i);
                                // Each server app is matched to its installed entry by package
                                // name. The server object takes over that entry with status 0 (the
                                // row shows the upgrade button) and the installed version as its
                                // old version. The installed entry is removed so the app appears
                                // only once.
                                int vSize = mUpgradeAndInstalled.size();
                                for (int j = 0; j < vSize; j++)
                                {
                                    App vApp2 = mUpgradeAndInstalled.get(j);
                                    if (vApp2.getPackgeName().equals(vApp.getPackgeName()))
                                    {
                                        vApp.setDownloadedStatus(0);
                                        vApp.setmOldVersion(vApp2.getAppVersion());
                                        vApp2 = vApp;
                                        GeneralUtil.SoftUpdateApp(mContext, vApp2);
                                        vUpgrade.add(vApp2);
                                        // Removing at j and then breaking keeps the loop index
                                        // valid. Server apps with no installed match are dropped.
                                        mUpgradeAndInstalled.remove(j);
                                        break;
                                    }
                                }
                            }
                            // Walking backwards while inserting at index 0 puts the upgrades ahead
                            // of the installed apps, in server order. For [A, B], B goes to the
                            // front first and then A, giving [A, B, installed...].
                            for (int i = vUpgrade.size() - 1; i >= 0; i--)
                            {
                                App vUpdateApp = vUpgrade.get(i);
                                IDownloadListener listener = new DownloadListener(vUpdateApp);
                                // mDownloadData keeps one listener per app id. A listener it
                                // replaces is unregistered from DownloadManager first, so progress
                                // is not delivered twice.
                                IDownloadListener vOld = mDownloadData.put(vUpdateApp.getPid(), listener);
                                if (vOld != null)
                                {
                                    mDmger.unRegisterNotify(vUpdateApp.getPid(), vOld);
                                }
                                mDmger.registerNotify(vUpdateApp.getPid(), listener);
                                mUpgradeAndInstalled.add(0, vUpdateApp);
                            }
                        }
                        // mUpgrade is set before message 5 is posted, so the header logic in
                        // doMessage sees the new count. A non-null mUpgrade also sends later
                        // start() calls to the else branch.
                        mUpgrade = vUpgrade;
                        mHandler.sendEmptyMessage(5);
                        // mLock is cleared only after posting, so a start() that arrives meanwhile
                        // still sees the load as busy.
                        mLock = false;
                    };
                }.start();
            }
        }
        else
        {
            // 每次回到此页面，刷新可升级软件列表
            if (mUpgrade.size() != 0)
            {
                // On return to the screen, the upgrades are moved back to the front in the same
                // order. Each one is run through GeneralUtil.SoftUpdateApp again and gets a fresh
                // listener, with the old one unregistered.
                mUpgradeAndInstalled.removeAll(mUpgrade);
                for (int i = mUpgrade.size() - 1; i >= 0; i--)
                {
                    App vUpdateApp = mUpgrade.get(i);
                    GeneralUtil.SoftUpdateApp(mContext, vUpdateApp);
                    IDownloadListener listener = new DownloadListener(vUpdateApp);
                    IDownloadListener vOld = mDownloadData.put(vUpdateApp.getPid(), listener);
                    if (vOld != null)
                    {
                        mDmger.unRegisterNotify(vUpdateApp.getPid(), vOld);
                    }
                    mDmger.registerNotify(vUpdateApp.getPid(), listener);
                    mUpgradeAndInstalled.add(0, vUpdateApp);
                }
                mHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Handles the codes this class posts to mHandler on the handler's thread, where the list views
     * may be touched. Returns true for codes 5 to 13 and false for any other.
     */
    public boolean doMessage(Message pMsg)
    {
        boolean vResult = false;
        switch (pMsg.what)
        {
        case 5:
        {
            // Message 5 rebuilds the rows from mUpgradeAndInstalled. The header is shown only
            // while checkApp() finds an upgrade that has not reached status 4.
            mResult.clear();
            mResult.addAll(mUpgradeAndInstalled);
            // 如果需要升级的软件全部下载完成，不显示顶部提示语
            if ((mUpgrade != null) && (mUpgrade.size() > 0) && checkApp())
            {
                // 显示头部
                String str = String.valueOf(mUpgrade.size());
                String mCount = mContext.getString(R.string.str_text_update);
                mCount = String.format(mCount, str);
                SpannableString style = new SpannableString(mCount);
                // The count is coloured by finding its first occurrence in the formatted text.
                // With 3 upgrades, the span covers the single character where "3" first appears.
                int num = mCount.indexOf(str);
                style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.count_color)), num, num
                        + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mUpdateCount.setText(style);
                mLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayout.setVisibility(View.GONE);
            }
            mLoading.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
            vResult = true;
            break;
        }
        case 6:
        {            
            // Message 6 carries a removed package name. The last row with that name is dropped,
            // and the row source is copied back from mResult. Every matching upgrade is then
            // removed.
            int vCount = mResult.size();
            String vPackge = pMsg.obj.toString();
            for (int i = vCount - 1; i >= 0; i--)
            {
                App vApp = mResult.get(i);
                if (vApp.getPackgeName().equals(vPackge))
                {
                    mResult.remove(i);
                    break;
                }
            }
            mUpgradeAndInstalled.clear();
            mUpgradeAndInstalled.addAll(mResult);
            notifyDataSetChanged();
            if (mUpgrade != null)
            {
                for (int i = mUpgrade.size() - 1; i >= 0; i--)
                {
                    if (mUpgrade.get(i).getPackgeName().equals(vPackge))
                    {
                        mUpgrade.remove(i);
                    }
                }
                // Posting 5 rebuilds mResult from the list just synced and recounts the header.
                mHandler.sendEmptyMessage(5);
            }
            vResult = true;
            break;
        }
        case 7:
        {
            String vPkg2 = pMsg.obj.toString();
            try
            {
                // Message 7 carries a package name. The package is looked up and appended as an
                // installed (status 5) row. A package that cannot be found is only logged.
                PackageInfo vInfo = mPm.getPackageInfo(vPkg2, 0);
                App vApp = new App();
                vApp.setDownloadedStatus(5);
                vApp.setPackgeName(vInfo.packageName);
                vApp.setName(vInfo.applicationInfo.loadLabel(mPm).toString());
                mResult.add(vApp);
                notifyDataSetChanged();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            vResult = true;
            break;
        }
        case 8:
        {
            // Message 8 shows the list and sets the header from the upgrade count alone, without
            // the checkApp() test that message 5 applies.
            mLoading.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if ((mUpgrade != null) && (mUpgrade.size() > 0))
            {
                // 显示头部
                String str = String.valueOf(mUpgrade.size());
                String mCount = mContext.getString(R.string.str_text_update);
                mCount = String.format(mCount, str);
                SpannableString style = new SpannableString(mCount);
                int num = mCount.indexOf(str);
                style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.count_color)), num, num
                        + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mUpdateCount.setText(style);
                mLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayout.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
            vResult = true;
            break;
        }
        case 9:
        {
            // Message 9 comes back through the Message handed to ReqDownloadUrl, with arg1 giving
            // the outcome for that app.
            App vApp = (App) pMsg.obj;
            if (vApp != null)
            {
                switch (pMsg.arg1)
                {
                case 2:
                    // arg1 2 returns the row to status 0, so it shows the upgrade button again.
                    vApp.setDownloadedStatus(0);
                    break;
                case 3:
                    // arg1 3 queues the app in DownloadManager and swaps in a new listener for its
                    // id. The row is marked as downloading (status 1) only when play() accepts the
                    // id.
                    mDmger.addTask(vApp);
                    IDownloadListener listener = new DownloadListener(vApp);
                    IDownloadListener vOld = mDownloadData.put(vApp.getPid(), listener);
                    if (vOld != null)
                    {
                        mDmger.unRegisterNotify(vApp.getPid(), vOld);
                    }
                    mDmger.registerNotify(vApp.getPid(), listener);
                    if (mDmger.play(vApp.getPid()))
                    {
                        vApp.setDownloadedStatus(1);
                    }
                    break;
                case 4:
                {
                    // arg1 4 resets the app to status 0 when its id appears in mUpgrade. The loop
                    // dereferences mUpgrade, so it must be non-null here.
                    String vPid = vApp.getPid();
                    // 遍历需要更新的App
                    for (int i = 0; i < mUpgrade.size(); i++)
                    {
                        App vAppErr = mUpgrade.get(i);
                        if (vAppErr.getPid().equals(vPid))
                        {
                            vApp.setDownloadedStatus(0);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            notifyDataSetChanged();
            vResult = true;
            break;
        }
        case 11:
        {
            App vApp = (App) pMsg.obj;
            if (vApp != null)
            {
                switch (pMsg.arg1)
                {
                // Message 11 comes from DownloadListener.onStateChange with the state in arg1.
                // State 1 marks the row as downloading. States 2 and 3 mark it paused and
                // re-enable the bulk-update button.
                case 1:
                    vApp.setDownloadedStatus(1);
                    notifyDataSetChanged();
                    break;
                case 2:
                case 3:
                    vApp.setDownloadedStatus(2);
                    mUpdateAppBtn.setEnabled(true);
                    notifyDataSetChanged();
                    break;
                default:
                    break;
                }
            }
            vResult = true;
            break;
        }
        case 13:
            notifyDataSetChanged();
            vResult = true;
            break;
        
        case 10: // 下载出错
        {
            // Message 10 comes from DownloadListener.onError, which has already set status 2. The
            // bulk button is re-enabled so another attempt can be made.
            mUpdateAppBtn.setEnabled(true);
            notifyDataSetChanged();
            vResult = true;
            break;
        }
        case 12:
        {
            // Message 12 comes from DownloadListener.onFinish after it set status 4, so a redraw
            // is enough to show the install button.
            notifyDataSetChanged();
            vResult = true;
            break;
        }
        default:
            break;
        }
        return vResult;
    }

    /**
     * Restores the value that every DownloadListener returns from getNotifyFlags(), and lets icons
     * load again.
     */
    public void onResume()
    {
        mGlobalDownloadState = 13;
        mPhotoLoader.resume();
    }

    /**
     * Unregisters the receiver added in the constructor and every listener in mDownloadData, then
     * empties the map. Calling it twice would unregister the receiver twice, which Android rejects
     * with an exception.
     */
    public void onDestroy()
    {
        // From here on, getNotifyFlags() returns 0 to any listener DownloadManager still holds.
        mGlobalDownloadState = 0;
        mPhotoLoader.stop();
        mContext.unregisterReceiver(mDownloadStatusReceiver);
        // 清除所有的下载状态监听
        Iterator<String> vIterator = mDownloadData.keySet().iterator();
        while (vIterator.hasNext())
        {
            String mAppId = vIterator.next();
            IDownloadListener listener = mDownloadData.get(mAppId);
            mDmger.unRegisterNotify(mAppId, listener);
        }
        mDownloadData.clear();
    }
    
    /**
     * 判断应用是否需要更新
     * 
     * @return true：可以更新 false：不可以更新
     */
    public boolean checkApp() 
    {
        // Counts upgrades in status 4, which onFinish sets. Returns false when mUpgrade is null,
        // empty, or entirely in status 4. For example, 3 upgrades with 2 finished give j = 2,
        // which is not 3, so the result is true.
        int j = 0;
        boolean isPermit;
        // 如果不存在需要更新的软件，直接返回false
        if (mUpgrade == null) 
        {
            isPermit = false;
        } 
        else 
        {
            for (int i = 0; i < mUpgrade.size(); i++) 
            {
                if (mUpgrade.get(i).getDownloadedStatus() == 4) 
                {
                    j++;
                }
            }
            // 在需要升级的软件都是已下载状态情况下，是不允许下载的
            isPermit = j == mUpgrade.size() ? false : true;
        }
        return isPermit;
    }
    

    /**
     * PhotoLoader calls this with the key built in getView(). A marker prefix, a space and a
     * package name loads that installed app's icon through PackageManager; any other key is
     * fetched from the network.
     */
    public Bitmap download(String pUrl) throws OutOfMemoryError
    {
        // 由于回收机制，可能出现null的情况
        if ((mResult == null) || (pUrl == null))
        {
            return null;
        }
        // If the icon lookup fails, for a package that is not installed or an icon that is not a
        // BitmapDrawable, the exception is logged. The same key then falls through to the network
        // fetch.
        if (pUrl.startsWith("IFLYA"))
        {
            try
            {
                String vPackgeName = pUrl.split(" ")[1];
                BitmapDrawable vIcon = (BitmapDrawable) mPm.getApplicationIcon(getInstallApp(mContext, vPackgeName).applicationInfo);
                return vIcon.getBitmap();
            }
            catch (Exception vEx)
            {
                vEx.printStackTrace();
            }
        }
        try
        {
            // An IOException from the fetch yields null, so the loader keeps its default icon.
            return NetworkManager.getPicBitmap(pUrl);
        }
        catch (IOException vEx)
        {
            vEx.printStackTrace();
            return null;
        }
    }
    
    /**
     * 判断软件是否已经安装
     * @param context
     * @param packageName
     * @return
     */
    public static PackageInfo getInstallApp(Context context,String packageName)
    {
        // Returns null instead of throwing when the package is not installed, so callers test for
        // null.
        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            packageInfo = null;
        }
        return packageInfo;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * Pauses icon loading during a fling and resumes it on any other scroll state, so no decoding
     * runs during fast scrolls.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
        {
            mPhotoLoader.pause();
        }
        else
        {
            mPhotoLoader.resume();
        }
    }

    public int getCount()
    {
        return mResult.size();
    }

    public Object getItem(int position)
    {
        return mResult.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Reuses a recycled row through its ItemView tag, and a view without a tag is inflated anew.
     * Both buttons are tagged with the row's App, so onClick() can act on it without looking up a
     * position.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemView vItem = null;
        if ((convertView == null) || (convertView.getTag() == null))
        {
            convertView = mInflater.inflate(R.layout.manager_list_item, null);
            vItem = new ItemView();
            vItem.mItemBarBg = (LinearLayout) convertView.findViewById(R.id.id_manager_item_bar_ll);
            vItem.mVersion = (TextView) convertView.findViewById(R.id.id_app_version);
            vItem.mOperate = (Button) convertView.findViewById(R.id.id_manager_download);
            vItem.mSize = (TextView) convertView.findViewById(R.id.id_app_size);
            vItem.mIcon = (ImageView) convertView.findViewById(R.id.id_app_image);
            vItem.mName = (TextView) convertView.findViewById(R.id.id_app_name);
            vItem.mDelet = (Button) convertView.findViewById(R.id.id_delet_btn);
            vItem.mOperate.setOnClickListener(this);
            vItem.mDelet.setOnClickListener(this);
            vItem.mUpdateVersion = (TextView) convertView.findViewById(R.id.id_update_version);
            convertView.setTag(vItem);
        }
        else
        {
            vItem = (ItemView) convertView.getTag();
        }
        App vApp = mResult.get(position);
        vItem.mDelet.setTag(vApp);
        vItem.mName.setText(vApp.getName());
        vItem.mSize.setText(DownloadManagerListSection.fromatAppSize("" + vApp.getSize()));
        vItem.mItemBarBg.setVisibility(View.GONE);
        vItem.mUpdateVersion.setVisibility(View.VISIBLE);
        // Installed rows (status 5) show their current version and hide the second line. All other
        // rows show the old version, with the new version on the line underneath.
        String vUpdate = mContext.getString(R.string.str_update_version);
        // 已安装的应用程序不显示旧的版本号
        if (vApp.getDownloadedStatus() != 5)
        {
            vUpdate = String.format(vUpdate, vApp.getmOldVersion());
            String vNews = mContext.getString(R.string.str_news);
            vNews = String.format(vNews, vApp.getAppVersion());
            vItem.mUpdateVersion.setText(vNews);
            vItem.mUpdateVersion.setVisibility(View.VISIBLE);
        }
        else
        {
            vUpdate = String.format(vUpdate, vApp.getAppVersion());
            vItem.mUpdateVersion.setVisibility(View.GONE);
        }
        vItem.mVersion.setText(vUpdate);
        // 获取应用程序的当前操作状态
        vItem.mOperate.setTag(vApp);
        // 下载应用程序图标
        String vPhotoUrl = null;
        // The status picks both the button label and the icon key. Status 0 loads the server logo
        // by URL, while statuses 1, 2, 4 and 5 use the marker-plus-package key that download()
        // turns into the installed icon. Any other status leaves the key null and keeps the label
        // from the recycled row.
        switch (vApp.getDownloadedStatus())
        {
        case 0:
            vItem.mOperate.setText(R.string.manage_soft_upgrade);
            vPhotoUrl = "http://app.store.example//" + vApp.getLogoUrl();
            break;
        case 1:
            vItem.mOperate.setText(R.string.pause);
            vPhotoUrl = "IFLYA " + vApp.getPackgeName();
            break;
        case 2:
            vItem.mOperate.setText(R.string.continues);
            vPhotoUrl = "IFLYA " + vApp.getPackgeName();
            break;
        case 4:
            vItem.mOperate.setText(R.string.manage_soft_install);
            vPhotoUrl = "IFLYA " + vApp.getPackgeName();
            break;
        case 5:
            vItem.mOperate.setText(R.string.manage_soft_uninstall);
            vPhotoUrl = "IFLYA " + vApp.getPackgeName();
            break;
        }
        mPhotoLoader.loadPhoto(vItem.mIcon, vPhotoUrl);
        return convertView;
    }

    /**
     * Holds one row's views and is stored as the row's tag, so getView() skips findViewById when a
     * view is reused.
     */
    class ItemView
    {
        /** 行背景布局 */
        public LinearLayout mItemBarBg;
        /**单个应用程序版本号*/
        public TextView mVersion;
        /**单个应用程序操作*/
        public Button mOperate;
        /**单个应用程序的大小*/
        public TextView mSize;
        /**单个应用程序的图片*/
        public ImageView mIcon;
        /**单个应用程序的名字*/
        public TextView mName;
        /**单个应用程序的选中*/
        public Button mDelet;
        /**单个应用的版本号*/
        public TextView mUpdateVersion;
    }

    /**
     * <p>
     * Title: DownloadListener
     * </p>
     * <p>
     * Description: 实现下载状态监听器接口
     * </p>
     */
    class DownloadListener implements IDownloadListener
    {
        /**
         * The App this listener updates. The same object is held in mUpgrade and in the row lists,
         * so status changes here show up at the next redraw.
         */
        private com.briveno.mobile.appstore.entity.App mApp;

        public DownloadListener(App pApp)
        {
            mApp = pApp;
        }

        /**
         * Each callback changes at most the App's status and then posts a message to mHandler.
         * doMessage() does all the view work.
         */
        public void onFinish()
        {
            if (mApp != null)
            {
                mApp.setDownloadedStatus(4);
            }
            Message vMsg = new Message();
            vMsg.what = 12;
            mHandler.sendMessage(vMsg);
        }

        public void onProgress(int pValue)
        {
        }

        /**
         * The state is passed through unchanged in arg1. doMessage() maps 1 to downloading, and 2
         * or 3 to paused.
         */
        public void onStateChange(int pState)
        {
            Message vMsg = new Message();
            vMsg.what = 11;
            vMsg.arg1 = pState;
            vMsg.obj = mApp;
            mHandler.sendMessage(vMsg);
        }

        /**
         * The App is marked paused (status 2) before posting, so the row offers continue once
         * message 10 redraws. The error code travels in arg1.
         */
        public void onError(int pErrorMsg)
        {
            mApp.setDownloadedStatus(2);
            Message vMsg = new Message();
            vMsg.arg1 = pErrorMsg;
            vMsg.what = 10;
            vMsg.obj = mApp;
            mHandler.sendMessage(vMsg);
        }

        @Override
        public int getNotifyFlags()
        {
            // Reads the outer field live, so onResume() and onDestroy() change what every
            // registered listener reports without registering again.
            return mGlobalDownloadState;
        }
    }

    /**
     * <p>
     * Title: DownloadStatusReceiver
     * </p>
     * <p>
     * Description:通过接收Action_PACKGE，刷新当前界面
     * </p>
     */
    class DownloadStatusReceiver extends BroadcastReceiver
    {
        /**
         * Handles the two custom package actions that the constructor registered.
         */
        public void onReceive(Context context, Intent intent)
        {
            String vAction = intent.getAction();
            if ("com.briveno.appstore.android.PACKAGE_ADDED_STATUS".equals(vAction))
            {
                // The added case reorders only once mUpgrade exists. Before the first load
                // finishes, the broadcast is ignored.
                if (mUpgrade != null)
                {
                    new AsyncTask<Void, Void, Void>()
                    {
                        private final LinkedList<App> vTmp = new LinkedList<App>(mUpgradeAndInstalled);
                        private final List<App> vUpdate = new ArrayList<App>(mUpgrade);

                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            String vPid = intent.getStringExtra("APP_PID");
                            App vApp = null;
                            // The work runs on copies taken on the UI thread. onPostExecute
                            // overwrites mResult and mUpgrade and redraws.
                            for (int i = 0; i < vUpdate.size(); i++)
                            {
                                String vQuery = vUpdate.get(i).getPid();
                                if (vQuery.equals(vPid))
                                {
                                    vApp = vUpdate.remove(i);
                                    // 修改应用程序状态
                                    vApp.setDownloadedStatus(5);
                                    break;
                                }
                            }
                            // Trace: upgrades [A, B, C], rows [A, B, C, X, Y], and C is installed,
                            // so vUpdate becomes [A, B]. removeAll leaves [C, X, Y], removing C
                            // and adding it first gives [C, X, Y], and re-adding B then A gives
                            // [A, B, C, X, Y]. An unknown id leaves both copies unchanged.
                            if (vApp != null)
                            {
                                // 对顺序进行调整，让需要升级的排再最前面
                                vTmp.removeAll(vUpdate);
                                vTmp.remove(vApp);
                                // 把安装完成的应用程序放在最前面
                                vTmp.add(0, vApp);
                                // 把升级程序放再其次
                                for (int i = vUpdate.size() - 1; i >= 0; i--)
                                {
                                    App vUpdateApp = vUpdate.get(i);
                                    vTmp.add(0, vUpdateApp);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            // mResult gets the new order while mUpgradeAndInstalled keeps its old
                            // contents. The next message 5 rebuilds the rows from that list.
                            mResult.clear();
                            mResult.addAll(vTmp);
                            // mUpgrade is cleared and refilled rather than replaced, so start(),
                            // checkApp() and the bulk-update listener keep seeing the same list
                            // object.
                            mUpgrade.clear();
                            mUpgrade.addAll(vUpdate);
                            // 更新顶部头部提示语
                            if ((mUpgrade != null) && (mUpgrade.size() > 0))
                            {
                                // 显示头部
                                String str = String.valueOf(mUpgrade.size());
                                String mCount = mContext.getString(R.string.str_text_update);
                                mCount = String.format(mCount, str);
                                SpannableString style = new SpannableString(mCount);
                                int num = mCount.indexOf(str);
                                style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.count_color)), num, num
                                        + str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                mUpdateCount.setText(style);
                                mLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                // 影藏头部更新
                                mLayout.setVisibility(View.GONE);
                            }
                            notifyDataSetChanged();
                        }
                    }.execute();
                }
            }
            else if ("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS".equals(vAction))
            {
                // A removal is acted on only when the extra names a package and
                // ManagerAppInstalledListSection.getInstallApp returns null for it. Message 6 then
                // drops it from the rows and the upgrades.
                String vPackge = intent.getStringExtra("removed_packge");
                if (vPackge == null || ManagerAppInstalledListSection.getInstallApp(context, vPackge) != null)
                    return;
                Message vMsg = new Message();
                vMsg.obj = vPackge;
                vMsg.what = 6;
                mHandler.sendMessage(vMsg);
            }
        }
    }
    
    /**
     * 请求相关需要软件升级的应用集合
     * 
     * @param pLoadCat1
     *            请求时的数据类型1
     * @param pLoadCat2
     *            请求时的数据类型2
     * @param pCurPage
     *            请求的页数
     * @param pPkgs
     *            第一次请求时读取到的安装应用列表
     * @return 升级的应用集合
     */
    @SuppressWarnings("unchecked")
    public List<App> getRequestData(String pLoadCat1, String pLoadCat2, int pCurPage, String pPkgs) 
    {
        // Returns the server's app_list only when the response map reports reqsuccess. A
        // ClientProtocolException or a JSONException gives null.
        List<App> vResult = null;
        HashMap<String, Object> vTmp = null;
        try 
        {
            // PAGE_SIZE and pCurPage are sent as strings. start() requests only page 1.
            vTmp = NetworkManager.getAppManage(mContext, pLoadCat1, pLoadCat2, "yes", PAGE_SIZE + "", pCurPage + "", pPkgs);
        } 
        catch (ClientProtocolException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            vResult = null;
            // On an IOException with a CMWAP setting present, the setting is cleared and the
            // request is made again. Because vTmp stays null in this path, the retry's result is
            // what gets returned.
            if (NetworkManager.getCMWAP() != null) 
            {
                // 如果是CMWAP登录，接口会失败，重新走一遍
                NetworkManager.setCMWAP(null);
                vResult = getRequestData(pLoadCat1, pLoadCat2, pCurPage, pPkgs);
            }
        }
        catch (JSONException e) 
        {
            e.printStackTrace();
            vResult = null;
        }
        if ((vTmp != null) && (Boolean) vTmp.get("reqsuccess")) 
        {
            vResult = (ArrayList<App>) vTmp.get("app_list");
        }
        return vResult;
    }
    
    /**
     * 判别是否含有外置SD卡，存在返回true，否则返回false
     * @return true 存在 false 不存在
     */
    public boolean FlashMemory() 
    {
        // Looks for a directory named after the external storage path with "-ext" appended.
        // Returns true only if it exists and StatFs reports a non-zero total size for it.
        boolean result = false;
        String path1 = Environment.getExternalStorageDirectory().getPath();
        String path = path1 + "-ext";
        File file = new File(path);
        if (file.exists()) 
        {
            result = getDirSize(path) != 0L;
        }
        return result;
    }
    
    /**
     * 计算外置SD卡的总空间
     * @param path 文件的路径
     * @return
     */
    public long getDirSize(String path)
    {
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        // The block size is held as a long before multiplying, so large volumes do not overflow.
        // For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is beyond int
        // range.
        long totalSize = blockCount * blockSize;
        return totalSize;
    }
    
    /** 
     * 得到手机中已经安装是应用程序包名和VERSION_CODE 
     * @param pInstalledList 
     * @return 
     */  
    public String getInstalledAppInfo(List<App> pInstalledList) {  
       
        // Returns one "package,versionName,versionCode|" group per user-installed app other than
        // this one, for example "a.b,1.2,12|c.d,3.0,30|". When pInstalledList is non-null, it also
        // gets one status-5 App per package, with the size taken from the APK file length.
        List<PackageInfo> vPkgInfo = mPm.getInstalledPackages(0);  
        StringBuffer vBuff = new StringBuffer();
        // Apps with FLAG_SYSTEM are skipped, and so is this app's own package.
        for (int i = 0, count = vPkgInfo.size(); i < count; i++) 
        {  
             
            PackageInfo p = vPkgInfo.get(i);  
            ApplicationInfo appInfo = p.applicationInfo;  
             
            // 判断是否为非系统预安装的应用程序  
            if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) && (!appInfo.packageName.equals(mContext.getPackageName())))
            {          
                if (pInstalledList != null)
                {
                    // A failure while building one App skips only its list entry. The package is
                    // still appended to the string sent to the server.
                    try
                    {
                        App vApp = new App();
                        vApp.setDownloadedStatus(5);
                        vApp.setPackgeName(appInfo.packageName);
                        vApp.setName(p.applicationInfo.loadLabel(mPm).toString());
                        vApp.setAppVersion(p.versionName);
                        File vFile = new File(appInfo.publicSourceDir);  
                        vApp.setSize(vFile.length());
                        pInstalledList.add(vApp);
                    }
                    catch (Exception vEx)
                    {
                        vEx.printStackTrace();
                    }
                }
                // 包名
                vBuff.append(appInfo.packageName).append(",");  
                // 版本名字
                vBuff.append(p.versionName).append(",");
                // 版本号
                vBuff.append(p.versionCode).append("|");  
            }  
        }  
        return vBuff.toString();  
    } 
    
    /**
     * 把字节单位的SIZE转化为可读格式
     */
    private String formateFileSize(long size) 
    {
        // Formats a byte count with Android's Formatter, using unit strings from the context's
        // resources.
        return Formatter.formatFileSize(mContext, size);
    }
    
    /**
     * Bulk-update button. With a connection, it disables itself and requests a download URL for
     * every upgrade not yet in status 4, and each answer arrives as message 9. Messages 10 and 11
     * (states 2 and 3) re-enable it, and without a connection only a toast is shown.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            if (mUpgrade != null)
            {
                if (!GeneralUtil.isNetworkStateConnected(mContext))
                {
                    Toast.makeText(mContext, R.string.attention_geterror, Toast.LENGTH_SHORT).show();
                }
                else if (mUpgrade.size() > 0)
                {
                    v.setEnabled(false);
                    for (int i = 0; i < mUpgrade.size(); i++)
                    {
                        App vApp = mUpgrade.get(i);
                        if (vApp.getDownloadedStatus() != 4)
                        {
                            Message vMsg = new Message();
                            vMsg.what = 9;
                            vMsg.obj = vApp;
                            new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "").start();
                        }
                    }
                }                
            }
        }
    };
    
    /**
     * 请求下载地址并开始下载
     */
    private void startDownload(App pApp, View pView)
    {
        ((TextView) pView).setText(R.string.pause);
        // The row label switches to pause before the URL request returns. Message 9 then sets the
        // actual status.
        Message vMsg = new Message();
        vMsg.what = 9;
        vMsg.obj = pApp;
        new ReqDownloadUrl(mContext, pApp, mHandler, vMsg, "").start();
    }

    @Override
    public void onClick(View v)
    {
         // Row-button clicks act on the App in the view's tag, by status. Statuses 0 and 2 request
         // a download, 1 pauses it and marks status 2, 4 installs the file at the App's path, and
         // 5 opens the system uninstall screen.
         App vApp = (App) v.getTag();
         if (vApp != null)
         {
             switch (vApp.getDownloadedStatus())
             {
             // 下载状态点击立即更新
             case 0:
                 startDownload(vApp, v);
                 break;
             case 1:
             {
                 // The status and label change at once, so the row reads continue even before
                 // DownloadManager reports the pause.
                 vApp.setDownloadedStatus(2);
                 ((TextView) v).setText(R.string.continues);
                 mDmger.pause(vApp.getPid());
                 break;
             }
             case 2:
             {
                 startDownload(vApp, v);
                 break;
             }
             case 4:
             {
                 String path = vApp.getPath();
                 String vPrice = vApp.getPrice();
                 GeneralUtil.installApk(mContext, path, vPrice);
                 break;
             }
             // 卸载应用程序
             case 5:
             {
                 // An ACTION_DELETE intent with a package: URI asks the system to uninstall that
                 // package.
                 Uri vUri = Uri.parse("package:" + vApp.getPackgeName());
                 Intent vIntent2 = new Intent(Intent.ACTION_DELETE, vUri);
                 mContext.startActivity(vIntent2);
                 break;
             }
             }
         }
    }
}
