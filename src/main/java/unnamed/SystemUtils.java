package unnamed;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Storage sizes in bytes, read through StatFs, and byte counts as text.
 */
public class SystemUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static long getInternalTotalSize() {
        return getTotalSize(Environment.getDataDirectory());
    }

    public static long getInternalFreeSize() {
        return getFreeSize(Environment.getDataDirectory());
    }

    public static long getTotalSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getFreeSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** The removable storage paths that the system names in SECONDARY_STORAGE; may be none. */
    public static String[] getStoragePaths() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        return TextUtils.isEmpty(secondary) ? new String[0] : secondary.split(File.pathSeparator);
    }

    /** 1024-based units with the given decimals: 13107200 and 1 give "12.5 MB". */
    public static String formatSize(long bytes, int decimals) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%." + decimals + "f %s", value, UNITS[unit]);
    }
}
