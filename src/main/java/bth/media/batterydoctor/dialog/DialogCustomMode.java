package bth.media.batterydoctor.dialog;

import bth.media.batterydoctor.R;

/**
 * The Advanced customized mode, offered by the battery saver screen.
 */
public class DialogCustomMode extends ModeDialog {

    @Override
    protected int description() {
        return R.string.mode_custom;
    }
}
