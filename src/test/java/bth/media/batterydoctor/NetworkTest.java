package bth.media.batterydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bth.media.batterydoctor.services.DataService;
import bth.media.batterydoctor.services.NetService;
import bth.media.batterydoctor.ui.UsageRow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.PrefUtils;
import unnamed.UsageAdapter;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Stored figures are byte counts and the table shows "n MB", so every value here is a whole
     * number of MB (1048576 bytes).
     */
    private static final int MB = 1 << 20;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Keys of monthdata use this pattern in the default locale, and row dates are asserted equal
     * to it.
     */
    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return new SimpleDateFormat("MMM dd, yyyy").format(calendar.getTime());
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Drawer position 4 is the network screen. Clearing drops the services started at launch, so
     * the next started service is the one a switch starts.
     */
    private void openTable() {
        main = StartTest.start(null);
        StartTest.showScreen(main, 4);
        shadowOf(app).clearStartedServices();
    }

    /**
     * Reads the adapter's items rather than views, so rows not laid out can be checked too.
     */
    private UsageRow row(int position) {
        return ((UsageAdapter) ((RecyclerView) main.findViewById(R.id.cardList)).getAdapter()).items.get(position);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void usageTableShowsThirtyDaysTodayFirstWithTheMonthTotalsAndFollowsTheCounters() throws Exception {
        prefs("monthdata").edit().putString(daysAgo(1), "{\"WIFI_DATA\":\"" + MB + "\",\"MOBILE_DATA\":\"" + 2 * MB + "\"}")
                .putString(daysAgo(3), "{\"WIFI_DATA\":\"" + 2048L * MB + "\",\"MOBILE_DATA\":\"0\"}").commit();
        prefs("todaydata").edit().putLong("WIFI_DATA", 5 * MB).commit();
        PrefUtils.put(app, "onoff", true);
        openTable();
        RecyclerView table = main.findViewById(R.id.cardList);
        // Thirty rows: today and the 29 days before it. A day with no stored entry, like day 2,
        // shows "0 MB".
        assertEquals(30, table.getAdapter().getItemCount());
        assertEquals("Today", ((TextView) table.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_date)).getText());
        assertEquals("5 MB", row(0).wifi);
        assertEquals(daysAgo(1), row(1).date);
        assertEquals("1 MB", row(1).wifi);
        assertEquals("2 MB", row(1).mobile);
        assertEquals("3 MB", row(1).total);
        assertEquals("0 MB", row(2).total);
        assertEquals("2 GB", row(3).wifi);
        // Wi-Fi for the month is 1 + 2048 + 5 = 2054 MB, about 2.006 GB, shown as "2.01 GB".
        // Adding 2 MB mobile gives 2056 MB, also "2.01 GB".
        assertEquals("2.01 GB", text(R.id.id_wifi));
        assertEquals("2 MB", text(R.id.id_mobile));
        assertEquals("2.01 GB", text(R.id.id_total));

        // The running counters reach today's row and the totals within a second.
        prefs("todaydata").edit().putLong("MOBILE_DATA", 3 * MB).commit();
        // The update runs on another thread, so real time must pass before idling lets its result
        // reach the views. Month mobile becomes 2 + 3 = 5 MB.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("3 MB", row(0).mobile);
        assertEquals("5 MB", text(R.id.id_mobile));

        // Leaving the screen stops its live updates.
        long updating = updateThreads();
        StartTest.showScreen(main, 0);
        Thread.sleep(500);
        // Half a second lets the thread exit; exactly one fewer must remain.
        assertEquals(updating - 1, updateThreads());
    }

    /**
     * Counts live threads named "started", the name the screen's updating thread carries.
     */
    private static long updateThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("started")).count();
    }

    @Test
    public void dataSwitchRunsTheMonitorWhoseFiguresAndFinishedDaysReachTheTable() throws Exception {
        openTable();
        main.findViewById(R.id.sc_onoff).performClick();
        assertTrue(PrefUtils.getBoolean(app, "onoff"));
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A today record dated yesterday is a finished day. The service must file its 3 MB Wi-Fi
        // and 1 MB mobile under yesterday's key.
        prefs("todaydata").edit().putString("DATE", daysAgo(1)).putLong("WIFI_DATA", 3 * MB).putLong("MOBILE_DATA", MB).commit();
        // Counters set before create are the service's starting point: mobile 1 MB, all traffic 5
        // MB.
        ShadowTrafficStats.setMobileRxBytes(MB);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(5 * MB);
        ShadowTrafficStats.setTotalTxBytes(0);
        ServiceController<DataService> service = Robolectric.buildService(DataService.class).create();
        // A second later, mobile is up 1 MB and all traffic 3 MB. Today gets 1 MB mobile and 3 - 1
        // = 2 MB Wi-Fi.
        ShadowTrafficStats.setMobileRxBytes(2 * MB);
        ShadowTrafficStats.setTotalRxBytes(8 * MB);
        // Advances the paused looper's clock one second so the service's tick runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JSONObject finished = new JSONObject(prefs("monthdata").getString(daysAgo(1), null));
        assertEquals(String.valueOf(3 * MB), finished.getString("WIFI_DATA"));
        assertEquals(String.valueOf(MB), finished.getString("MOBILE_DATA"));
        // A counter that went back, as after a reboot, adds nothing.
        ShadowTrafficStats.setTotalRxBytes(MB);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Reopening the screen rebuilds the table from what the service stored.
        StartTest.showScreen(main, 4);
        assertEquals("2 MB", row(0).wifi);
        assertEquals("1 MB", row(0).mobile);
        assertEquals("3 MB", row(1).wifi);
        assertEquals("1 MB", row(1).mobile);

        main.findViewById(R.id.sc_onoff).performClick();
        assertEquals(false, PrefUtils.getBoolean(app, "onoff"));
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service built here is not the one stopService names, so it is destroyed by hand to
        // end its ticking.
        service.destroy();
    }

    @Test
    public void speedSwitchRunsTheNotificationOfTheSpeeds() {
        openTable();
        main.findViewById(R.id.sc_notifi).performClick();
        assertTrue(PrefUtils.getBoolean(app, "notifi"));
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowTrafficStats.setTotalRxBytes(10000);
        ShadowTrafficStats.setTotalTxBytes(5000);
        ServiceController<NetService> service = Robolectric.buildService(NetService.class).create();
        // From 10000 down and 5000 up, 2048 and 1024 more bytes in one second give 2 KB/s and 1
        // KB/s, with 1 KB = 1024 bytes.
        ShadowTrafficStats.setTotalRxBytes(10000 + 2048);
        ShadowTrafficStats.setTotalTxBytes(5000 + 1024);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Down 2 KB/s, up 1 KB/s", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Ongoing, so the user cannot swipe it away while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        main.findViewById(R.id.sc_notifi).performClick();
        assertEquals(false, PrefUtils.getBoolean(app, "notifi"));
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    private List<String> servicesStartedAtBoot() {
        shadowOf(app).clearStartedServices();
        // Idling lets the boot receiver run and start its services.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getShortClassName());
        }
        // Sorted so the check does not depend on start order. Short names are relative to the
        // package, hence ".services.".
        java.util.Collections.sort(started);
        return started;
    }

    @Test
    public void bootStartsTheServicesWhoseSwitchIsOnAndOnlyThose() {
        PrefUtils.put(app, "onoff", true);
        // BatteryServices starts at every boot; DataService only with "onoff" on, NetService only
        // with "notifi" on.
        assertEquals("[.services.BatteryServices, .services.DataService]", servicesStartedAtBoot().toString());
        PrefUtils.put(app, "onoff", false);
        PrefUtils.put(app, "notifi", true);
        assertEquals("[.services.BatteryServices, .services.NetService]", servicesStartedAtBoot().toString());
    }

    @Test
    public void speedTestButtonOpensTheSpeedTestPageWithJavaScriptOn() {
        openTable();
        main.findViewById(R.id.btn_speedtest).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TestSpeedActivity.class.getName(), opened.getComponent().getClassName());
        TestSpeedActivity speedTest = Robolectric.buildActivity(TestSpeedActivity.class, opened).setup().get();
        WebView page = speedTest.findViewById(R.id.wv_test);
        assertEquals("http://openspeedtest.com/Get-widget.php", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
