/*
 * Follows the paid-app path from the web home through an app's detail screen to the payment page,
 * against the test server that is started once for the class. detail drives the home page's
 * JavaScript bridge to open a detail screen, and clickDownload presses its button. For a paid app,
 * the first press starts LoginActivity; after an old-account login, a second press starts
 * PaymentActivity for result 105. The tests then hand the result to the detail screen and check,
 * through AppContentProvider and NetworkManager, that nothing was queued or marked paid. Each test
 * begins logged out, and the after-hook clears PaymentActivity's static service field.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.paytest.PaymentActivity;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.HomeMainSection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Paid apps, run from the launcher against the stand-in store server: the detail's
 * button on a paid app needs the old account (LoginActivity), then opens the shop's payment page
 * (PaymentActivity for result 105); the shop answers unpaid, so back leaves the app undownloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidAppJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void loggedOut() {
        // The logged-in user lives in a static field, so each test starts logged out whatever
        // earlier tests did.
        GeneralUtil.userYun = null;
    }

    private static Intent nextStarted() {
        // Reads starts from the application, not from one activity, so starts from any screen are
        // seen; each call consumes one intent and returns null when none are left.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The web home's bridge opens an app's detail, as the page's app_detail link does. */
    private static BrivenoAppDetailActivity detail(String pAppId, String pPackage) throws Exception {
        Activity vMain = AppStart.launch();
        WebView vWebView = (WebView) vMain.findViewById(R.id.webView);
        // The bridge object registered on the web view under AppStoreJS, the one the page's script
        // calls.
        HomeMainSection.AppStoreJS vJs = (HomeMainSection.AppStoreJS) Shadows.shadowOf(vWebView)
                .getJavascriptInterface("AppStoreJS");
        // The JSON mirrors a home-page tap: current_info has type app_detail, and its params carry
        // the app id and package that the detail screen loads.
        vJs.goView("{\"from\":\"home\",\"current_sort\":0,\"list\":[],\"current_info\":{\"title\":\"今日推荐\","
                + "\"sort\":0,\"type\":\"app_detail\",\"params\":{\"appid\":\"" + pAppId
                + "\",\"packageName\":\"" + pPackage + "\"}}}");
        AppStart.idle();
        Intent vIntent = nextStarted();
        assertEquals(BrivenoAppDetailActivity.class.getName(), vIntent.getComponent().getClassName());
        // Built from the captured intent so the detail screen gets the same extras.
        BrivenoAppDetailActivity vDetail = Robolectric.buildActivity(BrivenoAppDetailActivity.class, vIntent)
                .setup().get();
        // Lets the detail screen finish loading the app before its button is pressed.
        AppStart.idle();
        return vDetail;
    }

    private static void clickDownload(Activity pDetail) throws InterruptedException {
        pDetail.findViewById(R.id.id_detail_download_btn).performClick();
        AppStart.idle();
    }

    private static void oldLogin(Activity pLogin, String pAccount, String pPassword) throws Exception {
        ((EditText) pLogin.findViewById(R.id.id_email_phone_et)).setText(pAccount);
        ((EditText) pLogin.findViewById(R.id.id_password_et)).setText(pPassword);
        pLogin.findViewById(R.id.id_login_btn).performClick();
        AppStart.idle();
    }

    @Test
    public void paidAppNeedsLoginThenPaymentAndStaysUnpaid() throws Exception {
        // App 104 is paid on the test server, so the first press asks for a login.
        BrivenoAppDetailActivity vDetail = detail("104", "com.example.dictionary");
        clickDownload(vDetail);
        Intent vLoginIntent = nextStarted();
        assertEquals(LoginActivity.class.getName(), vLoginIntent.getComponent().getClassName());
        // other_enter marks a login started from another screen: on success the login only
        // finishes, as the null next start below confirms.
        assertEquals("other_enter", vLoginIntent.getStringExtra(LoginActivity.ENTER_MODE));

        Activity vLogin = Robolectric.buildActivity(LoginActivity.class, vLoginIntent).setup().get();
        oldLogin(vLogin, "13800138000", "123456");
        // The old login stores the account in GeneralUtil.userYun, which the detail screen's next
        // press reads.
        assertNotNull(GeneralUtil.userYun);
        assertEquals("1001", GeneralUtil.userYun.mUserid);
        assertTrue(vLogin.isFinishing());
        assertNull("other_enter opens no my center", nextStarted());

        // Logged in now, the same press goes to payment instead of login.
        clickDownload(vDetail);
        ShadowActivity.IntentForResult vPay = Shadows.shadowOf(vDetail).getNextStartedActivityForResult();
        assertNotNull(vPay);
        assertEquals(105, vPay.requestCode);
        assertEquals(PaymentActivity.class.getName(), vPay.intent.getComponent().getClassName());
        assertEquals("3.00", vPay.intent.getStringExtra("price"));

        PaymentActivity vPayment = Robolectric.buildActivity(PaymentActivity.class, vPay.intent).setup().get();
        WebView vShop = (WebView) vPayment.findViewById(R.id.pay_webview);
        // The shop page URL carries the app and user ids in its query.
        String vUrl = Shadows.shadowOf(vShop).getLastLoadedUrl();
        assertTrue(vUrl, vUrl.startsWith("http://shop.example/?r=payment/"));
        assertTrue(vUrl, vUrl.contains("&appid=104") && vUrl.contains("&userid=1001"));
        assertNotNull(Shadows.shadowOf(vShop).getJavascriptInterface("jsExtend"));

        // Back on the payment page leaves it unpaid and finishes with RESULT_CANCELED.
        vPayment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.idle();
        assertTrue(vPayment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(vPayment).getResultCode());

        // The cancel is handed back by hand; the request intent lets the shadow match it to
        // request code 105.
        Shadows.shadowOf(vDetail).receiveResult(vPay.intent, Activity.RESULT_CANCELED, null);
        AppStart.idle();
        assertEquals(vDetail.getString(R.string.error_in_paying), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The button's tag holds the App model; status 0 and an installing id of -1 show that
        // nothing was queued.
        App vApp = (App) vDetail.findViewById(R.id.id_detail_download_btn).getTag();
        assertEquals(0, vApp.getDownloadedStatus());
        assertEquals(-1, AppContentProvider.getInstance(vDetail).getInstallingAppDbId("104"));
    }

    @Test
    public void freeAppDownloadsWithoutLoginOrPayment() throws Exception {
        BrivenoAppDetailActivity vDetail = detail("105", "com.example.musicplayer");
        clickDownload(vDetail);
        // the download may already have ended and opened the install screen, but no login
        Intent vNext;
        // Drains every recorded start, since a finished download may already have opened the
        // installer; none may be the login screen.
        while ((vNext = nextStarted()) != null) {
            assertFalse("no login", LoginActivity.class.getName().equals(vNext.getComponent().getClassName()));
        }
        ShadowActivity.IntentForResult vStarted;
        // The same check for starts for result: none may use the payment request code.
        while ((vStarted = Shadows.shadowOf(vDetail).getNextStartedActivityForResult()) != null) {
            assertFalse("no payment", vStarted.requestCode == 105);
        }
        // A non-negative id means the download was recorded as installing.
        assertTrue(AppContentProvider.getInstance(vDetail).getInstallingAppDbId("105") >= 0);
    }

    @Test
    public void paidUpdateTappedOnTheUpdatesPageKeepsRunningAndDownloadsNothing() throws Exception {
        // Installs an older version of the paid dictionary so that the updates page lists it.
        ManagerJobsTest.install("com.example.dictionary", "口袋词典", "4.0.0", 40);
        // Started before the launch and stopped in finally even when an assertion fails, so a
        // later test does not inherit it.
        SlowLink vLink = new SlowLink();
        vLink.start();
        try {
            Activity vMain = AppStart.launch();
            ManagerJobsTest.openManagerFromMenu(vMain);
            View vRow = ManagerJobsTest.rowNamed(vMain, R.id.manager_update_list, R.id.name, "口袋词典");
            vRow.findViewById(R.id.update).performClick();
            AppStart.idle();
            // The paid update must fetch no APK, add no installing row, and leave the main screen
            // open.
            assertTrue("no APK requested", vLink.mApkRequests.isEmpty());
            assertEquals(-1, AppContentProvider.getInstance(vMain).getInstallingAppDbId("104"));
            assertFalse(vMain.isFinishing());
        } finally {
            vLink.stop();
        }
    }

    /**
     * Test code only: an Alipay service that reports every payment as made. The host answers the
     * bind to IAlixPay with it, as a phone with the Alipay app installed would.
     */
    private static final class PaidAlixPay extends IAlixPay.Stub {
        /**
         * The last order string passed to Pay, kept for the test to inspect.
         */
        String mOrder;

        @Override
        public String Pay(String orderInfo) {
            mOrder = orderInfo;
            // Echoes the order inside a success status string, so the caller sees a completed
            // payment.
            return "resultStatus=9000;memo=;result=" + orderInfo;
        }

        /**
         * Callbacks are not needed by these tests and are ignored.
         */
        @Override
        public void registerCallback(IRemoteServiceCallback callback) {
        }

        @Override
        public void unregisterCallback(IRemoteServiceCallback callback) {
        }
    }

    @After
    public void forgetPaymentService() throws Exception {
        // PaymentActivity keeps the bound service in a static field
        Field vField = PaymentActivity.class.getDeclaredField("mAlixPay");
        vField.setAccessible(true);
        // A static field is set with a null target; clearing it makes the next test bind afresh.
        vField.set(null, null);
    }

    @Test
    public void securePayReportedPaidStillLeavesTheAppUnpaid() throws Exception {
        BrivenoAppDetailActivity vDetail = detail("109", "com.example.sudoku");
        clickDownload(vDetail);
        Activity vLogin = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        oldLogin(vLogin, "13800138000", "123456");
        clickDownload(vDetail);
        ShadowActivity.IntentForResult vPay = Shadows.shadowOf(vDetail).getNextStartedActivityForResult();
        assertEquals(105, vPay.requestCode);

        // the host's part: the Alipay service is installed and answers the bind
        Application vApp = RuntimeEnvironment.getApplication();
        // Resolving the bind intent needs a ResolveInfo for the service, and binding the
        // package-scoped intent then returns vAlipay.
        Intent vBind = new Intent(IAlixPay.class.getName());
        ComponentName vService = new ComponentName("com.alipay.android.app", "com.alipay.android.app.MspService");
        ResolveInfo vInfo = new ResolveInfo();
        vInfo.serviceInfo = new ServiceInfo();
        vInfo.serviceInfo.packageName = vService.getPackageName();
        vInfo.serviceInfo.name = vService.getClassName();
        Shadows.shadowOf(vApp.getPackageManager()).addResolveInfoForIntent(vBind, vInfo);
        PaidAlixPay vAlipay = new PaidAlixPay();
        Shadows.shadowOf(vApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(vBind).setPackage(vService.getPackageName()), vService, vAlipay);

        PaymentActivity vPayment = Robolectric.buildActivity(PaymentActivity.class, vPay.intent).setup().get();
        WebView vShop = (WebView) vPayment.findViewById(R.id.pay_webview);
        Object vJs = Shadows.shadowOf(vShop).getJavascriptInterface("jsExtend");
        // The bridge method the shop page would call, looked up by name on the bridge's runtime
        // class and made accessible before the call.
        Method vShowSecurePay = vJs.getClass().getMethod("showSecurePay");
        vShowSecurePay.setAccessible(true);
        vShowSecurePay.invoke(vJs);
        AppStart.idle();
        // The order must reach the service carrying app 109's price and subject.
        assertNotNull("the order reached the service", vAlipay.mOrder);
        assertTrue(vAlipay.mOrder, vAlipay.mOrder.contains("total_fee=\"1.00\"")
                && vAlipay.mOrder.contains("subject=\"数独大师\""));
        assertTrue(vPayment.isFinishing());
        // Even a payment the service reports as made must not end the page with RESULT_OK.
        assertFalse(Shadows.shadowOf(vPayment).getResultCode() == Activity.RESULT_OK);

        // Whatever result code the page set is handed to the detail screen.
        Shadows.shadowOf(vDetail).receiveResult(vPay.intent, Shadows.shadowOf(vPayment).getResultCode(), null);
        AppStart.idle();
        assertEquals(-1, AppContentProvider.getInstance(vDetail).getInstallingAppDbId("109"));
        // The server's download path answer for app 109 still reports paid as false.
        assertEquals("unpaid", false, NetworkManager.getDownloadPath(vDetail, "109", "").get("paid"));
    }
}
