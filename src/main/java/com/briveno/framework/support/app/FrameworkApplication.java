/*
 * Base application that runs a one-time startup sequence and holds app-wide state. onCreate sets
 * the debug switch, publishes INSTANCE and starts a task whose background step runs onInit: screen
 * size, properties, HTTP cache, memory-cache settings, annotation scan, network receiver and
 * message processor. That step is padded to a minimum duration. Afterwards the init flag is set
 * under sInitLock and callbacks queued through post run, while later posts run at once. Properties
 * flow from an asset file and saved preferences into System properties, and saveProp and resetProp
 * write them back.
 */
package com.briveno.framework.support.app;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.briveno.framework.database.DBManager;
import com.briveno.framework.message.MessageManager;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.net.NetworkChangeReceiver;
import com.briveno.framework.net.http.httpcache.HttpCacheConfig;
import com.briveno.framework.net.http.libcore.io.IoUtils;
import com.briveno.framework.support.os.AsyncTask;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.NetworkUtil;

import dalvik.system.DexFile;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameworkApplication extends Application {
    protected final String TAG_INSTANCE = getClass().getSimpleName();

    /**
     * Set in onCreate and read by onInit and FrameworkService; it is null before this
     * application's onCreate runs.
     */
    public static FrameworkApplication INSTANCE;

    /**
     * Key of the System property holding the minimum startup duration in milliseconds.
     */
    public static final String BOOT_TIME_MIN = "boot.timeMin";

    private static final Long BOOT_TIME_MIN_DEFAULT = 2000L;

    /**
     * Callback handed to post and run once, after startup initialization has finished.
     */
    public interface IStartRunable {
        void onStartRun();
    }

    private boolean mInit;

    /**
     * Guards mInit and mStartRunables together, so a post racing with the end of startup is either
     * queued before the queue drains or run directly, never dropped.
     */
    private static final Object sInitLock = new Object();

    /**
     * Values from the asset file only, kept apart from System properties so getPropDefault and
     * resetProp see the shipped defaults.
     */
    private Properties mDefaultProp;
    private SharedPreferences mSharedPref;

    /**
     * Zero until onInit reads the display metrics.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    private Set<IStartRunable> mStartRunables = new HashSet<IStartRunable>();

    /**
     * ConcurrentHashMap rejects null keys and values, so putData, getData or removeData with null
     * throw NullPointerException.
     */
    private ConcurrentHashMap<String, Object> mData = new ConcurrentHashMap<String, Object>();

    /**
     * A single worker thread, so saveProp writes run one at a time in submission order.
     */
    private ExecutorService mBackgroundService = Executors.newFixedThreadPool(1);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so every debug check during startup already uses the subclass's choice.
        Debug.enable(isDebugEnable());

        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onCreate pid:" + android.os.Process.myPid());
        }
        // Published before startInit because onInit reads resources through INSTANCE.
        INSTANCE = this;

        startInit();
    }

    public long getBootTimeMin() {
        // With no such property the default string "2000" parses to 2000; a non-numeric value
        // makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(System.getProperty(BOOT_TIME_MIN, "" + BOOT_TIME_MIN_DEFAULT));
    }

    /**
     * 可重写该返回值以设定是否开启调试。
     */
    protected boolean isDebugEnable() {
        return true;
    }

    public boolean isInit() {
        synchronized (sInitLock) {
            return mInit;
        }
    }

    /**
     * Runs the callback at once on the caller's thread, inside the lock, when startup is done,
     * otherwise queues it; the set holds one entry per equal callback, so posting the same object
     * twice before init runs it once.
     */
    public void post(final IStartRunable runnable) {
        synchronized (sInitLock) {
            if (mInit) {
                runnable.onStartRun();
            } else {
                mStartRunables.add(runnable);
            }
        }
    }

    /**
     * Only affects callbacks still queued; one already run is unaffected.
     */
    public void remove(final IStartRunable runable) {
        synchronized (sInitLock) {
            mStartRunables.remove(runable);
        }
    }

    public <T> void putData(final String key, final T value) {
        mData.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(final String key) {
        return (T) mData.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(final String key) {
        return (T) mData.remove(key);
    }

    private void startInit() {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final long time = System.currentTimeMillis();
                // An exception from onInit is only printed, so startup still completes and queued
                // callbacks still run.
                try {
                    onInit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final long bootTimeMin = getBootTimeMin();
                final long timeDur = System.currentTimeMillis() - time;
                // Example: onInit takes 500 ms with a 2000 ms minimum, so the task sleeps 1500 ms;
                // if it took 2500 ms there is no sleep.
                if (timeDur < bootTimeMin) {
                    try {
                        Thread.sleep(bootTimeMin - timeDur);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // The flag is set and the queue drained in one lock hold, so no post can fall
                // between them; callbacks run while the lock is held.
                synchronized (sInitLock) {
                    mInit = true;
                    if (Debug.enable()) {
                        Log.d(TAG_INSTANCE, "init finished, start runnables size:" + mStartRunables.size());
                    }
                    for (IStartRunable runable : mStartRunables) {
                        runable.onStartRun();
                    }
                    // Cleared so each queued callback runs only once.
                    mStartRunables.clear();
                }
            }
        };
        task.execute();
    }

    /**
     * 初始化失败，应抛出异常。
     */
    protected void onInit() {
        // Screen size is read first because initMemoryCache copies SCREEN_WIDTH and SCREEN_HEIGHT
        // into properties.
        DisplayMetrics disp = INSTANCE.getResources().getDisplayMetrics();
        SCREEN_WIDTH = disp.widthPixels;
        SCREEN_HEIGHT = disp.heightPixels;

        initProp();
        if (Debug.enable()) {
            printProp();
        }

        HttpCacheConfig.init(INSTANCE);
        initMemoryCache();
        initAnnotations();
        registerNetworkChangeReceiver();
        
        // 判明当前的Application类是否实现了消息处理器，若是，则目前注册处理器，否则Application的消息处理器将无法工作。
        registerMessageProcessorIfNeed();
    }

    protected void initProp() {
        // The same asset is read twice with separate streams: once into mDefaultProp and once into
        // System properties.
        mDefaultProp = new Properties();
        InputStream is = null;
        try {
            is = getAssets().open("conf/prop.conf");
            mDefaultProp.load(is);
        } catch (Exception e) {
            if (Debug.enable()) {
                Log.e(TAG_INSTANCE, "load assets conf/prop.conf to default prop exception", e);
                e.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly(is);
        }

        final Properties prop = System.getProperties();
        is = null;
        try {
            is = getAssets().open("conf/prop.conf");
            prop.load(is);
        } catch (Exception e) {
            if (Debug.enable()) {
                Log.e(TAG_INSTANCE, "load assets conf/prop.conf to system prop exception", e);
                e.printStackTrace();
            }
        } finally {
            IoUtils.closeQuietly(is);
        }

        // Saved preferences are applied last, so a saved value overrides the asset value for the
        // same key; mode 0 is Context.MODE_PRIVATE.
        try {
            mSharedPref = getSharedPreferences("prop", 0);
            final Map<String, ?> map = mSharedPref.getAll();
            prop.putAll(map);
        } catch (Exception e) {
            if (Debug.enable()) {
                Log.e(TAG_INSTANCE, "load SharedPreferences prop to system prop exception", e);
                e.printStackTrace();
            }
        }
    }

    protected void printProp() {
        final Properties prop = System.getProperties();
        final Set<Object> keys = prop.keySet();
        for (Object key : keys)
            Log.d(TAG_INSTANCE, String.format("system prop [%s,%s]", key, prop.get(key)));
        for (Object key : mDefaultProp.keySet())
            Log.d(TAG_INSTANCE, String.format("default prop [%s,%s]", key, mDefaultProp.get(key)));
    }

    protected void initMemoryCache() {
        // Maximum heap in whole megabytes; with a 256 MB heap the bitmap cache size becomes "32",
        // one eighth, using integer division.
        final long maxSize = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        System.setProperty("memorycache.bitmapCacheSize", maxSize / 8 + "");
        // Bitmap limits follow the screen size from onInit and are 0 if this runs before it.
        System.setProperty("memorycache.bitmapMaxWidth", "" + SCREEN_WIDTH);
        System.setProperty("memorycache.bitmapMaxHeight", "" + SCREEN_HEIGHT);
        // The loading and failure placeholders are given the same resource id.
        System.setProperty("memorycache.bitmapDefaultLoadingResId", "17301567");
        System.setProperty("memorycache.bitmapDefaultFailResId", "17301567");
    }

    protected void initAnnotations() {
        try {
            // Walks every class name in the app's own dex file.
            DexFile df = new DexFile(this.getPackageCodePath());
            Enumeration<String> enu = df.entries();
            while (enu.hasMoreElements()) {
                String clazz = enu.nextElement();
                try {
                    // Loads each class without running static initializers, as the false argument
                    // requests, and lets the message manager inspect it; a failure for one class
                    // is ignored so the scan continues.
                    MessageManager.getInstance().pretreatment(Class.forName(clazz, false, getClassLoader()));
                } catch (Exception e) {
                    // ignore
                }
                try {
                    // The database manager gets the same class in a separate try, so a failure in
                    // either step does not skip the other.
                    DBManager.getInstance().pretreatment(Class.forName(clazz, false, getClassLoader()));
                } catch (Exception e) {
                    // ignore
                }
            }
            df.close();
            // 启动期间打印消息动作与处理器的注册关系
            if (Debug.enable()) {
                MessageManager.getInstance().printMessageActionMap();
            }
        } catch (Exception e) {
            // A failure opening or walking the dex file ends the scan and is only logged when
            // debugging is on.
            if (Debug.enable()) {
                Log.d(TAG_INSTANCE, "got an exception when init message");
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查当前网络类型，并注册网络状态改变广播接收者。
     */
    protected void registerNetworkChangeReceiver() {
        // Records the current network type before the receiver starts listening for
        // connectivity-change broadcasts.
        NetworkUtil.checkNetworkType(INSTANCE);
        NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void registerMessageProcessorIfNeed() {
        if(getClass().getAnnotation(MessageProcessor.class) != null) {
            MessageManager.getInstance().registerMessageProcessor(this);
        }
    }

    public void saveProp(final String... keys) {
        // Writes happen on the background executor, so this returns before anything is stored.
        mBackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = null;
                try {
                    editor = mSharedPref.edit();
                    for (String key : keys) {
                        // A key with no System property is removed from the preferences rather
                        // than stored empty.
                        final String value = System.getProperty(key, null);
                        if (value != null)
                            editor.putString(key, value);
                        else
                            editor.remove(key);
                    }
                } catch (Exception e) {
                    if (Debug.enable()) {
                        Log.w(TAG_INSTANCE, "saveProp got exception", e);
                        e.printStackTrace();
                    }
                } finally {
                    // Commit runs in finally, so keys handled before an exception are still
                    // stored; if mSharedPref is still null, edit() throws, the error is caught and
                    // nothing is written.
                    try {
                        if (editor != null)
                            editor.commit();
                    } catch (Exception e) {
                        if (Debug.enable()) {
                            Log.w(TAG_INSTANCE, "commit editor at saveProp got exception", e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public String getPropDefault(String key) {
        // Returns only the asset-file value, ignoring saved or runtime changes; mDefaultProp is
        // null until initProp runs.
        return mDefaultProp.getProperty(key);
    }
    
    public String getProp(String key) {
        // Current value, including saved preferences and any runtime setProperty.
        return System.getProperty(key);
    }

    /**
     * Example: a key with asset default "x" is set back to "x" and saved as "x", while a key with
     * no default is cleared and then removed from the preferences by saveProp.
     */
    public void resetProp(String... keys) {
        try {
            for (String key : keys) {
                String value = mDefaultProp.getProperty(key, null);
                if (value != null)
                    System.setProperty(key, value);
                else
                    System.clearProperty(key);
            }
            // Runs after the whole loop, so an exception partway, such as a null key, skips saving
            // while earlier keys stay changed in System properties.
            saveProp(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
