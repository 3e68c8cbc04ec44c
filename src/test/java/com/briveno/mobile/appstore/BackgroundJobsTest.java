/*
 * Drives the program's background work under Robolectric: the self-update service, the notice and
 * recommend alarms, the connectivity broadcast and the start-up report. Each test launches the
 * main screen through AppStart.launch and then plays the host's part by hand. It builds the
 * service the program asked for, fires scheduled alarms, calls receivers and feeds notification
 * intents to activities. It then checks what the shadows recorded: started activities and
 * services, notifications, alarms and preferences. The shadows' queues of started services and
 * activities lose each entry as it is read, so the helpers drain them in order.
 */
package com.briveno.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.BrivenoPullActivity;
import com.briveno.mobile.appstore.activity.BrivenoUpdateActivity;
import com.briveno.mobile.appstore.activity.SoftPushActivity;
import com.briveno.mobile.appstore.activity.UpdateSelfWindowActivity;
import com.briveno.mobile.appstore.fragment.HomeCategoryFragment;
import com.briveno.mobile.appstore.fragment.RankingFragment;
import com.briveno.mobile.appstore.variable.upgrade.UpgradeService;


import com.briveno.mobile.appstore.entity.User;
import com.briveno.mobile.appstore.network.HTTParser;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's part: the service the program asked for is created and given its start command. */
    private static UpgradeService runUpgradeService() throws Exception {
        Intent vStarted;
        // Each call to getNextStartedService removes the intent it returns. Any service started
        // before UpgradeService is therefore skipped here and cannot be read again later.
        while ((vStarted = shadowOf(app()).getNextStartedService()) != null) {
            if (UpgradeService.class.getName().equals(vStarted.getComponent().getClassName())) {
                // startCommand(0, 1) hands onStartCommand flags 0 and start id 1. The service's
                // own threads then talk to the server while idle() pumps the main looper for about
                // two seconds (40 rounds of 50 ms).
                UpgradeService vService = Robolectric.buildService(UpgradeService.class, vStarted)
                        .create().startCommand(0, 1).get();
                AppStart.idle();
                // the update screen waits a minute after the service's start
                ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
                AppStart.idle();
                // Only the first UpgradeService intent is run. If the queue empties without one,
                // the AssertionError below fails the test.
                return vService;
            }
        }
        throw new AssertionError("UpgradeService was not started");
    }

    /**
     * Walks the started-activity queue in order and returns the first intent whose component class
     * is pClass. That intent and every one read before it are consumed, and the method returns
     * null when no such activity was started.
     */
    private static Intent nextActivity(Class<?> pClass) {
        Intent vIntent;
        while ((vIntent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (pClass.getName().equals(vIntent.getComponent().getClassName())) {
                return vIntent;
            }
        }
        return null;
    }

    /**
     * Returns the notification posted under id pId, or null when nothing was posted under that id.
     */
    private static Notification notification(int pId) {
        NotificationManager vNm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(vNm).getNotification(pId);
    }

    @Test
    public void selfUpdateDownloadsTheNewClientAndOffersItsInstall() throws Exception {
        AppStart.launch();
        runUpgradeService();

        Intent vUpdate = nextActivity(BrivenoUpdateActivity.class);
        assertNotNull(vUpdate);
        File vClient = new File(vUpdate.getStringExtra("path"));
        assertTrue(vClient.getName().endsWith(".apk"));
        // The file named by the "path" extra must already hold exactly 524288 bytes (512 × 1024)
        // when the update screen is started.
        assertEquals(524288, vClient.length());
        // the other half: the check.update broadcast posts the notification that opens the install window
        Notification vSelf = null;
        // Every posted notification is scanned. If several open UpdateSelfWindowActivity, the last
        // one found is the one checked.
        for (Notification vN : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (vN.contentIntent != null && UpdateSelfWindowActivity.class.getName().equals(
                    shadowOf(vN.contentIntent).getSavedIntent().getComponent().getClassName())) {
                vSelf = vN;
            }
        }
        assertNotNull(vSelf);
        // The client file name travels as the "client_file_name" string extra of the intent the
        // notification would open.
        assertEquals("appstore-1.1.apk", shadowOf(vSelf.contentIntent).getSavedIntent().getStringExtra("client_file_name"));
    }

    @Test
    public void noNewerClientShowsNothing() throws Exception {
        // The installed package's versionCode is raised to 99 before the launch. With that version
        // the test expects the service to start no update screen and to post no notification at
        // all.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 99;
        AppStart.launch();
        runUpgradeService();

        assertNull(nextActivity(BrivenoUpdateActivity.class));
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void noticeAlarmPostsNotificationWhosePageOpensRankingAndCategory() throws Exception {
        BrivenoMainActivity vMain = (BrivenoMainActivity) AppStart.launch();
        runUpgradeService();
        ShadowAlarmManager vAlarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm vPull = null;
        // The notice alarm is taken as the last alarm of type RTC. The recommend test looks for
        // RTC_WAKEUP instead.
        for (ShadowAlarmManager.ScheduledAlarm vAlarm : vAlarms.getScheduledAlarms()) {
            if (vAlarm.type == AlarmManager.RTC) {
                vPull = vAlarm;
            }
        }
        assertNotNull(vPull);
        // Firing the alarm only sends its PendingIntent. The two idle() rounds, about four seconds
        // in all, give the receiver and the program's threads time to fetch the notice and post
        // it.
        vAlarms.fireAlarm(vPull);
        AppStart.idle();
        AppStart.idle();

        // The notice is looked up under id 1024 * 1024, which is 1048576.
        Notification vNotice = notification(1024 * 1024);
        assertNotNull(vNotice);
        Intent vOpen = shadowOf(vNotice.contentIntent).getSavedIntent();
        assertEquals("欢迎使用应用商店", vOpen.getStringExtra("title"));
        // The notification's saved intent is fed straight into BrivenoPullActivity, as a tap on
        // the notification would deliver it.
        BrivenoPullActivity vPage = Robolectric.buildActivity(BrivenoPullActivity.class, vOpen).setup().get();
        WebView vWebView = AppStart.find(vPage.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(vWebView).getLastLoadedUrl().contains("notice/1"));

        // the page calls its bridge as the web home's links do
        BrivenoPullActivity.AppStoreJS vBridge = (BrivenoPullActivity.AppStoreJS) shadowOf(vWebView)
                .getJavascriptInterface("AppStoreJS");
        // The test expects goView to finish the pull page and start BrivenoMainActivity. That
        // intent is then handed to the already open main activity through onNewIntent, rather than
        // building a second main screen.
        vBridge.goView("rank", "排行榜", "{\"rank_type\":[\"rank_tool\",\"rank_game\"]}");
        assertTrue(vPage.isFinishing());
        new Instrumentation().callActivityOnNewIntent(vMain, nextActivity(BrivenoMainActivity.class));
        AppStart.idle();
        // The jump is read off the top of the TabChildManager stack, which is reached through
        // getInstance() and so is shared by every activity in this JVM.
        assertEquals(RankingFragment.class,
                BrivenoMainActivity.TabChildManager.getInstance().getStackTop().getClss());

        vBridge.goView("cate_list", "分类", "{\"cate_type\":[\"cate_tool\",\"cate_game\"]}");
        new Instrumentation().callActivityOnNewIntent(vMain, nextActivity(BrivenoMainActivity.class));
        AppStart.idle();
        assertEquals(HomeCategoryFragment.class,
                BrivenoMainActivity.TabChildManager.getInstance().getStackTop().getClss());
    }

    @Test
    public void recommendAlarmFiresReceiverAndPushListsThePicks() throws Exception {
        // a new process: no device session yet, so the start logs in and stores the recommend times
        Field vFirst = HTTParser.class.getDeclaredField("isFirstTime");
        vFirst.setAccessible(true);
        vFirst.setBoolean(null, true);
        GeneralUtil.user = new User();
        AppStart.launch();
        ShadowAlarmManager vAlarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm vRecommend = null;
        // The last RTC_WAKEUP alarm is taken as the recommend alarm. Its trigger time must still
        // lie ahead of the current wall-clock time.
        for (ShadowAlarmManager.ScheduledAlarm vAlarm : vAlarms.getScheduledAlarms()) {
            if (vAlarm.type == AlarmManager.RTC_WAKEUP) {
                vRecommend = vAlarm;
            }
        }
        assertNotNull(vRecommend);
        assertTrue(vRecommend.triggerAtTime > System.currentTimeMillis());
        Intent vFired = shadowOf(vRecommend.operation).getSavedIntent();
        // Instead of waiting for that time, the receiver is called directly with the intent the
        // alarm would send.
        new SoftRecommendReceiver().onReceive(app(), vFired);
        AppStart.idle();

        // The push notification is looked up under the id R.drawable.icon.
        Notification vPush = notification(R.drawable.icon);
        assertNotNull(vPush);
        Intent vOpen = shadowOf(vPush.contentIntent).getSavedIntent();
        assertEquals(SoftPushActivity.class.getName(), vOpen.getComponent().getClassName());
        Activity vPicks = Robolectric.buildActivity(SoftPushActivity.class, vOpen).setup().get();
        AppStart.idle();
        ListView vList = AppStart.find(vPicks.getWindow().getDecorView(), ListView.class);
        // The picks screen's list must hold 5 adapter items once the program's threads have
        // answered.
        assertEquals(5, vList.getAdapter().getCount());
        // and the next alarm is set again
        assertNotNull(vAlarms.peekNextScheduledAlarm());
    }

    @Test
    public void connectivityBroadcastStartsTheUpdateCheck() throws Exception {
        AppStart.launch();
        // The loop drains every service the launch queued, so the next read sees only what the
        // broadcast starts.
        while (shadowOf(app()).getNextStartedService() != null) {
            // the start's own services
        }
        // the phone's background data setting is on, and the network comes back
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // The broadcast reaches whatever receiver the program registered for CONNECTIVITY_ACTION.
        // idle() gives it time to start the service.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.idle();
        // Only the first service started after the drain is checked, and it must be
        // UpgradeService.
        Intent vStarted = shadowOf(app()).getNextStartedService();
        assertNotNull(vStarted);
        assertEquals(UpgradeService.class.getName(), vStarted.getComponent().getClassName());
    }

    @Test
    public void startIsCountedByTheServer() throws Exception {
        AppStart.launch();
        // only the server's answer sets the next report time
        assertTrue(app().getSharedPreferences("CitiGame.ini", Context.MODE_PRIVATE).getLong("nexttime", 0)
                > System.currentTimeMillis());
    }
}
