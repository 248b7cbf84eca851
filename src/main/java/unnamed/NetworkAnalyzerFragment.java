/*
 * Shows wifi and mobile data use for today and the 29 days before it, with totals, and switches
 * two background services on or off. Past days come from the "monthdata" preferences, where each
 * date key holds a JSON object of byte counts; today comes from "todaydata". Both are converted to
 * MB and turned into text by formatSizes. monthWifi and monthMobile are running totals:
 * loadMonthlyUsage zeroes them and adds past days, while loadTodayUsage adds only the growth in
 * today's value since its last call. When the "onoff" preference is set, onResume starts a
 * one-second loop that refreshes today's row, or rebuilds every row once the date changes, and
 * onPause stops it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;
import bth.media.batterydoctor.TestSpeedActivity;
import bth.media.batterydoctor.services.DataService;
import bth.media.batterydoctor.services.NetService;
import bth.media.batterydoctor.ui.UsageRow;

import com.bth.studio.BroadcastProcess;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class NetworkAnalyzerFragment extends BaseFragment implements OnClickListener {

    /**
     * Sum in MB of the wifi use across the shown days; loadTodayUsage keeps today's part current
     * by adding only the change.
     */
    private double monthWifi;

    SwitchCompat serviceSwitch;

    SwitchCompat notifySwitch;

    /**
     * Assigned and read by loadMonthlyUsage; pruneOldMonths opens the same file on its own.
     */
    SharedPreferences monthPrefs;
    private Thread updateThread;
    private TextView wifiText;
    private TextView mobileText;
    private TextView totalText;
    private double monthMobile;
    private UsageAdapter usageAdapter;
    private RecyclerView cardList;
    /**
     * Pattern for the per-day keys used in both preference lookups and in the update loop,
     * formatted with the default locale. SimpleDateFormat is not thread-safe, which is why
     * startUpdates clones it for its thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * At most two decimals and no trailing zeros: 1.5 prints as 1.5, 2.0 as 2.
     */
    private final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    List<UsageRow> usageRows;
    /**
     * Receives the posts from the update thread; onPause clears everything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Today's MB as of the last loadTodayUsage call, so the next call adds only the growth to the
     * totals.
     */
    private double lastTodayWifi = 0;
    private double lastTodayMobile = 0;
    /**
     * Date key of the day that loadTodayUsage last read; the update loop compares against it to
     * detect a new day.
     */
    private String todayKey = null;

    /**
     * Inputs are in MB, and each of the three values is scaled on its own: below 1024 it stays in
     * MB, otherwise it is divided by 1024 and shown in GB. So 512 gives "512 MB" and 1536 gives
     * "1.5 GB". The list is always wifi, mobile, total, which callers read as indexes 0, 1 and 2.
     */
    public List<String> formatSizes(double wifi, double mobile, double total) {
        List<String> list = new ArrayList<String>();
        if (wifi < 1024) {
            list.add(sizeFormat.format(wifi) + " MB");

        } else {
            list.add(sizeFormat.format(wifi / 1024) + " GB");
        }
        if (mobile < 1024) {
            list.add(sizeFormat.format(mobile) + " MB");
        } else {
            list.add(sizeFormat.format(mobile / 1024) + " GB");
        }
        if (total < 1024) {
            list.add(sizeFormat.format(total) + " MB");
        } else {
            list.add(sizeFormat.format(total / 1024) + " GB");
        }

        return list;
    }

    /**
     * Builds daysToGo rows, newest first: row 0 is today from loadTodayUsage, and each later row
     * is one more day back, so 30 covers today through 29 days ago. The totals are zeroed here and
     * rebuilt. Callers must first reset the today baselines, or only today's growth past the old
     * baseline is counted.
     */
    public List<UsageRow> loadMonthlyUsage(int daysToGo) {
        List<UsageRow> usageRows = new ArrayList<UsageRow>();
        monthWifi = 0;
        monthMobile = 0;

        // A failure here is ignored and monthPrefs keeps its previous value.
        try {

            monthPrefs = this.getActivity().getSharedPreferences("monthdata", Activity.MODE_PRIVATE);
        } catch (Exception e) {
        }
        for (int i = 1; i <= daysToGo; i++) {

            if (i == 1) {
                usageRows.add(loadTodayUsage());
            } else {
                Calendar cal = Calendar.getInstance();
                // 1 - i steps back from today: i = 2 is yesterday, i = 30 is 29 days ago.
                cal.add(Calendar.DATE, 1 - i);
                String currentDate = dateFormat.format(cal.getTime());
                List<String> formattedDataSize = new ArrayList<String>();

                if (monthPrefs.contains(currentDate)) {
                    String data = monthPrefs.getString(currentDate, null);
                    try {
                        JSONObject jsonData = new JSONObject(data);
                        String strWifiData = jsonData.getString("WIFI_DATA");
                        String strMobileData = jsonData.getString("MOBILE_DATA");
                        // Stored values are byte counts held as strings; dividing by 1024*1024
                        // gives MB, so 3145728 becomes 3.0.
                        double dblWifiData = Long.parseLong(strWifiData) / (1024.0 * 1024);
                        double dblMobileData = Long.parseLong(strMobileData) / (1024.0 * 1024);
                        formattedDataSize = this.formatSizes(dblWifiData, dblMobileData, dblWifiData + dblMobileData);
                        monthWifi += dblWifiData;
                        monthMobile += dblMobileData;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // A day with no stored entry shows as zero and adds nothing to the totals.
                    formattedDataSize = this.formatSizes(0.00, 0.00, 0.00);
                }
                UsageRow row = new UsageRow();
                row.date = currentDate;

                row.mobile = formattedDataSize.get(1);
                row.wifi = formattedDataSize.get(0);

                row.total = formattedDataSize.get(2);

                usageRows.add(row);
            }

        }

        return usageRows;
    }

    @Override
    public void refreshInfo() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_speedtest:
                startActivity(new Intent(getActivity(), TestSpeedActivity.class));
                break;
        }
    }

    /**
     * Each call starts a new thread, which runs until onPause interrupts it. The thread only builds
     * a date key, with its own copy of the formatter; all reading and view updates are posted to
     * the main thread.
     */
    public void startUpdates() {
        final SimpleDateFormat keyFormat = (SimpleDateFormat) dateFormat.clone();
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Calendar cal = Calendar.getInstance();
                    final String key = keyFormat.format(cal.getTime());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same day: only row 0 changes, and loadTodayUsage adds today's growth
                            // to the totals.
                            if (key.equals(todayKey)) {
                                usageRows.set(0, loadTodayUsage());
                                usageAdapter.notifyItemChanged(0);
                            } else {
                                // The date differs from todayKey, or todayKey is still null. The
                                // baselines go to zero because loadMonthlyUsage zeroes the totals,
                                // and every row is reloaded so the days shift down by one.
                                lastTodayWifi = 0;
                                lastTodayMobile = 0;
                                usageRows = loadMonthlyUsage(30);
                                // loadMonthlyUsage returns a new list, so the adapter has to be
                                // pointed at it.
                                usageAdapter.items=usageRows;
                                usageAdapter.notifyDataSetChanged();
                                // Row 0 is read a second time. loadMonthlyUsage has just updated
                                // the baselines, so this adds to the totals only what usage grew
                                // between the two reads.
                                usageRows.set(0, loadTodayUsage());
                                usageAdapter.notifyItemChanged(0);
                            }
                            refreshTotals();

                        }
                    });

                    try {
                        // An interrupt from onPause ends the loop here. If the interrupt arrives
                        // between sleeps, the flag stays set and the next sleep throws at once.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

            }
        });
        updateThread.setName("started");
        updateThread.start();
    }

    /**
     * Reads today's byte counts from "todaydata", converts them to MB and records todayKey. The
     * totals change only by the difference from the last call: a 10 MB wifi baseline and a new
     * reading of 12 MB add 2 MB to monthWifi. If reading fails, any value not yet read stays 0.
     */
    public UsageRow loadTodayUsage() {
        Calendar cal = Calendar.getInstance();
        String currentDate = dateFormat.format(cal.getTime());
        todayKey = currentDate;
        double dblWifiData = 0;
        double dblMobileData = 0;
        List<String> formattedDataSize = new ArrayList<String>();
        try {
            SharedPreferences sharedPreferences
                    = this.getActivity().getSharedPreferences("todaydata", Activity.MODE_PRIVATE);

            // A missing or zero count keeps the 0 default.
            if (sharedPreferences.getLong("WIFI_DATA", 0) != 0) {
                dblWifiData = sharedPreferences.getLong("WIFI_DATA", 0) / (1024.0 * 1024);
            }
            if (sharedPreferences.getLong("MOBILE_DATA", 0) != 0) {
                dblMobileData = sharedPreferences.getLong("MOBILE_DATA", 0) / (1024.0 * 1024);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("crashed", "hello");

        }
        formattedDataSize = this.formatSizes(dblWifiData, dblMobileData, dblWifiData + dblMobileData);
        monthWifi += dblWifiData - lastTodayWifi;
        monthMobile += dblMobileData - lastTodayMobile;
        lastTodayWifi = dblWifiData;
        lastTodayMobile = dblMobileData;
        UsageRow row = new UsageRow();
        row.date = "Today";

        row.mobile = formattedDataSize.get(1);
        row.wifi = formattedDataSize.get(0);

        row.total = formattedDataSize.get(2);

        return row;
    }

    public void refreshTotals() {
        // Each total picks MB or GB on its own through formatSizes.
        List<String> data = this.formatSizes(monthWifi, monthMobile, monthWifi + monthMobile);
        wifiText.setText(data.get(0));
        mobileText.setText(data.get(1));
        totalText.setText(data.get(2));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment5_network_analyzer, container, false);

        wifiText = (TextView) view.findViewById(R.id.id_wifi);
        mobileText = (TextView) view.findViewById(R.id.id_mobile);
        totalText = (TextView) view.findViewById(R.id.id_total);
        notifySwitch = (SwitchCompat) view.findViewById(R.id.sc_notifi);
        serviceSwitch = (SwitchCompat) view.findViewById(R.id.sc_onoff);
        // The switches are set before their listeners are attached, so restoring the saved state
        // does not start or stop a service.
        if (PrefUtils.getBoolean(getContext(), "notifi")) {
            notifySwitch.setChecked(true);
        } else {
            notifySwitch.setChecked(false);
        }
        if (PrefUtils.getBoolean(getContext(), "onoff")) {
            serviceSwitch.setChecked(true);
        } else {
            serviceSwitch.setChecked(false);
        }
        notifySwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the switch, which here matches isChecked. The "notifi" flag is saved
                // before NetService is started or stopped.
                if (notifySwitch.isChecked()) {
                    PrefUtils.put(getActivity(), "notifi", true);
                    Intent serviceIntent = new Intent(getActivity(), NetService.class);
                    getActivity().startService(serviceIntent);
                } else {
                    PrefUtils.put(getActivity(), "notifi", false);
                    Intent serviceIntent = new Intent(getActivity(), NetService.class);
                    getActivity().stopService(serviceIntent);
                }

            }
        });
        serviceSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // "onoff" also decides in onResume whether live updates start; flipping it here
                // does not start or stop a loop that is already running.
                if (serviceSwitch.isChecked()) {
                    PrefUtils.put(getActivity(), "onoff", true);
                    Intent serviceIntent = new Intent(getActivity(), DataService.class);
                    getActivity().startService(serviceIntent);
                } else {
                    PrefUtils.put(getActivity(), "onoff", false);
                    Intent serviceIntent = new Intent(getActivity(), DataService.class);
                    getActivity().stopService(serviceIntent);
                }

            }
        });
        view.findViewById(R.id.btn_speedtest).setOnClickListener(this);
        cardList = (RecyclerView) view.findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(llm);
        RecyclerView.ItemAnimator itemAnimator = cardList.getItemAnimator();
        // With no change animation, the once-a-second notifyItemChanged(0) redraws row 0 without a
        // cross-fade.
        itemAnimator.setChangeDuration(0);

        // Must run before refreshTotals, which shows the monthWifi and monthMobile totals that
        // this fills in. The totals restart from zero, so the today baselines do too.
        lastTodayWifi = 0;
        lastTodayMobile = 0;
        usageRows = loadMonthlyUsage(30);

        usageAdapter = new UsageAdapter(usageRows);
        cardList.setAdapter(usageAdapter);
        refreshTotals();
        // Runs after the rows are read. Pruning starts further back than the 29 days shown, so it
        // never removes a date in the list.
        pruneOldMonths();
        SystemMonitor.getInstance(getActivity());
        BroadcastProcess.loadBannerAd(getActivity(), view.findViewById(R.id.liner_ads), "YOUR_FACEBOOK_PLACEMENT_ID_1",
                "YOUR_ADMOB_UNIT_ID_1");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live updates run only while the "onoff" preference is set, and each resume starts a new
        // thread.
        if (PrefUtils.getBoolean(getContext(), "onoff")) {
            startUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the live updates that onResume started, with any update still waiting to run.
        if (updateThread != null) updateThread.interrupt();
        handler.removeCallbacksAndMessages(null);
    }

    // removes stored daily entries that are 40 or more days old
    void pruneOldMonths() {
        SharedPreferences sharedPreferences
                = this.getActivity().getSharedPreferences("monthdata", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Offsets 1 - i run from 39 to 999 days before today; keys outside that window are left
        // alone. All removals go through one editor and are written by a single apply().
        for (int i = 40; i <= 1000; i++) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1 - i);
            String currentDate = dateFormat.format(cal.getTime());
            if (sharedPreferences.contains(currentDate)) {
                edit.remove(currentDate);
            }

        }
        edit.apply();
    }
}
