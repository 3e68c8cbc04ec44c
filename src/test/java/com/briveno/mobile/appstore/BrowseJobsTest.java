/*
 * Opens each browsing screen the way the web home's links do and checks the lists against the
 * server's catalogue. The screens are the topic list with paging, the tabbed lists, the
 * categories, the rankings and the albums; the file also covers the retry part after failed
 * requests and a row button that follows installs. Each test launches the main screen, reads a
 * link's JSON out of the home page's HTML, and calls the AppStoreJS bridge with it. It then pumps
 * the main looper with idle() and layout(), so the worker threads finish and rows get laid out.
 * Rows are recognised by their download button.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.BrivenoPullActivity;
import com.briveno.mobile.appstore.custom.view.ProgressButton;
import com.briveno.mobile.appstore.fragment.SpecialSubCategoryListFragment;
import com.briveno.mobile.appstore.fragment.base.ViewPagerTitle2;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.HomeMainSection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Browsing the store from the web home's bridge (topic list, tabbed lists, categories,
 * rankings, albums).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    @BeforeClass
    public static void server() {
        // Runs once before this class's tests; every launch and every homeLink fetch below needs
        // the server running.
        TestServer.start();
    }

    /** A main screen that an earlier test left open has ended, as its onDestroy would say. */
    @Before
    public void endEarlierMainScreen() {
        BrivenoMainActivity.TabChildManager.onDestroy();
    }

    // ------------------------------------------------------------------ helpers

    /** The JSON that the home page's link of this type hands to AppStoreJS.goView. */
    static String homeLink(String pType) throws Exception {
        // Fetches the home page's HTML on the test thread through a plain URL connection, using
        // the same r=html/index_new query that the WebView loads.
        HttpURLConnection vConn = (HttpURLConnection) new URL(
                "http://app.mobilestore.example/?r=html/index_new").openConnection();
        InputStream vIn = vConn.getInputStream();
        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        byte[] vBuf = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream. A blocking read into a
        // non-empty buffer never returns 0, so the check on 0 does not end it early.
        for (int n; (n = vIn.read(vBuf)) > 0;) {
            vOut.write(vBuf, 0, n);
        }
        vIn.close();
        String vHtml = vOut.toString("UTF-8");
        // The attributes must appear in exactly this form, with data-type directly before
        // data-params and both in double quotes, or the assertion fails and names the type. pType
        // is placed into the pattern unquoted, so it must not contain regex metacharacters;
        // app_list, app_slip, cate_list and rank contain none.
        Matcher vM = Pattern.compile("data-type=\"" + pType + "\" data-params=\"([^\"]*)\"").matcher(vHtml);
        assertTrue("home page links " + pType, vM.find());
        // Undoes the HTML escaping of the attribute value, so the bridge gets plain JSON. &amp; is
        // replaced last so that text such as &amp;quot; becomes &quot; and is not turned into a
        // quote a second time.
        return vM.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Clicks the home page's link: calls the bridge object the page gets, then lets the looper run. */
    static void goView(Activity pActivity, String pType) throws Exception {
        WebView vWebView = (WebView) pActivity.findViewById(R.id.webView);
        // The object registered on the WebView under the name AppStoreJS is the one a page script
        // would call. Calling it from Java reaches the same method without running any script.
        HomeMainSection.AppStoreJS vJs = (HomeMainSection.AppStoreJS) Shadows.shadowOf(vWebView)
                .getJavascriptInterface("AppStoreJS");
        vJs.goView(homeLink(pType));
        // the lists fill their adapters on their own threads: the frames run once they are done
        AppStart.idle();
        layout(pActivity);
    }

    /** Lets the frames due meanwhile run (layout and drawing) while the program's threads work. */
    static void layout(Activity pActivity) throws Exception {
        // Runs 20 rounds. Each round advances the main looper's clock by 20 ms and then sleeps 50
        // ms of real time, so about 400 ms of posted frames and delayed messages run while the
        // worker threads get about one second.
        for (int i = 0; i < 20; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The app rows (holding a download button) that a list shows, in order. */
    static java.util.List<View> rows(ViewGroup pList) {
        java.util.List<View> vRows = new java.util.ArrayList<View>();
        // Only children attached to the list are seen, which means the rows laid out on screen.
        // Headers and other items without a download button are left out, and rows scrolled out of
        // view are not counted.
        for (int i = 0; i < pList.getChildCount(); i++) {
            if (pList.getChildAt(i).findViewById(R.id.download) != null) {
                vRows.add(pList.getChildAt(i));
            }
        }
        return vRows;
    }

    static String name(View pRow) {
        return ((TextView) pRow.findViewById(R.id.id_name)).getText().toString();
    }

    /** Scrolls a list to its end until no more rows come; returns the number of app rows it holds. */
    static int scrollToEnd(Activity pActivity, ListView pList) throws Exception {
        // vCount starts at -1 so the loop runs at least once. Each pass selects the last item and
        // lets frames run, and the loop stops when a pass leaves the count unchanged, meaning no
        // further page arrived.
        int vCount = -1;
        while (vCount != pList.getCount()) {
            vCount = pList.getCount();
            pList.setSelection(vCount - 1);
            layout(pActivity);
        }
        // ListView.getCount includes headers and footers, so they are subtracted. One more is
        // taken off when the adapter's last item is null, a slot that holds no app. For example,
        // 23 items with one header, no footer and a null last item give 23 - 1 - 0 - 1 = 21.
        return vCount - pList.getHeaderViewsCount() - pList.getFooterViewsCount()
                - (pList.getAdapter().getItem(vCount - 1) == null ? 1 : 0);
    }

    /** Clicks a list row as a finger would and returns the activity it starts. */
    static Intent clickRow(Activity pActivity, ListView pList, View pRow) throws Exception {
        // The list's position for the row counts headers too, which is the position
        // performItemClick expects. The started activity is read from the activity's shadow and is
        // null when the click started nothing.
        int vPos = pList.getPositionForView(pRow);
        pList.performItemClick(pRow, vPos, pList.getItemIdAtPosition(vPos));
        AppStart.idle();
        return Shadows.shadowOf(pActivity).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ job 1: topic list

    @Test
    public void topicListShowsTheListsAppsAndOpensARowsDetail() throws Exception {
        Activity vActivity = AppStart.launch();
        goView(vActivity, "app_list");

        ListView vList = (ListView) vActivity.findViewById(R.id.id_soft_child_list);
        assertNotNull(vList);
        java.util.List<View> vRows = rows(vList);
        // home_hot: every app, most downloaded first, with its size and its button's state
        assertEquals("手电筒", name(vRows.get(0)));
        assertEquals("大小：205 kB", ((TextView) vRows.get(0).findViewById(R.id.id_size)).getText().toString());
        ProgressButton vButton = (ProgressButton) vRows.get(0).findViewById(R.id.download);
        assertEquals("下载", vButton.getText().toString());

        // the row under the ad header opens its own app
        Intent vDetail = clickRow(vActivity, vList, vRows.get(1));
        assertEquals(BrivenoAppDetailActivity.class.getName(), vDetail.getComponent().getClassName());
        // The app id travels as the string extra "app_pid".
        assertEquals("110", vDetail.getStringExtra("app_pid"));

        // the 21st app (least downloaded) is on page 2: scrolling to the end loads it
        assertEquals(21, scrollToEnd(vActivity, vList));
        // rows() is read again after scrolling, so its last element is the last row now laid out
        // rather than the row that was last before the next page came.
        vRows = rows(vList);
        assertEquals("省电助手", name(vRows.get(vRows.size() - 1)));
    }
    // ------------------------------------------------------------------ job 2: tabbed lists

    @Test
    public void tabbedListsShowEachTabsAppsAndTheAlbumsTabOpensAnAlbum() throws Exception {
        Activity vActivity = AppStart.launch();
        goView(vActivity, "app_slip");

        ViewPagerTitle2 vTabs = (ViewPagerTitle2) vActivity.findViewById(R.id.indicator);
        ViewPager vPager = (ViewPager) vActivity.findViewById(R.id.pager);
        // Three tabs. In tabTitle the third tab (page 2) is strip child 4, because titles sit at
        // even indices.
        assertEquals(3, vPager.getAdapter().getCount());
        assertEquals("最新软件", tabTitle(vTabs, 0));
        assertEquals("专题", tabTitle(vTabs, 2));

        // tab 1: the newest software first
        java.util.List<View> vRows = rows(pageList(vPager, 0, R.id.id_soft_child_list));
        assertEquals("轻听音乐", name(vRows.get(0)));

        // tab 2, tapped in the strip: the newest game first
        vTabs.getChildAt(2).performClick();
        layout(vActivity);
        // Tapping strip child 2 selects page index 1, the second tab.
        assertEquals(1, vPager.getCurrentItem());
        vRows = rows(pageList(vPager, 1, R.id.id_soft_child_list));
        assertEquals("极速赛车", name(vRows.get(0)));

        // tab 3: the albums; the first album's picture opens that album's apps
        vTabs.getChildAt(4).performClick();
        layout(vActivity);
        ListView vAlbums = pageList(vPager, 2, R.id.id_special_list);
        // The click on the first album's picture is expected to replace the screen with a list of
        // that album's apps under id_soft_child_list.
        vAlbums.getChildAt(0).findViewById(R.id.simple_head_image_1).performClick();
        layout(vActivity);
        ListView vList = (ListView) vActivity.findViewById(R.id.id_soft_child_list);
        // That album holds 4 app rows once every page has loaded.
        assertEquals(4, scrollToEnd(vActivity, vList));
        assertEquals("手机清理大师", name(rows(vList).get(0)));
    }

    /**
     * Page n's title item sits at index 2n in the strip, and its text is that item's first child.
     * For example, page 1 reads child 2.
     */
    static String tabTitle(ViewGroup pTabs, int pPage) {
        return ((TextView) ((ViewGroup) pTabs.getChildAt(pPage * 2)).getChildAt(0)).getText().toString();
    }

    /**
     * Child order need not follow page order, so the page is picked by its left edge; with a 480
     * px wide pager, page 2 is the child whose left edge is 960. A page that has no child view at
     * that offset yields null.
     */
    static ListView pageList(ViewPager pPager, int pPage, int pId) {
        for (int i = 0; i < pPager.getChildCount(); i++) {
            View vPage = pPager.getChildAt(i);
            // the pager lays page n out at n page widths
            if (vPage.getLeft() == pPage * pPager.getWidth()) {
                return (ListView) vPage.findViewById(pId);
            }
        }
        return null;
    }
    // ------------------------------------------------------------------ job 3: categories

    @Test
    public void categoriesShowBothGroupsAndASubCategoryListsOnlyItsApps() throws Exception {
        Activity vActivity = AppStart.launch();
        goView(vActivity, "cate_list");

        ExpandableListView vGroups = (ExpandableListView) vActivity.findViewById(R.id.id_home_category_elv);
        // Both groups come back, and both must be expanded so their grids are laid out.
        assertEquals(2, vGroups.getExpandableListAdapter().getGroupCount());
        assertTrue(vGroups.isGroupExpanded(0));
        assertTrue(vGroups.isGroupExpanded(1));
        // In the flattened list, child 0 is group 0's header and child 1 is that group's expanded
        // content, which holds the grid.
        GridView vTools = (GridView) vGroups.getChildAt(1).findViewById(R.id.id_category_child_gv);
        assertEquals(3, vTools.getCount());
        View vSystem = vTools.getChildAt(0);
        assertEquals("系统工具", ((TextView) vSystem.findViewById(R.id.id_grid_item_name)).getText().toString());

        // The first cell is clicked with position 0 and id 0, the arguments an item click on it
        // passes.
        vTools.performItemClick(vSystem, 0, 0);
        layout(vActivity);
        ListView vList = (ListView) vActivity.findViewById(R.id.id_soft_child_list);
        // The top bar's title takes the name of the chosen sub-category.
        assertEquals("系统工具", ((TextView) vActivity.findViewById(R.id.id_top_bar_title)).getText().toString());
        // the 12 system tools in the catalogue's order, nothing from another sub-category
        assertEquals(12, scrollToEnd(vActivity, vList));
        // scrollToEnd leaves the list at its end, so it is scrolled back to the top before the
        // first row is read.
        vList.setSelection(0);
        layout(vActivity);
        assertEquals("文件管家", name(rows(vList).get(0)));
    }
    // ------------------------------------------------------------------ job 4: rankings

    @Test
    public void rankingsListEachPageInTheServersOrder() throws Exception {
        Activity vActivity = AppStart.launch();
        goView(vActivity, "rank");

        ViewPager vPager = (ViewPager) vActivity.findViewById(R.id.pager);
        ViewGroup vTabs = (ViewGroup) vActivity.findViewById(R.id.indicator);
        assertEquals("软件排行", tabTitle(vTabs, 0));
        java.util.List<View> vRows = rows(pageList(vPager, 0, R.id.id_ranking_list));
        assertEquals("手电筒", name(vRows.get(0)));
        assertEquals("手机清理大师", name(vRows.get(1)));
        assertEquals("轻听音乐", name(vRows.get(2)));
        // The medal view must be visible on the first-ranked row.
        assertEquals(View.VISIBLE, vRows.get(0).findViewById(R.id.medal).getVisibility());

        vTabs.getChildAt(2).performClick();
        layout(vActivity);
        ListView vGames = pageList(vPager, 1, R.id.id_ranking_list);
        vRows = rows(vGames);
        assertEquals("极速赛车", name(vRows.get(0)));
        assertEquals("方块消消乐", name(vRows.get(1)));
        assertEquals("中国象棋", name(vRows.get(2)));
        assertEquals("太空射击", name(vRows.get(3)));
        // The rank number of the fourth row reads "4", counting from 1.
        assertEquals("4", ((TextView) vRows.get(3).findViewById(R.id.num)).getText().toString());

        // The click goes to the games page's list, so the detail screen gets the second game's app
        // id.
        Intent vDetail = clickRow(vActivity, vGames, vRows.get(1));
        assertEquals("108", vDetail.getStringExtra("app_pid"));
    }
    // ------------------------------------------------------------------ job 5: albums

    @Test
    public void albumsFromAPushNoticeAndAnAlbumKeyListTheirApps() throws Exception {
        Activity vHome = AppStart.launch();
        // a push notice's page calls its bridge; the launcher gets the jump
        Intent vNotice = new Intent(vHome, BrivenoPullActivity.class).putExtra("title", "欢迎使用应用商店")
                .putExtra("newurl", "notice/1").putExtra("phoneid", "1").putExtra("phonename", "android");
        Activity vPull = Robolectric.buildActivity(BrivenoPullActivity.class, vNotice).setup().get();
        WebView vWebView = (WebView) vPull.findViewById(R.id.web_view);
        ((BrivenoPullActivity.AppStoreJS) Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS"))
                .goView("album", "专题", "{}");
        // The jump that the pull page started is taken from its shadow and handed to the open main
        // screen through onNewIntent.
        new Instrumentation().callActivityOnNewIntent(vHome, Shadows.shadowOf(vPull).getNextStartedActivity());
        AppStart.idle();
        layout(vHome);

        // the albums: the second album's picture lists its three games
        ListView vAlbums = (ListView) vHome.findViewById(R.id.id_special_list);
        vAlbums.getChildAt(0).findViewById(R.id.simple_head_image_2).performClick();
        layout(vHome);
        ListView vList = (ListView) vHome.findViewById(R.id.id_soft_child_list);
        assertEquals(3, scrollToEnd(vHome, vList));
        assertEquals("方块消消乐", name(rows(vList).get(0)));

        // an album's key (as the ad banner hands it on) lists that album's apps; a row opens its detail
        Bundle vAlbum = new Bundle();
        vAlbum.putString("cate", "album_necessary");
        // startFragment pushes SpecialSubCategoryListFragment straight onto the shared stack, with
        // "cate" set to the album's key, so no banner click is needed.
        BrivenoMainActivity.TabChildManager.getInstance().startFragment(SpecialSubCategoryListFragment.class, vAlbum);
        AppStart.idle();
        layout(vHome);
        vList = (ListView) vHome.findViewById(R.id.id_special_child_list);
        java.util.List<View> vRows = rows(vList);
        // The test expects all four rows of this album to be laid out without any scrolling.
        assertEquals(4, vRows.size());
        assertEquals("手机清理大师", name(vRows.get(0)));
        assertEquals("随手记事", name(vRows.get(3)));
        assertEquals("102", clickRow(vHome, vList, vRows.get(1)).getStringExtra("app_pid"));
    }
    // ------------------------------------------------------------------ failed requests

    @Test
    public void failedRequestsShowTheRetryPartAndRetryLoadsTheScreen() throws Exception {
        Activity vActivity = AppStart.launch();
        // The working port is kept so that the finally block can restore it even when an assertion
        // fails.
        int vPort = GeneralUtil.port;
        // Binding port 0 takes a free port. Closing it at once leaves a local port where
        // connections are refused.
        java.net.ServerSocket vClosed = new java.net.ServerSocket(0);
        vClosed.close();
        // SlowLink is started before the try and stopped in the finally block. Its mFailOnce is
        // set only in the last part below.
        SlowLink vLink = new SlowLink();
        vLink.start();
        try {
            // the phone's gateway is down: every request fails
            NetworkManager.setCMWAP("127.0.0.1");
            GeneralUtil.port = vClosed.getLocalPort();
            goView(vActivity, "app_list");
            // After the failure the error part must show and the content part must be gone.
            assertEquals(View.VISIBLE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            assertEquals(View.GONE, vActivity.findViewById(R.id.content_part).getVisibility());
            Button vRetry = (Button) vActivity.findViewById(R.id.id_net_not_well_fresh);
            assertEquals("重试", vRetry.getText().toString());

            // back online, the retry loads the list
            NetworkManager.setCMWAP(null);
            GeneralUtil.port = vPort;
            // The retry button found while offline is the one clicked, after the gateway and port
            // have been restored.
            vRetry.performClick();
            AppStart.idle();
            layout(vActivity);
            assertEquals(View.GONE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            assertEquals(View.VISIBLE, vActivity.findViewById(R.id.content_part).getVisibility());
            assertEquals("手电筒", name(rows((ListView) vActivity.findViewById(R.id.id_soft_child_list)).get(0)));

            // the categories the same way: the error part until both groups have come
            vActivity.findViewById(R.id.back).performClick();
            layout(vActivity);
            NetworkManager.setCMWAP("127.0.0.1");
            GeneralUtil.port = vClosed.getLocalPort();
            goView(vActivity, "cate_list");
            assertEquals(View.VISIBLE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            NetworkManager.setCMWAP(null);
            GeneralUtil.port = vPort;
            // an impatient second tap: each group still fills its own slot once
            vActivity.findViewById(R.id.id_net_not_well_fresh).performClick();
            vActivity.findViewById(R.id.id_net_not_well_fresh).performClick();
            AppStart.idle();
            layout(vActivity);
            assertEquals(View.GONE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            ExpandableListView vGroups = (ExpandableListView) vActivity.findViewById(R.id.id_home_category_elv);
            // Both groups being expanded shows that both answers came through after the retry.
            assertTrue(vGroups.isGroupExpanded(0) && vGroups.isGroupExpanded(1));

            // only the tools group fails (it is asked first): the retry asks for it again
            vActivity.findViewById(R.id.back).performClick();
            layout(vActivity);
            vLink.mFailOnce = "r=app/category";
            NetworkManager.setCMWAP("127.0.0.1");
            // Requests now go to the port named by the http.proxyPort system property instead of
            // the closed port. parseInt throws NumberFormatException if that property is unset.
            GeneralUtil.port = Integer.parseInt(System.getProperty("http.proxyPort"));
            goView(vActivity, "cate_list");
            assertEquals(View.VISIBLE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            vActivity.findViewById(R.id.id_net_not_well_fresh).performClick();
            AppStart.idle();
            layout(vActivity);
            assertEquals(View.GONE, vActivity.findViewById(R.id.net_error_part).getVisibility());
            vGroups = (ExpandableListView) vActivity.findViewById(R.id.id_home_category_elv);
            // After the retry the tools grid shows 3 cells, the same count as when nothing failed.
            assertEquals(3, ((GridView) vGroups.getChildAt(1).findViewById(R.id.id_category_child_gv)).getCount());
        } finally {
            // GeneralUtil.port and the CMWAP setting are static, so they are restored here;
            // otherwise they would carry into later tests in the same JVM.
            vLink.stop();
            NetworkManager.setCMWAP(null);
            GeneralUtil.port = vPort;
        }
    }
    // ------------------------------------------------------------------ a row's button

    @Test
    public void aRowsButtonFollowsItsAppBeingInstalledAndRemoved() throws Exception {
        Activity vActivity = AppStart.launch();
        goView(vActivity, "rank");
        ViewPager vPager = (ViewPager) vActivity.findViewById(R.id.pager);
        View vFirst = rows(pageList(vPager, 0, R.id.id_ranking_list)).get(0);
        assertEquals("手电筒", name(vFirst));
        assertEquals("下载", ((TextView) vFirst.findViewById(R.id.download)).getText().toString());

        // the phone installs the package at the catalogue's version and tells the manifest's receiver
        PackageInfo vInfo = new PackageInfo();
        vInfo.packageName = "com.example.flashlight";
        vInfo.setLongVersionCode(12);
        Shadows.shadowOf(vActivity.getPackageManager()).installPackage(vInfo);
        // The receiver is called directly with a package: URI whose scheme-specific part is the
        // package name.
        new PackageProcessingReceiver().onReceive(vActivity.getApplicationContext(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.flashlight")));
        layout(vActivity);
        // The row is looked up again after the frames run, so its button text reflects the state
        // after the receiver was called.
        vFirst = rows(pageList(vPager, 0, R.id.id_ranking_list)).get(0);
        assertEquals("打开", ((TextView) vFirst.findViewById(R.id.download)).getText().toString());

        // Removing the package and reporting ACTION_PACKAGE_REMOVED must bring the button back to
        // the text it had before the install.
        Shadows.shadowOf(vActivity.getPackageManager()).deletePackage("com.example.flashlight");
        new PackageProcessingReceiver().onReceive(vActivity.getApplicationContext(),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.flashlight")));
        layout(vActivity);
        vFirst = rows(pageList(vPager, 0, R.id.id_ranking_list)).get(0);
        assertEquals("下载", ((TextView) vFirst.findViewById(R.id.download)).getText().toString());
    }
}
