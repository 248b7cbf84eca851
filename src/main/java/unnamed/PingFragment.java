/*
 * Serves a network tool screen: it turns a typed domain into an IP address, starts or stops a ping
 * to that address, and copies the address to the clipboard. Lookups run on a new thread and post
 * the address back to the IP field through the view. Pings run on a PingThread kept in the static
 * pingTask, and refreshInfo moves its output into the static pingOutput view only when the
 * volatile resultReady flag is set. onCreateView must run first, because it binds every view and
 * click listener that the other methods use.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;
import bth.media.batterydoctor.model.PingThread;

import com.bth.studio.BroadcastProcess;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PingFragment extends BaseFragment implements View.OnClickListener {
    public static TextView pingOutput;
    public static PingThread pingTask = null;
    public static PingFragment instance = null;
    public static volatile boolean resultReady;
    EditText domainInput, ipInput;
    ImageView searchButton;
    TextView copyLabel;
    public boolean pingRunning;
    private Button pingButton;

    /**
     * Reads pingTask once into a local so that the null check and the output read use the same
     * task even if a click swaps pingTask meanwhile. Clearing resultReady means the text is only
     * redrawn again after the flag is set once more.
     */
    @Override
    public void refreshInfo() {
        PingThread task = pingTask;
        if (resultReady && task != null) {
            pingOutput.setText(task.output);
            resultReady = false;
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void copyToClipboard(String text) {
        // Builds before API 11 only have the text ClipboardManager. Newer ones take a ClipData
        // holding a plain-text clip.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Your OTP", text);
            clipboard.setPrimaryClip(clip);
        }
        // An empty string is still copied, but no confirmation toast is shown for it.
        if (text.length() > 0) {
            ToastUtil.show(getActivity(), getString(R.string.copy));
        }
    }

    /**
     * Looks the domain up on a thread of its own and shows its address on the main thread. A name
     * that cannot be resolved leaves the IP field as it was; the failure is only printed to the log.
     */
    private void lookUp(final String domain) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final InetAddress remoteAddr = InetAddress.getByName(domain);
                    ipInput.post(new Runnable() {
                        @Override
                        public void run() {
                            ipInput.setText(remoteAddr.getHostAddress());
                        }
                    });
                } catch (UnknownHostException unknownHostException) {
                    unknownHostException.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ping:
                // The ping target is the IP field, not the domain field, so a domain must be
                // looked up (or an address typed) before ping can start.
                if (ipInput.getText().toString().length() == 0) {
                    ToastUtil.show(getActivity(), getString(R.string.fill_in_domain));
                } else {
                    // The button toggles. When running, it clears the task's running flag and
                    // resets the label. When idle, it stops any older task before replacing
                    // pingTask, so an older task is never left with running set by this fragment.
                    if (pingRunning) {
                        if (pingTask != null) {
                            pingTask.running = false;
                        }
                        pingButton.setText(getString(R.string.ping));
                        pingRunning = false;
                    } else {
                        if (pingTask != null) {
                            pingTask.running = false;
                        }
                        pingTask = new PingThread(ipInput.getText().toString());
                        pingTask.start();
                        pingButton.setText(getString(R.string.stop));
                        pingRunning = true;
                    }
                }
                break;
            case R.id.im_search:
                // An empty domain shows the prompt and skips the lookup.
                if (domainInput.getText().toString() == "" || domainInput.getText().toString().equals("")) {
                    ToastUtil.show(getContext(), getString(R.string.fill_in_domain));
                    break;
                } else {
                    // The keyboard is hidden before the lookup, so the posted address is not
                    // covered by it.
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(domainInput.getWindowToken(), 0);
                    lookUp(domainInput.getText().toString());
                }
                break;
            case R.id.tv_copy:
                copyToClipboard(ipInput.getText().toString());
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment7_network_scanner, container,
                false);
        domainInput = (EditText) view.findViewById(R.id.edt_add);
        ipInput = (EditText) view.findViewById(R.id.edt_ip);
        searchButton = (ImageView) view.findViewById(R.id.im_search);
        searchButton.setOnClickListener(this);

        pingButton = (Button) view.findViewById(R.id.btn_ping);
        pingButton.setOnClickListener(this);

        pingOutput = (TextView) view.findViewById(R.id.tv_ping);
        copyLabel = (TextView) view.findViewById(R.id.tv_copy);
        copyLabel.setOnClickListener(this);
        pingOutput.setMovementMethod(new ScrollingMovementMethod());

        // Lets the main thread use the network and the disk
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The policy applies to the thread calling onCreateView, which is the main thread, and
            // only on API levels above 15.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Enter in the domain field runs the same lookup as the search icon, but without the
        // empty-text check. Returning true consumes the Enter key-down. Every other key and action
        // returns false, so normal typing still reaches the field.
        domainInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(domainInput.getWindowToken(), 0);
                    lookUp(domainInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Resetting both flags on each new view means a fresh screen shows no stale ping result
        // and its button starts in the ping state, even if an earlier task is still running.
        instance = this;
        SystemMonitor.getInstance(this.getActivity());
        resultReady = false;
        pingRunning = false;
        // Loads a banner ad into the liner_ads view of this layout.
        BroadcastProcess.loadBannerAd(getActivity(), view.findViewById(R.id.liner_ads), "YOUR_FACEBOOK_PLACEMENT_ID",
                "YOUR_ADMOB_AD_UNIT_ID");

        return view;
    }
}
