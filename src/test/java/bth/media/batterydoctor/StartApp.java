package bth.media.batterydoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher would, on a Robolectric device, and prints what its first
 * screen shows. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is looked up from the manifest rather than named, so this follows
        // whatever the manifest declares.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                launch.setClassName(app, launcher.activityInfo.name)).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Robolectric records a started service without creating it, so BatteryServices is created
        // here from the recorded intent.
        Robolectric.buildService(bth.media.batterydoctor.services.BatteryServices.class,
                shadowOf(app).getNextStartedService()).create();
        // Sent sticky so a later registration for battery changes still receives it.
        app.sendStickyBroadcast(Device.battery(80, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        SystemMonitor.getInstance(main).refresh();
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launcher.activityInfo.name + " -> " + main.getClass().getName());
        System.out.println("Title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        print(main.findViewById(R.id.content_frame));
    }

    /**
     * Prints depth first in layout order, and only text views that are shown and not empty.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
