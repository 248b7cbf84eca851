package bth.media.batterydoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** A device as the app meets it: battery, storage and memory. */
public final class Device {
    private Device() {
    }

    public static Intent battery(int level, int status, int plugged, int voltage) {
        // EXTRA_SCALE 100 makes the level a percent; the temperature is in tenths of a degree, so
        // 315 is 31.5 °C.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
    }

    /**
     * 1 GB of storage with 400 MB free, 4 GB of RAM with 1 GB free, a battery at 80 %. No task is
     * in front, so SystemMonitor's own thread does not sample: the tests take each sample.
     */
    public static void prepare(Application app) {
        // Robolectric's StatFs uses 4096-byte blocks: 262144 blocks are 1 GiB, and 102400 free and
        // available blocks are 400 MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 102400, 102400);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available gives 3 GB used and 25 % available.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(memory);
        // Sticky, so a receiver registered later still gets this reading.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
    }

    /**
     * One SystemMonitor sample with this battery as the system's last reading. Robolectric hands
     * receivers the sticky intent itself, which ReceiverStatusBattery renames, so a fresh copy goes
     * in just before the sample reads it.
     */
    public static void sample(MainActivity main, Intent battery) {
        main.sendStickyBroadcast(new Intent(battery));
        SystemMonitor.getInstance(main).refresh();
        // Runs what the sample posted to the main thread before the test reads the views.
        ShadowLooper.idleMainLooper();
    }
}
