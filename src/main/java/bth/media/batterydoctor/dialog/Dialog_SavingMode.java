package bth.media.batterydoctor.dialog;

import bth.media.batterydoctor.R;

/**
 * The Super power saving mode, offered by the battery saver screen.
 */
public class Dialog_SavingMode extends ModeDialog {

    @Override
    protected int description() {
        return R.string.mode_saving;
    }
}
