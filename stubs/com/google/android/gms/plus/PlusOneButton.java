package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for Play services' +1 button, a sign-in service that is not served here: a plain
 * button that shows its layout text and signs in to nothing.
 */
public class PlusOneButton extends Button {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty; the real button is set up for this URL.
     */
    public void initialize(String url, int requestCode) {
    }
}
