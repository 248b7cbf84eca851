package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.SystemMonitor;

/**
 * The installed applications with their sizes, services, receivers and install dates; each row
 * uninstalls its app.
 */
public class ApplicationFragment extends BaseFragment {
    private AppListAdapter appAdapter;

    @Override
    public void refreshInfo() {
        // The sizes arrive one by one after the list is shown.
        appAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment9_application, container, false);
        SystemMonitor.getInstance(getActivity()).loadInstalledApps();
        appAdapter = new AppListAdapter(getActivity());
        ((ListView) view.findViewById(R.id.lv_apps)).setAdapter(appAdapter);
        return view;
    }
}
