/*
 * Feeds a list view with one row per app from the static apps array, showing icon, name, size
 * figures, service and receiver counts, and install date. getCount and getView read
 * AppListAdapter.apps directly, so it must be filled before the list is shown. Each row's delete
 * area opens the system uninstall screen for that row's package, and the result returns to the
 * hosting activity with request code 1. isAllChecked lets callers poll whether size data has
 * arrived for every app.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.model.AppInfo;

public class AppListAdapter extends BaseAdapter {
    /**
     * Shared by all instances and by the code that fills it; a row's position is both its index
     * here and its item id.
     */
    public static AppInfo[] apps;
    /**
     * Passed to startActivityForResult for uninstalls, so the activity's onActivityResult receives
     * 1 for these results.
     */
    int requestCode = 1;
    Activity activity;

    public AppListAdapter(Activity a) {
        activity = a;
    }

    // Returns true only when every app has its size info ready; prints each one until a missing one is found.
    public static final boolean isAllChecked() {
        if (apps == null) return false;
        // An empty array passes the loop untouched and counts as all checked.
        for (int i = 0; i < apps.length; i++) if (!apps[i].sizeReady) return false;
        else apps[i].printInfo();
        return true;
    }

    @Override
    public int getCount() {
        return apps.length;
    }

    @Override
    public Object getItem(int position) {
        return apps[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class AppViewHolder {
        ImageView iconView;
        TextView nameView, packageView, systemView, dataView, serviceView, receiverView, timeView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        AppViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Views are recycled: only a fresh row is inflated and has its child views looked up, and
        // the holder in its tag serves later calls.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_row_app_install, null);
            holder = new AppViewHolder();

            holder.nameView = (TextView) vi.findViewById(R.id.app_name);
            holder.packageView = (TextView) vi.findViewById(R.id.app_paackage);
            holder.iconView = (ImageView) vi.findViewById(R.id.app_icon);
            holder.systemView = (TextView) vi.findViewById(R.id.tv_system);
            holder.dataView = (TextView) vi.findViewById(R.id.tv_data);
            holder.serviceView = (TextView) vi.findViewById(R.id.tv_service);
            holder.receiverView = (TextView) vi.findViewById(R.id.tv_receiver);
            holder.timeView = (TextView) vi.findViewById(R.id.tv_time);
            vi.setTag(holder);

        } else holder = (AppViewHolder) vi.getTag();

        final AppInfo appInfo = apps[position];

        // The listener is replaced on every bind, not only on inflate, because a recycled row may
        // now show a different app and must uninstall that one.
        LinearLayout del = (LinearLayout) vi.findViewById(R.id.im_del);
        del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The package: scheme names the app the ACTION_DELETE screen should offer to
                // remove.
                Uri packageUri = Uri.parse("package:" + appInfo.packageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                activity.startActivityForResult(uninstallIntent, requestCode);
            }
        });
        holder.iconView.setImageDrawable(appInfo.icon);
        holder.nameView.setCompoundDrawablePadding(15);

        holder.nameView.setText(appInfo.appName);
        // The total line shows dataCodeSize, while the App line shows codeSize alone and the cache
        // line shows cacheSize.
        holder.systemView.setText(activity.getString(R.string.total_mem) + " " + SystemUtils.formatSize(appInfo.dataCodeSize, 0));
        holder.packageView.setText("App: " + SystemUtils.formatSize(appInfo.codeSize, 0));
        holder.dataView.setText(activity.getString(R.string.cache) + " " + SystemUtils.formatSize(appInfo.cacheSize, 0));
        holder.serviceView.setText(activity.getString(R.string.service) + ": " + appInfo.serviceCount);
        holder.receiverView.setText(activity.getString(R.string.brocast) + ": " + appInfo.receiverCount);
        holder.timeView.setText(appInfo.installDate);
        return vi;
    }
}
