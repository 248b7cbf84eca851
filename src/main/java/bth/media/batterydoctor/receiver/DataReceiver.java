/*
 * On any broadcast it receives, starts DataService when the "onoff" preference is true and
 * NetService when "notifi" is true; the two checks are separate, so both, either or neither may
 * start.
 */
package bth.media.batterydoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bth.media.batterydoctor.services.DataService;
import bth.media.batterydoctor.services.NetService;

import unnamed.PrefUtils;

public class DataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean onoff= PrefUtils.getBoolean(context,"onoff");
        if(onoff){
            Intent it=new Intent(context, DataService.class);
            context.startService(it);
        }
      boolean notifi= PrefUtils.getBoolean(context,"notifi");
        if(notifi) {
            Intent it = new Intent(context, NetService.class);
            context.startService(it);
        }
    }

}
