package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppDetailJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity vMain = AppStart.launch();
        WebView vWebView = (WebView) vMain.findViewById(R.id.webView);
        Object vJs = Shadows.shadowOf(vWebView).getJavascriptInterface("AppStoreJS");
        vJs.getClass().getMethod("goView", String.class).invoke(vJs, bridgeParams(Shadows.shadowOf(vWebView).getLastLoadedUrl(), "app_list"));
        AppStart.idle();
        android.widget.ListView lv = (android.widget.ListView) vMain.findViewById(R.id.id_soft_child_list);
        System.out.println("LIST " + lv + " count=" + (lv == null ? -1 : lv.getCount()) + " children=" + (lv == null ? -1 : lv.getChildCount()));
        StringBuilder rb = new StringBuilder(); AppStart.collectTexts(lv.getChildAt(1), rb); System.out.println("ROWTEXT " + rb);
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent vRow = Shadows.shadowOf(vMain).getNextStartedActivity();
        System.out.println("ROW " + vRow + " " + vRow.getExtras());
        String vParams = bridgeParams(Shadows.shadowOf(vWebView).getLastLoadedUrl(), "app_detail");
        System.out.println("PARAMS " + vParams);
        vJs.getClass().getMethod("goView", String.class).invoke(vJs, vParams);
        AppStart.idle();
        Intent vNext = Shadows.shadowOf(vMain).getNextStartedActivity();
        System.out.println("NEXT " + vNext + " " + vNext.getExtras());
        Activity vDetail = Robolectric.buildActivity(BrivenoAppDetailActivity.class, vNext).setup().get();
        AppStart.idle();
        StringBuilder b = new StringBuilder();
        AppStart.collectTexts(vDetail.getWindow().getDecorView(), b);
        System.out.println("TEXTS\n" + b);
        android.widget.Gallery g = (android.widget.Gallery) vDetail.findViewById(R.id.id_detail_snapshot_context);
        System.out.println("GALLERY count=" + g.getCount() + " vis=" + g.getVisibility() + " children=" + g.getChildCount() + " sel=" + g.getSelectedItemPosition());
        g.performItemClick(g.getChildAt(0), 2, 0);
        Intent vPic = Shadows.shadowOf(vDetail).getNextStartedActivity();
        System.out.println("PIC " + vPic + " " + vPic.getExtras());
        Activity vViewer = Robolectric.buildActivity(com.briveno.mobile.appstore.ui.gallery.PictureViewerActivity.class, vPic).setup().get();
        AppStart.idle();
        android.widget.Gallery pg = (android.widget.Gallery) vViewer.findViewById(R.id.pic_gallery);
        System.out.println("VIEWER sel=" + pg.getSelectedItemPosition() + " page=" + ((TextView) vViewer.findViewById(R.id.tv_page)).getText());
        vDetail.findViewById(R.id.id_detail_love_btn).performClick();
        AppStart.idle();
        System.out.println("LOVE " + ((TextView) vDetail.findViewById(R.id.id_detail_love_btn)).getText() + " incl=" + com.briveno.mobile.appstore.provider.AppContentProvider.getInstance(vDetail).isIncludeApp("105"));
        vDetail.findViewById(R.id.id_shared_btn).performClick();
        Intent vShare = Shadows.shadowOf(vDetail).getNextStartedActivity();
        System.out.println("SHARE " + vShare + " " + vShare.getExtras());
        for (String u : new String[] {"market://details?id=com.example.notes", "market://search?q=pname:com.example.chess", "market://details?id=com.nothing"}) {
            Intent vi = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u));
            System.out.println("RESOLVE " + u + " " + vMain.getPackageManager().resolveActivity(vi, 0));
            vi.setClass(vMain, BrivenoAppDetailActivity.class);
            Activity d = Robolectric.buildActivity(BrivenoAppDetailActivity.class, vi).setup().get();
            AppStart.idle();
            b = new StringBuilder();
            AppStart.collectTexts(d.getWindow().getDecorView(), b);
            System.out.println("MARKET " + u + "\n" + b + " err=" + d.findViewById(R.id.net_error_part).getVisibility());
        }
    }

    static String bridgeParams(String pUrl, String pType) throws Exception {
        InputStream vIn = new URL(pUrl).openStream();
        String vHtml = new String(vIn.readAllBytes(), "UTF-8");
        vIn.close();
        Matcher m = Pattern.compile("data-type=\"" + pType + "\" data-params=\"([^\"]*)\"").matcher(vHtml);
        m.find();
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
