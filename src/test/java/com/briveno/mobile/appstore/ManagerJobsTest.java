/*
 * Tests the app manager's pages, updates (page 0), installed apps (page 1) and favourites (page
 * 2), each from a fresh launch of the program. Packages are placed on the simulated phone by
 * install() before launch, so the start-up update check compares them with the catalog served by
 * TestServer. Favourites are made through the detail screen by love(), removals are delivered by
 * remove() to the manifest receivers, and rows are read from list children after a 480x800 layout.
 * leave() ends the launcher after each test.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.entity.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app manager: updates, installed apps and favourites, each from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

    /**
     * Set by launch() so leave() can end the launcher; null when a test never launches.
     */
    private Activity mMain;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    private Activity launch() throws Exception {
        mMain = AppStart.launch();
        return mMain;
    }

    /** The user leaves the program: the launcher activity ends (its fragment stack goes with it). */
    @After
    public void leave() {
        if (mMain != null) {
            Instrumentation vInstrumentation = ShadowInstrumentation.getInstrumentation();
            // Pause, stop and destroy run in the order the system uses when the user leaves.
            vInstrumentation.callActivityOnPause(mMain);
            vInstrumentation.callActivityOnStop(mMain);
            vInstrumentation.callActivityOnDestroy(mMain);
        }
    }

    /** The host's part: a package installed on the phone (label, versions, icon, its apk file). */
    static void install(String pPackage, String pLabel, String pVersionName, int pVersionCode)
            throws Exception {
        PackageInfo vInfo = new PackageInfo();
        vInfo.packageName = pPackage;
        vInfo.versionName = pVersionName;
        vInfo.versionCode = pVersionCode;
        // The label is stored as nonLocalizedLabel, so the package shows exactly that name.
        vInfo.applicationInfo = new ApplicationInfo();
        vInfo.applicationInfo.packageName = pPackage;
        vInfo.applicationInfo.nonLocalizedLabel = pLabel;
        // A real temporary file stands as the package's source and public source path;
        // deleteOnExit removes it when the JVM ends.
        File vApk = File.createTempFile(pPackage, ".apk");
        vApk.deleteOnExit();
        vInfo.applicationInfo.sourceDir = vApk.getPath();
        vInfo.applicationInfo.publicSourceDir = vApk.getPath();
        Context vApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(vApp.getPackageManager()).installPackage(vInfo);
        // A blank 48x48 bitmap gives the package an icon.
        Shadows.shadowOf(vApp.getPackageManager()).setApplicationIcon(pPackage,
                new BitmapDrawable(vApp.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The host's part: the package goes and the system reports it removed to the receivers that the
     * manifest declares for it (Robolectric's own delivery drops the manifest filter's data scheme).
     */
    private static void remove(String pPackage) throws Exception {
        Context vApp = RuntimeEnvironment.getApplication();
        // The package is removed before the broadcast, so the receiver sees it already gone.
        Shadows.shadowOf(vApp.getPackageManager()).removePackage(pPackage);
        Intent vRemoved = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pPackage));
        List<ResolveInfo> vReceivers = vApp.getPackageManager().queryBroadcastReceivers(vRemoved, 0);
        // Exactly one manifest receiver must handle the removal.
        assertEquals(1, vReceivers.size());
        for (ResolveInfo vInfo : vReceivers) {
            ((BroadcastReceiver) Class.forName(vInfo.activityInfo.name).newInstance()).onReceive(vApp, vRemoved);
        }
    }

    /** The rows the list shows, laid out as on a 480x800 screen. */
    private static List<View> rows(Activity pActivity, int pListId) {
        View vRoot = pActivity.getWindow().getDecorView();
        vRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // At 800 pixels high only the rows that fit get child views; the lists in these tests are
        // short enough to fit.
        vRoot.layout(0, 0, 480, 800);
        ListView vList = (ListView) pActivity.findViewById(pListId);
        List<View> vRows = new ArrayList<View>();
        for (int i = 0; i < vList.getChildCount(); i++) {
            vRows.add(vList.getChildAt(i));
        }
        return vRows;
    }

    private static String text(View pRow, int pId) {
        // Throws if the row has no view with that id.
        return ((TextView) pRow.findViewById(pId)).getText().toString();
    }

    /**
     * Returns null when no row matches, so callers that need the row assert on it.
     */
    static View rowNamed(Activity pActivity, int pListId, int pNameId, String pName) {
        for (View vRow : rows(pActivity, pListId)) {
            if (pName.equals(text(vRow, pNameId))) {
                return vRow;
            }
        }
        return null;
    }

    static void openManagerFromMenu(Activity pActivity) throws Exception {
        // The click result is not checked; the idle lets the manager's pages load.
        pActivity.findViewById(R.id.view_manager).performClick();
        AppStart.idle();
    }

    private static void page(Activity pActivity, int pPage) throws Exception {
        ((ViewPager) pActivity.findViewById(R.id.pager)).setCurrentItem(pPage);
        AppStart.idle();
    }

    @Test
    public void updatesNotifiedAtStartListedAndDownloaded() throws Exception {
        // Two catalog packages at older versions and one other package; only the first two are
        // expected on the updates page.
        install("com.example.notes", "随手记事", "2.0.0", 20);
        install("com.example.cleaner", "手机清理大师", "1.5.0", 15);
        install("org.sample.other", "别的应用", "1.0", 1);
        Activity vActivity = launch();

        // the start's auto check posts the count; tapping it brings the program to the updates page
        NotificationManager vNm = (NotificationManager) vActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // the update-count notice has id 1 (the self-update notice may stand beside it)
        Notification vNote = Shadows.shadowOf(vNm).getNotification(1);
        // The notice's ticker begins with the count of apps with updates, 2 here.
        assertTrue(vNote.tickerText.toString().startsWith("2"));
        // The intent saved in the notice's PendingIntent is handed to the running launcher as a
        // tap would deliver it.
        Intent vTap = Shadows.shadowOf(vNote.contentIntent).getSavedIntent();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(vActivity, vTap);
        AppStart.idle();

        assertEquals(0, ((ViewPager) vActivity.findViewById(R.id.pager)).getCurrentItem());
        List<View> vRows = rows(vActivity, R.id.manager_update_list);
        assertEquals(2, vRows.size());
        View vNotes2 = rowNamed(vActivity, R.id.manager_update_list, R.id.name, "随手记事");
        View vCleaner = rowNamed(vActivity, R.id.manager_update_list, R.id.name, "手机清理大师");
        assertEquals("2.3.1", text(vNotes2, R.id.newver));
        assertEquals("1.8.0", text(vCleaner, R.id.newver));
        App vNotesApp = (App) vNotes2.findViewById(R.id.update).getTag();
        // The row's App keeps the installed version beside the new one.
        assertEquals("2.0.0", vNotesApp.getmOldVersion());
        assertEquals("升级", text(vNotes2, R.id.update));
        assertEquals(View.VISIBLE, vActivity.findViewById(R.id.id_update_all_part).getVisibility());

        // "update" on one starts its download, "update all" the other
        vNotes2.findViewById(R.id.update).performClick();
        AppStart.idle();
        // Either 1 or 4 is accepted because the download can finish within the idle.
        assertTrue(vNotesApp.getDownloadedStatus() == 1 || vNotesApp.getDownloadedStatus() == 4);
        vActivity.findViewById(R.id.id_update_all).performClick();
        AppStart.idle();
        App vCleanerApp = (App) rowNamed(vActivity, R.id.manager_update_list, R.id.name, "手机清理大师")
                .findViewById(R.id.update).getTag();
        assertTrue(vCleanerApp.getDownloadedStatus() == 1 || vCleanerApp.getDownloadedStatus() == 4);
        // Runs up to 100 idle rounds, stopping once both downloads reach status 4.
        for (int i = 0; i < 100 && (vNotesApp.getDownloadedStatus() != 4 || vCleanerApp.getDownloadedStatus() != 4); i++) {
            AppStart.idle();
        }
        assertEquals(4, vNotesApp.getDownloadedStatus());
        assertEquals(4, vCleanerApp.getDownloadedStatus());
        assertEquals("安装", text(rowNamed(vActivity, R.id.manager_update_list, R.id.name, "随手记事"), R.id.update));
    }

    @Test
    public void installedListedUninstallAsksSystemAndRowGoesOnRemoval() throws Exception {
        install("com.example.notes", "随手记事", "2.0.0", 20);
        install("org.sample.other", "别的应用", "1.0", 1);
        Activity vActivity = launch();
        openManagerFromMenu(vActivity);
        page(vActivity, 1);

        // Both installed packages are listed, the one that gets no update row included.
        assertEquals(2, rows(vActivity, R.id.manager_installed_list).size());
        View vRow = rowNamed(vActivity, R.id.manager_installed_list, R.id.name, "别的应用");
        assertNotNull(vRow);
        vRow.findViewById(R.id.operate).performClick();
        Intent vDelete = Shadows.shadowOf(vActivity).getNextStartedActivity();
        // The row's operate button asks the system to delete the package by its package URI.
        assertEquals(Intent.ACTION_DELETE, vDelete.getAction());
        assertEquals("package:org.sample.other", vDelete.getDataString());

        remove("org.sample.other");
        AppStart.idle();
        List<View> vRows = rows(vActivity, R.id.manager_installed_list);
        assertEquals(1, vRows.size());
        // After the removal broadcast only the other package's row remains.
        assertEquals("随手记事", text(vRows.get(0), R.id.name));
    }

    @Test
    public void favouritesListAppsLovedOnTheirDetailScreens() throws Exception {
        Activity vActivity = launch();
        love(vActivity, "101", "com.example.notes");
        love(vActivity, "105", "com.example.musicplayer");
        openManagerFromMenu(vActivity);
        page(vActivity, 2);

        List<View> vRows = rows(vActivity, R.id.id_my_love_list);
        assertEquals(2, vRows.size());
        View vRow = rowNamed(vActivity, R.id.id_my_love_list, R.id.id_app_name, "轻听音乐");
        // The favourite row shows the catalog version with its label prefix.
        assertEquals("版本：2.0.5", text(vRow, R.id.id_app_version));
        assertEquals("下载", text(vRow, R.id.id_manager_download));

        // a long press opens the row's bar, whose detail button opens the app's detail
        ListView vList = (ListView) vActivity.findViewById(R.id.id_my_love_list);
        // indexOfChild gives the adapter position here because the short list starts at its first
        // item.
        vList.getOnItemLongClickListener().onItemLongClick(vList, vRow, vList.indexOfChild(vRow), 0);
        assertEquals(View.VISIBLE, vRow.findViewById(R.id.id_manager_item_bar_ll).getVisibility());
        vRow.findViewById(R.id.id_detail_btn).performClick();
        Intent vDetail = Shadows.shadowOf(vActivity).getNextStartedActivity();
        assertEquals(BrivenoAppDetailActivity.class.getName(), vDetail.getComponent().getClassName());
        assertEquals("105", vDetail.getStringExtra("app_pid"));
    }

    @Test
    public void noNewerCatalogueVersionGivesNoNoticeAndTheNoUpdateTip() throws Exception {
        install("com.example.flashlight", "手电筒", "1.2.0", 12);
        install("org.sample.other", "别的应用", "1.0", 1);
        Activity vActivity = launch();
        NotificationManager vNm = (NotificationManager) vActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no newer catalogue version the start-up check posts no notice under id 1.
        assertNull(Shadows.shadowOf(vNm).getNotification(1));

        openManagerFromMenu(vActivity);
        assertEquals(View.VISIBLE, vActivity.findViewById(R.id.no_app_update).getVisibility());
        assertEquals(View.GONE, vActivity.findViewById(R.id.content_part).getVisibility());
        assertEquals(View.GONE, vActivity.findViewById(R.id.id_soft_manager_loading).getVisibility());
    }

    @Test
    public void offlineUpdatesPageShowsErrorAndRefreshListsOnceBackOnline() throws Exception {
        install("com.example.notes", "随手记事", "2.0.0", 20);
        Activity vActivity = launch();
        ConnectivityManager vCm = (ConnectivityManager) vActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network is kept so it can be restored after the offline check.
        NetworkInfo vOnline = vCm.getActiveNetworkInfo();
        // A null active network makes the program see itself offline.
        Shadows.shadowOf(vCm).setActiveNetworkInfo(null);
        openManagerFromMenu(vActivity);
        assertEquals(View.VISIBLE, vActivity.findViewById(R.id.net_error_part).getVisibility());
        assertEquals(View.GONE, vActivity.findViewById(R.id.content_part).getVisibility());

        Shadows.shadowOf(vCm).setActiveNetworkInfo(vOnline);
        // The refresh button reloads the page once the network is back.
        vActivity.findViewById(R.id.id_net_not_well_fresh).performClick();
        AppStart.idle();
        assertEquals(View.GONE, vActivity.findViewById(R.id.net_error_part).getVisibility());
        List<View> vRows = rows(vActivity, R.id.manager_update_list);
        assertEquals(1, vRows.size());
        assertEquals("随手记事", text(vRows.get(0), R.id.name));
    }

    @Test
    public void appRemovedWhileListedForUpdateLeavesTheUpdatesPage() throws Exception {
        install("com.example.notes", "随手记事", "2.0.0", 20);
        install("com.example.cleaner", "手机清理大师", "1.5.0", 15);
        Activity vActivity = launch();
        openManagerFromMenu(vActivity);
        assertEquals(2, rows(vActivity, R.id.manager_update_list).size());

        // Removing a package listed for update drops its row from the updates page.
        remove("com.example.cleaner");
        AppStart.idle();
        List<View> vRows = rows(vActivity, R.id.manager_update_list);
        assertEquals(1, vRows.size());
        assertEquals("随手记事", text(vRows.get(0), R.id.name));
    }

    @Test
    public void deletingAFavouriteDropsItsRow() throws Exception {
        Activity vActivity = launch();
        love(vActivity, "101", "com.example.notes");
        // A second favourite, so one row must remain after the delete.
        love(vActivity, "108", "com.example.puzzle");
        openManagerFromMenu(vActivity);
        page(vActivity, 2);
        View vRow = rowNamed(vActivity, R.id.id_my_love_list, R.id.id_app_name, "随手记事");
        ListView vList = (ListView) vActivity.findViewById(R.id.id_my_love_list);
        vList.getOnItemLongClickListener().onItemLongClick(vList, vRow, vList.indexOfChild(vRow), 0);
        vRow.findViewById(R.id.id_delet_btn).performClick();
        AppStart.idle();
        List<View> vRows = rows(vActivity, R.id.id_my_love_list);
        assertEquals(1, vRows.size());
        assertEquals("方块消消乐", text(vRows.get(0), R.id.id_app_name));
    }

    /** Opens the app's detail from the web home's bridge, as the page does, and presses "love". */
    private static void love(Activity pMain, String pPid, String pPackage) throws Exception {
        WebView vWebView = (WebView) pMain.findViewById(R.id.webView);
        Object vBridge = Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS");
        // The bridge argument is built by hand as an app_detail view carrying the app id and
        // package name.
        vBridge.getClass().getMethod("goView", String.class).invoke(vBridge,
                "{\"from\":\"home\",\"current_info\":{\"title\":\"\",\"type\":\"app_detail\",\"params\":"
                        + "{\"appid\":\"" + pPid + "\",\"packageName\":\"" + pPackage + "\"}}}");
        AppStart.idle();
        // The next started activity is taken as the detail screen's intent and run with it.
        Intent vIntent = Shadows.shadowOf(pMain).getNextStartedActivity();
        Activity vDetail = Robolectric.buildActivity(BrivenoAppDetailActivity.class, vIntent).setup().get();
        AppStart.idle();
        vDetail.findViewById(R.id.id_detail_love_btn).performClick();
        AppStart.idle();
        // The detail screen is finished so the launcher is left as before.
        vDetail.finish();
    }
}
