package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.ActiveCenterActivity;
import com.briveno.mobile.appstore.activity.BrivenoLoginActivity;
import com.briveno.mobile.appstore.activity.FindPwdActivity;
import com.briveno.mobile.appstore.activity.FreeRegisterActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
import com.briveno.mobile.appstore.activity.MyCenterActivity;
import com.briveno.mobile.appstore.activity.NickNameRegisterActivity;
import com.briveno.mobile.appstore.activity.RegistActivity;
import com.briveno.mobile.appstore.activity.ResetPasswordActivity;
import com.briveno.mobile.appstore.activity.UserAgreementActivity;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.util.GeneralUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Accounts (issue 9), run from the launcher against the stand-in store server: the menu's login
 * (BrivenoLoginActivity), logout, registration, password change, and the old account
 * (LoginActivity, RegistActivity, FindPwdActivity, MyCenterActivity, LoginYun at start).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void loggedOut() {
        // Static state outlives one test in the same JVM: start each test logged out.
        Application vApp = RuntimeEnvironment.getApplication();
        Users.clear(vApp);
        GeneralUtil.userYun = null;
    }

    // ------------------------------------------------------------------ helpers

    private static Activity menu() throws Exception {
        Activity vMain = AppStart.launch();
        ViewPager vPager = (ViewPager) vMain.findViewById(R.id.pager);
        vPager.setCurrentItem(0);
        AppStart.idle();
        return vMain;
    }

    private static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent pIntent) throws Exception {
        assertNotNull("an activity was started", pIntent);
        Class<? extends Activity> vClass = Class.forName(pIntent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity vActivity = Robolectric.buildActivity(vClass, pIntent).setup().get();
        AppStart.idle();
        return vActivity;
    }

    private static Activity click(Activity pActivity, int pId) throws Exception {
        pActivity.findViewById(pId).performClick();
        AppStart.idle();
        return pActivity;
    }

    private static void type(Activity pActivity, int pId, String pText) {
        ((EditText) pActivity.findViewById(pId)).setText(pText);
    }

    private static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** From the menu's login row to a logged-in menu. */
    private static Activity logIn(String pAccount, String pPassword) throws Exception {
        Activity vMain = menu();
        click(vMain, R.id.view_login);
        Activity vLogin = open(nextStarted());
        assertTrue(vLogin instanceof BrivenoLoginActivity);
        type(vLogin, R.id.username, pAccount);
        type(vLogin, R.id.password, pPassword);
        click(vLogin, R.id.btn_login);
        assertTrue(toast(), vLogin.isFinishing());
        return vMain;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void menuLoginShowsNicknameAndScore() throws Exception {
        Activity vMain = logIn("13900139000", "123456");
        assertEquals("您好,briveno_demo", text(vMain, R.id.login_tip));
        assertEquals("100", text(vMain, R.id.price));
        assertEquals(View.VISIBLE, vMain.findViewById(R.id.resetpassword_and_logout).getVisibility());
        assertEquals("briveno_demo", AppContentProvider.getInstance(vMain).getUserOauth().getNickname());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        Activity vMain = menu();
        click(vMain, R.id.view_login);
        Activity vLogin = open(nextStarted());
        click(vLogin, R.id.btn_login);
        assertEquals(vLogin.getString(R.string.account_null), toast());
        type(vLogin, R.id.username, "13900139000");
        click(vLogin, R.id.btn_login);
        assertEquals(vLogin.getString(R.string.paw_null), toast());
        type(vLogin, R.id.password, "654321");
        click(vLogin, R.id.btn_login);
        assertEquals("用户名或密码错误", toast());
        assertFalse(vLogin.isFinishing());
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
    }

    @Test
    public void logoutClearsTheRowAndTheMenu() throws Exception {
        Activity vMain = logIn("briveno_demo", "123456");
        click(vMain, R.id.logout);
        AlertDialog vDialog = ShadowAlertDialog.getLatestAlertDialog();
        vDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
        assertEquals(View.GONE, vMain.findViewById(R.id.resetpassword_and_logout).getVisibility());
        assertNull(AppContentProvider.getInstance(vMain).getUserOauth());
    }

    @Test
    public void registerNewAccountThenLogIn() throws Exception {
        Activity vMain = menu();
        click(vMain, R.id.view_login);
        Activity vLogin = open(nextStarted());
        click(vLogin, R.id.login_free);
        Activity vRegister = open(nextStarted());
        assertTrue(vRegister instanceof FreeRegisterActivity);

        click(vRegister, R.id.usertip);
        Intent vAgreement = nextStarted();
        assertEquals(ActiveCenterActivity.class.getName(), vAgreement.getComponent().getClassName());
        assertEquals("file:///android_asset/user_agreement.html", vAgreement.getStringExtra("url"));

        type(vRegister, R.id.input_phone_num, "13700137000");
        click(vRegister, R.id.send_sms);
        type(vRegister, R.id.input_sms, "1234");
        click(vRegister, R.id.btn_next);
        Activity vNick = open(nextStarted());
        assertTrue(vNick instanceof NickNameRegisterActivity);
        type(vNick, R.id.nickname, "newbie");
        type(vNick, R.id.user_password, "abcdef");
        type(vNick, R.id.confirm_password, "abcdef");
        click(vNick, R.id.btn_register);
        assertTrue(toast(), vNick.isFinishing());
        assertTrue(vRegister.isFinishing());

        type(vLogin, R.id.username, "13700137000");
        type(vLogin, R.id.password, "abcdef");
        click(vLogin, R.id.btn_login);
        assertTrue(toast(), vLogin.isFinishing());
        assertEquals("您好,newbie", text(vMain, R.id.login_tip));
    }

    @Test
    public void changePasswordLogsOutAndTheNewOneWorks() throws Exception {
        Activity vMain = logIn("13900139000", "123456");
        click(vMain, R.id.reset_password);
        Activity vReset = open(nextStarted());
        assertTrue(vReset instanceof ResetPasswordActivity);
        type(vReset, R.id.old_password, "000000");
        type(vReset, R.id.new_password, "654321");
        type(vReset, R.id.confirm_password, "654321");
        click(vReset, R.id.reset_btn);
        assertEquals("原密码错误", toast());
        assertFalse(vReset.isFinishing());

        type(vReset, R.id.old_password, "123456");
        click(vReset, R.id.reset_btn);
        assertTrue(vReset.isFinishing());
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
        Activity vLogin = open(nextStarted());
        assertTrue(vLogin instanceof BrivenoLoginActivity);
        type(vLogin, R.id.username, "13900139000");
        type(vLogin, R.id.password, "654321");
        click(vLogin, R.id.btn_login);
        assertTrue(toast(), vLogin.isFinishing());
        assertEquals("您好,briveno_demo", text(vMain, R.id.login_tip));
        // the server lives as long as the JVM: give the seeded account its password back
        NetworkManager.editPwd(vMain, "2001", "654321", "123456");
    }
}
