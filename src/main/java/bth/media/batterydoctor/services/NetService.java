package bth.media.batterydoctor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import bth.media.batterydoctor.R;

import unnamed.SystemUtils;

/**
 * While it runs, an ongoing notification shows the download and upload speed, refreshed every
 * second; it goes when the service stops.
 */
public class NetService extends Service {
    static final int NOTIFICATION_ID = 7;
    private static final String CHANNEL_ID = "net_speed";
    private final Handler handler = new Handler();
    private NotificationManager notificationManager;
    private long lastRx;
    private long lastTx;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long rx = TrafficStats.getTotalRxBytes();
            long tx = TrafficStats.getTotalTxBytes();
            show(Math.max(0, rx - lastRx), Math.max(0, tx - lastTx));
            lastRx = rx;
            lastTx = tx;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.net_speed), NotificationManager.IMPORTANCE_LOW));
        }
        lastRx = TrafficStats.getTotalRxBytes();
        lastTx = TrafficStats.getTotalTxBytes();
        show(0, 0);
        handler.postDelayed(tick, 1000);
    }

    private void show(long rxPerSecond, long txPerSecond) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.mainactivity_networkspeedicon)
                .setContentTitle(getString(R.string.net_speed))
                .setContentText(getString(R.string.net_speed_text, SystemUtils.formatSize(rxPerSecond, 0),
                        SystemUtils.formatSize(txPerSecond, 0)))
                .setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
