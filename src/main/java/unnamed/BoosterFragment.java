/*
 * Drives a boost screen that spins a fan, asks the system to kill background processes and then
 * shows a result dialog. onCreateView binds the gauge views and wires both the button and the
 * image to onClick, which hands the work to BroadcastProcess.runAction. Its callback either shows
 * a toast or starts the spin. When the spin ends, killProcesses runs and showResultDialog reports
 * a CPU figure and a temperature figure drawn at random, plus either the drop in process count or
 * a random memory figure. A completion time stored under the "time" preference enforces a
 * five-minute gap and sets the button's look. refreshInfo fills the gauges from static fields on
 * MainActivity.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;

import com.bth.studio.BroadcastProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BoosterFragment extends BaseFragment implements View.OnClickListener {
    TextView tvCpu, tvTemp, tvRam, tvMemory;
    private RelativeLayout imageLayout;
    private ImageView imgFan;
    private LinearLayout linerInfo;
    private RelativeLayout buttonLayout;
    /**
     * Set by killProcesses to the process count before killing minus the count after. It can be
     * zero, or negative if processes start in between.
     */
    public int killedCount;
    /**
     * Free memory in bytes, as the system reported it just before killProcesses sends any kill
     * request.
     */
    public long availableMemory;
    /**
     * Names of the processes killProcesses asked to kill. The list is rebuilt on each call.
     */
    private ArrayList<String> killedProcesses;
    private ImageView imgMoon;
    private RelativeLayout buttonBackground;

    /**
     * Builds a title-less dialog from boost_dialog and prefixes each value with a string resource.
     * Only cpupercent gets a "%" suffix; the other two are shown as passed. The review row opens
     * the store listing and the cancel button dismisses the dialog.
     */
    private void showResultDialog(String cpupercent, String tempC, String ram) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.boost_dialog);
        TextView txtDialogProcessKilled = (TextView) dialog.findViewById(R.id.txtDialogProcessKilled);
        TextView txtMemoryCleaned = (TextView) dialog.findViewById(R.id.txtMemoryCleaned);
        TextView txtCacheCleaned = (TextView) dialog.findViewById(R.id.txtCacheCleaned);
        LinearLayout btnreview = (LinearLayout) dialog.findViewById(R.id.review);
        Button btnDialogCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        txtDialogProcessKilled.setText(getResources().getString(R.string.cpugiam) + cpupercent + "%");
        txtMemoryCleaned.setText(getResources().getString(R.string.tempgiam) + tempC);
        txtCacheCleaned.setText(getResources().getString(R.string.ram) + ram);
        btnreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the store URI from this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            }
        });
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void refreshInfo() {
        // All values come from static fields on MainActivity. RAM use is 100 minus the available
        // percent, so 37.5 available shows "62.5 %".
        tvCpu.setText("CPU: " + MainActivity.cpuUsage + " %");
        tvTemp.setText("Temp: " + MainActivity.batteryTemperature);
        tvMemory.setText(getString(R.string.used_mem) + MainActivity.internalUsedPercent + "%");
        tvRam.setText("Ram: " + (100.0F - MainActivity.ramAvailablePercent) + " %");
    }


    /**
     * Takes a snapshot of the running processes and sends kill requests for each one that is not
     * on the skip list. It then takes a second snapshot and stores the difference in killedCount.
     * It returns true in every case. killBackgroundProcesses affects only processes the system
     * treats as background, so foreground ones remain.
     */
    public boolean killProcesses() {
        killedProcesses = new ArrayList<String>();
        ActivityManager mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        availableMemory = mi.availMem;
        List<ActivityManager.RunningAppProcessInfo> pids = mActivityManager
                .getRunningAppProcesses();
        // Count before killing. For example, 42 now and 35 in the second snapshot gives
        // killedCount 7.
        int procCount = pids.size();
        for (int i = 0; i < pids.size(); i++) {
            // Logs the list before any kill, for inspection in logcat.
            Log.v("process: " + i, pids.get(i).processName + " pid: "
                    + pids.get(i).pid + " importance: "
                    + pids.get(i).importance + " reason: " + pids.get(i).importanceReasonCode);
        }


        for (int i = 0; i < pids.size(); i++) {
            ActivityManager.RunningAppProcessInfo info = pids.get(i);
            int importance = info.importance;
            int pid = info.pid;
            String nameTask = info.processName;
            // Skips this app and a fixed set of core process names by exact match. A name with an
            // added suffix does not match and is not skipped.
            if (nameTask.equals(getActivity().getPackageName()) || nameTask.equals("android")
                    || nameTask.equals("com.android.bluetooth") || nameTask.equals("android.process.acore") || nameTask.equals("system")
                    || nameTask.equals("com.android.phone") || nameTask.equals("com.android.systemui")
                    || nameTask.equals("com.android.launcher"))
                continue;
            Log.v("manager", "task " + nameTask + " pid: "
                    + pid + " has importance: " + importance + " WILL KILL");

            // Recorded before the requests are sent, so the list holds requested names, not
            // confirmed kills.
            killedProcesses.add(nameTask);
            // Sends the kill request for the same process three times in a row.
            for (int c = 0; c < 3; c++)
                mActivityManager.killBackgroundProcesses(pids.get(i).processName);
        }


        // Second snapshot, taken right after the requests. Processes that start or restart in
        // between change the count.
        List<ActivityManager.RunningAppProcessInfo> pids2 = mActivityManager
                .getRunningAppProcesses();
        int procCountNow = pids2.size();
        for (int i = 0; i < pids2.size(); i++) {
            Log.v("proces after killings: " + i, pids2.get(i).processName
                    + " pid:" + pids2.get(i).pid + " importance: "
                    + pids2.get(i).importance + " reason: "
                    + pids2.get(i).importanceReasonCode);

        }
        this.killedCount = procCount - procCountNow;

        return true;
    }

    /**
     * The whole boost runs inside the callback passed to BroadcastProcess.runAction, so nothing
     * happens until that helper calls onAction.
     */
    @Override
    public void onClick(View v) {
        BroadcastProcess.runAction(getActivity(), new ActionCallback() {
            @Override
            public void onAction() {
                // 5 * 60 * 1000 is 300000 ms. A boost starts only when more than five minutes have
                // passed since the stored completion time; otherwise the op toast is shown.
                if (System.currentTimeMillis() - PrefUtils.getLong(getActivity(), "time") > 5 * 60 * 1000) {
                    // rotator2 spins the fan, and the moon image stays visible until the animation
                    // ends.
                    final Animation animationAlpha = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotator2);
                    imgFan.startAnimation(animationAlpha);
                    imgMoon.setVisibility(View.VISIBLE);

                    animationAlpha.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The boost is dropped when the screen was left during the spin.
                            if (!isAdded()) return;
                            // cpuPercent is 0 to 4. A single fraction in [0, 1) drives both other
                            // figures: temperature 1 to 6 and memory 1 to 101. A fraction of 0.25
                            // gives "2.25" and "26.0", and each is cut to four characters below.
                            Random rand = new Random();
                            int cpuPercent = rand.nextInt(5);
                            double fraction = rand.nextDouble();
                            String tempCSD = String.valueOf(1.00f + (5.0f * fraction));
                            String ramSD = String.valueOf(1.00f + (100 * fraction));
                            // Process killing runs on the main thread inside the animation
                            // callback. After it, the button, fan and info row switch to their
                            // finished look.
                            killProcesses();
                            buttonBackground.setBackgroundResource(R.drawable.fragment3_vongtron2);
                            linerInfo.setVisibility(View.VISIBLE);
                            imgMoon.setVisibility(View.GONE);
                            imgFan.setBackgroundResource(R.drawable.fragment3_snow);
                            // A non-zero process drop is shown as the memory figure. Otherwise the
                            // random memory value is used.
                            if (killedCount != 0) {
                                showResultDialog(String.valueOf(cpuPercent), tempCSD.substring(0, 4)
                                        + getString(R.string.celsius), killedCount + "MB");
                            } else {
                                showResultDialog(String.valueOf(cpuPercent), tempCSD.substring(0, 4)
                                        + getString(R.string.celsius), ramSD.substring(0, 4) + "MB");
                            }
                            // Stores the completion time. Both the five-minute check in onClick
                            // and the initial button look in onCreateView read it.
                            PrefUtils.putLong(getActivity(), "time", System.currentTimeMillis());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    // Shown when a boost is requested within five minutes of the last one.
                    ToastUtil.show(getActivity(), getString(R.string.op));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the booster layout and binds each view by id before wiring the listeners.
        View rootView = inflater.inflate(R.layout.fragment3_booster, container, false);
        tvCpu = (TextView) rootView.findViewById(R.id.tv_cpu);
        tvRam = (TextView) rootView.findViewById(R.id.tv_ram);
        imageLayout = (RelativeLayout) rootView.findViewById(R.id.im);
        tvMemory = (TextView) rootView.findViewById(R.id.tv_bonho);
        tvTemp = (TextView) rootView.findViewById(R.id.tv_temp);
        imgFan = (ImageView) rootView.findViewById(R.id.im_quat);
        linerInfo = (LinearLayout) rootView.findViewById(R.id.liner_info);
        imgMoon = (ImageView) rootView.findViewById(R.id.im_lua);
        buttonLayout = (RelativeLayout) rootView.findViewById(R.id.rela_button);
        // The button and the image both route to the same onClick.
        buttonLayout.setOnClickListener(this);
        rootView.findViewById(R.id.im).setOnClickListener(this);
        SystemMonitor.getInstance(getActivity());
        long delta = System.currentTimeMillis() - PrefUtils.getLong(getActivity(), "time");
        // Refers to the same rela_button view as buttonLayout and is kept as a separate field for
        // background changes.
        this.buttonBackground = (RelativeLayout) rootView.findViewById(R.id.rela_button);
        // If the last boost ended under five minutes ago, the button starts with the same finished
        // background that the animation end sets.
        if (delta < 5 * 60 * 1000) {
            buttonBackground.setBackgroundResource(R.drawable.fragment3_vongtron2);
        }
        // Banner and interstitial loading are handed to BroadcastProcess, with the banner placed
        // in liner_ads.
        BroadcastProcess.loadBannerAd(getActivity(), rootView.findViewById(R.id.liner_ads),
                "YOUR_ADMOB_UNIT_ID_1", "YOUR_FACEBOOK_PLACEMENT_ID_1");
        BroadcastProcess.loadInterstitialAd(getContext(),
                "YOUR_ADMOB_UNIT_ID_2", "YOUR_FACEBOOK_PLACEMENT_ID_2");
        return rootView;

    }


}
