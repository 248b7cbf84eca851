package bth.media.batterydoctor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import bth.media.batterydoctor.services.BatteryServices;
import bth.media.batterydoctor.ui.DrawerItem;

import com.bth.studio.BroadcastProcess;

import unnamed.BaseFragment;
import unnamed.BatterySaveFragment;
import unnamed.BoosterFragment;
import unnamed.CacheCleanerFragment;
import unnamed.AnalyzerFragment;
import unnamed.AntivirusFragment;
import unnamed.ApplicationFragment;
import unnamed.FastChargeFragment;
import unnamed.IconArrayAdapter;
import unnamed.NetworkAnalyzerFragment;
import unnamed.PingFragment;

/**
 * These statics are written by SystemMonitor.refresh on its worker thread and read by the
 * fragments. They hold whatever the last sample produced, starting at zero or null.
 */
public class MainActivity extends AppCompatActivity {
    public static int batteryLevel;
    public static int remainingMinutes;
    public static int batteryScale;
    public static int remainingHours;
    public static long internalStorageTotal;
    public static long externalStorageTotal;
    public static long totalStorage;
    public static long freeStorage;
    public static long internalStorageUsed;
    public static long externalStorageFree;
    public static long externalStorageUsed;
    public static long internalStorageFree;
    public static int storageUsedPercent;
    public static int internalUsedPercent;
    public static String formattedTotalRam;
    public static String formattedAvailableRam;
    public static String formattedUsedRam;
    public static float ramAvailablePercent;
    public static int ramPercent;
    public static long batteryVoltage;
    public static float batteryTemperature;
    public static long totalTrafficSpeed;
    public static long rxSpeed;
    public static long txSpeed;
    public static long cpuUsage;
    public static boolean isCharging;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private CharSequence originalTitle;
    private CharSequence currentTitle;
    private String[] drawerTitles;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    int chargerFlag;

    public MainActivity() {
        this.chargerFlag = 0;
    }

    /**
     * Position must follow the drawer order built in onCreate, 0 to 8. Any other value leaves
     * fragment null and does nothing. The same position indexes drawerTitles, so the title array
     * must have at least nine entries in the same order.
     */
    private void showFragment(final int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0: {
                fragment = new BatterySaveFragment();
                break;
            }
            case 1: {
                fragment = new FastChargeFragment();
                break;
            }
            case 2: {
                fragment = new BoosterFragment();
                break;
            }
            case 3: {
                fragment = new CacheCleanerFragment();
                break;
            }
            case 4: {
                fragment = new NetworkAnalyzerFragment();
                break;
            }
            case 5: {
                fragment = new AnalyzerFragment();
                break;
            }
            case 6: {
                fragment = new PingFragment();
                break;
            }
            case 7: {
                fragment = new AntivirusFragment();
                break;
            }
            case 8: {
                fragment = new ApplicationFragment();
                break;
            }
        }
        // Every visible choice replaces the content frame, checks the row, sets the title and
        // closes the drawer, all together.
        if (fragment != null) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            this.drawerListView.setItemChecked(position, true);
            this.drawerListView.setSelection(position);
            this.setTitle(this.drawerTitles[position]);
            this.drawerLayout.closeDrawer(this.drawerListView);
        }
    }

    /**
     * Both permissions are requested together, with request code 1, when either one is missing.
     * Below API 23 they are granted at install, so nothing is asked.
     */
    public static void requestPermissions(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
    }

    void setupDrawerToggle() {
        // This needs drawerLayout and toolbar already assigned, so it has to run after
        // setupToolbar and the drawer lookup in onCreate.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.app_name);
        this.drawerToggle.syncState();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // SystemMonitor.getInstance may start the sampling thread, which keeps this activity and
        // reads the static fields above.
        BroadcastProcess.init(this);
        SystemMonitor.getInstance(this);
        // The launch title is captured before setTitle below replaces it.
        this.currentTitle = this.originalTitle = this.getTitle();
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.drawerListView = (ListView) this.findViewById(R.id.left_drawer);
        this.setupToolbar();
        // The overridden setTitle uses getSupportActionBar, so it only works after setupToolbar
        // has installed the toolbar.
        this.setTitle("Battery Doctor");
        // The slots must line up with the cases in showFragment: slot 4 is network speed and slot
        // 5 the analyzer, even though they are filled out of order.
        final DrawerItem[] drawer_items = new DrawerItem[9];
        drawer_items[0] = new DrawerItem(R.drawable.mainactivity_batterysavericon);
        drawer_items[1] = new DrawerItem(R.drawable.mainactivity_fastchargeicon);
        drawer_items[2] = new DrawerItem(R.drawable.mainactivity_boosticon);
        drawer_items[3] = new DrawerItem(R.drawable.mainactivity_cleanandclearclicon);
        drawer_items[5] = new DrawerItem(R.drawable.mainactivity_analyzericon);
        drawer_items[4] = new DrawerItem(R.drawable.mainactivity_networkspeedicon);
        drawer_items[6] = new DrawerItem(R.drawable.mainactivity_networkscannericon);
        drawer_items[7] = new DrawerItem(R.drawable.mainactivity_antivirus);
        drawer_items[8] = new DrawerItem(R.drawable.mainactivity_applicationicon);
        final IconArrayAdapter adapter = new IconArrayAdapter(this, R.layout.item_row, drawer_items);
        this.drawerTitles = this.getResources().getStringArray(R.array.navigation_drawer_items_array);
        this.drawerListView.setAdapter(adapter);
        this.drawerListView.setOnItemClickListener(new DrawerItemClickListener());
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.setupDrawerToggle();
        this.drawerLayout.setDrawerListener(this.drawerToggle);
        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        MainActivity.requestPermissions(this);
        this.startService(new Intent(this, BatteryServices.class));
        // flagCharger equal to 1 opens the fast-charge screen. Missing extras, a missing key
        // (default 0) or any other value open the battery saver.
        final Bundle args = this.getIntent().getExtras();
        if (args != null) {
            this.chargerFlag = args.getInt("flagCharger", 0);
            if (this.chargerFlag == 1) {
                transaction.replace(R.id.content_frame, new FastChargeFragment());
                transaction.commit();
            } else {
                transaction.replace(R.id.content_frame, new BatterySaveFragment());
                transaction.commit();
            }
        } else {
            transaction.replace(R.id.content_frame, new BatterySaveFragment());
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again after any restored state, so the drawer indicator matches whether the
        // drawer is open.
        this.drawerToggle.syncState();
    }

    @Override
    public void setTitle(final CharSequence title) {
        this.currentTitle = title;
        // The font tag renders the title white. The title is appended unescaped, so any markup in
        // it is read as HTML.
        this.getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" + this.currentTitle));
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            MainActivity.this.showFragment(position);
        }
    }
}
