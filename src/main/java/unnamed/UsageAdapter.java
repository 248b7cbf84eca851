package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.ui.UsageRow;

import java.util.List;

/**
 * The data usage table: one row a day with its date, Wi-Fi, mobile and total sizes.
 */
public class UsageAdapter extends RecyclerView.Adapter<UsageAdapter.UsageViewHolder> {
    public List<UsageRow> items;

    public UsageAdapter(List<UsageRow> items) {
        this.items = items;
    }

    @Override
    public UsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UsageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage, parent, false));
    }

    @Override
    public void onBindViewHolder(UsageViewHolder holder, int position) {
        UsageRow row = items.get(position);
        holder.dateView.setText(row.date);
        holder.wifiView.setText(row.wifi);
        holder.mobileView.setText(row.mobile);
        holder.totalView.setText(row.total);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class UsageViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView, wifiView, mobileView, totalView;

        UsageViewHolder(View view) {
            super(view);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            wifiView = (TextView) view.findViewById(R.id.tv_wifi);
            mobileView = (TextView) view.findViewById(R.id.tv_mobile);
            totalView = (TextView) view.findViewById(R.id.tv_total);
        }
    }
}
