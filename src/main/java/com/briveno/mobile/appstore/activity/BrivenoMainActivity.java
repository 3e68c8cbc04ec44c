/*
 * Main screen of the store, built on a TabHost with a single home tab whose content is a
 * HomeFragment, plus a singleton TabChildManager that keeps a stack of secondary fragments shown
 * over that tab fragment. onCreate sets things up in a fixed order: first the layout, then
 * TabChildManager.initial, then TabManager, adding the tab, and tabChanged(0). TabChildManager
 * must exist before tabChanged so that tabChanged can clear its stack and hand it the current tab
 * info. The Back key first flips the home pager, then pops the child stack, and finally asks
 * before exiting. Lifecycle events and incoming intents are forwarded to
 * BrivenoMainActivityConfig.
 */
package com.briveno.mobile.appstore.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.PathAnimItem;
import com.briveno.mobile.appstore.custom.PathAnimMenuLinster;
import com.briveno.mobile.appstore.fragment.GuessYouLikeFragment;
import com.briveno.mobile.appstore.fragment.HomeFragment;
import com.briveno.mobile.appstore.fragment.HomeSoftFragment;
import com.briveno.mobile.appstore.fragment.ManagerFragment;
import com.briveno.mobile.appstore.fragment.MasterRecommendFragment;
import com.briveno.mobile.appstore.fragment.RankingFragment;
import com.briveno.mobile.appstore.fragment.SettingFragment;
import com.briveno.mobile.appstore.fragment.SpecialFragment;
import com.briveno.mobile.appstore.fragment.SpecialSubCategoryListFragment;
import com.briveno.mobile.appstore.fragment.base.PageFragment;
import com.briveno.mobile.appstore.single.BrivenoMainActivityConfig;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.util.HashMap;
import java.util.Stack;

/**
 * 主activity
 */
public class BrivenoMainActivity extends BaseFragmentActivity implements View.OnClickListener {
    /** 标题文字size */
    public static float mTitleSize;
    /** 首页栏名称 */
    public static final String[] HOME_TAB = {"home", "Home"};
    /** HOME_TAB中tag的下标 */
    public static final int TAG = 0;
    /** HOME_TAB中名称的下标 */
    public static final int NAME = 1;

    /**
     * Log tag for this activity; it is kept apart from TAG, which is an index into HOME_TAB rather
     * than a log tag.
     */
    public static final String TAG1 = BrivenoMainActivity.class.getSimpleName();

    private TabHost mTabHost;
    private TabManager mTabManager;
    /**
     * Receives this activity's onCreate, check, onWindowFocusChanged, onNewIntent and onDestroy
     * events, so it must be created in onCreate before any of those forwards run.
     */
    private BrivenoMainActivityConfig mConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("CitiGame.ini", Context.MODE_PRIVATE);

        GeneralUtil.checkStartTime(this);

        // The layout must be set before the TabHost and pager are looked up with findViewById.
        setContentView(R.layout.briveno_main);

        // FragmentActivity管理类
        TabChildManager.initial(this, android.R.id.tabcontent, R.id.id_top_bar_title);

        // 将程序启动页面加入到自定义堆栈管理类AppStoreApplication
        AppStoreApplication.getInstance().addActivity(this);

        // 获取TabHost
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost obtained from a layout must have setup() called before any tab is added to it.
        mTabHost.setup();

        // TabManager自定义Tab管理类
        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent, R.id.id_top_bar_title);

        // 生成具有传递参数的bundle
        Bundle vHome = new Bundle();
        vHome.putInt("CurrIndx", 1);
        // Only one tab is registered, under the key "home"; tabChanged always looks up this key.
        mTabManager.addTab(mTabHost.newTabSpec(HOME_TAB[TAG]).setIndicator(HOME_TAB[NAME]), HomeFragment.class, vHome);

        // 设置默认tab
        mTabManager.tabChanged(0);

        mConfig = new BrivenoMainActivityConfig(this);
        mConfig.onCreate();

        // Intent中传过来的跳转fragment
        Intent vIntent = getIntent();
        // An intent that carries "jump_fragment" (for example "pull" from
        // BrivenoPullActivity.goView) is routed through onNewIntent, so a freshly created activity
        // handles it the same way as one that is reused; otherwise mConfig.check() runs instead.
        if (vIntent.getStringExtra("jump_fragment") != null) {
            Log.d(TAG1, "if---");
            onNewIntent(vIntent);
        } else {
            Log.d(TAG1, "else--check");
            mConfig.check();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 物理键监听事件(exit)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back only switch pager pages when the pager's tag under R.id.atm is
        // "HomeFragment"; for any other pager, or when there is no pager, Menu does nothing and
        // Back goes to goBack.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // 得到当前viewpager
                ViewPager vViewPager = (ViewPager)findViewById(R.id.pager);
                if (vViewPager != null) {
                    Object vTagObj = vViewPager.getTag(R.id.atm);
                    if ("HomeFragment".equals(vTagObj)) {
                        if (vViewPager.getCurrentItem() == 1) {
                            // 从第二页切换至第一页
                            vViewPager.setCurrentItem(0, true);
                        }
                    }
                }
                // Menu is always consumed, even when there is no pager or no page change.
                return true;
            case KeyEvent.KEYCODE_BACK:
                // 得到当前viewpager
                vViewPager = (ViewPager)findViewById(R.id.pager);
                if (vViewPager != null) {
                    Object vTagObj = vViewPager.getTag(R.id.atm);
                    if ("HomeFragment".equals(vTagObj)) {
                        // On the home pager, Back on page 0 moves to page 1 and consumes the key;
                        // Back on page 1 falls through to goBack. For example, page 0 then Back
                        // gives page 1, and a second Back pops a child fragment or opens the exit
                        // dialog.
                        if (vViewPager.getCurrentItem() == 0) {
                            // 从第一页切换至第二页
                            vViewPager.setCurrentItem(1, true);
                            return true;
                        }
                    }
                }
                // goBack always returns true, so the default Back handling never finishes this
                // activity.
                return goBack();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("点击返回", "BrivenoMainActivity---onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Relies on mConfig having been created in onCreate.
        mConfig.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 通过反射调用FragmentManager的dispatchStart
        try {
            FragmentManager vFm = getSupportFragmentManager();
            Class vFmClass = vFm.getClass();
            // getMethod finds only public methods; any failure is caught and printed, and the
            // intent still reaches mConfig below.
            vFmClass.getMethod("dispatchStart").invoke(vFm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mConfig.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fragment管理类清空
        if (TabChildManager.getInstance() != null) {
            TabChildManager.getInstance().onDestroy();
        }
        mConfig.onDestroy();
    }

    // 右上角搜索按钮click事件
    @Override
    public void onClick(View v) {
        // Only the top-bar search button is handled; it opens the search screen with an empty
        // keyword and no transition animation.
        switch (v.getId()) {
            case R.id.id_top_bar_search:
                Intent vIntent = new Intent(getApplication(), BrivenoSearchActivity.class);
                vIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                vIntent.putExtra("key_word", "");
                startActivity(vIntent);
                break;
        }
    }

    /**
     *  定义回退
     *  判断是否是详细的Fragment   true--回退至根Fragment
     *  回退至根Fragment   true--弹出提示
     */
    private boolean goBack() {
        // Starts as false, so a missing manager is treated like an empty stack and leads to the
        // exit dialog.
        boolean vIsRet = false;

        if (TabChildManager.getInstance() != null) {
            // 判断是否是详细的Fragment
            vIsRet = TabChildManager.getInstance().backFragment();
        }

        // Reached when nothing was popped. Confirming calls AppStoreApplication.exit(); cancelling
        // only closes the dialog.
        if (!vIsRet) {
            // 回退至根Fragment，弹出提示
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.alert_dialog_exit_title))
                    .setPositiveButton(getString(R.string.detail_change_nickname_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 自定义堆栈管理类AppStoreApplication 清空程序启动页面
                                    if (AppStoreApplication.getInstance() != null) {
                                        AppStoreApplication.getInstance().exit();
                                    }
                                }
                            }
                    ).setNegativeButton(getString(R.string.detail_change_nickname_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    ).create().show();
            // Set to true so the key counts as handled whether a fragment was popped or the dialog
            // was shown.
            vIsRet = true;
        }

        return vIsRet;

    }
    /**
     * fragment管理类，使用单例模式
     */
    public static class TabChildManager {
        /**
         * Secondary fragments pushed over the tab fragment; the top entry is the one attached, and
         * the tab fragment itself is never on this stack.
         */
        private final Stack<FragmentInfo> mChildStack = new Stack<FragmentInfo>();
        private final FragmentActivity mActivity;
        private final int mContainerId;
        /**
         * Set by TabManager.tabChanged; startFragment and backFragment fall back to this fragment
         * when the stack is empty.
         */
        private FragmentInfo mCurTabInfo;

        /**
         * One instance per process; created by initial and cleared by onDestroy.
         */
        private static TabChildManager INSTANCE;

        /**
         * 构造函数（只有在自身的内静态方法才能使用）
         * @param pActivity
         * @param pContainerId  布局id
         */
        private TabChildManager(FragmentActivity pActivity, int pContainerId, int titleId) {
            mActivity = pActivity;
            mContainerId = pContainerId;
        }

        /**
         * 获取单例类实例对象
         * @return
         */
        public static TabChildManager getInstance() {
            return INSTANCE;
        }

        /**
         * 单例模式，通过synchronized实现线程锁，设初值
         * @param pActivity
         * @param pContainerId  布局id
         */
        public static synchronized void initial(FragmentActivity pActivity, int pContainerId, int titleId) {
            // A later call while an instance exists keeps the first activity and ignores the new
            // arguments.
            if (null == INSTANCE) {
                INSTANCE = new TabChildManager(pActivity, pContainerId, titleId);
            }
        }

        /**
         * 清除实例对象
         */
        public static void onDestroy() {
            INSTANCE = null;
        }

        /**
         * 设置当前的Tab对应的Fragment FragmentInfo对象
         * @param pCurTabInfo   当前的Tab
         */
        public void setCurTabInfo(FragmentInfo pCurTabInfo) {
            mCurTabInfo = pCurTabInfo;
        }

        /**
         * 根据Fragment类名，启动Fragment
         * @param clss          Fragment类
         * @param args          bundle
         */
        public void startFragment(Class<?> clss, Bundle args) {
            // 从自定义Stack中取出最上面的Fragment对象，若与传过来的clss相同，不跳转，反之，继续
            FragmentInfo vFInfo = getStackTop();
            // The duplicate check only compares against the top entry. For example, with stack
            // [Ranking], starting Ranking does nothing, while starting Manager pushes it; the same
            // class deeper in the stack can be pushed again.
            if (null == vFInfo || !vFInfo.getClss().getName().equals(clss.getName())) {
                try {
                    // 使用类名创建Fragment Info对象
                    FragmentInfo vInfo = new FragmentInfo(clss.getName(), clss, args);
                    // update top bar title.
                    updateTitle(clss.getName());

                    //开启FragmentManager事务
                    FragmentTransaction vFt = mActivity.getSupportFragmentManager().beginTransaction();

                    // 若Stack不为空，则detach当前stack最上面的fragment，反之，detach当前Tab的fragment
                    if (!mChildStack.isEmpty()) {
                        // Whichever fragment is visible is detached, either the stack top or, when
                        // the stack is empty, the tab fragment. The empty-stack branch needs
                        // mCurTabInfo to have been set by tabChanged.
                        vFt.detach(getStackTop().fragment);
                    } else {
                        vFt.detach(mCurTabInfo.fragment);
                    }

                    // 生成新的fragment，并设置fragment paramater
                    vInfo.fragment = Fragment.instantiate(mActivity, vInfo.tag, vInfo.args);
                    vInfo.fragment.setArguments(args);

                    // add new  fragment
                    vFt.add(mContainerId, vInfo.fragment, vInfo.tag);
                    vFt.commitAllowingStateLoss();
                    // commitAllowingStateLoss lets the commit run even after state has been saved.
                    // executePendingTransactions applies it at once, so the fragments match the
                    // stack when this method returns.
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                    // The entry is pushed only after the commit, so an exception thrown earlier
                    // leaves the stack unchanged.
                    mChildStack.push(vInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 获取当前堆栈最上面的Fragment对象
         * @return
         */
        public FragmentInfo getStackTop() {
            // A Stack keeps its top at the end of the vector, so lastElement is the same entry
            // that pop would return.
            return (!mChildStack.isEmpty()) ? mChildStack.lastElement() : null;
        }

        /**
         * 获得堆栈上的第二个fragment
         * @return
         */
        public FragmentInfo getLast2() {
            // Returns the entry just below the top, or null when fewer than two are stacked; for a
            // size of 3 that is index 1.
            return (!mChildStack.isEmpty()) && mChildStack.size() >= 2 ?  mChildStack.get(mChildStack.size() - 2) : null;
        }

        /**
         * finish当前fragment
         * @return  true--pop 成功     false--pop 失败
         */
        public boolean backFragment() {
            boolean vFlag = false;
            // An empty stack returns false, which makes goBack show the exit dialog.
            if (!mChildStack.isEmpty()) {
                // 取出堆栈上最上面的fragment
                FragmentInfo vInfo = mChildStack.pop();
                //开启FragmentManager事务
                FragmentTransaction vFt = mActivity.getSupportFragmentManager().beginTransaction();

                // 若取出的fragment存在且未detach，则detach并remove
                if (vInfo.fragment != null && !vInfo.fragment.isDetached()) {
                    vFt.detach(vInfo.fragment);
                    vFt.remove(vInfo.fragment);
                }

                // Once the stack is empty the tab fragment is shown again; detaching and attaching
                // it in the same transaction rebuilds its view.
                if (mChildStack.isEmpty()) {
                    // update top bar title.
                    updateTitle(mCurTabInfo.tag);
                    // fragment重新detach和attach实现刷新界面
                    vFt.detach(mCurTabInfo.fragment);
                    vFt.attach(mCurTabInfo.fragment);
                } else {
                    // Otherwise the new top, which startFragment detached when the popped entry
                    // was pushed, is attached again.
                    FragmentInfo vFI = getStackTop();
                    updateTitle(vFI.tag);
                    vFt.attach(vFI.fragment);
                }
                vFt.commitAllowingStateLoss();
                mActivity.getSupportFragmentManager().executePendingTransactions();
                vFlag = true;
            }
            return vFlag;
        }

        /**
         * 清空栈
         * @param pFt
         */
        public void destoryStack(FragmentTransaction pFt) {
            // Works inside the caller's transaction and does not commit it; tabChanged commits it
            // together with the tab switch.
            while (!mChildStack.isEmpty()) {
                FragmentInfo vInfo = mChildStack.pop();
                if (vInfo.fragment != null) {
                    pFt.detach(vInfo.fragment);
                    pFt.remove(vInfo.fragment);
                }
            }
        }

        /**
         * update top bar title
         * @param pClassName
         */
        private void updateTitle(String pClassName) {
            if (pClassName.equals(RankingFragment.class.getName())
                    || pClassName.equals(HomeFragment.class.getName())
                    || pClassName.equals(ManagerFragment.class.getName())
                    || pClassName.equals(SpecialFragment.class.getName())
                    || pClassName.equals(SpecialSubCategoryListFragment.class.getName())
                    || pClassName.equals(GuessYouLikeFragment.class.getName())
                    || pClassName.equals(MasterRecommendFragment.class.getName())
                    || pClassName.equals(HomeSoftFragment.class.getName())
                    || pClassName.equals(SettingFragment.class.getName())) {
            }else if (HOME_TAB[TAG].equals(pClassName)) {
            } else {
                // 二次页面
            }
        }
    }

    /**
     * Tab管理类
     */
    public static class TabManager implements PathAnimMenuLinster {
        /**
         * Receives selections from the path animation menu through didSelectedItem and maps each
         * one to a tab switch or a pushed fragment.
         */
        private final FragmentActivity mActivity;           // 当前Activity
        private final TabHost mTabHost;                     // TabHost
        private final int mContainerId;                     // Tab-Fragment显示的container
        private final HashMap<String, FragmentInfo> mTabs = new HashMap<String, FragmentInfo>();        // Tab列表
        private TextView mTitleView;
        /**
         * The tab fragment currently attached; the next tabChanged detaches it.
         */
        FragmentInfo mLastTab;                              // 点击Tab最后一次保存对象（显示或隐藏）

        /**
         * TabHost needs content for each tab, but the real content is the fragments placed in the
         * container, so each tab gets an empty view with zero minimum size.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId, int titleId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
        }

        /**
         * 添加Tab项以及
         * @param tabSpec       Tab项设置
         * @param clss          初始化Class
         * @param args          bundle
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // TabSpec content 赋值
            tabSpec.setContent(new DummyTabFactory(mActivity));
            // The tag is used both as the key in mTabs and as the FragmentManager tag of the tab's
            // fragment.
            String tag = tabSpec.getTag();

            // 创建当前Tab相关信息（FragmentInfo类有tag、class、args数据集）
            FragmentInfo info = new FragmentInfo(tag, clss, args);
            // 设置fragment，若该fragment不为空且no-detach,就设置该Fragment为detached
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            // After the activity is recreated, the FragmentManager may already hold a fragment
            // with this tag; it is detached so that tabChanged alone decides when it is shown.
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commitAllowingStateLoss();
            }

            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        /**
         * The fragment is always the "home" tab, whatever tabId is; tabId only selects the page of
         * the fragment's indicator.
         */
        public void tabChanged(int tabId) {
            FragmentInfo newTab = mTabs.get(HOME_TAB[TAG]);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // 清空当前TabChildManager相关信息
            if (TabChildManager.getInstance() != null) {
                // The child stack is cleared in the same transaction, so switching tabs drops
                // every secondary fragment.
                TabChildManager.getInstance().destoryStack(ft);
            }

            // detach掉当前的fragment
            if (mLastTab != null && mLastTab.fragment != null) {
                // mLastTab is null on the first call, so nothing is detached then.
                ft.detach(mLastTab.fragment);
            }

            // 当前Tab有效
            if (newTab != null) {
                // 根据TabFragment创建（若不存在）或重新依附（若存在detach状态）
                if (newTab.fragment == null) {
                    // 若当前Tab的fragment为空 生成并add
                    newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            mLastTab = newTab;
            ft.commitAllowingStateLoss();
            mActivity.getSupportFragmentManager().executePendingTransactions();

            // 设置当前Tab信息
            if (TabChildManager.getInstance() != null) {
                // Gives the manager the tab fragment that startFragment and backFragment fall back
                // to when the stack is empty.
                TabChildManager.getInstance().setCurTabInfo(mLastTab);
            }

            // The tab fragment is treated as a PageFragment; when it has an indicator, that
            // indicator is moved to tabId, for example item 2 for menu index 0.
            if(((PageFragment) newTab.fragment).indicator!= null){
                ((PageFragment) newTab.fragment).indicator.setCurrentItem(tabId);
            }
        }

        @Override
        public void didSelectedItem(PathAnimItem pathAnimItem, int index) {
            // 回调点击动画事件
            switch (index) {
                case 0:
                    tabChanged(2);
                    break;
                // 排行
                case 1:
                    if (TabChildManager.getInstance() != null) {
                        TabChildManager.getInstance().startFragment(RankingFragment.class, null);
                    }
                    break;
                case 2:
                    tabChanged(0);
                    break;
                // 下载管理
                case 3:
                    if (TabChildManager.getInstance() != null) {
                        TabChildManager.getInstance().startFragment(ManagerFragment.class, null);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Holds the tag, class and arguments, which are fixed at construction. The fragment is filled
     * in later by TabManager or TabChildManager, which reach the private field because they are
     * nested in the same outer class.
     */
    public static final class FragmentInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        FragmentInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            clss = _class;
            args = _args;
        }

        public Class<?> getClss() {
            return clss;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public Bundle getArgs() {
            return args;
        }

        public String getTag() {
            return tag;
        }
    }
}
