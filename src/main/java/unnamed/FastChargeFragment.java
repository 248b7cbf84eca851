/*
 * Shows charge state and system figures, offers shortcuts to system settings screens and runs a
 * one-tap optimisation. A receiver registered in onCreateView and removed in onDestroyView copies
 * battery data from a custom broadcast into static fields on MainActivity. onResume sends a
 * request broadcast so that data arrives again, and refreshInfo redraws the charge wave, charging
 * stage, gauges and remaining time from those fields. The fast-charging button runs OptimusTask,
 * which sets the screen brightness to manual zero, waits, kills background apps and turns off
 * Wi-Fi, Bluetooth and mobile data, then shows a done dialog. On Android M and later it first
 * needs permission to write settings.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;
import bth.media.batterydoctor.activity.SplashActivity;
import bth.media.batterydoctor.model.BatteryInfo;
import bth.media.batterydoctor.ui.TimeDisplayDigital;
import bth.media.batterydoctor.ui.WaveLoadingView;

import com.bth.studio.BroadcastProcess;
import com.google.android.gms.plus.PlusOneButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class FastChargeFragment extends BaseFragment implements View.OnClickListener {
    TextView tvFast, tvTrick, tvContinuity, tvCpu, tvRam, tvTempC, tvTempF, tvNetworkDownload, tvNetworkSend, tvVoltage,
            tvCurrent;
    private ImageView imgFastCharge, imgFull, imgTrick;
    View rootView;
    private TextView txtStatus;
    private ImageView imgAdjust;
    private TextView tvPercent;
    /**
     * Created in OptimusTask.onPreExecute and dismissed when the task finishes or when the view is
     * destroyed.
     */
    ProgressDialog progressDialog;
    private WaveLoadingView waveLoadingView;
    private Animation waveAnimation;
    private PlusOneButton plusOneButton;
    TimeDisplayDigital timeDisplay;
    private AlertDialog rateDialog;
    /**
     * Copy of MainActivity.batteryLevel taken on each updateBatteryDisplay call.
     */
    private int batteryLevel = 0;
    /**
     * Handle to the latest OptimusTask, kept so onDestroyView can cancel it.
     */
    private AsyncTask<Void, Void, Void> optimusTask;
    /**
     * Handles only the custom action and copies the BatteryInfo extra's fields into MainActivity
     * statics. A status of either CHARGING or FULL counts as charging.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_BATTERY_CHANGED_SEND1a")) {
                BatteryInfo batteryInfo = intent.getParcelableExtra("battery_info");
                MainActivity.batteryLevel = batteryInfo.level;
                MainActivity.isCharging = batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING
                        || batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL;
                MainActivity.batteryScale = batteryInfo.scale;
                MainActivity.remainingHours = batteryInfo.hours;
                MainActivity.remainingMinutes = batteryInfo.minutes;
                MainActivity.ramPercent = batteryInfo.ramPercent;
            }

        }
    };

    /**
     * Ignores its argument and reads MainActivity.batteryLevel instead. When not charging, it
     * hides the indicator and status and clears every animation. When charging, it picks a stage:
     * up to 80 pulses the fast-charge image, 81 to 99 the full image, and exactly 100 the trickle
     * image. A level of 85 lands in the second stage, and a level above 100 changes nothing but
     * the indicator.
     */
    @SuppressLint("ResourceAsColor")
    private void updateBatteryDisplay(int percentage) {
        batteryLevel = MainActivity.batteryLevel;
        // The animation is reloaded on each call, and one instance is shared by whichever image
        // runs it.
        waveAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani);
        tvPercent.setText(MainActivity.batteryLevel + " %");
        waveLoadingView.setProgressValue(batteryLevel);
        if (!MainActivity.isCharging) {
            imgAdjust.setVisibility(View.INVISIBLE);
            imgTrick.setAnimation(null);
            imgFastCharge.setAnimation(null);
            imgFull.setAnimation(null);
            txtStatus.setVisibility(View.GONE);
        } else {
            imgAdjust.setVisibility(View.VISIBLE);
            if (batteryLevel <= 80) {
                txtStatus.setVisibility(View.VISIBLE);
                txtStatus.setText("" + getResources().getString(R.string.fast_change));
                imgTrick.setAnimation(null);
                imgFastCharge.startAnimation(waveAnimation);
                imgFull.setAnimation(null);
            } else if (batteryLevel < 100) {
                txtStatus.setVisibility(View.VISIBLE);
                txtStatus.setText("" + getResources().getString(R.string.full_change));
                imgTrick.setAnimation(null);
                imgFastCharge.setAnimation(null);
                imgFull.startAnimation(waveAnimation);
            } else if (batteryLevel == 100) {
                imgTrick.startAnimation(waveAnimation);
                imgFastCharge.setAnimation(null);
                imgFull.setAnimation(null);
                txtStatus.setVisibility(View.VISIBLE);
                txtStatus.setText("" + getResources().getString(R.string.trickle));
            }
        }
    }


    // Toggles mobile data through the hidden setMobileDataEnabled method of the connectivity service.
    private void setMobileDataState(Context context, boolean state) {
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the private mService binder field from the manager's runtime class. It then
            // looks up setMobileDataEnabled(boolean) on the binder's own runtime class and calls
            // it with state.
            final Class<?> conClass = Class.forName(mgr.getClass().getName());
            final Field iConnectivityManagerField = conClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(mgr);
            final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, state);
        } catch (Exception e) {
            // Any lookup, access or invocation failure is only printed, so the caller gets no sign
            // of whether data was switched.
            e.printStackTrace();
        }
    }

    /**
     * Runs once for each pending flag. It clears SplashActivity.rateDialogPending first, so later
     * calls do nothing until the flag is set again.
     */
    private void showRateDialog() {
        if (SplashActivity.rateDialogPending) {
            SplashActivity.rateDialogPending = false;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_rate, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            Button btnRate = (Button) view.findViewById(R.id.btnRate);
            Button btnCancel = (Button) view.findViewById(R.id.btnrateCancel);
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar1);
            // Presets the bar and tints its drawable with a fixed colour.
            ratingBar.setProgress(10);
            ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFDEC00"), PorterDuff.Mode.SRC_ATOP);
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rateDialog is assigned before show, so it is already set when either
                    // button's listener runs.
                    rateDialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getActivity().getPackageName())));
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateDialog.dismiss();
                }
            });
            builder.setView(view);
            rateDialog = builder.create();
            rateDialog.show();
        }
    }

    private void updateRemainingTime() {
        // The label is hidden only while charging at full level.
        rootView.findViewById(R.id.battery_info_remaining_time_label).setVisibility(View.VISIBLE);
        if (MainActivity.isCharging) {
            ((TextView) rootView.findViewById(R.id.battery_info_remaining_time_label))
                    .setText(R.string.battery_info_value_charging_timer_left);
            // While charging at 100 or more, the label is hidden after its text is set.
            if (MainActivity.batteryLevel >= 100) {
                rootView.findViewById(R.id.battery_info_remaining_time_label).setVisibility(View.GONE);
            }
        } else {
            ((TextView) rootView.findViewById(R.id.battery_info_remaining_time_label))
                    .setText(R.string.battery_info_value_timer_left);
        }
        if (timeDisplay != null) {
            // Full means the level equals the scale, for example 100 of 100. The status view then
            // replaces the timer. Otherwise the timer shows the hours and minutes from the last
            // broadcast.
            if (MainActivity.isCharging && MainActivity.batteryLevel == MainActivity.batteryScale) {
                timeDisplay.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.status).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.status).setVisibility(View.GONE);
                timeDisplay.setVisibility(View.VISIBLE);
                timeDisplay.setTime(MainActivity.remainingHours, MainActivity.remainingMinutes);
            }
        }
    }


    @Override
    public void refreshInfo() {
        // Redraws the charge stage first, then the gauges, and ends with updateRemainingTime.
        updateBatteryDisplay(MainActivity.batteryLevel);
        tvCpu.setText(MainActivity.cpuUsage + " %");
        tvRam.setText((100.0F - MainActivity.ramAvailablePercent) + " %");

        // Send and receive speeds are formatted by SystemUtils.formatSize with 0 as its second
        // argument.
        tvNetworkSend.setText(SystemUtils.formatSize(MainActivity.txSpeed, 0));
        tvNetworkDownload.setText(SystemUtils.formatSize(MainActivity.rxSpeed, 0));
        tvTempC.setText(MainActivity.batteryTemperature + " " + getString(R.string.celsius));
        // The Fahrenheit string is cut to its first four characters.
        tvTempF.setText(ToastUtil.celsiusToFahrenheit(MainActivity.batteryTemperature).substring(0, 4) + " " + getString(R.string.fahrenheit));
        // Voltage is divided by 1000 and shown in volts. A value of 4235 gives about 4.235, shown
        // as "4.23V". Math.min keeps short strings such as "4.2" from being cut past their end.
        String text = Double.toString(MainActivity.batteryVoltage / 1000.0f);
        tvVoltage.setText(text.substring(0, Math.min(4, text.length())) + "V");

        updateRemainingTime();
    }

    /**
     * Sends a kill request for the background processes of every installed package except this
     * app.
     */
    public void killBackgroundApps(Context context){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ApplicationInfo packageInfo : packages) {
            if((packageInfo.packageName.equals(context.getPackageName())))
                continue;
            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }
    }
    /**
     * Runs in this order: kill background apps, turn Wi-Fi off, turn Bluetooth off when the device
     * has an adapter, then turn mobile data off through reflection. It is called from
     * OptimusTask's worker thread.
     */
    public void disableRadios() {
        killBackgroundApps(getActivity());
        ((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
        setMobileDataState(getActivity(), false);
    }
    public void resetScreenBrightness(){
        // Switching to manual mode first keeps automatic adjustment from overriding the zero
        // brightness written next. Both writes need the write-settings grant that onClick checks
        // on M and later.
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    @Override
    public void onClick(View v) {
        // Each settings shortcut swallows exceptions, so a screen the device lacks just does
        // nothing.
        switch (v.getId()) {
            case R.id.deactive:
               try{
                   Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   startActivity(intent);
               }
               catch (Exception e){
               }
                break;
            case R.id.wifihost:
                try{
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Opens the tethering screen of the settings app by explicit component.
                    final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception e){
                }
                break;
            case R.id.offscreen:
                try {
                    Intent intent=new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    startActivity(intent);
                }catch (Exception e){

                }

                break;
            case R.id.gps:
                try {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                } catch (Exception ex) {

                }

                break;
            case R.id.app:
                try {
                    Intent viewIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(viewIntent);
                } catch (Exception ex) {
                }
                break;
            case R.id.btn_fastcharging:
                BroadcastProcess.runAction(getActivity(), new ActionCallback() {
                    @Override
                    public void onAction() {
                        // From M on, writing system settings needs a user grant. Without it this
                        // app's grant screen opens and the task does not start; the user must tap
                        // again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean canWrite = Settings.System.canWrite(getActivity().getApplicationContext());
                            if (canWrite) {
                                optimusTask = new OptimusTask().execute();
                            } else {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else {
                            optimusTask = new OptimusTask().execute();
                        }
                    }
                });
                break;
            case R.id.battery_graph:
                try {
                    startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                } catch (Exception ex) {
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and listener before registering the receiver, because the receiver and
        // refreshInfo use these fields.
        rootView = inflater.inflate(R.layout.fragment2_quickcharge, container, false);
        plusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);
        timeDisplay = (TimeDisplayDigital) rootView.findViewById(R.id.battery_info_remaining_time_value);
        imgFastCharge = (ImageView) rootView.findViewById(R.id.imgfastcharge);
        imgFull = (ImageView) rootView.findViewById(R.id.img_full);
        imgTrick = (ImageView) rootView.findViewById(R.id.img_trick);
        tvFast = (TextView) rootView.findViewById(R.id.tv_fast);
        tvContinuity = (TextView) rootView.findViewById(R.id.tv_continuty);
        tvTrick = (TextView) rootView.findViewById(R.id.tv_trick);
        txtStatus = (TextView) rootView.findViewById(R.id.tx_status);
        rootView.findViewById(R.id.deactive).setOnClickListener(this);
        rootView.findViewById(R.id.wifihost).setOnClickListener(this);
        rootView.findViewById(R.id.offscreen).setOnClickListener(this);
        rootView.findViewById(R.id.gps).setOnClickListener(this);
        rootView.findViewById(R.id.app).setOnClickListener(this);
        rootView.findViewById(R.id.btn_fastcharging).setOnClickListener(this);
        rootView.findViewById(R.id.battery_graph).setOnClickListener(this);
        tvCpu = (TextView) rootView.findViewById(R.id.tv_cpu);
        tvRam = (TextView) rootView.findViewById(R.id.tv_ram);
        tvTempC = (TextView) rootView.findViewById(R.id.tv_tempC);
        tvTempF = (TextView) rootView.findViewById(R.id.tv_tempF);
        tvNetworkDownload = (TextView) rootView.findViewById(R.id.tv_networkDowload);
        tvNetworkSend = (TextView) rootView.findViewById(R.id.tv_networkSend);
        tvVoltage = (TextView) rootView.findViewById(R.id.tv_vol);
        tvCurrent = (TextView) rootView.findViewById(R.id.tv_am);
        tvPercent = (TextView) rootView.findViewById(R.id.tv_per);
        imgAdjust = (ImageView) rootView.findViewById(R.id.dauset);
        waveLoadingView = (WaveLoadingView) this.rootView.findViewById(R.id.wlv_battery);
        IntentFilter filter = new IntentFilter();
        // The receiver listens only for this custom action. The registration here is paired with
        // the unregister call in onDestroyView.
        filter.addAction("ACTION_BATTERY_CHANGED_SEND1a");
        getActivity().registerReceiver(batteryReceiver, filter);
        SystemMonitor.getInstance(getActivity());

        // The rate dialog is offered only when the stored count is 3, 6, 8 or 9.
        int rateNumber = PrefUtils.getInt(getActivity(), "ratenumber");
        if (rateNumber == 3 || rateNumber == 6 || rateNumber == 8 || rateNumber == 9)
            showRateDialog();
        // Ad loading is handed to BroadcastProcess, with the banner placed in liner_ads.
        BroadcastProcess.loadBannerAd(getActivity(), rootView.findViewById(R.id.liner_ads),
                "YOUR_ADMOB_UNIT_ID_1", "YOUR_FACEBOOK_PLACEMENT_ID_1");
        BroadcastProcess.loadInterstitialAd(getContext(),
                "YOUR_FACEBOOK_PLACEMENT_ID_2", "YOUR_ADMOB_UNIT_ID_2");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(batteryReceiver);
        // An optimisation still running ends with the screen, as its work and dialogs need the activity.
        if (optimusTask != null) optimusTask.cancel(true);
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Initialises the +1 button with this app's store page, then broadcasts a request so that
        // battery data is sent to the receiver again.
        String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        plusOneButton.initialize(url, 0);
        Intent intent = new Intent();
        intent.setAction("ACTION_BATTERY_NEED_UPDATE1a");
        getActivity().sendBroadcast(intent);
    }

    /**
     * onPreExecute shows a blocking progress dialog on the main thread. runOptimization then runs
     * on the worker thread, and finishOptimization runs back on the main thread through
     * onPostExecute.
     */
    public class OptimusTask extends AsyncTask<Void, Void, Void> {


        protected Void runOptimization(Void... unused) {

            try {
                resetScreenBrightness();
                // The 2.5 s pause separates the brightness change from disabling the radios. An
                // interrupt, such as the one from cancel(true), skips disableRadios.
                Thread.sleep(2500);
                disableRadios();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Not reached after a cancel, since AsyncTask then calls onCancelled instead of
         * onPostExecute. Shows the done dialog before dismissing the progress dialog.
         */
        protected void finishOptimization(Void result) {

            showOptimusDialog();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runOptimization(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishOptimization(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Held in a field so that the OK button's listener can dismiss the dialog it belongs to.
         */
        AlertDialog optimusDialog;

        private void showOptimusDialog() {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_optimus, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            Button btnOkOptimus = (Button) view.findViewById(R.id.btn_okop);
            btnOkOptimus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optimusDialog.dismiss();
                }
            });
            builder.setView(view);
            optimusDialog = builder.create();
            optimusDialog.show();
        }
    }


}
