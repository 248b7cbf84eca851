package bth.media.batterydoctor.dialog;

import bth.media.batterydoctor.R;

/**
 * The Sleep mode, offered by the battery saver screen.
 */
public class DialogSleepMode extends ModeDialog {

    @Override
    protected int description() {
        return R.string.mode_sleep;
    }
}
