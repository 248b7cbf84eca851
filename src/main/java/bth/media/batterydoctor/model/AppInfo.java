/*
 * Builds a snapshot of one installed package: its name, icon, label, install time and counts of
 * services and receivers. Storage sizes are requested through a reflected package manager method
 * whose callback fills the size fields later. sizeReady turns true when that callback runs or when
 * the request itself fails.
 */
package bth.media.batterydoctor.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppInfo {
    public String packageName;
	public Drawable icon;
	public String appName;
	public String installDate;
	public long cacheSize;
	public long dataSize;
	public long codeSize;
	public long dataCodeSize;
	public int serviceCount = 0;
	public int receiverCount = 0;
	public boolean sizeReady;
	
	public AppInfo(Activity mContext, PackageManager pm,PackageInfo pInfo){
		try {
			// The package is fetched again with the given flags; on NameNotFoundException the
			// object passed in is kept and read below.
			pInfo = pm.getPackageInfo(pInfo.packageName, 21375);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		packageName = pInfo.packageName;
		icon = pm.getApplicationIcon(pInfo.applicationInfo);
		appName = pm.getApplicationLabel(pInfo.applicationInfo).toString();
		installDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(pInfo.firstInstallTime));
		String permissions[]=pInfo.requestedPermissions;
		ServiceInfo serviceInfos[] = pInfo.services;
		ActivityInfo activityInfos[] = pInfo.receivers;
		// A null services or receivers array leaves its count at 0.
		if(serviceInfos!=null)
			serviceCount = serviceInfos.length;
		if(activityInfos!=null)
			receiverCount = activityInfos.length ;
		sizeReady=false;
		try {
			// Hidden API, reached through reflection
			Method mGetPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			mGetPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

				@Override
				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                    // Each size adds the internal and external parts.
                    cacheSize = pStats.cacheSize + pStats.externalCacheSize ;
					dataSize = pStats.dataSize + pStats.externalDataSize;
					codeSize = pStats.codeSize + pStats. externalCodeSize;
					// The cache size is not part of this total.
					dataCodeSize = dataSize + codeSize;
					sizeReady=true;
				}

			});
			} catch (Exception e) { 
				// sizeReady is also set on failure, with the sizes left at 0, so a true flag does
				// not by itself mean the sizes were read.
				sizeReady=true;
			e.printStackTrace(); 
			} 
		}
	public final void printInfo(){
		System.out.println(appName+" : "+ packageName);
		}
	
}
