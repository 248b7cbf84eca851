package bth.media.batterydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import bth.media.batterydoctor.model.PingThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import unnamed.PingFragment;
import unnamed.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Shared by every test, so each use passes a copy and this intent is never renamed.
     */
    private static final Intent BATTERY = Device.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850);

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void recentTask(MainActivity main, Intent baseIntent) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = baseIntent;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
    }

    @Test
    public void samplingWithTheAppInFrontFillsTheFiguresAndTheVisibleScreenShowsThem() {
        MainActivity main = StartTest.start(null);
        SystemMonitor monitor = SystemMonitor.getInstance(main);
        // With no recent task the app is not in front; another app's task does not count either.
        assertFalse(monitor.isAppForeground());
        recentTask(main, new Intent().setClassName("com.example.other", "com.example.other.Main"));
        assertFalse(monitor.isAppForeground());
        recentTask(main, new Intent(main, MainActivity.class));
        assertTrue(monitor.isAppForeground());
        // Emptied again so the monitor's own thread does not sample while the test takes samples.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.emptyList());

        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(500000);
        Device.sample(main, new Intent(BATTERY));
        // The speeds are the growth between two samples: 2048 received and 1024 sent, 3072 in all.
        ShadowTrafficStats.setTotalRxBytes(1000000 + 2048);
        ShadowTrafficStats.setTotalTxBytes(500000 + 1024);
        PingFragment.pingTask = new PingThread("127.0.0.1");
        // Marked running so that the sample stopping it can be seen.
        PingFragment.pingTask.running = true;
        Device.sample(main, new Intent(BATTERY));
        assertEquals(1L << 30, MainActivity.totalStorage);
        assertEquals(400L << 20, MainActivity.freeStorage);
        assertEquals(60, MainActivity.internalUsedPercent);
        assertEquals("4 GB", MainActivity.formattedTotalRam);
        // 4 GB − 1 GB available; the RAM text shows the used share, 75 %.
        assertEquals("3 GB", MainActivity.formattedUsedRam);
        assertEquals("1 GB", MainActivity.formattedAvailableRam);
        assertEquals(25f, MainActivity.ramAvailablePercent, 0f);
        // The CPU figure is not set by the test, so only its range is checked.
        assertTrue(MainActivity.cpuUsage >= 0 && MainActivity.cpuUsage <= 100);
        assertEquals(31.5f, MainActivity.batteryTemperature, 0f);
        assertEquals(3850, MainActivity.batteryVoltage);
        assertEquals(2048, MainActivity.rxSpeed);
        assertEquals(1024, MainActivity.txSpeed);
        assertEquals(3072, MainActivity.totalTrafficSpeed);
        assertEquals("31.5 °C", text(main, R.id.tv_tempC));
        assertEquals("75.0%", text(main, R.id.tv_ram));
        assertEquals("2 KB", text(main, R.id.tv_datareceiver));
        assertEquals("1 KB", text(main, R.id.tv_datasend));
        // The ping screen is not visible, so its ping is stopped.
        assertFalse(PingFragment.pingTask.running);
    }

    /** Two frames the duration of the animation apart, so it starts and ends as on a screen. */
    static void playAnimation(View view, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // View animations advance only when drawn. The first frame starts this one, and the
        // second, past its length plus 100 ms, ends it. The last idle runs what its end posted.
        view.draw(canvas);
        ShadowLooper.idleMainLooper(millis + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.draw(canvas);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void boosterSpinsTheFanKillsBackgroundProcessesShowsTheResultAndThenAsksToWait() {
        MainActivity main = StartTest.start(null);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 42, null);
        // Both processes are listed, but only the other app may be killed; the last package killed
        // is checked below.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 7, null);
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(own, other));
        StartTest.showScreen(main, 2);
        Device.sample(main, new Intent(BATTERY));
        // Built from whatever CPU figure the sample read.
        assertEquals("CPU: " + MainActivity.cpuUsage + " %", text(main, R.id.tv_cpu));
        assertEquals("Storage used: 60%", text(main, R.id.tv_bonho));

        // Leaving during the spin drops the boost, with no crash.
        main.findViewById(R.id.rela_button).performClick();
        StartTest.showScreen(main, 0);
        // Seven seconds is longer than the 6 s spin played below, so it would have finished had
        // the boost not been dropped.
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0L, PrefUtils.getLong(main, "time"));
        StartTest.showScreen(main, 2);

        main.findViewById(R.id.rela_button).performClick();
        View fan = main.findViewById(R.id.im_quat);
        assertNotNull(fan.getAnimation());
        playAnimation(fan, 6000);
        assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());
        TextView killed = ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogProcessKilled);
        assertTrue(killed.getText().toString().startsWith("CPU cooled by: "));
        // The boost time is written when it finishes and gates the next boost.
        assertTrue(System.currentTimeMillis() - PrefUtils.getLong(main, "time") < 60000);

        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.rela_button).performClick();
        // A second press before the wait is over only shows this toast.
        assertEquals("Already optimized, try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyzerShowsTheFiguresOfTheLastSample() {
        MainActivity main = StartTest.start(null);
        StartTest.showScreen(main, 5);
        Device.sample(main, new Intent(BATTERY));
        assertEquals("RAM total: 4 GB", text(main, R.id.tv_ram_total));
        assertEquals("RAM used: 3 GB", text(main, R.id.tv_ram_used));
        assertEquals("RAM available: 1 GB", text(main, R.id.tv_ram_available));
        assertEquals("Storage total: 1.0 GB", text(main, R.id.tv_storage_total));
        assertEquals("Storage free: 400.0 MB", text(main, R.id.tv_storage_free));
        // The traffic speed is not set in this test, so the expected text uses the same formatting
        // helper on the value the sample left.
        assertEquals("Traffic: " + unnamed.SystemUtils.formatSize(MainActivity.totalTrafficSpeed, 0) + "/s", text(main, R.id.tv_traffic));
    }
}
