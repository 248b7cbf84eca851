package bth.media.batterydoctor.ui;

/**
 * One drawer row, shown as its icon.
 */
public class DrawerItem {
    public int iconResId;

    public DrawerItem(int iconResId) {
        this.iconResId = iconResId;
    }
}
