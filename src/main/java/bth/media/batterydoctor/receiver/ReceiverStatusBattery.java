/*
 * Listens for screen, power and battery broadcasts plus a custom update request, once register has
 * stored the application context. A battery change fills one shared BatteryInfo, adds a
 * charge-time or remaining-time estimate, and rebroadcasts it under a custom action. An update
 * request rebroadcasts the stored info, and connecting power opens MainActivity.
 */
package bth.media.batterydoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import bth.media.batterydoctor.MainActivity;
import bth.media.batterydoctor.model.BatteryInfo;
import bth.media.batterydoctor.services.BatteryServices;

import unnamed.ToastUtil;

public class ReceiverStatusBattery extends BroadcastReceiver
{
	/**
	 * One object is reused for every update, so an update request gets the last stored values, or
	 * the defaults before any battery change has arrived.
	 */
	BatteryInfo batteryInfo = new BatteryInfo();
	Context appContext = null;
	public final void register(Context context)
	{
		// onReceive sends through appContext, so register has to run before any broadcast is
		// handled.
		appContext = context.getApplicationContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction("ACTION_BATTERY_NEED_UPDATE1a");
		appContext.registerReceiver(this, intentFilter);
	}
	
	public final void unregister(Context context)
	{
		// A null context makes this a no-op.
		if(context != null)
			context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			 // A missing level reads as 0, while the other missing values read as -1.
			 batteryInfo.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			 batteryInfo.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			 batteryInfo.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			 batteryInfo.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			 batteryInfo.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			 batteryInfo.status=intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both CHARGING and FULL count as charging and use the charge-time estimate.
            boolean isCharging =( batteryInfo.status == BatteryManager.BATTERY_STATUS_CHARGING ||  batteryInfo.status == BatteryManager.BATTERY_STATUS_FULL);
			if(isCharging) {
                batteryInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
                boolean usbCharge = batteryInfo.plugged  == BatteryManager.BATTERY_PLUGGED_USB;
                int time=usbCharge?ToastUtil.getUsbChargeTime(appContext, batteryInfo.level ):ToastUtil.getAcChargeTime(appContext, batteryInfo.level);
                // The estimate is in minutes, split into hours and minutes; 135 gives 2 hours and
                // 15 minutes.
                batteryInfo.hours=time/60;
                batteryInfo.minutes=time%60;
            }else{
                int time=ToastUtil.getRemainingTime(appContext, batteryInfo.level);
                batteryInfo.hours=time/60;
                batteryInfo.minutes=time%60;
            }
            // The received intent is reused, so it keeps its original battery extras under the new
            // action.
            intent.setAction("ACTION_BATTERY_CHANGED_SEND1a");
			intent.putExtra("battery_info",batteryInfo);
		    appContext.sendBroadcast(intent);
		}
		else if(action.equals("ACTION_BATTERY_NEED_UPDATE1a"))
		{
            intent.setAction("ACTION_BATTERY_CHANGED_SEND1a");
            intent.putExtra("battery_info",batteryInfo);
            appContext.sendBroadcast(intent);
		}
        else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

        }
		else if(action.equals(Intent.ACTION_POWER_CONNECTED)){

			Intent openFastCharge = new Intent(context,MainActivity.class);
			// Starting an activity from a receiver's context needs a new task.
			openFastCharge.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			openFastCharge.putExtra("flagCharger", 1);
			context.startActivity(openFastCharge);

		}
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)){
			// On boot completed, BatteryServices is started.
			Intent i = new Intent(context,BatteryServices.class);
			context.startService(i);
		}

	}

}
