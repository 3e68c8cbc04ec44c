/*
 * Drives the store's launcher under Robolectric through four user jobs: downloading apps from the
 * web home's list, installing a downloaded app, opening an installed one, and working in the
 * download manager screen. Each test starts from launchList, which launches the launcher, creates
 * AppService by hand from the started-service queue, calls the page's AppStoreJS bridge with the
 * home page's own app_list arguments, and waits for the list to fill. Assertions then read three
 * views of one download at once: the row's button text, the notification's progress text and the
 * AppContentProvider's status code. TestServer is started once for the class, while a fresh
 * SlowLink is started and stopped around each test and records the APK requests made through it.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.DecryptActivity;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.service.AppService;

import android.app.Instrumentation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Download, install and open an app, and the download manager list, from the launcher.
 * The host's parts: the web page's bridge calls, starting the service and activities that the
 * program asks for, a phone-like network (SlowLink) and the system's package installs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * Catalog app ids as the rows' App tags carry them; notification() also parses them with
     * Integer.parseInt as notification ids, so each must stay a numeric string.
     */
    private static final String NOTES = "101";
    private static final String CLEANER = "103";
    private static final String MUSIC = "105";
    private static final String FLASHLIGHT = "107";

    /**
     * Per-test network: mApkRequests records each APK request, whose third space-separated field
     * holds the range value, and mApk chooses how the download server answers.
     */
    private SlowLink mLink;
    private Application mApp;
    /**
     * Set by launchList so stop() can destroy the launcher; it stays null in a test that never
     * launches one.
     */
    private Activity mActivity;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void network() throws Exception {
        // A new link for each test, so recorded requests and any mApk failure mode never carry
        // into the next test.
        mLink = new SlowLink();
        mLink.start();
        mApp = RuntimeEnvironment.getApplication();
        // a new process: no fragment stack left over from an earlier test's launcher
        BrivenoMainActivity.TabChildManager.onDestroy();
    }

    @After
    public void stop() throws Exception {
        // the download manager is a process-wide singleton: its tasks end with the test
        DownloadManager.getIntance().clear();
        mLink.stop();
        // the launcher ends with the test, as it does when the user leaves it
        if (mActivity != null) {
            new Instrumentation().callActivityOnDestroy(mActivity);
        }
    }

    // ------------------------------------------------------------------ job 1

    @Test
    public void twoFreeAppsDownloadWithProgressOnRowAndNotificationAndAreReported() throws Exception {
        // The two clicks come one after the other, so both downloads run side by side and each
        // must keep its own row, notification and status.
        Activity vActivity = launchList();
        click(button(vActivity, CLEANER));
        click(button(vActivity, NOTES));

        // The set keeps each distinct observation once and in order; waitFor polls about every 20
        // ms, so a progress value is caught only if it is showing at a poll.
        Set<String> vSeen = new LinkedHashSet<String>();
        waitFor(() -> {
            for (String vPid : new String[] { CLEANER, NOTES }) {
                vSeen.add(vPid + " row " + button(vActivity, vPid).getText());
                vSeen.add(vPid + " bar " + notificationText(vPid));
                vSeen.add(vPid + " db " + provider().getAppDownloadStatus(vPid));
            }
            // Polling stops once both statuses reach 4; every poll first records the row text,
            // notification text and provider status for both apps.
            return provider().getAppDownloadStatus(CLEANER) == 4 && provider().getAppDownloadStatus(NOTES) == 4;
        });
        for (String vPid : new String[] { CLEANER, NOTES }) {
            File vFile = new File(provider().getInstallingAppLocalPath(vPid));
            assertTrue(vFile.getPath().startsWith(DownloadManager.getIntance().getSaveFolder()));
            // A complete download leaves a file exactly the catalog's "size" bytes long.
            assertEquals(catalogSize(vPid), vFile.length());
            // The regex needs a whole match from 1% to 99%: "37%" passes, while "0%" and "100%" do
            // not, so only a real mid-download value counts.
            assertTrue(vSeen + "", matches(vSeen, vPid + " row [1-9][0-9]?%"));
            assertTrue(vSeen + "", matches(vSeen, vPid + " bar 正在下载：[1-9][0-9]?%"));
            // Status 1 must have been seen at least once while the file was still coming in.
            assertTrue(vSeen.contains(vPid + " db 1"));
            assertEquals("安装", button(vActivity, vPid).getText().toString());
        }
        // AppService told the server of each download (download/callback answered without error)
        waitFor(() -> broadcasts("briveno_get_user_score") == 2);
    }

    @Test
    public void pausedDownloadContinuesFromTheBytesOnDisk() throws Exception {
        Activity vActivity = launchList();
        click(button(vActivity, MUSIC));
        // Waiting for a percentage on the row makes sure some bytes are on disk before the second
        // click pauses the download.
        waitFor(() -> button(vActivity, MUSIC).getText().toString().matches("[1-9][0-9]?%"));
        click(button(vActivity, MUSIC));
        waitFor(() -> provider().getAppDownloadStatus(MUSIC) == 2);
        File vFile = new File(provider().getInstallingAppLocalPath(MUSIC));
        // stableLength waits until writes stop, so vPaused is the final paused size that the
        // resume request must start from.
        long vPaused = stableLength(vFile);
        assertTrue(vPaused > 0 && vPaused < catalogSize(MUSIC));
        assertEquals("继续", button(vActivity, MUSIC).getText().toString());

        // the app's detail screen follows the download while open, and lets it go when it closes
        org.robolectric.android.controller.ActivityController<BrivenoAppDetailActivity> vDetail = Robolectric
                .buildActivity(BrivenoAppDetailActivity.class, new Intent().putExtra("app_pid", MUSIC)).setup();
        // The title only appears once the detail screen has loaded the app's data, so the listener
        // field is read from a fully set-up screen.
        waitFor(() -> "轻听音乐".equals(((TextView) vDetail.get().findViewById(R.id.id_top_bar_title)).getText().toString()));
        // Reflection reads the detail screen's private listener so the test can ask the manager
        // about that same object.
        java.lang.reflect.Field vField = BrivenoAppDetailActivity.class.getDeclaredField("mAppDownloadListener");
        vField.setAccessible(true);
        IDownloadListener vFollower = (IDownloadListener) vField.get(vDetail.get());
        // While the screen is open, registering its listener again is expected to return false;
        // after the screen is destroyed, unregistering it is expected to return false too.
        assertFalse(DownloadManager.getIntance().registerNotify(MUSIC, vFollower));
        vDetail.pause().stop().destroy();
        assertFalse(DownloadManager.getIntance().unRegisterNotify(MUSIC, vFollower));

        // A third click on the same button continues the paused download.
        click(button(vActivity, MUSIC));
        waitFor(() -> provider().getAppDownloadStatus(MUSIC) == 4);
        // The resume asks only for the missing tail: with 40000 bytes on disk the last request's
        // third field must read "bytes=40000-".
        assertEquals("bytes=" + vPaused + "-", last(mLink.mApkRequests).split(" ")[2]);
        // The kept head plus the fetched tail must equal the server's APK byte for byte.
        assertArrayEquals(serverApk(vFile.getName()), Files.readAllBytes(vFile.toPath()));
    }

    @Test
    public void downloadErrorsAndTheWlanOnlySetting() throws Exception {
        Activity vActivity = launchList();

        // WLAN only and no Wi-Fi: nothing is asked of the download server
        SettingSection.IS_WLAN_DOWNLOAD = true;
        click(button(vActivity, FLASHLIGHT));
        // Lets the click's work and its toast finish before the checks.
        AppStart.idle();
        assertEquals("当前设置为仅在WLAN下下载", ShadowToast.getTextOfLatestToast());
        assertTrue(mLink.mApkRequests.isEmpty());
        // Status 0 here means no download record was created.
        assertEquals(0, provider().getAppDownloadStatus(FLASHLIGHT));
        // The flag is a static field, so it is reset before the next case and leaks into no other
        // test.
        SettingSection.IS_WLAN_DOWNLOAD = false;

        // the download server fails: toast, and the record is dropped
        mLink.mApk = SlowLink.Apk.SERVER_ERROR;
        // Clearing the toast record makes the wait below see only this download's error, not an
        // earlier toast.
        ShadowToast.reset();
        click(button(vActivity, CLEANER));
        waitFor(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        AppStart.idle();
        // After the server error the record is gone again, status 0, unlike the cut line below.
        assertEquals(0, provider().getAppDownloadStatus(CLEANER));

        // the line drops: toast, and the download stays paused to be continued
        mLink.mApk = SlowLink.Apk.CUT;
        ShadowToast.reset();
        click(button(vActivity, NOTES));
        waitFor(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        // A dropped line leaves status 2, the paused state that can be continued.
        waitFor(() -> provider().getAppDownloadStatus(NOTES) == 2);
    }

    @Test
    public void wlanOnlyDownloadsOverWifi() throws Exception {
        Activity vActivity = launchList();
        SettingSection.IS_WLAN_DOWNLOAD = true;
        ConnectivityManager vCm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network lets the WLAN-only check pass.
        Shadows.shadowOf(vCm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            click(button(vActivity, FLASHLIGHT));
            waitFor(() -> provider().getAppDownloadStatus(FLASHLIGHT) == 4);
        } finally {
            // Reset in finally, so the static flag is cleared even when the wait times out.
            SettingSection.IS_WLAN_DOWNLOAD = false;
        }
    }

    // ------------------------------------------------------------------ job 2

    @Test
    public void downloadedAppIsInstalledAndItsRowFollowsTheSystem() throws Exception {
        Activity vActivity = launchList();
        click(button(vActivity, FLASHLIGHT));
        waitFor(() -> provider().getAppDownloadStatus(FLASHLIGHT) == 4);
        String vPath = provider().getInstallingAppLocalPath(FLASHLIGHT);

        // auto install opens the install screen at once
        Intent vDecrypt = nextActivity(DecryptActivity.class.getName());
        assertEquals(vPath, vDecrypt.getStringExtra("undecrypted_apk_local_path"));
        // Running DecryptActivity with that intent makes it start the system's package-install
        // view for the same file.
        Robolectric.buildActivity(DecryptActivity.class, vDecrypt).setup();
        Intent vInstall = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vInstall.getAction());
        assertEquals(Uri.fromFile(new File(vPath)), vInstall.getData());
        assertEquals("application/vnd.android.package-archive", vInstall.getType());

        // the system installs it
        install("com.example.flashlight");
        assertEquals(5, provider().getAppDownloadStatus(FLASHLIGHT));
        // Installing also deletes the downloaded APK file.
        assertFalse(new File(vPath).exists());
        assertEquals("打开", button(vActivity, FLASHLIGHT).getText().toString());

        // and removes it again: with the APK gone the record goes, and the row offers the download
        Shadows.shadowOf(mApp.getPackageManager()).deletePackage("com.example.flashlight");
        systemBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.flashlight")));
        // With both the package and the APK gone, the receiver drops the record back to status 0.
        assertEquals(0, provider().getAppDownloadStatus(FLASHLIGHT));
        assertEquals("下载", button(vActivity, FLASHLIGHT).getText().toString());
    }

    // ------------------------------------------------------------------ job 3

    @Test
    public void installedAppOpensFromItsRow() throws Exception {
        Activity vActivity = launchList();
        // No download happens here: the package is only installed, and the row must still switch
        // to open.
        install("com.example.musicplayer");
        assertEquals("打开", button(vActivity, MUSIC).getText().toString());
        click(button(vActivity, MUSIC));
        Intent vLaunch = Shadows.shadowOf(mApp).getNextStartedActivity();
        // The launch intent names the Main activity that install() gave a MAIN/LAUNCHER filter.
        assertEquals(new ComponentName("com.example.musicplayer", "com.example.musicplayer.Main"),
                vLaunch.getComponent());
    }

    // ------------------------------------------------------------------ job 4

    @Test
    public void downloadManagerListsWhatIsInProgress() throws Exception {
        Activity vActivity = launchList();
        click(button(vActivity, FLASHLIGHT));
        waitFor(() -> provider().getAppDownloadStatus(FLASHLIGHT) == 4);
        click(button(vActivity, MUSIC));
        waitFor(() -> button(vActivity, MUSIC).getText().toString().matches("[1-9][0-9]?%"));
        click(button(vActivity, MUSIC));
        waitFor(() -> provider().getAppDownloadStatus(MUSIC) == 2);
        // Waiting for the paused file to stop growing keeps its size fixed while the manager lists
        // it.
        stableLength(new File(provider().getInstallingAppLocalPath(MUSIC)));

        // back to the web home, then its top-bar download button
        click(vActivity.findViewById(R.id.back));
        click(vActivity.findViewById(R.id.id_top_bar_down));
        AppStart.idle();
        assertEquals("下载管理", ((TextView) vActivity.findViewById(R.id.id_top_bar_title)).getText().toString());
        View vMusic = managerRow(vActivity, "轻听音乐");
        View vLight = managerRow(vActivity, "手电筒");
        assertEquals("继续", ((TextView) vMusic.findViewById(R.id.id_manager_download)).getText().toString());
        assertTrue(((TextView) vMusic.findViewById(R.id.download_pro_text)).getText().toString().matches("[1-9][0-9]?%"));
        assertEquals("安装", ((TextView) vLight.findViewById(R.id.id_manager_download)).getText().toString());

        // install
        click(vLight.findViewById(R.id.id_manager_download));
        Intent vInstall = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vInstall.getAction());
        assertTrue(vInstall.getData().getPath().endsWith(".apk"));

        // continue
        click(managerRow(vActivity, "轻听音乐").findViewById(R.id.id_manager_download));
        waitFor(() -> provider().getAppDownloadStatus(MUSIC) == 4);
        AppStart.idle();
        assertEquals("安装", ((TextView) managerRow(vActivity, "轻听音乐").findViewById(R.id.id_manager_download))
                .getText().toString());

        // a row's detail
        ListView vList = (ListView) vActivity.findViewById(R.id.id_download_list);
        View vRow = managerRow(vActivity, "手电筒");
        // The long press is made by calling the list's listener directly, with the row's adapter
        // position.
        vList.getOnItemLongClickListener().onItemLongClick(vList, vRow, vList.getPositionForView(vRow), 0);
        assertEquals(View.VISIBLE, vRow.findViewById(R.id.id_manager_item_bar_ll).getVisibility());
        click(vRow.findViewById(R.id.id_detail_btn));
        Intent vDetail = nextActivity(BrivenoAppDetailActivity.class.getName());
        assertEquals(FLASHLIGHT, vDetail.getStringExtra("app_pid"));

        // delete
        String vPath = provider().getInstallingAppLocalPath(FLASHLIGHT);
        click(vRow.findViewById(R.id.id_delet_btn));
        AppStart.idle();
        assertFalse(new File(vPath).exists());
        assertEquals(0, provider().getAppDownloadStatus(FLASHLIGHT));
        // Only the music download is left in the list after the delete.
        assertEquals(1, vList.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** The launcher, with the service it starts, then the web home's first app list. */
    private Activity launchList() throws Exception {
        Activity vActivity = AppStart.launch();
        mActivity = vActivity;
        Intent vService;
        // Drains every started service; only AppService is created and started, with flags 0 and
        // start id 1, and any other service intent is dropped.
        while ((vService = Shadows.shadowOf(mApp).getNextStartedService()) != null) {
            if (vService.getComponent().getClassName().equals(AppService.class.getName())) {
                Robolectric.buildService(AppService.class, vService).create().startCommand(0, 1);
            }
        }
        WebView vWebView = (WebView) vActivity.findViewById(R.id.webView);
        Object vJs = Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS");
        // getMethod finds the public goView(String); setAccessible lets the call go through even
        // when the bridge's own class is not public.
        java.lang.reflect.Method vGoView = vJs.getClass().getMethod("goView", String.class);
        vGoView.setAccessible(true);
        // The argument is taken from the served home page, so the list opens exactly as a tap on
        // the page would open it.
        vGoView.invoke(vJs, homeParams("app_list"));
        ShadowLooper.idleMainLooper();
        ListView vList = (ListView) vActivity.findViewById(R.id.id_soft_child_list);
        // More than two rows must be loaded before any button lookup.
        waitFor(() -> vList.getAdapter().getCount() > 2);
        AppStart.idle();
        return vActivity;
    }

    /** The bridge argument of the home page's first link of that type, as the page passes it. */
    private static String homeParams(String pType) throws Exception {
        // Fetched with Proxy.NO_PROXY, straight from the test server.
        String vHtml = read(new URL("http://app.mobilestore.example/?r=html/index_new").openConnection(Proxy.NO_PROXY)
                .getInputStream());
        int i = vHtml.indexOf("data-type=\"" + pType + "\"");
        // s points just past the opening quote of the first data-params after the matching
        // data-type.
        int s = vHtml.indexOf("data-params=\"", i) + "data-params=\"".length();
        // Entities are undone with &amp; last, so "&amp;quot;" becomes the text "&quot;" and not a
        // quote.
        return vHtml.substring(s, vHtml.indexOf('"', s)).replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String read(InputStream pIn) throws Exception {
        try (Scanner vScanner = new Scanner(pIn, "UTF-8")) {
            // The "\\A" delimiter makes the whole stream one token; an empty stream makes next()
            // throw.
            return vScanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Reads the whole APK into memory in 8 KB chunks for a byte-by-byte comparison.
     */
    private static byte[] serverApk(String pName) throws Exception {
        try (InputStream vIn = new URL("http://downloads.example/apk/" + pName).openConnection(Proxy.NO_PROXY)
                .getInputStream()) {
            ByteArrayOutputStream vOut = new ByteArrayOutputStream();
            byte[] vBuf = new byte[8192];
            int n;
            while ((n = vIn.read(vBuf)) != -1) {
                vOut.write(vBuf, 0, n);
            }
            return vOut.toByteArray();
        }
    }

    private static long catalogSize(String pPid) throws Exception {
        // Reads the catalog file relative to the working directory on every call.
        JSONArray vApps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")), "UTF-8"))
                .getJSONArray("apps");
        for (int i = 0; i < vApps.length(); i++) {
            if (vApps.getJSONObject(i).getString("appid").equals(pPid)) {
                return vApps.getJSONObject(i).getLong("size");
            }
        }
        // An unknown id fails the test, naming that id.
        throw new AssertionError(pPid);
    }

    private static int catalogVersion(String pPackage) throws Exception {
        // Same catalog as catalogSize, but matched on "package" and returning "versioncode".
        JSONArray vApps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")), "UTF-8"))
                .getJSONArray("apps");
        for (int i = 0; i < vApps.length(); i++) {
            if (vApps.getJSONObject(i).getString("package").equals(pPackage)) {
                return vApps.getJSONObject(i).getInt("versioncode");
            }
        }
        throw new AssertionError(pPackage);
    }

    /** Lays the screen out tall enough to hold every row. */
    private static void layout(Activity pActivity) {
        View vRoot = pActivity.getWindow().getDecorView();
        // An 8000-pixel height makes the list create a child view for every row, since
        // getChildCount only counts laid-out rows.
        vRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        vRoot.layout(0, 0, 480, 8000);
    }

    /** The download button of the app list's row for that app. */
    private static TextView button(Activity pActivity, String pPid) {
        // Lays out again on each call so rows added since the last lookup are present.
        layout(pActivity);
        ListView vList = (ListView) pActivity.findViewById(R.id.id_soft_child_list);
        for (int i = 0; i < vList.getChildCount(); i++) {
            View vButton = vList.getChildAt(i).findViewById(R.id.download);
            // Only a row whose download view is tagged with an App of that pid matches; untagged
            // rows are skipped.
            if (vButton != null && vButton.getTag() instanceof App && pPid.equals(((App) vButton.getTag()).getPid())) {
                return (TextView) vButton;
            }
        }
        throw new AssertionError("no row for " + pPid);
    }

    /** The download manager's row showing that name. */
    private static View managerRow(Activity pActivity, String pName) {
        layout(pActivity);
        ListView vList = (ListView) pActivity.findViewById(R.id.id_download_list);
        for (int i = 0; i < vList.getChildCount(); i++) {
            View vRow = vList.getChildAt(i);
            // The name must match exactly; the list is laid out first, as in button().
            if (pName.equals(((TextView) vRow.findViewById(R.id.name)).getText().toString())) {
                return vRow;
            }
        }
        throw new AssertionError("no row for " + pName);
    }

    private static void click(View pView) {
        // performClick returns true only when a click listener ran, so a dead button fails the
        // test here.
        assertTrue(pView.performClick());
        ShadowLooper.idleMainLooper();
    }

    private AppContentProvider provider() {
        return AppContentProvider.getInstance(mApp);
    }

    private Notification notification(String pPid) {
        NotificationManager vNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each app's notification is posted under its pid as the id.
        return Shadows.shadowOf(vNm).getNotification(Integer.parseInt(pPid));
    }

    /** The progress text of the app's notification, or null. */
    private String notificationText(String pPid) {
        Notification vNotification = notification(pPid);
        if (vNotification == null || vNotification.contentView == null) {
            return null;
        }
        // The RemoteViews are inflated with apply to read their text; null comes back when there
        // is no notification, no content view or no progress text view.
        TextView vText = (TextView) vNotification.contentView.apply(mApp, null).findViewById(R.id.daowload_progress_text);
        return vText == null ? null : vText.getText().toString();
    }

    private Intent nextActivity(String pClass) {
        Intent vIntent;
        // Consumes queued intents and discards the ones that do not match; fails when the queue
        // runs out.
        while ((vIntent = Shadows.shadowOf(mApp).getNextStartedActivity()) != null) {
            if (vIntent.getComponent() != null && pClass.equals(vIntent.getComponent().getClassName())) {
                return vIntent;
            }
        }
        throw new AssertionError("not started: " + pClass);
    }

    private int broadcasts(String pAction) {
        int n = 0;
        // Counts every broadcast the application sent with that action during the test.
        for (Intent vIntent : Shadows.shadowOf(mApp).getBroadcastIntents()) {
            if (pAction.equals(vIntent.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** The system installs a package with a launcher activity and reports it. */
    private void install(String pPackage) throws Exception {
        PackageInfo vInfo = new PackageInfo();
        vInfo.packageName = pPackage;
        // The version comes from the catalog, so the installed version matches the catalog's.
        vInfo.versionCode = catalogVersion(pPackage);
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(vInfo);
        ComponentName vMain = new ComponentName(pPackage, pPackage + ".Main");
        // Adds a Main activity with a MAIN/LAUNCHER filter so the package has an activity to
        // launch.
        Shadows.shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(vMain);
        IntentFilter vFilter = new IntentFilter(Intent.ACTION_MAIN);
        vFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(vMain, vFilter);
        systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pPackage)));
    }

    /**
     * The system hands a package broadcast to the receivers that the manifest declares for it
     * (Robolectric registers manifest receivers by their actions alone, without the "package" data).
     */
    private void systemBroadcast(Intent pIntent) throws Exception {
        List<ResolveInfo> vReceivers = mApp.getPackageManager().queryBroadcastReceivers(pIntent, 0);
        // Fails when the manifest declares no receiver for this intent.
        assertFalse(vReceivers.isEmpty());
        for (ResolveInfo vInfo : vReceivers) {
            // A new receiver is made through its no-arg constructor and called on the test thread,
            // then the main looper is run.
            BroadcastReceiver vReceiver = (BroadcastReceiver) Class.forName(vInfo.activityInfo.name).newInstance();
            vReceiver.onReceive(mApp, pIntent);
        }
        AppStart.idle();
    }

    /** The file's length once it has stopped growing. */
    private static long stableLength(File pFile) throws Exception {
        // Starting at -1 makes the loop run at least once; it ends when the length is unchanged
        // across a 300 ms sleep, e.g. 0, 12000, 12000 returns 12000.
        long vLength = -1;
        while (vLength != pFile.length()) {
            vLength = pFile.length();
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
        return vLength;
    }

    private static void waitFor(Callable<Boolean> pCondition) throws Exception {
        // Conditions get a 30 second deadline; one already true returns at once without running
        // the looper.
        long vEnd = System.currentTimeMillis() + 30000;
        while (!pCondition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < vEnd);
            // Runs tasks posted to the main looper, such as progress updates from the download
            // threads, before the next check.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean matches(Set<String> pSeen, String pRegex) {
        for (String vLine : pSeen) {
            // String.matches needs the whole line to match, so a pattern is not found as part of a
            // longer text.
            if (vLine.matches(pRegex)) {
                return true;
            }
        }
        return false;
    }

    private static String last(List<String> pList) {
        // Fails instead of throwing when no request was recorded.
        assertFalse(pList.isEmpty());
        return pList.get(pList.size() - 1);
    }
}
