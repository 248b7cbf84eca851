package bth.media.batterydoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bth.media.batterydoctor.MainActivity;

import unnamed.PrefUtils;

/**
 * The launcher: counts the launch in "ratenumber", lets this launch show the rate dialog once,
 * and opens MainActivity.
 */
public class SplashActivity extends Activity {
    public static boolean rateDialogPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefUtils.putInt(this, "ratenumber", PrefUtils.getInt(this, "ratenumber") + 1);
        rateDialogPending = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
