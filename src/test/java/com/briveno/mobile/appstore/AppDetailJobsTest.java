package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.ui.gallery.PictureViewerActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app detail (from a list row, the web home's app_detail call and market:// intents),
 * its screenshots and picture viewer, the love button and the share button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /**
     * Activities built by the current test, in creation order; JUnit makes a new test instance for
     * each test, so the list never needs clearing.
     */
    private final List<Activity> mOpened = new ArrayList<Activity>();

    /** The user leaves: the system destroys what the test opened, newest first. */
    @After
    public void leave() {
        Instrumentation vHost = ShadowInstrumentation.getInstrumentation();
        // Walks backwards so a detail screen is torn down before the main screen that started it,
        // as a back stack would unwind.
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            Activity vActivity = mOpened.get(i);
            vHost.callActivityOnPause(vActivity);
            vHost.callActivityOnStop(vActivity);
            vHost.callActivityOnDestroy(vActivity);
        }
    }

    private Activity launch() throws Exception {
        Activity vMain = AppStart.launch();
        mOpened.add(vMain);
        return vMain;
    }

    // ---------------------------------------------------------------- job 1: the detail screen

    @Test
    public void listRowAndWebHomeOpenEachAppsOwnDetail() throws Exception {
        Activity vMain = launch();

        // the home page's "今日推荐" link: app 105
        callBridge(vMain, "app_detail");
        Activity vDetail = openDetail(Shadows.shadowOf(vMain).getNextStartedActivity());
        assertEquals("轻听音乐", text(vDetail, R.id.id_app_name));
        assertEquals("轻听音乐", text(vDetail, R.id.id_top_bar_title));
        assertEquals("版本：2.0.5", text(vDetail, R.id.id_detail_version));
        // Only the leading 2.1 of the size and a digits-only download count are checked, leaving
        // the exact formatting and count open.
        assertTrue(text(vDetail, R.id.id_detail_size).startsWith("大小：2.1"));
        assertTrue(text(vDetail, R.id.id_download_total).matches("下载次数：\\d+"));
        assertEquals("本地音乐播放器，支持歌词显示、均衡器和睡眠定时。", text(vDetail, R.id.id_detail_intro));
        assertEquals("Example Studio", ((BrivenoAppDetailActivity) vDetail).getAuthorName());
        assertEquals("0.00", ((BrivenoAppDetailActivity) vDetail).getApp().getPrice());
        assertEquals("下载", text(vDetail, R.id.id_detail_download_btn));
        assertEquals("收藏", text(vDetail, R.id.id_detail_love_btn));
        assertEquals(View.VISIBLE, vDetail.findViewById(R.id.content_part).getVisibility());
        assertEquals(View.GONE, vDetail.findViewById(R.id.net_error_part).getVisibility());

        // the home page's "热门推荐" link: the list, then a tap on its first app row
        callBridge(vMain, "app_list");
        ListView vList = (ListView) vMain.findViewById(R.id.id_soft_child_list);
        // getHeaderViewsCount gives the position of the first app row past any headers, 0 with
        // none; using it as a child index as well holds while the list is at its top.
        int vRow = vList.getHeaderViewsCount();
        String vRowName = ((TextView) vList.getChildAt(vRow).findViewById(R.id.id_name)).getText().toString();
        // performItemClick calls the list's item listener with that position, which starts the
        // detail for the row's app.
        vList.performItemClick(vList.getChildAt(vRow), vRow, 0);
        Activity vFromRow = openDetail(Shadows.shadowOf(vMain).getNextStartedActivity());
        assertEquals(vRowName, text(vFromRow, R.id.id_app_name));
        assertEquals(vRowName, text(vFromRow, R.id.id_top_bar_title));
        // The row opens a different app from the bridge link, so the detail follows its intent
        // rather than showing a fixed app.
        assertFalse(vRowName.equals(text(vDetail, R.id.id_app_name)));
    }

    @Test
    public void marketIntentsOpenTheDetailByPackage() throws Exception {
        Intent vDetails = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.notes"));
        // The package manager resolves a market details intent to the detail activity, so market
        // links from elsewhere open this screen.
        assertEquals(BrivenoAppDetailActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(vDetails, 0).activityInfo.name);
        Activity vNotes = openDetail(vDetails);
        assertEquals("随手记事", text(vNotes, R.id.id_app_name));
        assertEquals("版本：2.3.1", text(vNotes, R.id.id_detail_version));

        // Both market URI forms are read for a package name: details?id= and search?q=pname:.
        Activity vChess = openDetail(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pname:com.example.chess")));
        assertEquals("中国象棋", text(vChess, R.id.id_app_name));
    }

    @Test
    public void unknownAppShowsTheErrorPartAndABadUriGoesHome() throws Exception {
        Activity vUnknown = openDetail(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.nothing")));
        assertEquals(View.VISIBLE, vUnknown.findViewById(R.id.net_error_part).getVisibility());
        assertEquals(View.GONE, vUnknown.findViewById(R.id.content_part).getVisibility());
        // The loading view is hidden too, so the error part is a settled state and not one still
        // in progress.
        assertEquals(View.GONE, vUnknown.findViewById(R.id.id_soft_child_loading).getVisibility());
        // refresh asks again and still finds nothing
        vUnknown.findViewById(R.id.id_net_not_well_fresh).performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, vUnknown.findViewById(R.id.net_error_part).getVisibility());

        // An explicit intent with a PID extra the server does not know takes the same error path
        // as an unknown package.
        Intent vUnknownPid = new Intent(RuntimeEnvironment.getApplication(), BrivenoAppDetailActivity.class)
                .putExtra(BrivenoAppDetailActivity.PID, "999");
        assertEquals(View.VISIBLE, openDetail(vUnknownPid).findViewById(R.id.net_error_part).getVisibility());

        Activity vBad = openDetail(new Intent(Intent.ACTION_VIEW, Uri.parse("market://")));
        assertTrue(vBad.isFinishing());
        assertEquals(BrivenoMainActivity.class.getName(),
                Shadows.shadowOf(vBad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longDescriptionIsCutAndTheMoreToggleShowsItAll() throws Exception {
        Activity vDetail = openDetail(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.filemanager")));
        TextView vIntro = (TextView) vDetail.findViewById(R.id.id_detail_intro);
        View vMore = vDetail.findViewById(R.id.id_more_intro_btn);
        // The intro is cut to exactly 200 characters with the more marker shown; each tap on the
        // text switches between the full text and the cut, hiding and showing the marker in turn.
        assertEquals(200, vIntro.getText().length());
        assertEquals(View.VISIBLE, vMore.getVisibility());
        vIntro.performClick();
        assertTrue(vIntro.getText().length() > 200);
        assertTrue(vIntro.getText().toString().endsWith("腾出更多存储空间。"));
        assertEquals(View.GONE, vMore.getVisibility());
        vIntro.performClick();
        assertEquals(200, vIntro.getText().length());
        assertEquals(View.VISIBLE, vMore.getVisibility());
    }

    // ---------------------------------------------------------------- job 2: screenshots

    @Test
    public void tappedScreenshotOpensTheViewerAtThatPicture() throws Exception {
        Activity vMain = launch();
        callBridge(vMain, "app_detail");
        Activity vDetail = openDetail(Shadows.shadowOf(vMain).getNextStartedActivity());
        Gallery vStrip = (Gallery) vDetail.findViewById(R.id.id_detail_snapshot_context);
        assertEquals(View.VISIBLE, vStrip.getVisibility());
        assertEquals(3, vStrip.getCount());

        // The view passed is the first child but the position is 2, so the viewer's starting
        // picture comes from the position: the third of three, hence the label 3/3.
        vStrip.performItemClick(vStrip.getChildAt(0), 2, 0);
        Intent vOpen = Shadows.shadowOf(vDetail).getNextStartedActivity();
        assertEquals(PictureViewerActivity.class.getName(), vOpen.getComponent().getClassName());
        Activity vViewer = Robolectric.buildActivity(PictureViewerActivity.class, vOpen).setup().get();
        mOpened.add(vViewer);
        AppStart.idle();
        Gallery vPictures = (Gallery) vViewer.findViewById(R.id.pic_gallery);
        assertEquals(3, vPictures.getCount());
        assertEquals(2, vPictures.getSelectedItemPosition());
        // The gallery's items are the screenshot URLs themselves, and the page label is the
        // position plus one over the count.
        assertEquals("http://app.store.example//shot/105-3.png", vPictures.getSelectedItem());
        assertEquals("3/3", text(vViewer, R.id.tv_page));

        // moving to another picture reports it to the activity's page label
        vPictures.setSelection(0);
        // The selection listener runs through the main looper, so the looper is idled before the
        // label is read; position 0 becomes 1/3.
        ShadowLooper.idleMainLooper();
        assertEquals("1/3", text(vViewer, R.id.tv_page));
    }

    // ---------------------------------------------------------------- job 3: favourite

    @Test
    public void loveButtonStoresTheApp() throws Exception {
        Activity vMain = launch();
        callBridge(vMain, "app_detail");
        Activity vDetail = openDetail(Shadows.shadowOf(vMain).getNextStartedActivity());
        AppContentProvider vProvider = AppContentProvider.getInstance(vDetail);
        // isIncludeApp returns 0 for an app not yet loved and 1 once it is stored.
        assertEquals(0, vProvider.isIncludeApp("105"));

        View vLove = vDetail.findViewById(R.id.id_detail_love_btn);
        assertTrue(vLove.isEnabled());
        vLove.performClick();
        assertEquals(1, vProvider.isIncludeApp("105"));
        assertEquals("已收藏", text(vDetail, R.id.id_detail_love_btn));
        // After the click the button is relabelled and disabled, so it cannot be pressed again on
        // this screen.
        assertFalse(vLove.isEnabled());
        List<String> vLoved = new ArrayList<String>();
        // Each stored app is listed as pid and name, so a failed assertion shows everything the
        // provider holds.
        for (App vApp : vProvider.getLoveApp()) {
            vLoved.add(vApp.getPid() + " " + vApp.getName());
        }
        assertTrue(vLoved.toString(), vLoved.contains("105 轻听音乐"));

        // the same app opened again shows it as already saved
        Activity vAgain = openDetail(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.musicplayer")));
        // A fresh detail screen opened by package shows the loved state, so the state is read from
        // the provider and not carried over from the earlier screen.
        assertEquals("已收藏", text(vAgain, R.id.id_detail_love_btn));
        assertFalse(vAgain.findViewById(R.id.id_detail_love_btn).isEnabled());
    }

    // ---------------------------------------------------------------- job 4: share

    @Test
    public void shareButtonOpensTheSendChooser() throws Exception {
        Activity vMain = launch();
        callBridge(vMain, "app_detail");
        Activity vDetail = openDetail(Shadows.shadowOf(vMain).getNextStartedActivity());
        vDetail.findViewById(R.id.id_shared_btn).performClick();
        // The share button starts a chooser wrapping a plain-text ACTION_SEND intent whose text
        // begins with share_content.
        Intent vChooser = Shadows.shadowOf(vDetail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, vChooser.getAction());
        assertEquals("选择分享方式", vChooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent vSend = vChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, vSend.getAction());
        assertEquals("text/plain", vSend.getType());
        assertTrue(vSend.getStringExtra(Intent.EXTRA_TEXT).startsWith(vDetail.getString(R.string.share_content)));
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private Activity openDetail(Intent pIntent) throws Exception {
        assertNotNull(pIntent);
        // setClass replaces whatever component the intent carried, so market intents and the main
        // screen's intents all build the detail activity directly, without intent resolution.
        pIntent.setClass(RuntimeEnvironment.getApplication(), BrivenoAppDetailActivity.class);
        Activity vDetail = Robolectric.buildActivity(BrivenoAppDetailActivity.class, pIntent).setup().get();
        mOpened.add(vDetail);
        AppStart.idle();
        return vDetail;
    }

    /**
     * Calls the web home's AppStoreJS bridge as the page's link of that type would, with the
     * argument the served page carries for it.
     */
    private static void callBridge(Activity pMain, String pType) throws Exception {
        WebView vWebView = (WebView) pMain.findViewById(R.id.webView);
        // The page is read again from the URL the WebView last loaded, so the params match what
        // the server serves.
        String vUrl = Shadows.shadowOf(vWebView).getLastLoadedUrl();
        InputStream vIn = new URL(vUrl).openStream();
        String vHtml = new String(vIn.readAllBytes(), "UTF-8");
        vIn.close();
        // The pattern needs data-type directly before data-params, separated by one space; any
        // other attribute order fails the find assertion.
        Matcher vLink = Pattern.compile("data-type=\"" + pType + "\" data-params=\"([^\"]*)\"").matcher(vHtml);
        assertTrue(vLink.find());
        // HTML entities are undone with &amp; last, so an escaped &amp;quot; becomes the text
        // &quot; and not a quote character.
        String vParams = vLink.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&amp;", "&");
        Object vJs = Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS");
        // goView is found and called by reflection on whatever object is registered as AppStoreJS,
        // with the decoded params as its only argument.
        vJs.getClass().getMethod("goView", String.class).invoke(vJs, vParams);
        // the list loads its rows on a thread of its own; let it finish before the screen lays out
        ShadowLooper.idleMainLooper();
        // The fixed 1500 ms sleep gives the loading thread time to post its rows, and the idle
        // after it runs what was posted.
        Thread.sleep(1500);
        AppStart.idle();
    }
}
