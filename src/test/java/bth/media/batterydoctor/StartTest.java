package bth.media.batterydoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import bth.media.batterydoctor.activity.SplashActivity;
import bth.media.batterydoctor.services.BatteryServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AnalyzerFragment;
import unnamed.AntivirusFragment;
import unnamed.ApplicationFragment;
import unnamed.BatterySaveFragment;
import unnamed.BoosterFragment;
import unnamed.CacheCleanerFragment;
import unnamed.FastChargeFragment;
import unnamed.NetworkAnalyzerFragment;
import unnamed.PingFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity start(Intent intent) {
        // The device is prepared before the activity is built, so onCreate already sees it.
        Device.prepare(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Class<?> shown(MainActivity main) {
        // Idling first commits pending fragment transactions, so the fragment found is the one
        // just picked.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }

    /** Picks the drawer entry at position, as a tap on its row does. */
    static void showScreen(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // getView builds a fresh row to pass as the clicked view, so the list need not be laid
        // out.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherOpensMainActivityOnBatterySaverAndAsksForPermissionsAndTheService() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(next);
        assertEquals(BatterySaveFragment.class, shown(main));
        assertEquals("Battery Doctor", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertNotNull(((ImageView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.imageViewIcon)).getDrawable());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"},
                request.requestedPermissions);
        // BatteryServices is started as soon as MainActivity is set up.
        assertEquals(BatteryServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void flagChargerOneOpensFastChargeAndOtherValuesTheBatterySaver() {
        Intent charger = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Only flagCharger 1 picks fast charge; 2 falls back to the battery saver.
        assertEquals(FastChargeFragment.class, shown(start(new Intent(charger).putExtra("flagCharger", 1))));
        assertEquals(BatterySaveFragment.class, shown(start(new Intent(charger).putExtra("flagCharger", 2))));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenChecksItsRowSetsItsTitleAndClosesTheDrawer() {
        MainActivity main = start(null);
        Class<?>[] screens = {BatterySaveFragment.class, FastChargeFragment.class, BoosterFragment.class,
                CacheCleanerFragment.class, NetworkAnalyzerFragment.class, AnalyzerFragment.class,
                PingFragment.class, AntivirusFragment.class, ApplicationFragment.class};
        String[] titles = main.getResources().getStringArray(R.array.navigation_drawer_items_array);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Going from 8 down to 0 makes every pick change the screen, since position 0 is already
        // shown at start.
        for (int i = 8; i >= 0; i--) {
            // Opened without animation, so it is visible at once.
            drawerLayout.openDrawer(drawer, false);
            assertTrue(drawerLayout.isDrawerVisible(drawer));
            showScreen(main, i);
            assertEquals(screens[i], shown(main));
            assertEquals(i, drawer.getCheckedItemPosition());
            assertEquals(titles[i], ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
            // The close slides; one second on the looper clock plus one computeScroll finishes it.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            drawerLayout.computeScroll(); // the frame that draws the slide
            assertFalse(drawerLayout.isDrawerVisible(drawer));
        }
    }
}
