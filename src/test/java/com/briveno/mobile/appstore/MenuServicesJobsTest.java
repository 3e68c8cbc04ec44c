/*
 * Drives the launcher's side menu end to end under Robolectric, against the test server that is
 * started once for the class. Each test starts the main screen through AppStart.launch and clicks
 * menu rows by id. It follows any activity a click started by building that activity from the
 * recorded intent, and lets pending work settle through AppStart.idle. Every activity opened this
 * way goes into mStarted, so the after-hook can destroy them newest first. restart reuses that
 * teardown to show what a fresh launch reads back from storage. Feedback results are read by
 * reflection straight out of the server's in-memory store.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.ActiveCenterActivity;
import com.briveno.mobile.appstore.activity.BrivenoLoginActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.FreeRegisterActivity;
import com.briveno.mobile.appstore.activity.OpenSourceActivity;
import com.briveno.mobile.appstore.section.HomeMainSection;
import com.briveno.mobile.appstore.section.SettingSection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The side menu's services (score and sign-in, activity pages, settings, feedback, share,
 * about), each followed from the launcher's side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuServicesJobsTest {

    /**
     * Activities opened by start and next, in opening order; close destroys them in reverse and
     * then empties the list, so restart begins with none alive.
     */
    private final List<Activity> mStarted = new ArrayList<Activity>();

    @BeforeClass
    public static void server() {
        // Started once before any test in the class; every test reaches it through the app's own
        // network calls.
        TestServer.start();
    }

    /** A main screen that an earlier test class left open has ended, as its onDestroy would say. */
    @Before
    public void endEarlierMainScreen() {
        // Runs before each test so the state TabChildManager keeps statically from an earlier main
        // screen does not leak into this one.
        BrivenoMainActivity.TabChildManager.onDestroy();
    }

    /** The user leaves: the activities end as the system ends them. */
    @After
    public void close() {
        // Walks backwards so the newest activity, usually a child screen, is destroyed before the
        // main screen that launched it.
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            // performDestroy is called by reflection because it is not public; it drives the
            // activity's onDestroy path as the framework would.
            ReflectionHelpers.callInstanceMethod(Activity.class, mStarted.get(i), "performDestroy");
        }
        // Clearing matters because restart calls close and the after-hook calls it again; without
        // it the same activities would be destroyed twice.
        mStarted.clear();
    }

    /** The program ends and starts again. */
    private Activity restart() throws Exception {
        close();
        // Whatever the first launch wrote to storage survives, so checks on the new main screen
        // show what was persisted.
        return start();
    }

    private Activity start() throws Exception {
        Activity vMain = AppStart.launch();
        mStarted.add(vMain);
        return vMain;
    }

    /** Opens the activity that the last click started, as the system would. */
    private Activity next(Activity pFrom) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each click's intent can be
        // followed only once; a null here means the click started nothing.
        Intent vIntent = Shadows.shadowOf(pFrom).getNextStartedActivity();
        assertNotNull(vIntent);
        // The class comes from the intent's component, so the helper opens whatever screen the
        // click chose, and the caller checks its type.
        Class<? extends Activity> vClass = Class.forName(vIntent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup drives create, start and resume with the same intent, so the screen reads its
        // extras as it would on a device.
        Activity vActivity = Robolectric.buildActivity(vClass, vIntent).setup().get();
        mStarted.add(vActivity);
        return vActivity;
    }

    private static void click(Activity pActivity, int pId) throws Exception {
        View vView = pActivity.findViewById(pId);
        assertNotNull(vView);
        // performClick returns false when no click listener is set, so this also proves the row is
        // wired.
        assertTrue(vView.performClick());
        // Lets queued main-looper work and pending server replies finish before the caller checks
        // anything.
        AppStart.idle();
    }

    private static String text(Activity pActivity, int pId) {
        // Assumes the id names a TextView on the current layout; a missing view throws
        // NullPointerException instead of failing an assertion.
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    /** Logs in through the menu's login row with the seeded account. */
    private void login(Activity pMain) throws Exception {
        click(pMain, R.id.view_login);
        Activity vLogin = next(pMain);
        assertTrue(vLogin instanceof BrivenoLoginActivity);
        ((EditText) vLogin.findViewById(R.id.username)).setText("13900139000");
        ((EditText) vLogin.findViewById(R.id.password)).setText("123456");
        click(vLogin, R.id.btn_login);
        // A successful login finishes its own screen; the greeting on the menu then shows the
        // account name, proving the main screen learnt of the login.
        assertTrue(vLogin.isFinishing());
        assertEquals("您好,briveno_demo", text(pMain, R.id.login_tip));
    }

    private static int score(Activity pMain) {
        // The price view must hold the score as plain digits, or parseInt throws.
        return Integer.parseInt(text(pMain, R.id.price));
    }

    @Test
    public void scoreAndDailySignIn() throws Exception {
        Activity vMain = start();
        // the activity count came with the web home
        assertEquals("2", HomeMainSection.mActivityNum);
        login(vMain);
        assertEquals("2001", text(vMain, R.id.userid));
        // Taken after login so later checks compare against the server's current score, not a
        // fixed figure.
        int vBefore = score(vMain);
        // Before signing in, the sign-in button shows and the signed marker is hidden; a
        // successful sign-in swaps the two.
        assertEquals(View.VISIBLE, vMain.findViewById(R.id.qiandao).getVisibility());
        assertEquals(View.GONE, vMain.findViewById(R.id.have_qiaodao).getVisibility());

        click(vMain, R.id.qiandao);
        assertEquals("签到成功，送您 5 积分", ShadowToast.getTextOfLatestToast());
        // For example, a score of 100 before the click must read 105 afterwards.
        assertEquals(vBefore + 5, score(vMain));
        assertEquals(View.GONE, vMain.findViewById(R.id.qiandao).getVisibility());
        assertEquals(View.VISIBLE, vMain.findViewById(R.id.have_qiaodao).getVisibility());

        // the button is hidden now; pressed once more all the same (this test is the only one that
        // signs the seeded account in), the server refuses a second sign-in the same day
        vMain.findViewById(R.id.qiandao).performClick();
        AppStart.idle();
        assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
        // The refused second sign-in leaves the score unchanged.
        assertEquals(vBefore + 5, score(vMain));

        // started again, the menu shows the stored score and today's sign-in
        Activity vAgain = restart();
        // The new main screen restores the account and shows the raised score and the signed
        // marker without another click.
        assertEquals(vBefore + 5, score(vAgain));
        assertEquals(View.VISIBLE, vAgain.findViewById(R.id.have_qiaodao).getVisibility());
    }

    @Test
    public void activityPages() throws Exception {
        Activity vMain = start();
        // This row opens its page without a login.
        click(vMain, R.id.jifen_detail);
        Activity vPage = next(vMain);
        assertTrue(vPage instanceof ActiveCenterActivity);
        assertEquals("活动详情", text(vPage, R.id.id_top_bar_title));
        assertEquals("http://portal.example/?r=vipcenter/actinfo",
                Shadows.shadowOf((android.webkit.WebView) vPage.findViewById(R.id.webView)).getLastLoadedUrl());
        // Back only finishes the page, so the later clicks still act on the main screen.
        click(vPage, R.id.back);
        assertTrue(vPage.isFinishing());

        // score details need a login: logged out, the login screen opens instead
        click(vMain, R.id.view_jifen_mingxi);
        Activity vLogin = next(vMain);
        assertTrue(vLogin instanceof BrivenoLoginActivity);
        // the agreement on the registration page
        click(vLogin, R.id.login_free);
        Activity vRegister = next(vLogin);
        assertTrue(vRegister instanceof FreeRegisterActivity);
        // The agreement opens in the same web page activity, loading a bundled asset instead of a
        // server page.
        click(vRegister, R.id.usertip);
        Activity vAgreement = next(vRegister);
        assertTrue(vAgreement instanceof ActiveCenterActivity);
        assertEquals("file:///android_asset/user_agreement.html",
                Shadows.shadowOf((android.webkit.WebView) vAgreement.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void scorePagesOpenForLoggedInUser() throws Exception {
        Activity vMain = start();
        login(vMain);
        // Logged in, the same row that opened the login screen in activityPages now opens the
        // score list page.
        click(vMain, R.id.view_jifen_mingxi);
        Activity vPage = next(vMain);
        assertTrue(vPage instanceof ActiveCenterActivity);
        assertEquals("积分明细", text(vPage, R.id.id_top_bar_title));
        assertEquals("http://portal.example/?r=vipcenter/scorelist",
                Shadows.shadowOf((android.webkit.WebView) vPage.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void settingsStoredAndReadAgain() throws Exception {
        Activity vMain = start();
        click(vMain, R.id.view_setting);
        // The settings view is shown inside the main screen, so its widgets are found on vMain
        // without following a new activity.
        CheckBox vWlan = (CheckBox) vMain.findViewById(R.id.id_wlan_download);
        CheckBox vIcons = (CheckBox) vMain.findViewById(R.id.id_display_icon);
        Spinner vTasks = (Spinner) vMain.findViewById(R.id.id_download_tasks);
        // Defaults on a fresh install: WLAN-only download off, icons on, and the task spinner at
        // position 2.
        assertFalse(vWlan.isChecked());
        assertTrue(vIcons.isChecked());
        assertEquals(2, vTasks.getSelectedItemPosition());
        vWlan.performClick();
        vIcons.performClick();
        // Position 4 ends up as 5 in DOWNLOAD_TASKS, as checked below.
        vTasks.setSelection(4);
        // The spinner reports its selection through a posted listener, so the looper must run
        // before leaving the page.
        AppStart.idle();
        // Leaving settings writes the choices into SettingSection's static fields, checked right
        // after.
        click(vMain, R.id.back);
        assertTrue(SettingSection.IS_WLAN_DOWNLOAD);
        assertFalse(SettingSection.IS_DISPLAY_ICON);
        assertEquals(5, SettingSection.DOWNLOAD_TASKS);

        // After the restart the boxes and spinner are read back from what was saved, not from the
        // static fields.
        Activity vAgain = restart();
        click(vAgain, R.id.view_setting);
        assertTrue(((CheckBox) vAgain.findViewById(R.id.id_wlan_download)).isChecked());
        assertFalse(((CheckBox) vAgain.findViewById(R.id.id_display_icon)).isChecked());
        assertEquals(4, ((Spinner) vAgain.findViewById(R.id.id_download_tasks)).getSelectedItemPosition());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        Activity vMain = start();
        // A nested file shows that clearing also empties subfolders, not only top-level files.
        File vCached = new File(vMain.getCacheDir(), "icons/a.png");
        vCached.getParentFile().mkdirs();
        assertTrue(vCached.createNewFile());
        click(vMain, R.id.view_setting);
        click(vMain, R.id.id_clear_cache);
        // Clearing asks first in a custom dialog; its OK button lives in the dialog's decor view,
        // not in the activity layout.
        View vRoot = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        vRoot.findViewById(R.id.id_dialog_okbtn).performClick();
        AppStart.idle();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        // The cache folder itself stays; only its contents go.
        assertTrue(vMain.getCacheDir().isDirectory());
        assertEquals(0, vMain.getCacheDir().list().length);
    }

    /** The texts the store server received through feedback/add. */
    private static List<String> serverFeedback() throws Exception {
        // Reads the server's static store by reflection, which works only because the server runs
        // inside this test JVM.
        Field vStoreField = Class.forName("com.briveno.stubserver.StoreServer").getDeclaredField("sStore");
        vStoreField.setAccessible(true);
        Object vStore = vStoreField.get(null);
        Field vList = vStore.getClass().getDeclaredField("feedback");
        vList.setAccessible(true);
        List<String> vTexts = new ArrayList<String>();
        // Copies under the store's lock so a concurrent addition cannot disturb the iteration, as
        // long as writers lock the same object.
        synchronized (vStore) {
            for (Object vEntry : (List<?>) vList.get(vStore)) {
                // Each entry is a map; only its content value is kept, so callers compare plain
                // texts.
                vTexts.add((String) ((Map<?, ?>) vEntry).get("content"));
            }
        }
        return vTexts;
    }

    /** Types a text on the feedback page and sends it; returns the message of the result dialog. */
    private static String sendFeedback(Activity pMain, String pText) throws Exception {
        // Opens the feedback form inside the main screen.
        click(pMain, R.id.view_feedback);
        ((EditText) pMain.findViewById(R.id.id_feedback_content)).setText(pText);
        click(pMain, R.id.id_feedback_okbtn);
        // The send result comes back in a dialog; its message is read before OK dismisses it.
        Dialog vResult = ShadowDialog.getLatestDialog();
        View vRoot = vResult.getWindow().getDecorView();
        String vMessage = ((TextView) vRoot.findViewById(R.id.id_dialog_message)).getText().toString();
        vRoot.findViewById(R.id.id_dialog_okbtn).performClick();
        AppStart.idle();
        return vMessage;
    }

    @Test
    public void feedbackSentToServer() throws Exception {
        Activity vMain = start();
        assertEquals("反馈成功，谢谢！", sendFeedback(vMain, "下载速度有点慢"));
        // OK after success goes back to the menu
        assertNotNull(vMain.findViewById(R.id.view_feedback));
        assertEquals("反馈成功，谢谢！", sendFeedback(vMain, "希望增加夜间模式"));
        // Checked with contains instead of an exact size, since other tests in the run may already
        // have sent feedback to the same server.
        List<String> vReceived = serverFeedback();
        assertTrue(vReceived.contains("下载速度有点慢"));
        assertTrue(vReceived.contains("希望增加夜间模式"));
    }

    @Test
    public void emptyFeedbackRefusedWithoutRequest() throws Exception {
        Activity vMain = start();
        click(vMain, R.id.view_feedback);
        // Counted before sending, so an equal count afterwards proves no request reached the
        // server.
        int vCount = serverFeedback().size();
        ((EditText) vMain.findViewById(R.id.id_feedback_content)).setText("   ");
        // Whitespace alone counts as empty, so the form refuses it with a toast.
        click(vMain, R.id.id_feedback_okbtn);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(vCount, serverFeedback().size());
        // cancel leaves the page
        click(vMain, R.id.id_feedback_cancelbtn);
        // A null lookup proves the form's views are gone from the main screen.
        assertEquals(null, vMain.findViewById(R.id.id_feedback_content));
    }

    /** Clicks a share row; returns the text handed to the chooser. */
    private static String share(Activity pMain, int pRow) throws Exception {
        click(pMain, pRow);
        // A share click starts a chooser wrapping the real send intent; the helper unwraps it and
        // returns its text.
        Intent vChooser = Shadows.shadowOf(pMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, vChooser.getAction());
        Intent vSend = vChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, vSend.getAction());
        return vSend.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareThenScoreRefreshed() throws Exception {
        Activity vMain = start();
        login(vMain);
        int vBefore = score(vMain);
        // Each confirmed share adds 2: from 100, the score reads 102 after the first share and 104
        // after the second.
        assertTrue(share(vMain, R.id.view_share_briveno).startsWith("推荐一个好用的应用商店给你"));
        assertEquals(vBefore + 2, score(vMain));
        assertTrue(share(vMain, R.id.view_share_qkn).startsWith("我在用布里维诺应用商店，推荐给你！"));
        assertEquals(vBefore + 4, score(vMain));
    }

    @Test
    public void shareAfterLogoutGivesNoScore() throws Exception {
        Activity vMain = start();
        login(vMain);
        click(vMain, R.id.logout);
        // Logout asks for confirmation in an AlertDialog, and the positive button confirms it.
        AlertDialog vAsk = (AlertDialog) ShadowDialog.getLatestDialog();
        vAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
        share(vMain, R.id.view_share_briveno);
        // the server refuses the callback without a user, and the menu says so
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // With no user logged in, the score panel is hidden.
        assertEquals(View.GONE, vMain.findViewById(R.id.price_part).getVisibility());
    }

    @Test
    public void about() throws Exception {
        Activity vMain = start();
        click(vMain, R.id.view_about);
        Dialog vDialog = ShadowDialog.getLatestDialog();
        assertTrue(vDialog.isShowing());
        View vRoot = vDialog.getWindow().getDecorView();
        // The expected label is built from the package manager's version name, so the test follows
        // whatever version the build sets.
        String vVersionName = vMain.getPackageManager().getPackageInfo(vMain.getPackageName(), 0).versionName;
        assertEquals("版本号：" + vVersionName,
                ((TextView) vRoot.findViewById(R.id.id_version_label)).getText().toString());
        assertEquals("开源许可", ((TextView) vRoot.findViewById(R.id.id_open_source_tv)).getText().toString());
        // Tapping the company line starts the dialer with the number instead of placing a call.
        vRoot.findViewById(R.id.id_company).performClick();
        Intent vDial = Shadows.shadowOf(vMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, vDial.getAction());
        assertEquals("tel:400-000-0000", vDial.getDataString());
        // The open source label opens its own screen, built from the intent the tap recorded.
        vRoot.findViewById(R.id.id_open_source_tv).performClick();
        Activity vOpen = next(vMain);
        assertTrue(vOpen instanceof OpenSourceActivity);
        assertEquals("开源许可", text(vOpen, R.id.id_top_bar_title));
        assertTrue(text(vOpen, R.id.id_open_source_info_tv).contains("ORMLite"));
    }
}
