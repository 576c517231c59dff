/*
 * Static helpers read device, locale, package and storage facts through
 * UnityPlayer.currentActivity. When that activity or a system service is missing, or a call
 * throws, they return null, -1, false or "" instead. The storage helpers build on each other:
 * getSaveStorageDirectory builds a folder under external storage, getGenerateIdFilePath adds a
 * file name to it, and getGenerateId reads that file's whole text. Each overload without arguments
 * passes the current activity to its Context overload.
 */
package com.beldavan.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class UserData {
    
    /**
     * Returns null when no activity is set or the Play services lookup fails; every catch leaves
     * adInfo null, which the check below turns into a null result.
     */
    public static String getAdvertisingId() {
		if(UnityPlayer.currentActivity == null) return null;
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
		} catch (IOException | GooglePlayServicesNotAvailableException e) {}
		catch(IllegalStateException e){e.printStackTrace();}
		catch(GooglePlayServicesRepairableException e){e.printStackTrace();}
		if(adInfo == null) return null;
		return adInfo.getId();
	}
    public static String getDeviceId() {
		try {
	        // Any exception here, such as a NullPointerException when no activity is set, is
	        // caught and gives null.
	        return ((TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch(Exception e) {return null;}
    }
   
    public static String getMacAddress() {
		try {
	        WifiManager wmf = (WifiManager)UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
			if(wmf == null) return null;
			return wmf.getConnectionInfo().getMacAddress();
		} catch(Exception e) {return null;}
    }
    
    public static String getDeviceModel() {
    	try {
    		return Build.MODEL;
    	} catch(Exception e) {return null;}
    }
    public static String getCountryCode() {
    	try {
    		// Reads the country of the configured locale, so it follows the device language
    		// settings rather than the SIM.
    		return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
    	} catch(Exception e) {return null;}
    }

    /**
     * Gives the SIM's country code, unlike getCountryCode, which reads the locale; a missing
     * activity, service or any exception gives null.
     */
    public static String getCountryCodeSim() {
		if(UnityPlayer.currentActivity == null) return null;
		try {
			TelephonyManager tm = ((TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE));
			if(tm == null) return null;
			return tm.getSimCountryIso();
		} catch(Exception e) {}
		return null;
    }
    public static String getPackageName() {
    	try {
    		return UnityPlayer.currentActivity.getPackageName();
    	} catch(Exception e) {return null;}
    }
    public static int getVersionCode() {
    	try {
    		// Only NameNotFoundException is caught, so -1 means the package lookup failed.
    		PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
	    	return pi.versionCode;
    	} catch (NameNotFoundException e) { e.printStackTrace();}
    	return -1;
    }
    public static String getVersionName() {
    	try {
    		PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
	    	return pi.versionName;
    	} catch (NameNotFoundException e) { e.printStackTrace();}
    	return null;
    }
    /**
     * Compares the name with every installed app's label without regard to case; "CHESS" matches a
     * label "Chess" but not "Chess Pro". Each label is loaded in turn, so the cost grows with the
     * number of installed apps.
     */
    public static boolean isExistApplicationFromApplicationName(String name){
    	if(UnityPlayer.currentActivity == null) return false;
    	if(name == null || name.length() <= 0) return false;
    	PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
    	List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
    	if(list == null||list.size()<=0) return false;
    	name = name.toLowerCase(Locale.ENGLISH);
    	for(int i=0,size=list.size();i<size;i++){
    		if(list.get(i) == null) continue;
    		String appName = list.get(i).loadLabel(pm).toString();
    		if(appName == null) continue;
    		appName = appName.toLowerCase(Locale.ENGLISH);
			if(appName.equalsIgnoreCase(name)) return true;
    	}
    	return false;
    }
    
    /**
     * Needs an exact package-name match without regard to case; "Com.Example.App" matches
     * "com.example.app", but a prefix such as "com.example" does not.
     */
    public static boolean isExistApplicationFromPackageName(String name){
    	if(UnityPlayer.currentActivity == null) return false;
    	if(name == null || name.length() <= 0) return false;
    	PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
    	List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
    	if(list == null||list.size()<=0) return false;
    	name = name.toLowerCase(Locale.ENGLISH);
    	for(int i=0,size=list.size();i<size;i++){
    		if(list.get(i) == null) continue;
    		String packageName = list.get(i).packageName;
    		if(packageName == null) continue;
    		packageName = packageName.toLowerCase(Locale.ENGLISH);
			if(packageName.equalsIgnoreCase(name)) return true;
    	}
    	return false;
    }
    public static String getExternalStorageDirectory() {
    	// Below Gingerbread the result is "" rather than a path.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return "";
    	return Environment.getExternalStorageDirectory().getPath();
    }
    public static String getSaveStorageDirectory() {
    	return getSaveStorageDirectory(UnityPlayer.currentActivity);
    }
    /**
     * For a storage root "/storage/emulated/0" and package "a.b.c", the result is
     * "/storage/emulated/0/CrossField/a.b.c/". The trailing separator lets getGenerateIdFilePath
     * append a file name directly. A null context, an old SDK or any empty part gives "".
     */
    public static String getSaveStorageDirectory(Context context) {
    	if(context == null) return "";
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return "";
    	String path = Environment.getExternalStorageDirectory().getPath();
    	String packageNameStorage = "CrossField";
    	String packageNamePackage = context.getPackageName();
    	if(path == null || path.length() <= 0 || packageNameStorage == null || packageNameStorage.length() <= 0|| packageNamePackage == null || packageNamePackage.length() <= 0) return "";
    	return path+File.separator+packageNameStorage+File.separator+packageNamePackage+File.separator;
    }
    
    public static String getGenerateIdFilePath() { return getGenerateIdFilePath(UnityPlayer.currentActivity);}
    
    public static String getGenerateIdFilePath(Context context){
    	// When the directory is "", the result is just the relative name "GenerateId.txt".
    	return getSaveStorageDirectory(context) + "GenerateId.txt";
    }
    
    public static String getGenerateId(){ return getGenerateId(UnityPlayer.currentActivity);}
    
    /**
     * Returns "" when the file does not exist. Characters are read one at a time with the platform
     * default charset, and after an IOException the characters read before it are returned.
     */
    public static String getGenerateId(Context context){
    	String str = "";
    	try {
    		String filePath = getGenerateIdFilePath(context);
			File generateIdFile = new File(filePath);
			if (generateIdFile.exists()){
				FileReader fr = new FileReader(generateIdFile);
				int c = fr.read();
				// read returns -1 at end of file, which ends the loop.
				while(c!=-1){
					str += (char)c;
					c = fr.read();
				}
				fr.close();
				return str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return str;
    }
}
