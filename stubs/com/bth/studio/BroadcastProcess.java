package com.bth.studio;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import unnamed.ActionCallback;

/**
 * Stand-in for the app maker's ad library, which is not to be had here. It shows no ad: the
 * banner space stays empty, no interstitial loads, and an action waits for no ad.
 */
public class BroadcastProcess {

    public static void init(Activity activity) {
    }

    public static void loadBannerAd(Activity activity, View container, String adUnitId, String placementId) {
    }

    public static void loadInterstitialAd(Context context, String adUnitId, String placementId) {
    }

    /** Runs the action at once, as the library does when it has no ad to show first. */
    public static void runAction(Activity activity, ActionCallback callback) {
        callback.onAction();
    }
}
