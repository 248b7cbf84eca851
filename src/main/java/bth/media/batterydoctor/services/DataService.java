package bth.media.batterydoctor.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the device's data use while it runs. Every second the Wi-Fi bytes (all traffic less
 * mobile) and the mobile bytes since the last reading are added to today's counters in
 * "todaydata"; when the date changes the finished day goes to "monthdata" under its
 * "MMM dd, yyyy" key and the new day starts at zero.
 */
public class DataService extends Service {
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private final Handler handler = new Handler();
    private long lastMobile;
    private long lastTotal;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            record();
            handler.postDelayed(this, 1000);
        }
    };

    private static long mobileBytes() {
        return Math.max(0, TrafficStats.getMobileRxBytes()) + Math.max(0, TrafficStats.getMobileTxBytes());
    }

    private static long totalBytes() {
        return Math.max(0, TrafficStats.getTotalRxBytes()) + Math.max(0, TrafficStats.getTotalTxBytes());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastMobile = mobileBytes();
        lastTotal = totalBytes();
        handler.postDelayed(tick, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    void record() {
        SharedPreferences today = getSharedPreferences("todaydata", MODE_PRIVATE);
        String date = dateFormat.format(new Date());
        String day = today.getString("DATE", date);
        long wifi = today.getLong("WIFI_DATA", 0);
        long mobile = today.getLong("MOBILE_DATA", 0);
        if (!day.equals(date)) {
            try {
                JSONObject finished = new JSONObject();
                finished.put("WIFI_DATA", String.valueOf(wifi));
                finished.put("MOBILE_DATA", String.valueOf(mobile));
                getSharedPreferences("monthdata", MODE_PRIVATE).edit().putString(day, finished.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wifi = 0;
            mobile = 0;
        }
        long mobileNow = mobileBytes();
        long totalNow = totalBytes();
        // A counter that went back (after a reboot) adds nothing.
        mobile += Math.max(0, mobileNow - lastMobile);
        wifi += Math.max(0, (totalNow - mobileNow) - (lastTotal - lastMobile));
        lastMobile = mobileNow;
        lastTotal = totalNow;
        today.edit().putString("DATE", date).putLong("WIFI_DATA", wifi).putLong("MOBILE_DATA", mobile).apply();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
