package com.briveno.mobile.appstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.briveno.mobile.appstore.activity.BrivenoMainActivity;

import android.app.Activity;
import android.content.pm.ResolveInfo;

/**
 * The program's start: runs the manifest's MAIN/LAUNCHER activity in Robolectric (the host) against
 * the stand-in store server, prints the texts on screen and saves target/screens/start.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Activity vActivity = launch();
        View vRoot = vActivity.getWindow().getDecorView();
        StringBuilder vTexts = new StringBuilder();
        collectTexts(vRoot, vTexts);
        System.out.println("--- screen texts ---");
        System.out.print(vTexts);
        System.out.println("--------------------");
        save(vRoot, new File("target/screens/start.png"));
    }

    /** Launches the manifest's MAIN/LAUNCHER activity and lets the main looper run. */
    static Activity launch() throws Exception {
        // a fresh start: the fragment stack of an earlier run in this JVM (never destroyed by the
        // host) is let go, as the main activity's onDestroy does
        BrivenoMainActivity.TabChildManager.onDestroy();
        android.content.Context vContext = org.robolectric.RuntimeEnvironment.getApplication();
        Intent vMain = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(vContext.getPackageName());
        List<ResolveInfo> vInfos = vContext.getPackageManager().queryIntentActivities(vMain, 0);
        Class<? extends Activity> vClass = Class.forName(vInfos.get(0).activityInfo.name).asSubclass(Activity.class);
        vMain.setClassName(vContext, vClass.getName());
        ActivityController<? extends Activity> vController = Robolectric.buildActivity(vClass, vMain).setup();
        idle();
        // The host's part: the WebView reports that its page has loaded, as a phone's WebView would.
        WebView vWebView = find(vController.get().getWindow().getDecorView(), WebView.class);
        if (vWebView != null && Shadows.shadowOf(vWebView).getLastLoadedUrl() != null) {
            Shadows.shadowOf(vWebView).getWebViewClient().onPageFinished(vWebView,
                    Shadows.shadowOf(vWebView).getLastLoadedUrl());
            idle();
        }
        return vController.get();
    }

    /** Lets the main looper run while the program's threads talk to the store server. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    static <T extends View> T find(View pView, Class<T> pClass) {
        if (pClass.isInstance(pView)) {
            return pClass.cast(pView);
        }
        if (pView instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) pView;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                T vFound = find(vGroup.getChildAt(i), pClass);
                if (vFound != null) {
                    return vFound;
                }
            }
        }
        return null;
    }

    static void collectTexts(View pView, StringBuilder pOut) {
        if (pView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (pView instanceof TextView) {
            CharSequence vText = ((TextView) pView).getText();
            if (vText != null && vText.length() > 0) {
                pOut.append(vText).append('\n');
            }
        }
        if (pView instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) pView;
            for (int i = 0; i < vGroup.getChildCount(); i++) {
                collectTexts(vGroup.getChildAt(i), pOut);
            }
        }
    }

    static void save(View pRoot, File pFile) throws Exception {
        pRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pRoot.layout(0, 0, 480, 800);
        Bitmap vBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        pRoot.draw(new android.graphics.Canvas(vBitmap));
        pFile.getParentFile().mkdirs();
        FileOutputStream vOut = new FileOutputStream(pFile);
        vBitmap.compress(Bitmap.CompressFormat.PNG, 100, vOut);
        vOut.close();
        System.out.println("saved " + pFile.getPath());
    }
}
