package bth.media.batterydoctor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import bth.media.batterydoctor.receiver.ReceiverStatusBattery;

/**
 * Keeps a ReceiverStatusBattery registered while it runs, so battery changes reach the screens as
 * the app's own broadcast.
 */
public class BatteryServices extends Service {
    private ReceiverStatusBattery receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new ReceiverStatusBattery();
        receiver.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // register used the application context, so unregister gets the same one.
        receiver.unregister(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
