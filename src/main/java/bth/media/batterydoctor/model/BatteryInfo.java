package bth.media.batterydoctor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The battery's last reading with the time estimate in hours and minutes, as
 * ReceiverStatusBattery broadcasts it in the extra "battery_info".
 */
public class BatteryInfo implements Parcelable {
    public int level;
    public int scale;
    public int temperature;
    public int voltage;
    public String technology;
    public int status;
    public int plugged;
    public int hours;
    public int minutes;
    public int ramPercent;

    public BatteryInfo() {
    }

    protected BatteryInfo(Parcel in) {
        level = in.readInt();
        scale = in.readInt();
        temperature = in.readInt();
        voltage = in.readInt();
        technology = in.readString();
        status = in.readInt();
        plugged = in.readInt();
        hours = in.readInt();
        minutes = in.readInt();
        ramPercent = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level);
        dest.writeInt(scale);
        dest.writeInt(temperature);
        dest.writeInt(voltage);
        dest.writeString(technology);
        dest.writeInt(status);
        dest.writeInt(plugged);
        dest.writeInt(hours);
        dest.writeInt(minutes);
        dest.writeInt(ramPercent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatteryInfo> CREATOR = new Creator<BatteryInfo>() {
        @Override
        public BatteryInfo createFromParcel(Parcel in) {
            return new BatteryInfo(in);
        }

        @Override
        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };
}
