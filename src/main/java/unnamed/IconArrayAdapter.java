/*
 * Adapts an array of drawer items to rows that show only each item's icon. Each call inflates the
 * given layout anew and sets the icon from the item's resource id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import bth.media.batterydoctor.R;
import bth.media.batterydoctor.ui.DrawerItem;

public class IconArrayAdapter extends ArrayAdapter<DrawerItem> {

    Context context;
    int layoutResId;
    DrawerItem items[] = null;

    public IconArrayAdapter(Context context, int layoutResourceId, DrawerItem[] items) {
        super(context, layoutResourceId, items);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The context is cast to Activity, so the adapter must be built with an Activity context.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // convertView is not reused, so a new row is inflated on every call.
        View row = inflater.inflate(layoutResId, parent, false);
        ImageView imageViewIcon = (ImageView) row.findViewById(R.id.imageViewIcon);
        DrawerItem item = items[position];
        imageViewIcon.setImageResource(item.iconResId);
        return row;
    }
}
