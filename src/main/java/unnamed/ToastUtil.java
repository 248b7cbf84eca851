package unnamed;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Short toasts, the battery time estimates in minutes, and the text forms of temperatures and
 * dates.
 */
public class ToastUtil {
    // Minutes per percent of charge: to fill on AC and on USB, and of use when discharging.
    static final float AC_MINUTES_PER_PERCENT = 1.2f;
    static final float USB_MINUTES_PER_PERCENT = 2.4f;
    static final float USE_MINUTES_PER_PERCENT = 9f;

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Minutes to a full battery on AC from level; 50 gives 60. */
    public static int getAcChargeTime(Context context, int level) {
        return Math.round((100 - level) * AC_MINUTES_PER_PERCENT);
    }

    /** Minutes to a full battery on USB from level, twice AC's; 50 gives 120. */
    public static int getUsbChargeTime(Context context, int level) {
        return Math.round((100 - level) * USB_MINUTES_PER_PERCENT);
    }

    /** Minutes of use left at level; 50 gives 450. */
    public static int getRemainingTime(Context context, int level) {
        return Math.round(level * USE_MINUTES_PER_PERCENT);
    }

    /** Always two decimals, so the text has at least four characters: 31.5 gives "88.70". */
    public static String celsiusToFahrenheit(float celsius) {
        return String.format(Locale.US, "%.2f", celsius * 9f / 5f + 32f);
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
