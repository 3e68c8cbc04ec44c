/*
 * Drives the account screens end to end under Robolectric against the TestServer, starting from a
 * launched main activity or from MyCenterActivity, clicking views and typing into fields, then
 * checking toasts, finishing flags, menu text and stored user state. The helpers chain the same
 * way in each flow: a click records an intent with the shadow application, nextStarted takes it
 * off the queue, and open builds the named activity. AppStart.idle runs after each step so that
 * work started by a click has finished before anything is asserted. Tests that change a seeded
 * account's password on the server set it back at their end.
 */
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
import android.telephony.SmsManager;
import android.widget.CheckBox;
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
import com.briveno.mobile.appstore.section.HomeMainSection;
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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Accounts, run from the launcher against the stand-in store server: the menu's login
 * (BrivenoLoginActivity), logout, registration, password change, and the old account
 * (LoginActivity, RegistActivity, FindPwdActivity, MyCenterActivity, LoginYun at start).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test in the class, ahead of the @Before method, so every test
        // reaches the same server and its seeded accounts.
        TestServer.start();
    }

    @Before
    public void loggedOut() {
        // Static state outlives one test in the same JVM: start each test logged out.
        Application vApp = RuntimeEnvironment.getApplication();
        // Both account kinds are reset here: Users for the menu login, and the static
        // GeneralUtil.userYun for the old account, which the old-login tests assert null or
        // non-null.
        Users.clear(vApp);
        GeneralUtil.userYun = null;
    }

    // ------------------------------------------------------------------ helpers

    private static Activity menu() throws Exception {
        Activity vMain = AppStart.launch();
        // Page 0 of the main pager is selected before the menu rows are clicked, and idle lets the
        // page switch settle first.
        ViewPager vPager = (ViewPager) vMain.findViewById(R.id.pager);
        vPager.setCurrentItem(0);
        AppStart.idle();
        return vMain;
    }

    private static Intent nextStarted() {
        // Takes the oldest intent recorded by the shadow application since the last call, so calls
        // return started activities in order and null once none is left.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent pIntent) throws Exception {
        // A null from nextStarted fails here with a readable message rather than a
        // NullPointerException on getComponent.
        assertNotNull("an activity was started", pIntent);
        // The class name is resolved by reflection so one helper opens whichever screen the app
        // chose; asSubclass throws ClassCastException if the named class is not an activity.
        Class<? extends Activity> vClass = Class.forName(pIntent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the screen is laid out
        // before fields are typed into.
        Activity vActivity = Robolectric.buildActivity(vClass, pIntent).setup().get();
        AppStart.idle();
        return vActivity;
    }

    private static Activity click(Activity pActivity, int pId) throws Exception {
        // performClick runs the listener on the spot; AppStart.idle then lets the work it started
        // finish, and the activity is returned so calls can chain.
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
        // String.valueOf turns a missing toast into the text "null", so the result can serve as an
        // assertion message and be compared without a NullPointerException.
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
        // Passes only when the login screen finishes itself; on failure the latest toast, usually
        // the server's refusal, becomes the assertion message.
        assertTrue(toast(), vLogin.isFinishing());
        return vMain;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void menuLoginShowsNicknameAndScore() throws Exception {
        // The account is given as a phone number, yet the greeting shows the nickname, so the
        // nickname comes from the login reply; the logout test logs in with the nickname instead.
        Activity vMain = logIn("13900139000", "123456");
        assertEquals("您好,briveno_demo", text(vMain, R.id.login_tip));
        assertEquals("100", text(vMain, R.id.price));
        assertEquals(View.VISIBLE, vMain.findViewById(R.id.resetpassword_and_logout).getVisibility());
        assertEquals("briveno_demo", AppContentProvider.getInstance(vMain).getUserOauth().getNickname());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        Activity vMain = menu();
        // signing in needs a login: the logged-out sign-in row opens the login screen
        click(vMain, R.id.qiandao);
        assertEquals(BrivenoLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // the web home's login() opens it as well
        WebView vWebView = (WebView) vMain.findViewById(R.id.webView);
        ((HomeMainSection.AppStoreJS) Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS")).login();
        // The field checks run in order: with both fields empty the account message is shown, and
        // the password message appears only once an account is typed.
        Activity vLogin = open(nextStarted());
        assertTrue(vLogin instanceof BrivenoLoginActivity);
        click(vLogin, R.id.btn_login);
        assertEquals(vLogin.getString(R.string.account_null), toast());
        type(vLogin, R.id.username, "13900139000");
        click(vLogin, R.id.btn_login);
        assertEquals(vLogin.getString(R.string.paw_null), toast());
        type(vLogin, R.id.password, "654321");
        click(vLogin, R.id.btn_login);
        // The wrong password gets the server's error text as the toast; the screen stays open and
        // the menu keeps its logged-out greeting.
        assertEquals("用户名或密码错误", toast());
        assertFalse(vLogin.isFinishing());
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
    }

    @Test
    public void logoutClearsTheRowAndTheMenu() throws Exception {
        Activity vMain = logIn("briveno_demo", "123456");
        click(vMain, R.id.logout);
        // Logout first asks for confirmation; nothing is cleared until the dialog's positive
        // button is clicked.
        AlertDialog vDialog = ShadowAlertDialog.getLatestAlertDialog();
        vDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("您好,请登录", text(vMain, R.id.login_tip));
        assertEquals(View.GONE, vMain.findViewById(R.id.resetpassword_and_logout).getVisibility());
        // The provider's stored user is checked as well as the views, so the menu and the stored
        // state agree.
        assertNull(AppContentProvider.getInstance(vMain).getUserOauth());
    }

    @Test
    public void registerNewAccountThenLogIn() throws Exception {
        Activity vMain = menu();
        click(vMain, R.id.view_login);
        Activity vLogin = open(nextStarted());
        // vLogin stays open under the registration screens, which is why it is typed into again at
        // the end of the test.
        click(vLogin, R.id.login_free);
        Activity vRegister = open(nextStarted());
        assertTrue(vRegister instanceof FreeRegisterActivity);

        click(vRegister, R.id.usertip);
        // The agreement intent is only inspected, not opened: it must name ActiveCenterActivity
        // and carry the bundled asset page as its url extra.
        Intent vAgreement = nextStarted();
        assertEquals(ActiveCenterActivity.class.getName(), vAgreement.getComponent().getClassName());
        assertEquals("file:///android_asset/user_agreement.html", vAgreement.getStringExtra("url"));

        type(vRegister, R.id.input_phone_num, "13700137000");
        // The code is requested before it is typed; 1234 is the code this flow accepts, as in
        // findPasswordStepsResetIt.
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
        // Finishing the nickname step also finishes the phone step, so the user lands back on the
        // login screen opened earlier.
        assertTrue(vRegister.isFinishing());

        type(vLogin, R.id.username, "13700137000");
        type(vLogin, R.id.password, "abcdef");
        click(vLogin, R.id.btn_login);
        assertTrue(toast(), vLogin.isFinishing());
        // The greeting shows the nickname chosen during registration, not the phone number used to
        // log in.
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
        // A wrong old password gets the server's message and keeps the screen open; the new
        // passwords stay typed for the retry below.
        assertEquals("原密码错误", toast());
        assertFalse(vReset.isFinishing());

        type(vReset, R.id.old_password, "123456");
        click(vReset, R.id.reset_btn);
        // A successful change finishes the screen, logs the menu out and starts the login screen,
        // which open reads from the queue.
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

    // ------------------------------------------------------------------ the old account

    /** LoginActivity as MyCenterActivity opens it without a user: its menu mode. */
    private static Activity oldLoginScreen() throws Exception {
        // Built with no old-account user, MyCenterActivity starts LoginActivity with no ENTER_MODE
        // extra, which is the menu mode the old-login tests use.
        Activity vCenter = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        Intent vIntent = nextStarted();
        assertEquals(LoginActivity.class.getName(), vIntent.getComponent().getClassName());
        assertNull(vIntent.getStringExtra(LoginActivity.ENTER_MODE));
        // The center is finished before the login screen opens, so later starts such as
        // MyCenterActivity after a login are the next intents in the queue.
        vCenter.finish();
        return open(vIntent);
    }

    private static void oldLogin(Activity pLogin, String pAccount, String pPassword) throws Exception {
        type(pLogin, R.id.id_email_phone_et, pAccount);
        type(pLogin, R.id.id_password_et, pPassword);
        click(pLogin, R.id.id_login_btn);
    }

    private static void dialogOk() throws InterruptedException {
        // The old screens use their own dialog layout rather than AlertDialog buttons, so the OK
        // view is found by id in the latest shown dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_okbtn).performClick();
        AppStart.idle();
    }

    @Test
    public void oldLoginSavesPasswordOpensMyCenterAndLogsOut() throws Exception {
        Activity vLogin = oldLoginScreen();
        ((CheckBox) vLogin.findViewById(R.id.id_remember_password_cb)).setChecked(true);
        // With remember-password checked before logging in, both the account and the password are
        // written to preferences under LoginActivity's keys.
        oldLogin(vLogin, "13800138000", "123456");
        assertNotNull(GeneralUtil.userYun);
        assertEquals("1001", GeneralUtil.userYun.mUserid);
        PreferencesWrapper vPw = new PreferencesWrapper(vLogin);
        assertEquals("13800138000", vPw.getStringValue(LoginActivity.KEY_LOGIN_EMAIL_OR_PHONE, ""));
        assertEquals("123456", vPw.getStringValue(LoginActivity.KEY_LOGIN_PASSWORD, ""));

        // A successful old login starts MyCenterActivity, which shows the nickname from the
        // server.
        Activity vCenter = open(nextStarted());
        assertTrue(vCenter instanceof MyCenterActivity);
        assertEquals("演示用户", text(vCenter, R.id.id_nick_name));
        click(vCenter, R.id.id_logout_btn);
        dialogOk();
        assertNull(GeneralUtil.userYun);
        assertTrue(vCenter.isFinishing());
        // Logout clears the static user, finishes the center and blanks the saved password; the
        // saved account is not checked.
        assertEquals("", vPw.getStringValue(LoginActivity.KEY_LOGIN_PASSWORD, ""));
    }

    @Test
    public void loginYunAtStartUsesTheSavedAccount() throws Exception {
        Application vApp = RuntimeEnvironment.getApplication();
        PreferencesWrapper vPw = new PreferencesWrapper(vApp);
        // The saved account is written before the application is created again, as a restarted
        // process would find it.
        vPw.setStringValueAndCommit(LoginActivity.KEY_LOGIN_EMAIL_OR_PHONE, "13800138000");
        vPw.setStringValueAndCommit(LoginActivity.KEY_LOGIN_PASSWORD, "123456");
        // the process starts again with the saved account
        vApp.onCreate();
        // Straight after onCreate the user is still null, which shows the login is started in the
        // background rather than completed inside onCreate.
        assertNull("the login runs off the UI thread", GeneralUtil.userYun);
        // Polls up to 100 times at 50 ms, about five seconds, for the background login to set the
        // user; the assertion below fails if it never does.
        for (int i = 0; i < 100 && GeneralUtil.userYun == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GeneralUtil.userYun);
        assertEquals("1001", GeneralUtil.userYun.mUserid);
    }

    @Test
    public void oldLoginRefusesAWrongPassword() throws Exception {
        Activity vLogin = oldLoginScreen();
        // 1234567 is not the seeded 123456: no user is set, the screen stays, and the dialog
        // message starts with login_fault, possibly with more text after it.
        oldLogin(vLogin, "13800138000", "1234567");
        assertNull(GeneralUtil.userYun);
        assertFalse(vLogin.isFinishing());
        TextView vMessage = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_message);
        assertTrue(vMessage.getText().toString(), vMessage.getText().toString().startsWith(
                vLogin.getString(R.string.login_fault)));
    }

    @Test
    public void oldRegisterTextsTheImsiThenLogsIn() throws Exception {
        Application vApp = RuntimeEnvironment.getApplication();
        TelephonyManager vTm = (TelephonyManager) vApp.getSystemService(Application.TELEPHONY_SERVICE);
        // The shadow TelephonyManager reports a ready SIM and a fixed subscriber ID, which the SMS
        // check below expects at the end of the sent text.
        Shadows.shadowOf(vTm).setSimState(TelephonyManager.SIM_STATE_READY);
        Shadows.shadowOf(vTm).setSubscriberId("460001234567890");

        Activity vLogin = oldLoginScreen();
        click(vLogin, R.id.id_regist_btn);
        Activity vRegist = open(nextStarted());
        assertTrue(vRegist instanceof RegistActivity);

        click(vRegist, R.id.id_user_notice);
        Intent vAgreement = nextStarted();
        assertEquals(UserAgreementActivity.class.getName(), vAgreement.getComponent().getClassName());
        Activity vAgree = open(vAgreement);
        // Opened from registration, the agreement screen hides its agree button and loads
        // AGREEMENT_URL into its WebView.
        assertEquals(View.GONE, vAgree.findViewById(R.id.id_agree).getVisibility());
        assertEquals(UserAgreementActivity.AGREEMENT_URL, Shadows.shadowOf(
                (WebView) vAgree.findViewById(R.id.user_agreement_webView1)).getLastLoadedUrl());

        type(vRegist, R.id.id_phone_et, "13600136000");
        type(vRegist, R.id.id_nickname_et, "oldnew");
        type(vRegist, R.id.id_password_et, "abcd1234");
        type(vRegist, R.id.id_againpassword_et, "abcd1234");
        click(vRegist, R.id.id_regist_ok_btn);
        // With every field filled, the first submit is still refused with read_tips; checking
        // id_show_password_cb is what lets the second one through.
        assertEquals(vRegist.getString(R.string.read_tips), toast());
        ((CheckBox) vRegist.findViewById(R.id.id_show_password_cb)).setChecked(true);
        click(vRegist, R.id.id_regist_ok_btn);
        // The second submit shows a confirm dialog, and its OK button sends the registration text
        // through SmsManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.regist_dialog_okbtn).performClick();
        AppStart.idle();
        ShadowSmsManager.TextSmsParams vSms = Shadows.shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("10690000", vSms.getDestinationAddress());
        assertTrue(vSms.getText(), vSms.getText().endsWith("460001234567890"));
        assertTrue(toast(), vRegist.isFinishing());
        assertEquals(vRegist.getString(R.string.reg_success_login), toast());

        // The old login screen is still open under the finished registration screen, so logging in
        // there shows the new account exists on the server.
        oldLogin(vLogin, "13600136000", "abcd1234");
        assertNotNull(GeneralUtil.userYun);
    }

    @Test
    public void findPasswordStepsResetIt() throws Exception {
        Activity vLogin = oldLoginScreen();
        click(vLogin, R.id.id_retrieve_password_tv);
        Activity vFind = open(nextStarted());
        assertTrue(vFind instanceof FindPwdActivity);
        // The reset form starts hidden; only a verified code swaps it in for the phone form.
        assertEquals(View.GONE, vFind.findViewById(R.id.resetpwd_layout).getVisibility());

        type(vFind, R.id.findpwd_phone_num, "13800138000");
        type(vFind, R.id.findpwd_verfication_code, "1234");
        click(vFind, R.id.findpwd_next);
        // Pressing next before any code was requested is refused with msg_get_verification_code,
        // so the code button must be pressed first.
        assertEquals(vFind.getString(R.string.msg_get_verification_code), toast());
        click(vFind, R.id.findpwd_verifycode_btn);
        assertEquals(View.VISIBLE, vFind.findViewById(R.id.findpwd_warm_prompt).getVisibility());
        type(vFind, R.id.findpwd_verfication_code, "9999");
        click(vFind, R.id.findpwd_next);
        // 9999 fails the check and leaves the phone form up; 1234 then passes and swaps in the
        // reset form.
        assertEquals(vFind.getString(R.string.msg_check_verify_fail), toast());
        type(vFind, R.id.findpwd_verfication_code, "1234");
        click(vFind, R.id.findpwd_next);
        assertEquals(View.GONE, vFind.findViewById(R.id.findpwd_layout).getVisibility());
        assertEquals(View.VISIBLE, vFind.findViewById(R.id.resetpwd_layout).getVisibility());

        type(vFind, R.id.resetpwd_new_pwd, "abcd1234");
        type(vFind, R.id.resetpwd_confirm_pwd, "abcd1234");
        click(vFind, R.id.resetpwd_finish);
        assertEquals(vFind.getString(R.string.msg_resetpwd_success), toast());
        assertTrue(vFind.isFinishing());

        oldLogin(vLogin, "13800138000", "abcd1234");
        assertNotNull(GeneralUtil.userYun);
        // the server lives as long as the JVM: give the seeded account its password back
        NetworkManager.setForgetSMS(vLogin, "13800138000");
        // Restoring repeats the screen's order: request a code, check it with 1234, then reset the
        // password to 123456 with its confirmation.
        NetworkManager.setForgetSMSCheck(vLogin, "13800138000", "1234");
        NetworkManager.setResetPassword(vLogin, "13800138000", "123456", "123456");
    }
}
