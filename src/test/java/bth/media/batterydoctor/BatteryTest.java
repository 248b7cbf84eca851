package bth.media.batterydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import bth.media.batterydoctor.activity.SplashActivity;
import bth.media.batterydoctor.dialog.ModeDialog;
import bth.media.batterydoctor.services.BatteryServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(BatteryServices.class).create();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void open(int charger, Intent battery) {
        main = StartTest.start(new Intent(app, MainActivity.class).putExtra("flagCharger", charger));
        app.sendBroadcast(new Intent(battery));
        ShadowLooper.idleMainLooper();
        Device.sample(main, battery);
    }

    private void assertStatus(int charger, Intent battery, String percent, String label, String time) {
        open(charger, battery);
        assertEquals(percent, text(R.id.tv_per));
        assertEquals(label, text(R.id.battery_info_remaining_time_label));
        assertEquals(time, text(R.id.battery_info_remaining_time_value));
    }

    @Test
    public void batteryChangesReachBothScreensWithTheTimeLeftOrToFull() {
        for (int charger = 0; charger <= 1; charger++) {
            assertStatus(charger, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850), "50 %", "Time remaining", "07:30");
            assertEquals(View.INVISIBLE, main.findViewById(R.id.dauset).getVisibility());
            assertStatus(charger, Device.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 3850),
                    "50 %", "Time to full charge", "01:00");
            assertEquals(View.VISIBLE, main.findViewById(R.id.dauset).getVisibility());
            assertStatus(charger, Device.battery(20, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 3850),
                    "20 %", "Time to full charge", "03:12");
        }
        // A full battery on charge shows its status in place of the timer.
        open(0, Device.battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 3850));
        assertEquals(View.VISIBLE, main.findViewById(R.id.status).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.battery_info_remaining_time_value).getVisibility());
    }

    @Test
    public void pluggingInOpensFastChargeAndBootStartsTheBatteryService() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        main = StartTest.start(opened);
        assertEquals(unnamed.FastChargeFragment.class, StartTest.shown(main));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(BatteryServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batterySaverEstimatesTheUsageTimesFromTheLevel() {
        open(0, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        assertEquals("4 h 10", text(R.id.tv_timecall3g));
        assertEquals("2 h 46", text(R.id.tv_timeinternet));
        assertEquals("3 h 40", text(R.id.tv_timemovie));
        assertEquals("3 h 53", text(R.id.tv_timewifi));
        assertEquals("2 h 38", text(R.id.tv_timegameoff));
        assertEquals("2 h 05", text(R.id.tv_timegameonline));
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Optimize on the given screen: with the grant it dims, cuts the radios and kills apps. */
    static void assertOptimizes(BatteryTest test, int charger, int button, int brightness) {
        test.setWriteSettings(AppOpsManager.MODE_ALLOWED);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(test.app.getPackageManager()).installPackage(other);
        WifiManager wifi = (WifiManager) test.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        test.open(charger, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        test.main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(brightness, Settings.System.getInt(test.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(test.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(false, wifi.isWifiEnabled());
        assertEquals(false, BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("com.example.other", shadowOf((android.app.ActivityManager) test.app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_okop));

        test.setWriteSettings(AppOpsManager.MODE_ERRORED);
        test.main.findViewById(button).performClick();
        Intent asked = shadowOf(test.main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:bth.media.batterydoctor", asked.getDataString());
    }

    @Test
    public void optimizeOnBothScreensWithTheGrantAndOtherwiseAsksForItAndBatteryGraphOpensUsage() throws Exception {
        assertOptimizes(this, 0, R.id.btn_optimus, 20);
        main.findViewById(R.id.battery_graph).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(main).getNextStartedActivity().getAction());
        assertOptimizes(this, 1, R.id.btn_fastcharging, 0);
        main.findViewById(R.id.battery_graph).performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(main).getNextStartedActivity().getAction());

        // Without Bluetooth the rest is still done; leaving the screen during the wait ends the
        // optimisation and its progress dialog, with no crash.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        int[] buttons = {R.id.btn_optimus, R.id.btn_fastcharging};
        for (int charger = 0; charger <= 1; charger++) {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            open(charger, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
            main.findViewById(buttons[charger]).performClick();
            assertEquals(false, wifi.isWifiEnabled());

            List<Throwable> crashes = new ArrayList<Throwable>();
            Thread[] worker = new Thread[1];
            ShadowPausedAsyncTask.overrideExecutor(command -> {
                worker[0] = new Thread(command);
                worker[0].setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
                worker[0].start();
            });
            main.findViewById(buttons[charger]).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            StartTest.showScreen(main, 2);
            worker[0].join();
            ShadowLooper.idleMainLooper();
            assertEquals("[]", crashes.toString());
            assertEquals(false, progress.isShowing());
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    @Test
    public void fastChargeShowsThePhaseByLevelAndTheFigures() {
        int[][] phases = {{80, R.id.imgfastcharge}, {99, R.id.img_full}, {100, R.id.img_trick}};
        String[] texts = {"Fast charging", "Full charging", "Trickle charging"};
        for (int i = 0; i < 3; i++) {
            open(1, Device.battery(phases[i][0], BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 4000));
            assertEquals(texts[i], text(R.id.tx_status));
            for (int[] phase : phases) {
                assertEquals(phase == phases[i], main.findViewById(phase[1]).getAnimation() != null);
            }
        }
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(500000);
        open(1, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 4000));
        assertEquals(View.GONE, main.findViewById(R.id.tx_status).getVisibility());
        ShadowTrafficStats.setTotalRxBytes(1000000 + 2048);
        ShadowTrafficStats.setTotalTxBytes(500000 + 1024);
        Device.sample(main, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 4000));
        assertEquals("4.0V", text(R.id.tv_vol));
        assertEquals("31.5 °C", text(R.id.tv_tempC));
        assertEquals("88.7 °F", text(R.id.tv_tempF));
        assertEquals("75.0 %", text(R.id.tv_ram));
        assertEquals(MainActivity.cpuUsage + " %", text(R.id.tv_cpu));
        assertEquals("2 KB", text(R.id.tv_networkDowload));
        assertEquals("1 KB", text(R.id.tv_networkSend));
    }

    @Test
    public void fastChargeShortcutsOpenTheirSettings() {
        open(1, Device.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 3850));
        int[] buttons = {R.id.deactive, R.id.wifihost, R.id.offscreen, R.id.gps, R.id.app};
        String[] actions = {Settings.ACTION_SECURITY_SETTINGS, Intent.ACTION_MAIN, Settings.ACTION_DISPLAY_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(actions[i], opened.getAction());
            if (buttons[i] == R.id.wifihost) {
                assertEquals("com.android.settings.TetherSettings", opened.getComponent().getClassName());
            }
        }
    }

    private int rateDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btnRate) != null) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void rateDialogShowsOnceOnTheThirdSixthEighthAndNinthLaunch() {
        Intent battery = Device.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 3850);
        int expected = 0;
        for (int launch = 1; launch <= 10; launch++) {
            Robolectric.buildActivity(SplashActivity.class).setup();
            if (launch == 3 || launch == 6 || launch == 8 || launch == 9) {
                expected++;
            }
            open(1, battery);
            open(1, battery);
            assertEquals("launch " + launch, expected, rateDialogs());
        }
    }

    /** Opens the mode dialog of button and answers it with choice, as the user would. */
    private void answerMode(int button, int choice) {
        main.findViewById(button).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ModeDialog dialog = (ModeDialog) Robolectric.buildActivity(classOf(request), request).setup().get();
        dialog.findViewById(choice).performClick();
        shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void eachAcceptedModeIsStoredAndACancelStoresNothing() {
        open(0, Device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        int[] buttons = {R.id.im_saving, R.id.im_sleep, R.id.im_custom};
        for (int i = 0; i < 3; i++) {
            answerMode(buttons[i], R.id.btn_cancel);
            assertEquals(i, PrefUtils.getInt(app, "mode"));
            answerMode(buttons[i], R.id.btn_accept);
            assertEquals(i + 1, PrefUtils.getInt(app, "mode"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
