/*
 * Shows a list of files, each with its name, last-modified date, path and a check mark, so that
 * files can be picked for cleaning. The selection lives in the static checked array, indexed by
 * list position and sized once per adapter, so other code can read it. When the static selectAll
 * flag is set, each row is marked as checked as it is drawn.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bth.media.batterydoctor.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    ArrayList<File> files = new ArrayList<File>();
    /**
     * Static, so a new adapter replaces the previous selection; the file list must keep its size
     * after construction, because the array is never resized.
     */
    public static boolean[] checked;
    /**
     * Reset to false by each constructor. Setting it to true marks rows only as getView draws
     * them, not all at once.
     */
    public static boolean selectAll = false;
    private Context context;

    public FileListAdapter(Context c, ArrayList<File> f) {
        context = c;
        files = f;
        checked = new boolean[files.size()];
        for (int i = 0; i < files.size(); i++) checked[i] = false;
        selectAll = false;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return (files == null) ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return (files == null) ? null : files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        // Only a fresh row is inflated and has its child views looked up; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            holder = new FileViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.layout_item_dialog_clean, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.cb);
            holder.pathView = (TextView) convertView.findViewById(R.id.tv_path);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        File f = files.get(position);
        holder.nameView.setText(f.getName());
        holder.timeView.setText(ToastUtil.formatDate(f.lastModified()));
        holder.pathView.setText(f.getPath());
        // With selectAll on the flag is set first, so the mark always shows what Delete deletes.
        if (selectAll) {
            checked[position] = true;
        }
        // The mark is set in both branches, because a recycled row may still show the previous
        // row's state.
        if (checked[position]) holder.checkBox.setBackgroundResource(R.drawable.cb_check);
        else holder.checkBox.setBackgroundResource(R.drawable.cb);
        return convertView;

    }

    public class FileViewHolder {
        private TextView nameView, timeView, pathView;
        private ImageView checkBox;
    }
}
