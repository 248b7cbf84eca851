package bth.media.batterydoctor.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bth.media.batterydoctor.R;

/**
 * Says what a battery mode does and lets the user accept or cancel it. Accepting answers
 * RESULT_OK with the same "Mode" and flags 1; cancelling answers nothing.
 */
public abstract class ModeDialog extends AppCompatActivity implements View.OnClickListener {

    /** The text that says what this mode does. */
    protected abstract int description();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mode);
        ((TextView) findViewById(R.id.tv_mode)).setText(description());
        findViewById(R.id.btn_accept).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_accept) {
            Intent result = new Intent();
            result.putExtra("Mode", getIntent().getStringExtra("Mode"));
            result.setFlags(1);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
