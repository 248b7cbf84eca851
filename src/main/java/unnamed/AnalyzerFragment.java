package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;

/**
 * The analyzer screen: the RAM, storage and traffic figures of SystemMonitor's last sample.
 */
public class AnalyzerFragment extends BaseFragment {
    private TextView ramTotalView, ramUsedView, ramAvailableView, storageTotalView, storageFreeView, trafficView;

    @Override
    public void refreshInfo() {
        ramTotalView.setText(getString(R.string.ram_total, MainActivity.formattedTotalRam));
        ramUsedView.setText(getString(R.string.ram_used, MainActivity.formattedUsedRam));
        ramAvailableView.setText(getString(R.string.ram_available, MainActivity.formattedAvailableRam));
        storageTotalView.setText(getString(R.string.storage_total, SystemUtils.formatSize(MainActivity.totalStorage, 1)));
        storageFreeView.setText(getString(R.string.storage_free, SystemUtils.formatSize(MainActivity.freeStorage, 1)));
        trafficView.setText(getString(R.string.traffic_speed, SystemUtils.formatSize(MainActivity.totalTrafficSpeed, 0)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment6_analyzer, container, false);
        ramTotalView = (TextView) view.findViewById(R.id.tv_ram_total);
        ramUsedView = (TextView) view.findViewById(R.id.tv_ram_used);
        ramAvailableView = (TextView) view.findViewById(R.id.tv_ram_available);
        storageTotalView = (TextView) view.findViewById(R.id.tv_storage_total);
        storageFreeView = (TextView) view.findViewById(R.id.tv_storage_free);
        trafficView = (TextView) view.findViewById(R.id.tv_traffic);
        SystemMonitor.getInstance(getActivity());
        return view;
    }
}
