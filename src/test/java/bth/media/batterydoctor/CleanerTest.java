package bth.media.batterydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bth.media.batterydoctor.dialog.CleanFilesDialog;

import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppListAdapter;
import unnamed.CacheCleanerFragment;
import unnamed.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class CleanerTest {
    private MainActivity main;

    /**
     * Creates missing parent folders and fills the file with the given number of zero bytes, so
     * sizes are exact; the file is returned so callers can check it later.
     */
    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    /** Gives the package its sizes, installing it first when it is not there. */
    private static void addPackage(PackageManager pm, String name, long megabytes) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        // The app's own package is already installed, so its existing PackageInfo is reused and
        // only its sizes are new.
        if (name.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            info = pm.getPackageInfo(name, 0);
        }
        PackageStats stats = new PackageStats(name);
        // Multiplication binds before the shift, so 1 MB gives 1 MiB of cache, 2 MiB of data and 3
        // MiB of code; the row then reads Total: 5 MB and Cache: 1 MB.
        stats.cacheSize = megabytes << 20;
        stats.dataSize = 2 * megabytes << 20;
        stats.codeSize = 3 * megabytes << 20;
        shadowOf(pm).addPackage(info, stats);
    }

    /** Opens the given screen with the installed apps sampled anew and their sizes in. */
    private ListView openWithApps(int screen) throws Exception {
        main = StartTest.start(null);
        addPackage(main.getPackageManager(), "com.example.other", 1);
        addPackage(main.getPackageManager(), main.getPackageName(), 1);
        // Cleared after the packages are added, so the sample builds the list again and includes
        // both.
        SystemMonitor.getInstance(main).appModels = null;
        Device.sample(main, Device.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 3850));
        StartTest.showScreen(main, screen);
        // Screen 3 lists the apps in lv_pro, every other screen in lv_apps.
        return main.findViewById(screen == 3 ? R.id.lv_pro : R.id.lv_apps);
    }

    /** The row of the other app shows its sizes, a tap shows its details, its button uninstalls it. */
    private void assertAppRow(ListView list, boolean tapOpensDetails) {
        // The order of the apps is not fixed, so the row is found by name; this only works if the
        // other app is first or second.
        int row = AppListAdapter.apps[0].packageName.equals("com.example.other") ? 0 : 1;
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("com.example.other", ((TextView) view.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Total: 5 MB", ((TextView) view.findViewById(R.id.tv_system)).getText().toString());
        assertEquals("Cache: 1 MB", ((TextView) view.findViewById(R.id.tv_data)).getText().toString());
        if (tapOpensDetails) {
            list.performItemClick(view, row, row);
            // Taking the started activity removes it, so the uninstall check below sees only the
            // delete intent.
            Intent details = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:com.example.other", details.getDataString());
        }
        view.findViewById(R.id.im_del).performClick();
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.other", uninstall.getDataString());
    }

    @Test
    public void cleanerShowsTheStorageChartAndTheInstalledApps() throws Exception {
        // A static field, read when the screen is built: 0 gives two slices and hides the SD row,
        // 20 adds a third slice of 20.
        MainActivity.storageUsedPercent = 0;
        ListView apps = openWithApps(3);
        PieChart chart = main.findViewById(R.id.chart);
        assertEquals(2, chart.getData().getDataSet().getValues().size());
        // 1024 MiB with 400 MiB free is 60.9 % used, which the sample holds as 60.
        assertEquals(60f, chart.getData().getDataSet().getValues().get(0).getValue(), 0f);
        assertEquals(View.GONE, main.findViewById(R.id.liner_sd).getVisibility());
        assertEquals("1.0 GB", ((TextView) main.findViewById(R.id.tv_sum)).getText().toString());
        assertAppRow(apps, true);

        MainActivity.storageUsedPercent = 20;
        // Shown again because the chart reads the percentage only when the screen is built.
        StartTest.showScreen(main, 3);
        chart = main.findViewById(R.id.chart);
        assertEquals(3, chart.getData().getDataSet().getValues().size());
        assertEquals(20f, chart.getData().getDataSet().getValues().get(2).getValue(), 0f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.liner_sd).getVisibility());
    }

    @Test
    public void applicationsListsTheInstalledAppsWithTheirSizesAndUninstallsFromARow() throws Exception {
        assertAppRow(openWithApps(8), false);
    }

    /** Opens the file dialog and waits for its scan, which runs off the main thread. */
    private CleanFilesDialog clean() throws InterruptedException {
        main.findViewById(R.id.im_clean).performClick();
        // The clean button's animation must run to its end before the dialog opens.
        MonitorTest.playAnimation(main.findViewById(R.id.im_clean), 6000);
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Dialogs from earlier calls can remain among the fragments, so only the one still
            // showing is taken.
            if (fragment instanceof CleanFilesDialog && ((CleanFilesDialog) fragment).getDialog().isShowing()) {
                ListView files = ((CleanFilesDialog) fragment).getDialog().findViewById(R.id.lv_file);
                // Waits up to 500 × 10 ms = 5 s for the scan. Idling lets what it posts to the
                // main thread arrive. On timeout it still returns, and the later checks then fail.
                for (int i = 0; i < 500 && files.getAdapter() == null; i++) {
                    Thread.sleep(10);
                    ShadowLooper.idleMainLooper();
                }
                return (CleanFilesDialog) fragment;
            }
        }
        throw new AssertionError("no file dialog");
    }

    private static int mark(CleanFilesDialog dialog, int position) {
        ListView list = dialog.getDialog().findViewById(R.id.lv_file);
        View row = list.getAdapter().getView(position, null, list);
        // A row's checked state shows only in which drawable its box was built from: cb_check or
        // cb.
        return ((ShadowDrawable) Shadow.extract(row.findViewById(R.id.cb).getBackground())).getCreatedFromResId();
    }

    private static void tap(CleanFilesDialog dialog, int position) {
        ListView list = dialog.getDialog().findViewById(R.id.lv_file);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void cleanClearsOnlyTheCachesAndTheFileDialogDeletesWhatIsChecked() throws Exception {
        main = StartTest.start(null);
        StartTest.showScreen(main, 3);
        // 100 + 50 + 25 = 175 bytes of cache, one file in a subfolder; the file in the files
        // folder and the mode preference must survive.
        write(new File(main.getCacheDir(), "a.tmp"), 100);
        write(new File(main.getCacheDir(), "sub/b.tmp"), 50);
        write(new File(main.getExternalCacheDir(), "c.tmp"), 25);
        File kept = write(new File(main.getFilesDir(), "keep.txt"), 10);
        PrefUtils.putInt(main, "mode", 2);
        File root = Environment.getExternalStorageDirectory();
        // Only the pdf, zip and apk are listed (Files: 3); the txt must never be offered or
        // deleted.
        File pdf = write(new File(root, "report.pdf"), 1);
        File zip = write(new File(root, "archive.zip"), 1);
        File apk = write(new File(root, "dir/app.apk"), 1);
        File text = write(new File(root, "notes.txt"), 1);

        CleanFilesDialog dialog = clean();
        assertEquals(0, main.getCacheDir().list().length);
        assertFalse(new File(main.getExternalCacheDir(), "c.tmp").exists());
        assertTrue(kept.exists());
        assertEquals(2, PrefUtils.getInt(main, "mode"));
        assertEquals(175, CacheCleanerFragment.freedBytes);
        assertEquals("Cleaned: 175 B", ((TextView) dialog.getDialog().findViewById(R.id.size_clean)).getText().toString());
        assertEquals("Files: 3", ((TextView) dialog.getDialog().findViewById(R.id.size_file)).getText().toString());
        ListAdapter files = ((ListView) dialog.getDialog().findViewById(R.id.lv_file)).getAdapter();
        assertEquals(3, files.getCount());
        // The scan order is not fixed, so the pdf row is looked up.
        int pdfRow = -1;
        for (int i = 0; i < 3; i++) {
            if (files.getItem(i).equals(pdf)) {
                pdfRow = i;
            }
        }
        // One checked by hand, then all, then none: the marks follow, and Delete deletes nothing.
        tap(dialog, pdfRow);
        assertEquals(R.drawable.cb_check, mark(dialog, pdfRow));
        // (pdfRow + 1) % 3 is always one of the other two rows.
        assertEquals(R.drawable.cb, mark(dialog, (pdfRow + 1) % 3));
        View checkAll = dialog.getDialog().findViewById(R.id.checkall);
        checkAll.performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.cb_check, mark(dialog, i));
        }
        checkAll.performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.cb, mark(dialog, i));
        }
        dialog.getDialog().findViewById(R.id.del).performClick();
        assertTrue(pdf.exists() && zip.exists() && apk.exists());

        dialog = clean();
        // pdfRow is reused, so the new scan must list the files in the same order.
        tap(dialog, pdfRow);
        dialog.getDialog().findViewById(R.id.del).performClick();
        assertFalse(pdf.exists());
        assertTrue(zip.exists() && apk.exists());

        dialog = clean();
        dialog.getDialog().findViewById(R.id.checkall).performClick();
        dialog.getDialog().findViewById(R.id.del).performClick();
        assertFalse(zip.exists() || apk.exists());
        assertTrue(text.exists());

        // A new list starts unmarked, and select-all marks the rows not drawn while it was on.
        File late = write(new File(root, "late.pdf"), 1);
        write(new File(root, "late.zip"), 1);
        dialog = clean();
        // Select-all from the earlier dialog does not carry over.
        assertEquals(R.drawable.cb, mark(dialog, 0));
        dialog.getDialog().findViewById(R.id.checkall).performClick();
        tap(dialog, 1);
        // Two taps leave row 1 as it was, so row 0 can only be checked because select-all is still
        // on.
        tap(dialog, 1);
        assertEquals(R.drawable.cb_check, mark(dialog, 0));
        dialog.getDialog().findViewById(R.id.del).performClick();
        assertFalse(late.exists() || new File(root, "late.zip").exists());

        dialog = clean();
        // With nothing left to list, the list is hidden and the button reads OK.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.liner_list).getVisibility());
        assertEquals("OK", ((TextView) dialog.getDialog().findViewById(R.id.tv_del)).getText().toString());
    }
}
