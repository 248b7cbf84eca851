package bth.media.batterydoctor.ui;

/**
 * One day of the data usage table, with its sizes as text.
 */
public class UsageRow {
    public String date;
    public String wifi;
    public String mobile;
    public String total;
}
