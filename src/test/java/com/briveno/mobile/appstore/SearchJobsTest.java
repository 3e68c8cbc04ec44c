/*
 * Drives the search screen under Robolectric the way a user would, then reads the results back
 * from the screen. Each test reaches the search activity in one of two ways: through the home
 * screen's top-bar search button, or through a SEARCH intent delivered to the running launcher. It
 * then acts through hot-word tags, the keyword box, the Enter key, the dictation dialog or the
 * more button. Results are read from the list adapter, the total and hint texts, and toasts. Every
 * action is followed by AppStart.idle before the screen is read, and the expected names and counts
 * depend on the catalog of the store server started before the class.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoSearchActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.QuickSearch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Search from the web home's search button (hot words, typed keyword, voice) and from a
 * SEARCH intent handed to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /** catalog.json's hot words. */
    private static final List<String> HOT_WORDS = Arrays.asList("记事", "清理", "音乐", "赛车", "象棋", "词典",
            "播放器", "消消乐", "文件", "手电筒", "数独", "射击", "太空", "视频", "游戏", "工具", "管家", "天气", "相机",
            "浏览器", "输入法", "壁纸");

    @BeforeClass
    public static void server() {
        // As a @BeforeClass method this runs once, before any test of the class, so every search
        // below is answered by the same running store server.
        TestServer.start();
    }

    @Test
    public void hotWordTagsSearchTheWordTapped() throws Exception {
        Activity vSearch = openSearchFromHome();
        GridView vGrid = (GridView) vSearch.findViewById(R.id.id_3d_label);
        assertEquals(View.VISIBLE, vGrid.getVisibility());
        // The grid shows 20 tags while HOT_WORDS holds 22, so any given word may be absent from
        // the first draw; tapTag copes with that by redrawing.
        assertEquals(20, vGrid.getAdapter().getCount());

        // Tapping a tag both fills the keyword box and runs the search, which is why the box and
        // the list are checked together below.
        tapTag(vGrid, "音乐");
        assertEquals("音乐", text(vSearch, R.id.id_serach_edittext));
        assertEquals(Arrays.asList("文件管家", "轻听音乐"), names(vSearch));
        assertEquals("共找到 2 个结果", text(vSearch, R.id.id_search_total));

        tapTag(vGrid, "赛车");
        assertEquals(Arrays.asList("极速赛车"), names(vSearch));
        assertEquals("共找到 1 个结果", text(vSearch, R.id.id_search_total));
        // with the tags still shown, the row is laid out on the host's screen
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("a row is laid out", list(vSearch).getChildCount() > 0);
        View vRow = list(vSearch).getChildAt(0);
        int[] vAt = new int[2];
        vRow.getLocationOnScreen(vAt);
        assertTrue(vRow.getHeight() > 0);
        // The row's bottom edge must fall inside the decor view. This shows that the visible tag
        // grid does not push the result list off the screen.
        assertTrue(vAt[1] + vRow.getHeight() <= vSearch.getWindow().getDecorView().getHeight());
        assertEquals("极速赛车", text(vRow, R.id.id_name));
    }

    @Test
    public void typedKeywordListsMatchesAndARowOpensTheDetail() throws Exception {
        Activity vSearch = openSearchFromHome();
        search(vSearch, "播放器");
        assertEquals(Arrays.asList("轻听音乐", "万能播放器"), names(vSearch));
        assertEquals("共找到 2 个结果", text(vSearch, R.id.id_search_total));
        // row builds a fresh view from the adapter with no convertView, so it can be read whether
        // or not the list has laid the row out.
        View vRow = row(vSearch, 1);
        assertEquals("万能播放器", text(vRow, R.id.id_name));
        assertTrue(text(vRow, R.id.id_size).startsWith("大小："));
        assertEquals("下载", text(vRow, R.id.download));

        search(vSearch, "手电筒");
        assertEquals(Arrays.asList("手电筒"), names(vSearch));
        App vApp = (App) list(vSearch).getAdapter().getItem(0);
        // The click uses a null view with position 0 and id 0. The detail activity is not
        // launched; the shadow only records the intent for the next line to read.
        list(vSearch).performItemClick(null, 0, 0);
        Intent vDetail = Shadows.shadowOf(vSearch).getNextStartedActivity();
        assertEquals(BrivenoAppDetailActivity.class.getName(), vDetail.getComponent().getClassName());
        // The detail screen receives the app only through the "app_pid" string extra, matched here
        // against the adapter item's pid.
        assertEquals(vApp.getPid(), vDetail.getStringExtra("app_pid"));
    }

    @Test
    public void voiceDictationSearchesTheWordsSaid() throws Exception {
        Activity vSearch = openSearchFromHome();
        speak(vSearch, "象棋");
        // The dictation dialog hands back the words with a full stop appended, yet the box holds
        // exactly the spoken words.
        assertEquals("象棋", text(vSearch, R.id.id_serach_edittext));
        assertEquals(Arrays.asList("中国象棋"), names(vSearch));

        speak(vSearch, "消消乐");
        assertEquals(Arrays.asList("方块消消乐"), names(vSearch));
    }

    @Test
    public void searchIntentToTheLauncherOpensTheSearchWithItsQuery() throws Exception {
        Activity vHome = AppStart.launch();
        // an implicit SEARCH intent, resolved by the system as it would deliver it
        Intent vQuery = new Intent(Intent.ACTION_SEARCH).setPackage(vHome.getPackageName())
                .putExtra(SearchManager.QUERY, "数独");
        // Resolving with MATCH_DEFAULT_ONLY checks that the manifest routes a package-scoped
        // SEARCH intent to the home activity itself.
        ResolveInfo vTarget = vHome.getPackageManager().resolveActivity(vQuery, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(vHome.getClass().getName(), vTarget.activityInfo.name);
        // Naming the resolved class makes the intent explicit before it is passed to the already
        // running home activity's onNewIntent.
        vQuery.setClassName(vHome, vTarget.activityInfo.name);
        new Instrumentation().callActivityOnNewIntent(vHome, vQuery);
        Intent vNext = Shadows.shadowOf(vHome).getNextStartedActivity();
        assertEquals(BrivenoSearchActivity.class.getName(), vNext.getComponent().getClassName());

        Activity vSearch = Robolectric.buildActivity(BrivenoSearchActivity.class, vNext).setup().get();
        AppStart.idle();
        assertEquals("数独", text(vSearch, R.id.id_serach_edittext));
        assertEquals(Arrays.asList("数独大师"), names(vSearch));
        // When the screen is opened with a query, the tag grid is hidden, unlike the button path
        // where it stays visible.
        assertEquals(View.GONE, vSearch.findViewById(R.id.id_3d_label).getVisibility());
    }

    @Test
    public void emptyKeywordAndNoMatchShowTheirMessages() throws Exception {
        Activity vSearch = openSearchFromHome();
        // the search button and the Enter key both refuse an empty box
        search(vSearch, "  ");
        // A box holding only spaces is refused like an empty one, so the keyword is judged blank
        // after whitespace.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // Resetting prevents the next assertion from passing on the toast left by the button
        // press.
        ShadowToast.reset();
        EditText vBox = (EditText) vSearch.findViewById(R.id.id_serach_edittext);
        vBox.setText("");
        vBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // A refused search leaves the tag grid showing.
        assertEquals(View.VISIBLE, vSearch.findViewById(R.id.id_3d_label).getVisibility());

        // a voice dictation with nothing said ends with a SpeechError
        ShadowToast.reset();
        // The dialog ends with a SpeechError when its field is empty, and the screen answers with
        // the same toast as an empty box.
        speak(vSearch, "");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

        // Enter searches like the button; a keyword that matches nothing shows the hint, not the list
        vBox.setText("天气");
        vBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppStart.idle();
        assertEquals(View.VISIBLE, vSearch.findViewById(R.id.id_hint).getVisibility());
        assertEquals("没有找到相关应用", text(vSearch, R.id.id_hint));
        assertEquals(View.GONE, list(vSearch).getVisibility());
        assertEquals(View.GONE, vSearch.findViewById(R.id.id_search_total).getVisibility());
    }

    @Test
    public void hotWordsAreTwentyDistinctServerWordsAndMoreDrawsAFreshSet() throws Exception {
        Activity vSearch = openSearchFromHome();
        GridView vGrid = (GridView) vSearch.findViewById(R.id.id_3d_label);
        // Collecting into a set means a size of 20 proves the 20 tags are distinct.
        Set<String> vFirst = tags(vGrid);
        assertEquals(20, vFirst.size());
        assertTrue(HOT_WORDS.containsAll(vFirst));

        // Only membership and distinctness are checked after the redraw, not that the second set
        // differs from the first.
        vSearch.findViewById(R.id.id_search_more).performClick();
        assertEquals(20, vGrid.getAdapter().getCount());
        Set<String> vSecond = tags(vGrid);
        assertEquals(20, vSecond.size());
        assertTrue(HOT_WORDS.containsAll(vSecond));
        // each tag shows its own word
        View vCell = vGrid.getAdapter().getView(3, null, vGrid);
        // A cell built from position 3 must show the same word as the adapter item at position 3.
        assertEquals(((QuickSearch) vGrid.getAdapter().getItem(3)).getSoftwear_name(), text(vCell, R.id.id_hot_word));
    }

    @Test
    public void aRowsButtonTurnsToOpenWhenItsAppGetsInstalled() throws Exception {
        Activity vSearch = openSearchFromHome();
        search(vSearch, "象棋");
        assertEquals(Arrays.asList("中国象棋"), names(vSearch));
        assertEquals("下载", text(row(vSearch, 0), R.id.download));

        // the phone installs the package and hands the manifest's receiver its PACKAGE_ADDED, as the system does
        PackageInfo vInfo = new PackageInfo();
        vInfo.packageName = "com.example.chess";
        vInfo.versionName = "9.9";
        vInfo.setLongVersionCode(9999);
        // The shadow package manager records the package so that a later installed-package lookup
        // finds it.
        Shadows.shadowOf(vSearch.getPackageManager()).installPackage(vInfo);
        // The receiver is invoked directly, with the package named in a package: URI as in a real
        // PACKAGE_ADDED broadcast.
        new PackageProcessingReceiver().onReceive(vSearch.getApplicationContext(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
        AppStart.idle();
        // The row is rebuilt after idling, so its button reflects the install state at that
        // moment.
        assertEquals("打开", text(row(vSearch, 0), R.id.download));
    }

    // --- the user's steps ---

    /** From the launcher: the web home's top-bar search button opens the search screen. */
    private static Activity openSearchFromHome() throws Exception {
        Activity vHome = AppStart.launch();
        ((View) vHome.findViewById(R.id.webView).getParent()).findViewById(R.id.id_top_bar_search).performClick();
        Intent vNext = Shadows.shadowOf(vHome).getNextStartedActivity();
        assertEquals(BrivenoSearchActivity.class.getName(), vNext.getComponent().getClassName());
        // setup runs create, start and resume with the captured intent, so the search activity
        // sees the same extras the home screen sent.
        Activity vSearch = Robolectric.buildActivity(BrivenoSearchActivity.class, vNext).setup().get();
        AppStart.idle();
        return vSearch;
    }

    /**
     * pWord must be one of the server's hot words; otherwise the redraw-and-retry loop below never
     * finds it.
     */
    private static void tapTag(GridView pGrid, String pWord) throws Exception {
        ListAdapter vAdapter = pGrid.getAdapter();
        for (int i = 0; i < vAdapter.getCount(); i++) {
            if (pWord.equals(((QuickSearch) vAdapter.getItem(i)).getSoftwear_name())) {
                // Position and id are both i, since the tag grid's item click is what runs the
                // search.
                pGrid.performItemClick(null, i, i);
                AppStart.idle();
                return;
            }
        }
        // the 20 tags are drawn at random from the server's words: press 换一批 until the word shows
        ((View) pGrid.getParent()).findViewById(R.id.id_search_more).performClick();
        tapTag(pGrid, pWord);
    }

    /**
     * Pressing the search screen's top-bar button, not Enter, runs the search; the search screen
     * uses the same view id as the home screen's button.
     */
    private static void search(Activity pSearch, String pKeyword) throws Exception {
        ((EditText) pSearch.findViewById(R.id.id_serach_edittext)).setText(pKeyword);
        pSearch.findViewById(R.id.id_top_bar_search).performClick();
        AppStart.idle();
    }

    /** The microphone button; the stand-in dialog's text field takes the microphone's place. */
    private static void speak(Activity pSearch, String pWords) throws Exception {
        // The microphone button is found by its label anywhere in the window, so this depends on
        // that text staying on the button.
        withText(pSearch.getWindow().getDecorView(), "语音").performClick();
        // The latest dialog is the one just opened by the microphone button; it must be showing
        // before its field is filled.
        Dialog vDialog = ShadowDialog.getLatestDialog();
        assertTrue(vDialog.isShowing());
        View vContent = vDialog.getWindow().getDecorView();
        // The first EditText in the dialog is where the words are typed, and the labelled button
        // then ends the input.
        AppStart.find(vContent, EditText.class).setText(pWords);
        withText(vContent, "确定").performClick();
        AppStart.idle();
    }

    // --- reading the screen ---

    private static ListView list(Activity pSearch) {
        return (ListView) pSearch.findViewById(R.id.id_search_list);
    }

    private static List<String> names(Activity pSearch) {
        // Asserting visibility first means a hidden list fails the test instead of its leftover
        // adapter being read.
        assertEquals(View.VISIBLE, list(pSearch).getVisibility());
        ListAdapter vAdapter = list(pSearch).getAdapter();
        List<String> vNames = new ArrayList<String>();
        for (int i = 0; i < vAdapter.getCount(); i++) {
            vNames.add(((App) vAdapter.getItem(i)).getName());
        }
        return vNames;
    }

    private static View row(Activity pSearch, int pPosition) {
        // Passing null as convertView forces a newly inflated row rather than a recycled one.
        return list(pSearch).getAdapter().getView(pPosition, null, list(pSearch));
    }

    private static Set<String> tags(GridView pGrid) {
        Set<String> vWords = new HashSet<String>();
        for (int i = 0; i < pGrid.getAdapter().getCount(); i++) {
            // Duplicate words collapse in the set, so callers can detect repeats by its size.
            vWords.add(((QuickSearch) pGrid.getAdapter().getItem(i)).getSoftwear_name());
        }
        return vWords;
    }

    private static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private static String text(View pView, int pId) {
        return ((TextView) pView.findViewById(pId)).getText().toString();
    }

    private static View withText(View pView, String pText) {
        // contentEquals compares the TextView's CharSequence directly, which also covers spannable
        // text.
        if (pView instanceof TextView && pText.contentEquals(((TextView) pView).getText())) {
            return pView;
        }
        if (pView instanceof ViewGroup) {
            // The search is depth-first in child order; the first matching view wins, and null
            // means no view carries the text.
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                View vFound = withText(((ViewGroup) pView).getChildAt(i), pText);
                if (vFound != null) {
                    return vFound;
                }
            }
        }
        return null;
    }
}
