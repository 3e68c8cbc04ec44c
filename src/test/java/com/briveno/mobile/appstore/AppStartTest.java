/*
 * Checks the first screen a launch produces. AppStart.launch starts the manifest's launcher
 * activity and reports the web home as loaded, and the test then checks four things: the
 * activity's class, its pager, the web home's URL and the device session. It also checks that the
 * splash overlay is hidden.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.util.GeneralUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs once before this class's tests, so the requests the program makes while starting up
     * have a server to reach.
     */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void launcherShowsHomePagerWithMenuAndWebHome() throws Exception {
        Activity vActivity = AppStart.launch();
        assertTrue(vActivity instanceof BrivenoMainActivity);

        ViewPager vPager = (ViewPager) vActivity.findViewById(R.id.pager);
        // The pager holds two pages and starts on the second one (index 1), not on page 0.
        assertEquals(2, vPager.getAdapter().getCount());
        assertEquals(1, vPager.getCurrentItem());
        assertTrue(vActivity.findViewById(R.id.view_login) != null);

        WebView vWebView = (WebView) vActivity.findViewById(R.id.webView);
        // The WebView's last URL is read from its shadow. launch() reports onPageFinished for that
        // same URL, and the check on the splash below depends on that report.
        assertTrue(Shadows.shadowOf(vWebView).getLastLoadedUrl().contains("r=html/index_new"));
        // the device session from auth/login
        assertFalse(TextUtils.isEmpty(GeneralUtil.user.getSid()));
        // the splash overlay goes once the page has reported it loaded
        assertEquals(View.GONE, vActivity.findViewById(R.id.main_loading_layout).getVisibility());
    }
}
