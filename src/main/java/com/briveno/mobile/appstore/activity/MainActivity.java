/*
 * Hosts a four-tab screen whose tab bodies are fragments placed in android.R.id.tabcontent, not
 * TabHost content views. TabManager keeps one FragmentInfo per tab tag and, driven by the radio
 * buttons, detaches the old tab's fragment and attaches or creates the new one. TabChildManager is
 * a static singleton holding a stack of fragments pushed over the current tab, such as the search
 * fragment, which Back pops one at a time. Switching tabs clears that stack in the same
 * transaction, and Back shows the exit dialog only when nothing can be popped. TabChildManager
 * must be initialised before the first tabChanged so it receives the current tab's info.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.fragment.GameFragment;
import com.briveno.mobile.appstore.fragment.HomeFragment;
import com.briveno.mobile.appstore.fragment.OftenFragment;
import com.briveno.mobile.appstore.fragment.SearchFragment;
import com.briveno.mobile.appstore.fragment.SoftFragment;
import com.briveno.mobile.appstore.single.BrivenoMainActivityConfig;
import com.briveno.mobile.appstore.single.NetWorkRetry;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;

public class MainActivity extends BaseFragmentActivity{
	private TabHost mTabHost;
	private EditText mSearchTextView;
	private View mSerarchBtn;
	private BrivenoMainActivityConfig mConfig;
	private TabManager mTabManager;
	private Toast mToast = null;
	private static final String HOME_TAB = "home";
	private static final String GAME_TAB = "game";
	private static final String SOFT_TAB = "soft";
	private static final String OFTEN_TAB = "often";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.briveno_main);
		AppStoreApplication.getInstance().addActivity(this);
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before any addTab because this TabHost is found by id, not hosted by a
        // TabActivity.
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);
        // Creates the singleton only if none exists; onDestroy clears it so a recreated activity
        // gets a manager bound to itself.
        TabChildManager.initial(this, android.R.id.tabcontent);
        RadioButton vRBtn;
        vRBtn = (RadioButton)findViewById(R.id.radio_button0);
        // All four buttons share one listener, which maps the button id to a tab tag.
        vRBtn.setOnCheckedChangeListener(mTabManager);
        vRBtn = (RadioButton)findViewById(R.id.radio_button1);
        vRBtn.setOnCheckedChangeListener(mTabManager);
        vRBtn = (RadioButton)findViewById(R.id.radio_button2);
        vRBtn.setOnCheckedChangeListener(mTabManager);
        vRBtn = (RadioButton)findViewById(R.id.radio_button4);
        vRBtn.setOnCheckedChangeListener(mTabManager);
        mTabManager.addTab(mTabHost.newTabSpec(HOME_TAB).setIndicator("Home"),
        		HomeFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec(GAME_TAB).setIndicator("Game"),
        		GameFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec(SOFT_TAB).setIndicator("Soft"),
        		SoftFragment.class, null);
        mTabManager.addTab(mTabHost.newTabSpec(OFTEN_TAB).setIndicator("Often"),
        		OftenFragment.class, null);
        // Restores the tab saved under "briveno_tab"; a null tag finds no tab, and since mLastTab
        // is still null tabChanged then does nothing.
        if (savedInstanceState != null) {
        	mTabManager.tabChanged(savedInstanceState.getString("briveno_tab"));
        } else {
        	mTabManager.tabChanged(HOME_TAB);
        }
        mSearchTextView = (EditText)findViewById(R.id.id_serach_edittext);
        mSearchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard, which the clearFocus calls before each search
				// rely on.
				if(!hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 隐藏软盘
				}
			}
		});
        mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					// Empty text only shows a tip; returning true below consumes every editor
					// action, not just search.
					if(mSearchTextView.getText().length() > 0) {
						mSearchTextView.clearFocus();
						TabChildManager.getInstance().startFragment(SearchFragment.class, null);
					} else {
						showToastTip(getString(R.string.search_key));
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
        mSerarchBtn = findViewById(R.id.id_top_bar_search);
        mSerarchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String vSearch = mSearchTextView.getText().toString();
				if(vSearch.length() > 0) {
					// A true result from strIsLegitimate shows the search-error tip; otherwise the
					// search fragment is pushed over the current tab.
					if(!GeneralUtil.strIsLegitimate(vSearch)) {
						mSearchTextView.clearFocus();
						TabChildManager.getInstance().startFragment(SearchFragment.class, null);
					} else {
						showToastTip(getString(R.string.str_search_error));			
					}
				} else {
					showToastTip(getString(R.string.search_key));
				}
			}
		});
        mConfig = new BrivenoMainActivityConfig(this);
        mConfig.onCreate();
        Intent vIntent = getIntent();
		// A "jump_fragment" extra is handled through onNewIntent, so mConfig.check() runs only for
		// launches without it.
		if(vIntent.getStringExtra("jump_fragment") != null) {
			onNewIntent(vIntent);
		} else {
			mConfig.check();
		}
	}
	
	/**
	 * One Toast is reused, so a new tip replaces the text of the one showing instead of queuing
	 * behind it.
	 */
	private void showToastTip(String pStr) {
		if(mToast == null) {
			mToast = Toast.makeText(MainActivity.this, pStr,
				Toast.LENGTH_SHORT);
		} else {
			mToast.setText(pStr);
		}
		mToast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mConfig.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean vIsRet;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				vIsRet = false;
				if(TabChildManager.getInstance() != null) {
					// Back first pops a child fragment; false means the stack was empty, so the
					// exit confirmation is shown instead.
					vIsRet = TabChildManager.getInstance().backFragment();
				}
				if(!vIsRet) {
			        new AlertDialog.Builder(this).setTitle(
			                getString(R.string.tip)).setMessage(
			                getString(R.string.alert_dialog_exit_title)).setPositiveButton(
			        		getString(R.string.detail_change_nickname_ok), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	if(AppStoreApplication.getInstance() != null) {
			                    		AppStoreApplication.getInstance().exit();
			                    	}
			                    }
			                }).setNegativeButton(getString(R.string.detail_change_nickname_cancel),
			                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                }
			        }).create().show();
					// The key is consumed whenever the dialog is shown, so the activity does not
					// finish until the user confirms.
					vIsRet = true;
				}
				break;
	
			default:
				vIsRet = super.onKeyDown(keyCode, event);
				break;
		}
		return vIsRet;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current tab tag for onCreate to restore after recreation.
        outState.putString("briveno_tab", mTabHost.getCurrentTabTag());
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mConfig.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			FragmentManager vFm = getSupportFragmentManager();
			// Calls dispatchStart on the support FragmentManager through reflection; any failure
			// is printed and ignored, and mConfig.onNewIntent still runs.
			Method vMethod = vFm.getClass().getMethod("dispatchStart");
			vMethod.invoke(vFm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mConfig.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing both singletons lets the next onCreate build fresh ones instead of reusing
		// objects tied to this activity.
		if(TabChildManager.getInstance() != null) {
			TabChildManager.getInstance().onDestroy();
		}
		if(NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().onDestroy();
		}
		CloseDialog();
		mConfig.onDestroy();
	}
	
	/**
	 * 
	* class: FragmentInfo
	* 
	* description: Tab信息的保存类
	 */
	public static final class FragmentInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		/**
		 * Not final, because TabManager and TabChildManager assign it directly once the fragment
		 * is found or instantiated.
		 */
		private Fragment fragment;
		
		FragmentInfo(String pTag, Class<?> pClass, Bundle pArgs) {
			super();
			tag = pTag;
			clss = pClass;
			args = pArgs;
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
	
	/**
	 * 
	* class: TabChildManager
	* 
	* description: 管理每个Tab嵌套的Fragment信息类
	 */
	public static class TabChildManager {
		/**
		 * Holds the activity until onDestroy sets it back to null.
		 */
		private static TabChildManager INSTANCE = null;
		private final FragmentActivity mActivity;
		private final int mContainerId;
		/**
		 * Fragments pushed over the current tab, with the visible one on top and those below it
		 * detached.
		 */
		private final Stack<FragmentInfo> mChildStack = new Stack<FragmentInfo>();
		/**
		 * The tab's root fragment, shown again when the stack empties.
		 */
		private FragmentInfo mCurTabInfo;
		
		private TabChildManager(FragmentActivity pActivity, int pContainerId) {
			mActivity = pActivity;
			mContainerId = pContainerId;
		}
		
		public static TabChildManager getInstance() {
			return INSTANCE;
		}
		
		public static void initial(FragmentActivity pActivity, int pContainerId) {
			if(INSTANCE == null) {
				INSTANCE = new TabChildManager(pActivity, pContainerId); 
			}
		}
		
		public static void onDestroy() {
			INSTANCE = null;
		}
		
		public void setCurTabInfo(FragmentInfo pCurTabInfo) {
			mCurTabInfo = pCurTabInfo;
		}
		
		public void startFragment(Class<?> clss, Bundle args) {
			// The class name is used as the tag, so two pushes of the same class share one tag.
			FragmentInfo vInfo = new FragmentInfo(clss.getName(), clss, args);
			FragmentTransaction vFt = mActivity.getSupportFragmentManager().beginTransaction();
			if(!mChildStack.isEmpty()) {
				// Only the previous top is detached; with an empty stack nothing is detached here.
				vFt.detach(getStackTop().fragment);
			}
			vInfo.fragment = Fragment.instantiate(mActivity, vInfo.tag, vInfo.args);
			vInfo.fragment.setArguments(args);
			vFt.add(mContainerId, vInfo.fragment, vInfo.tag);
			vFt.commit();
			// Runs the transaction now so the fragment is already added when it is pushed.
			mActivity.getSupportFragmentManager().executePendingTransactions();
			mChildStack.push(vInfo);// 放到堆栈里，方便管理
		}
		
		public FragmentInfo getStackTop() {
			return (!mChildStack.isEmpty()) ? mChildStack.lastElement() : null;
		}
		
		public FragmentInfo getLast2() {
			// Returns the entry below the top, or null with fewer than two; for a stack [A, B, C]
			// it returns B.
			return (!mChildStack.isEmpty() && mChildStack.size() >= 2) ? mChildStack.get(mChildStack.size() - 2) : null;
		}
		
		public boolean backFragment() {
			boolean vFlag = false;
			if(!mChildStack.isEmpty()) {
				FragmentInfo vInfo = mChildStack.pop();
				FragmentTransaction vFt = mActivity.getSupportFragmentManager().beginTransaction();
				// Entries already detached are left alone; otherwise the popped fragment is
				// detached and removed in one transaction.
				if(vInfo.fragment != null && !vInfo.fragment.isDetached()) {
					vFt.detach(vInfo.fragment);
					vFt.remove(vInfo.fragment);
				}
				if(mChildStack.isEmpty()) {
					// With the stack now empty, the tab's root fragment is detached and
					// re-attached in the same transaction so it is shown again; otherwise the new
					// top is attached.
					vFt.detach(mCurTabInfo.fragment);
					vFt.attach(mCurTabInfo.fragment);
				} else {
					vFt.attach(getStackTop().fragment);
				}
				vFt.commit();
				mActivity.getSupportFragmentManager().executePendingTransactions();
				vFlag = true;
			}
			return vFlag;
		}
		
		/**
		 * Only queues detach and remove operations on the caller's transaction; the caller commits
		 * it, as tabChanged does.
		 */
		public void destoryStack(FragmentTransaction pFt) {
			while(!mChildStack.isEmpty()) {
				FragmentInfo vInfo = mChildStack.pop();
				if(vInfo.fragment != null && !vInfo.fragment.isDetached()) {
					pFt.detach(vInfo.fragment);
					pFt.remove(vInfo.fragment);
				}			
			}
		}
	}
	
	/**
	 * 
	* class: TabManager
	* 
	* description: tab切换管理类
	 */
	public static class TabManager implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Tab tag to its FragmentInfo, filled by addTab and read by tabChanged.
		 */
		private final HashMap<String, FragmentInfo> mTabs= new HashMap<String, FragmentInfo>();
		private final FragmentActivity mActivity;
		private final TabHost mTabHost;
		private final int mContainerId;
		/**
		 * The tab currently shown; null until the first tabChanged.
		 */
		FragmentInfo mLastTab;

		/**
		 * 
		* class: DummyTabFactory
		* 
		* description: supplies empty tab content; the real content is shown by fragments
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
	        private final Context mContext;

	        public DummyTabFactory(Context context) {
	            mContext = context;
	        }

			@Override
			public View createTabContent(String tag) {
		            // A zero-sized placeholder, since the real tab body is the fragment in the
		            // container.
		            View v = new View(mContext);
		            v.setMinimumWidth(0);
		            v.setMinimumHeight(0);
		            return v;
			}
	    }

		public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
			mActivity = activity;
			mTabHost = tabHost;
			mContainerId = containerId;
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mActivity));
			String tag = tabSpec.getTag();
			FragmentInfo info = new FragmentInfo(tag, clss, args);
	        // A fragment restored by the FragmentManager after recreation is found by its tag and
	        // reused instead of creating a second instance.
	        info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	        /**
	         * 已恢复的Fragment先分离，切换Tab时再附加
	         */
	        if (info.fragment != null && !info.fragment.isDetached()) {
	            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	            ft.detach(info.fragment);
	            ft.commit();
	        }

	        mTabs.put(tag, info);
	        mTabHost.addTab(tabSpec);
		}	

	    public void tabChanged(String tabId) {
	    	FragmentInfo newTab = mTabs.get(tabId);  
	    	// Selecting the tab already shown does nothing, so the child stack survives a repeated
	    	// selection.
	    	if (mLastTab != newTab) {
	    		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
	    		if(TabChildManager.getInstance() != null) {
	    			// The child stack is cleared in the same transaction that switches tabs.
	    			TabChildManager.getInstance().destoryStack(ft);
	    		}
	    		if (mLastTab != null) {
	    			if (mLastTab.fragment != null) {
	    				ft.detach(mLastTab.fragment);
	    			}
	    		}
	    		if (newTab != null) {
	    			// The first visit instantiates and adds the fragment under the tab tag, and
	    			// later visits re-attach the detached instance.
	    			if (newTab.fragment == null) {
	    				newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);  
	    				ft.add(mContainerId, newTab.fragment, newTab.tag);  
	    			} else {
	    				ft.attach(newTab.fragment);  
	    			}  
	    		}
	    		mLastTab = newTab;
	    		ft.commit();
	    		// Executes immediately so the info handed to TabChildManager refers to a fragment
	    		// that is already attached.
	    		mActivity.getSupportFragmentManager().executePendingTransactions();
	    		if(TabChildManager.getInstance() != null) {
	    			TabChildManager.getInstance().setCurTabInfo(mLastTab);
	    		}
	    	}
	    }

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the previous button also fires this listener; only the checked event
			// switches tabs.
			if(isChecked) {
				switch(buttonView.getId()) {
				case R.id.radio_button0:
					tabChanged(HOME_TAB);
					break;
				case R.id.radio_button1:
					tabChanged(GAME_TAB);
					break;
				case R.id.radio_button2:
					tabChanged(SOFT_TAB);
					break;
				case R.id.radio_button4:
					tabChanged(OFTEN_TAB);
					break;
				}
			}
		}
	}
}
