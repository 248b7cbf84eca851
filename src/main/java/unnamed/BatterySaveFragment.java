/*
 * Shows battery level, estimated usage times, charge state, RAM, CPU, network speed and
 * temperature, and offers one-tap optimisation plus three preset power modes. Battery data arrives
 * by broadcast into batteryReceiver, which only copies it into static fields of MainActivity.
 * refreshInfo later reads those fields, redraws the figures and ends with updateChargeStatus. The
 * optimise button runs OptimizeTask, which lowers brightness, waits, then kills background
 * processes and switches off Wi-Fi, Bluetooth and mobile data. The preset buttons open mode
 * dialogs, and their results are saved in preferences as a mode number.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;
import bth.media.batterydoctor.dialog.DialogCustomMode;
import bth.media.batterydoctor.dialog.DialogSleepMode;
import bth.media.batterydoctor.dialog.Dialog_SavingMode;
import bth.media.batterydoctor.model.BatteryInfo;
import bth.media.batterydoctor.ui.TimeDisplayDigital;
import bth.media.batterydoctor.ui.WaveLoadingView;

import com.bth.studio.BroadcastProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class BatterySaveFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept from onCreateView so updateChargeStatus can look up the label and status views on each
     * refresh.
     */
    View rootView;
    TimeDisplayDigital timeDisplay;
    /**
     * Shared with OptimizeTask, which creates it before the work and dismisses it afterwards;
     * onDestroyView also dismisses it.
     */
    ProgressDialog progressDialog;
    private TextView percentView, call3gTimeView, internetTimeView, movieTimeView,
            wifiTimeView, onlineGameTimeView, offlineGameTimeView, ramView, dataSendView, dataReceiverView, cpuView,
            tempCView, tempFView;
    private ImageView chargingIcon, sleepModeButton, savingModeButton, customModeButton;
    private WaveLoadingView batteryWave;
    /**
     * Held so onDestroyView can cancel a run that is still in progress.
     */
    private AsyncTask<Void, Void, Void> optimizeTask;

    /**
     * Treats time times coef as seconds and writes whole hours, a space, h, a space, then the
     * leftover minutes as two digits. Example: level 50 with coef 300 gives 15000 s; 15000 / 3600
     * = 4 hours and 15000 / 60 % 60 = 10 minutes, so the result is 4 h 10.
     */
    public static String formatHours(int time, int coef) {
        int seconds = time * coef;
        String result = "";
        result = result + seconds / 3600;
        result += ' ';
        result += 'h';
        result += ' ';
        result += String.format("%02d", seconds / 60 % 60);
        return result;
    }

    /**
     * Turns mobile data on or off through reflection: it reads the private mService field of the
     * ConnectivityManager and calls setMobileDataEnabled(boolean) on it. Any failure along the
     * way, such as the field or method not existing on the device, is caught and only printed, and
     * the call then has no effect.
     */
    private void setMobileData(Context context, boolean enabled) {
        try {
            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateChargeStatus() {
        // The label is hidden only while charging at full level.
        rootView.findViewById(R.id.battery_info_remaining_time_label).setVisibility(View.VISIBLE);
        if (MainActivity.isCharging) {
            chargingIcon.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.battery_info_remaining_time_label)).setText(R.string.battery_info_value_charging_timer_left);
            // Both checks are needed: with scale 100 and level 100 while charging, this line hides
            // the label and the block below swaps the timer for the status view.
            if (MainActivity.batteryLevel >= 100) rootView.findViewById(R.id.battery_info_remaining_time_label).setVisibility(View.GONE);


        } else {
            chargingIcon.setVisibility(View.INVISIBLE);
            ((TextView) rootView.findViewById(R.id.battery_info_remaining_time_label)).setText(R.string.battery_info_value_timer_left);
        }
        if (timeDisplay != null) {
            // Level equal to scale with charging on means a full battery, which shows the status
            // view in place of the timer.
            if (MainActivity.isCharging && (MainActivity.batteryLevel == MainActivity.batteryScale)) {
                timeDisplay.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.status).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.status).setVisibility(View.GONE);
                timeDisplay.setVisibility(View.VISIBLE);
                // The remaining hours and minutes come from the last broadcast that
                // batteryReceiver stored.
                timeDisplay.setTime(MainActivity.remainingHours, MainActivity.remainingMinutes);
            }
        }
        percentView.setText(MainActivity.batteryLevel + " %");

    }

    @Override
    public void refreshInfo() {
        batteryWave.setProgressValue(MainActivity.batteryLevel);
        // RAM in use is 100 minus the free percentage, computed in floating point so the text
        // carries a decimal part; for example, 35 free shows as 65.0%.
        ramView.setText(100.00f - MainActivity.ramAvailablePercent + "%");
        dataSendView.setText(SystemUtils.formatSize(MainActivity.txSpeed, 0));
        dataReceiverView.setText(SystemUtils.formatSize(MainActivity.rxSpeed, 0));
        cpuView.setText(MainActivity.cpuUsage + "%");
        tempCView.setText(MainActivity.batteryTemperature + " " + getString(R.string.celsius));
        // Keeps only the first four characters of the converted text, so 98.24 becomes 98.2; the
        // text must have at least four characters or substring throws.
        tempFView.setText(ToastUtil.celsiusToFahrenheit(MainActivity.batteryTemperature).substring(0, 4) + " " + getString(R.string.fahrenheit));
        // Texts
        call3gTimeView.setText(formatHours(MainActivity.batteryLevel, 300));
        internetTimeView.setText(formatHours(MainActivity.batteryLevel, 200));
        movieTimeView.setText(formatHours(MainActivity.batteryLevel, 265));
        wifiTimeView.setText(formatHours(MainActivity.batteryLevel, 280));
        offlineGameTimeView.setText(formatHours(MainActivity.batteryLevel, 190));
        onlineGameTimeView.setText(formatHours(MainActivity.batteryLevel, 150));

        // Runs last so the charge label, timer and percentage reflect the same MainActivity values
        // as the figures above.
        updateChargeStatus();
    }

    /**
     * Asks the system to kill the background processes of every installed package except this
     * app's own.
     */
    public void killBackgroundApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(context.getPackageName())) continue;

            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }
    }

    /**
     * Called from OptimizeTask's background thread after brightness is lowered. Its steps run in
     * order: background apps, Wi-Fi, Bluetooth, then mobile data.
     */
    public void turnOffConnections() {
        killBackgroundApps(getActivity());
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, so there is nothing to
        // disable.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
        setMobileData(getActivity(), false);
    }

    /**
     * Sets the brightness mode to manual first, because in automatic mode the system picks
     * brightness itself and the value written next would not govern the screen. It then writes 20
     * on the 0 to 255 scale. This needs the write-settings grant, which onClick checks on Android
     * 6 and later.
     */
    public void setLowBrightness() {
        Settings.System.putInt(
                getActivity().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        );
        Settings.System.putInt(
                getActivity().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                20
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mode dialogs return their name in the Mode extra and their outcome in the intent
        // flags, and only a flag value of 1 stores a mode: saving mode stores 1, sleep mode 2,
        // custom mode 3. requestCode is not checked, so any OK result carrying these extras
        // counts.
        if (resultCode == getActivity().RESULT_OK) {
            String nameOfMode = data.getStringExtra("Mode");
            int resultMode = data.getFlags();

            if (nameOfMode.equalsIgnoreCase("Super_Power_Saving_Mode") && resultMode == 1)
                PrefUtils.putInt(getContext(), "mode", 1);
            if (nameOfMode.equalsIgnoreCase("Sleep_Mode") && resultMode == 1)
                PrefUtils.putInt(getContext(), "mode", 2);
            if (nameOfMode.equalsIgnoreCase("Advance_Customized_Mode") && resultMode == 1)
                PrefUtils.putInt(getContext(), "mode", 3);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_optimus:
                // The optimisation is placed in a callback handed to BroadcastProcess.runAction.
                BroadcastProcess.runAction(getActivity(), new ActionCallback() {
                    @Override
                    public void onAction() {
                        // From Android 6, writing system settings needs a special grant. Without
                        // it the user is sent to the grant page and the optimisation does not
                        // start, and nothing here restarts it afterwards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(getActivity().getApplicationContext())) {
                                optimizeTask = new OptimizeTask().execute();
                            } else {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        } else {
                            optimizeTask = new OptimizeTask().execute();
                        }
                    }
                });
                break;
            case R.id.battery_graph:
                startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                break;
            case R.id.im_custom:
                intent = new Intent(getActivity(), DialogCustomMode.class);
                intent.putExtra("Mode", "Advance_Customized_Mode");
                // All three mode dialogs use request code 0; onActivityResult tells them apart by
                // the Mode extra.
                startActivityForResult(intent, 0);
                break;
            case R.id.im_saving:
                intent = new Intent(getActivity(), Dialog_SavingMode.class);
                intent.putExtra("Mode", "Super_Power_Saving_Mode");
                startActivityForResult(intent, 0);
                break;
            case R.id.im_sleep:
                intent = new Intent(getActivity(), DialogSleepMode.class);
                intent.putExtra("Mode", "Sleep_Mode");
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment1_batterysave, container, false);

        timeDisplay = (TimeDisplayDigital) rootView.findViewById(R.id.battery_info_remaining_time_value);
        batteryWave = (WaveLoadingView) rootView.findViewById(R.id.wlv_battery);
        //  Usage time estimates
        call3gTimeView = (TextView) rootView.findViewById(R.id.tv_timecall3g);
        offlineGameTimeView = (TextView) rootView.findViewById(R.id.tv_timegameoff);
        onlineGameTimeView = (TextView) rootView.findViewById(R.id.tv_timegameonline);
        wifiTimeView = (TextView) rootView.findViewById(R.id.tv_timewifi);
        movieTimeView = (TextView) rootView.findViewById(R.id.tv_timemovie);
        internetTimeView = (TextView) rootView.findViewById(R.id.tv_timeinternet);
        //Init booster
        ramView = (TextView) rootView.findViewById(R.id.tv_ram);
        dataSendView = (TextView) rootView.findViewById(R.id.tv_datasend);
        dataReceiverView = (TextView) rootView.findViewById(R.id.tv_datareceiver);
        cpuView = (TextView) rootView.findViewById(R.id.tv_cpu);
        //  Init preset
        sleepModeButton = (ImageView) rootView.findViewById(R.id.im_sleep);
        customModeButton = (ImageView) rootView.findViewById(R.id.im_custom);
        savingModeButton = (ImageView) rootView.findViewById(R.id.im_saving);
        savingModeButton.setOnClickListener(this);
        customModeButton.setOnClickListener(this);
        sleepModeButton.setOnClickListener(this);
        //  Init temperature
        tempCView = (TextView) rootView.findViewById(R.id.tv_tempC);
        tempFView = (TextView) rootView.findViewById(R.id.tv_tempF);
        //  Init charging
        chargingIcon = (ImageView) rootView.findViewById(R.id.dauset);

        // Called only for its effect; the returned instance is not kept.
        SystemMonitor.getInstance(getActivity());
        rootView.findViewById(R.id.btn_optimus).setOnClickListener(this);
        rootView.findViewById(R.id.battery_graph).setOnClickListener(this);
        // percentage
        percentView = (TextView) rootView.findViewById(R.id.tv_per);

        // Listens for the app's own battery action. The receiver is registered here and
        // unregistered in onDestroyView, so it lives exactly as long as the view.
        IntentFilter pw_intent = new IntentFilter();
        pw_intent.addAction("ACTION_BATTERY_CHANGED_SEND1a");
        getActivity().registerReceiver(batteryReceiver, pw_intent);
        //ads
        BroadcastProcess.loadBannerAd(getActivity(), rootView.findViewById(R.id.liner_ads), "ADMOB_AD_UNIT_ID_1",
                "FACEBOOK_PLACEMENT_ID_1");
        BroadcastProcess.loadInterstitialAd(getContext(), "ADMOB_AD_UNIT_ID_2", "FACEBOOK_PLACEMENT_ID_2");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must pair with the registration in onCreateView, since unregistering a receiver that is
        // not registered throws.
        getActivity().unregisterReceiver(batteryReceiver);
        // An optimisation still running ends with the screen, as its work and dialogs need the activity.
        if (optimizeTask != null) optimizeTask.cancel(true);
        // Dismissed here as well, because a cancelled task never reaches onPostExecute and the
        // dialog would otherwise stay on screen.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts the update-request action on every resume. This fragment itself listens only
        // for the SEND1a action, so fresh data comes back through batteryReceiver only if another
        // component answers.
        Intent intent = new Intent();
        intent.setAction("ACTION_BATTERY_NEED_UPDATE1a");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Only copies the parcel into MainActivity's static fields; the views change when refreshInfo
     * next runs. Status FULL counts as charging too, so a full battery on the charger still reads
     * as charging.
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
     * onPreExecute shows a blocking progress dialog on the UI thread, doInBackground does the work
     * off that thread, and onPostExecute replaces the progress dialog with a result dialog.
     */
    public class OptimizeTask extends AsyncTask<Void, Void, Void> {

        AlertDialog dialog;

        /**
         * Neither back nor an outside tap can close the dialog, only its OK button. The dialog
         * field is assigned before show, so the button's listener always finds it.
         */
        private void showOptimizingDialog() {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_optimus, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            Button button = (Button) v.findViewById(R.id.btn_okop);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            builder.setView(v);
            dialog = builder.create();
            dialog.show();
        }

        /**
         * Brightness is changed first, then comes a 2.5 s pause, then the connections are cut.
         * cancel(true) interrupts the sleep, and the catch then returns without calling
         * turnOffConnections.
         */
        protected Void runOptimization(Void... params) {
            try {
                setLowBrightness();
                Thread.sleep(2500);
                turnOffConnections();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Shows the result dialog and dismisses the progress dialog.
         *
         * @param result The result of the background work.
         */
        protected void onOptimizeDone(Void result) {
            showOptimizingDialog();
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runOptimization(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onOptimizeDone(result);
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the work starts and stored in the fragment's field,
            // so both onOptimizeDone and onDestroyView can dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
