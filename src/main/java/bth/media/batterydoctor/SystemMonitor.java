package bth.media.batterydoctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;

import bth.media.batterydoctor.model.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.AppListAdapter;
import unnamed.BaseFragment;
import unnamed.DeviceInfoProvider;
import unnamed.PingFragment;
import unnamed.SystemUtils;

/**
 * Process-wide singleton that samples battery, storage, RAM, CPU and traffic about once a second
 * and publishes the results into MainActivity's statics.
 */
public class SystemMonitor
{
    public static List<PackageInfo> installedPackages;
    private static SystemMonitor instance;
    private DeviceInfoProvider dataProvider;
    private int sampleIntervalMs;
    private Thread monitorThread;
    private boolean stopped;
    private long baseTraffic;
    private long lastTrafficTotal;
    private long lastTxBytes;
    private long lastRxBytes;
    private long trafficSinceStart;
    private int totalSpeed;
    private int txSpeed;
    private int rxSpeed;
    public AppInfo[] appModels;
    private Activity activity;
    private long lastUpdateTime;
    private long lastTrafficTime;
    ActivityManager.MemoryInfo memoryInfo;
    ActivityManager activityManager;
    long lastCpuTotal;
    long cpuTotalDelta;
    long lastCpuBusy;
    long cpuBusyDelta;
    long usedMemory;
    
    static {
        SystemMonitor.installedPackages = null;
        SystemMonitor.instance = null;
    }
    
    /**
     * lastTxBytes of -1 marks that no traffic baseline has been taken yet; see updateTrafficSpeed.
     */
    private SystemMonitor(final Activity activity) {
        this.dataProvider = DeviceInfoProvider.getInstance();
        this.sampleIntervalMs = 1000;
        this.monitorThread = null;
        this.stopped = false;
        this.baseTraffic = 0L;
        this.lastTrafficTotal = TrafficStats.getMobileRxBytes();
        this.lastTxBytes = -1L;
        this.lastRxBytes = -1L;
        this.trafficSinceStart = 0L;
        this.totalSpeed = 0;
        this.txSpeed = 0;
        this.rxSpeed = 0;
        this.activity = activity;
        this.lastUpdateTime = 0L;
        this.appModels = null;
    }
    
    /**
     * BATTERY_CHANGED is sticky, so registering a null receiver just returns the last broadcast.
     * Temperature comes in tenths of a degree: 315 gives 31.5. As a side effect, this also stores
     * the voltage.
     */
    public static float readBatteryTemperature(final Context ctx) {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus = ctx.registerReceiver(null, ifilter);
        final int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        MainActivity.batteryVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        return temp / 10.0f;
    }
    
    /**
     * A new sampling thread starts only if the last sample is more than 3 s old and the last thread
     * started here has ended, so repeated calls do not pile up threads.
     */
    public static final SystemMonitor getInstance(final Activity activity) {
        if (SystemMonitor.instance == null) {
            SystemMonitor.instance = new SystemMonitor(activity);
        }
        if (activity != null) {
            SystemMonitor.instance.activity = activity;
        }
        if (System.currentTimeMillis() - SystemMonitor.instance.lastUpdateTime > 3000L
                && (SystemMonitor.instance.monitorThread == null || !SystemMonitor.instance.monitorThread.isAlive())) {
            SystemMonitor.instance.monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemMonitor.instance.monitorLoop();
                }
            });
            SystemMonitor.instance.monitorThread.start();
        }
        return SystemMonitor.instance;
    }
    
    private boolean isSystemApp(final PackageInfo pInfo) {
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    
    // Reads the aggregate "cpu" line of /proc/stat and returns {sum of non-idle fields, idle field}
    static long[] readCpuStat() {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 256);
            final String line = bufferedReader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException ex) {}
                }
                return null;
            }
            // substring(3) drops the "cpu" label. Only the first seven fields are read, and field
            // index 3 is idle.
            final String values = line.substring(3).trim();
            final StringTokenizer tok = new StringTokenizer(values);
            int i = 0;
            long cpu = 0L;
            long idle = 0L;
            while (tok.hasMoreTokens() && i < 7) {
                final String val = tok.nextToken();
                if (i == 3) {
                    idle = Long.parseLong(val);
                }
                else {
                    cpu += Long.parseLong(val);
                }
                ++i;
            }
            return new long[] { cpu, idle };
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
    
    /**
     * Runs while the last sample is at least 500 ms old. Each pass pads itself to 1 s after it
     * started, so the condition stays true. If the app is not in front, it waits 2 s before
     * padding.
     */
    private final void monitorLoop() {
        while (System.currentTimeMillis() - this.lastUpdateTime >= 500L) {
            this.lastUpdateTime = System.currentTimeMillis();
            if (this.activity != null && this.activity instanceof MainActivity && this.isAppForeground()) {
                final PowerManager pm = (PowerManager)this.activity.getSystemService(Context.POWER_SERVICE);
                // isInteractive exists from API 20; older devices use isScreenOn.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn())) {
                    this.refresh();
                }
            }
            else {
            	try {
            		Thread.sleep(2000L);
            	} catch (final InterruptedException ex) {}
            }
            final long now = System.currentTimeMillis();
            final long diff = now - this.lastUpdateTime;
            if (diff < 1000L) {
                try {
                    Thread.sleep(1000L - diff);
                }
                catch (InterruptedException ex2) {}
            }
            
        }
    }
    
    /**
     * memoryInfo and activityManager must be assigned before any getTotalMemory or
     * getAvailableMemory call below. External storage values are only updated when a path matches,
     * and never on API 23 and above, so they keep their previous values.
     */
    public final void refresh() {
		MainActivity.internalStorageTotal = SystemUtils.getInternalTotalSize();
		MainActivity.internalStorageFree = SystemUtils.getInternalFreeSize();
		MainActivity.internalStorageUsed = MainActivity.internalStorageTotal
				- MainActivity.internalStorageFree;
		final String[] storages = SystemUtils.getStoragePaths();
		for (int i = 0; i < storages.length; ++i) {
			if (!TextUtils.isEmpty(storages[i])) {
				final File storage = new File(storages[i]);
				if (!storage.exists() || storage.length() <= 0L
						|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					continue;
				}
				MainActivity.externalStorageTotal = SystemUtils
						.getTotalSize(storage);
				MainActivity.externalStorageFree = SystemUtils
						.getFreeSize(storage);
				MainActivity.externalStorageUsed = MainActivity.externalStorageTotal
						- MainActivity.externalStorageFree;
			}
		}
		MainActivity.totalStorage = MainActivity.internalStorageTotal
				+ MainActivity.externalStorageTotal;
		MainActivity.freeStorage = MainActivity.internalStorageFree
				+ MainActivity.externalStorageFree;
		MainActivity.batteryTemperature = SystemMonitor
				.readBatteryTemperature(this.activity);
		MainActivity.storageUsedPercent = (int) (MainActivity.externalStorageUsed
				* 100L / MainActivity.totalStorage);
		MainActivity.internalUsedPercent = (int) (MainActivity.internalStorageUsed
				* 100L / MainActivity.totalStorage);
		this.memoryInfo = new ActivityManager.MemoryInfo();
		this.updateTrafficSpeed();
		this.activityManager = (ActivityManager) this.activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// This is available memory as a percentage: 1.5 GB free of 3 GB gives 50.
		MainActivity.ramAvailablePercent = this.getAvailableMemory()
				* 100L
				/ this.getTotalMemory();
		this.usedMemory = this.getTotalMemory() - this.getAvailableMemory();
		MainActivity.formattedTotalRam = SystemUtils.formatSize(
				this.getTotalMemory(), 0);
		MainActivity.formattedAvailableRam = SystemUtils.formatSize(
				this.getAvailableMemory(), 0);
		MainActivity.formattedUsedRam = SystemUtils.formatSize(this.usedMemory, 0);
		this.updateCpuPercent();
		this.loadInstalledApps();
		if (this.activity != null && this.activity instanceof MainActivity) {
			// Fragment callbacks run on the UI thread. Every visible fragment is cast to
			// BaseFragment, so all fragments in this manager must extend it. A running ping is
			// stopped when its fragment is not visible.
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean pingFragmentVisible = false;
					final List<Fragment> fragments = ((MainActivity) SystemMonitor.this.activity)
							.getSupportFragmentManager().getFragments();
					for (int i = 0; i < fragments.size(); ++i) {
						final Fragment f = fragments.get(i);
						if (f != null && f.isVisible()) {
							((BaseFragment) f).refreshInfo();
							if (f instanceof PingFragment) {
								pingFragmentVisible = true;
							}
						}
					}
					if (!pingFragmentVisible && PingFragment.pingTask != null) {
						PingFragment.pingTask.running = false;
					}
				}
			});
		}
	}
    
    /**
     * A stored value of 0 means no earlier sample, so the first call only records a baseline and
     * leaves the deltas unchanged.
     */
    void updateCpuUsage(final List<ActivityManager.RunningAppProcessInfo> procList) {
        final long[] statFields = readCpuStat();
        final long newCpuTotal = (statFields == null) ? 0L : (statFields[0] + statFields[1]);
        if (this.lastCpuTotal != 0L) {
            this.cpuTotalDelta = newCpuTotal - this.lastCpuTotal;
        }
        this.lastCpuTotal = newCpuTotal;
        final long newCpuBusy = (statFields == null) ? 0L : statFields[0];
        if (this.lastCpuBusy != 0L) {
            this.cpuBusyDelta = newCpuBusy - this.lastCpuBusy;
        }
        this.lastCpuBusy = newCpuBusy;
    }
    
    void updateCpuPercent() {
        final ActivityManager activityManager = (ActivityManager)this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        this.updateCpuUsage(procList);
        // The result is clamped to 0 to 100. With a busy delta of 30 and a total delta of 120, it
        // gives 25.
        final long percent = (this.cpuTotalDelta == 0L) ? 0L : (this.cpuBusyDelta * 100L / this.cpuTotalDelta);
        long percentBusy = percent;
        if (percentBusy < 0L) {
            percentBusy = 0L;
        }
        if (percentBusy > 100L) {
            percentBusy = 100L;
        }
        MainActivity.cpuUsage = percentBusy;
    }
    
    /**
     * The first call only records counters. Later calls turn the byte differences into per-second
     * rates over the time since the last call, at least sampleIntervalMs: 50000 bytes over 1000 ms
     * gives 50000, and over a pause of 10 s in sampling 5000.
     */
    public final void updateTrafficSpeed() {
        if (this.stopped) {
            return;
        }
        if (this.lastTxBytes == -1L) {
            this.lastTxBytes = TrafficStats.getTotalTxBytes();
            this.lastRxBytes = TrafficStats.getTotalRxBytes();
            this.lastTrafficTotal = this.lastTxBytes + this.lastRxBytes;
            this.lastTrafficTime = System.currentTimeMillis();
        }
        else {
            final long now = System.currentTimeMillis();
            final long interval = Math.max(now - this.lastTrafficTime, this.sampleIntervalMs);
            this.lastTrafficTime = now;
            final long txBytes = TrafficStats.getTotalTxBytes();
            this.txSpeed = (int)((txBytes - this.lastTxBytes) * 1000L / interval);
            this.lastTxBytes = txBytes;
            final long rxBytes = TrafficStats.getTotalRxBytes();
            this.rxSpeed = (int)((rxBytes - this.lastRxBytes) * 1000L / interval);
            this.lastRxBytes = rxBytes;
            final long current = this.lastTxBytes + this.lastRxBytes;
            this.totalSpeed = (int)((current - this.lastTrafficTotal) * 1000L / interval);
            this.lastTrafficTotal = current;
            this.trafficSinceStart = this.lastTrafficTotal - this.baseTraffic;
            MainActivity.totalTrafficSpeed = this.totalSpeed;
            MainActivity.txSpeed = this.txSpeed;
            MainActivity.rxSpeed = this.rxSpeed;
        }
    }
    
    @SuppressLint({ "NewApi" })
    public final long getTotalMemory() {
        long totalMemory = 0L;
        // Below API 16, the first line of /proc/meminfo is stripped to its digits. "MemTotal:
        // 2048000 kB" gives 2048000, which is in kB, whereas totalMem is in bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.activityManager.getMemoryInfo(this.memoryInfo);
            totalMemory = this.memoryInfo.totalMem;
        }
        else {
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                final String load = reader.readLine();
                totalMemory = Integer.parseInt(load.replaceAll("\\D+", ""));
            }
            catch (IOException ex) {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex2) {}
                }
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException ex3) {}
                }
            }
        }
        return totalMemory;
    }
    
    public final long getAvailableMemory() {
        this.activityManager.getMemoryInfo(this.memoryInfo);
        return this.memoryInfo.availMem;
    }
    
    public final void loadInstalledApps() {
        // The list is built once and cached. Apps installed later are not picked up while
        // appModels is non-null.
        if (this.appModels == null) {
            SystemMonitor.installedPackages = new ArrayList<PackageInfo>();
            final PackageManager pm = this.activity.getPackageManager();
            final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (final PackageInfo p : packages) {
                if (!this.isSystemApp(p)) {
                    SystemMonitor.installedPackages.add(p);
                }
            }
            final int count = SystemMonitor.installedPackages.size();
            this.appModels = new AppInfo[count];
            for (int i = 0; i < count; ++i) {
                this.appModels[i] = new AppInfo(this.activity, pm, SystemMonitor.installedPackages.get(i));
            }
            AppListAdapter.apps = this.appModels;
        }
    }
    
    public boolean isAppForeground() {
        final ActivityManager am = (ActivityManager)this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is checked. The method returns on the first task that resolves
        // and is false when none do.
        final List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(1, ActivityManager.RECENT_WITH_EXCLUDED);
        final PackageManager pm = this.activity.getPackageManager();
        for (final ActivityManager.RecentTaskInfo task : tasks) {
            try {
                final List<ResolveInfo> resolves = pm.queryIntentActivities(task.baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return resolves.get(0).activityInfo.packageName.equals(this.activity.getPackageName());
            }
            catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
        return false;
    }
}
