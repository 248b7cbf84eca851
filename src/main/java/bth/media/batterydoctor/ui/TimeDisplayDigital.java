package bth.media.batterydoctor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows hours and minutes as a digital time, such as "02:15".
 */
public class TimeDisplayDigital extends TextView {

    public TimeDisplayDigital(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int hours, int minutes) {
        setText(String.format(Locale.US, "%02d:%02d", hours, minutes));
    }
}
