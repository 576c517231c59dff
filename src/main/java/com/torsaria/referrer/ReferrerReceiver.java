/*
 * Handles the Play Store install-referrer broadcast. It first relays the broadcast to extra
 * receivers named in manifest meta-data. Then, if the meta-data "referrer.url" is set, it parses
 * the referrer query, stores its utm_source value and saves it as an integer type. The first time
 * a positive numeric source arrives, an AsyncTask posts it to that URL and keeps the "deviceId"
 * from the JSON reply. The static CONTEXT, set on each broadcast or filled from the Unity
 * activity, is shared by the load and save helpers, and those helpers also notify the Unity object
 * "Install Referrer".
 */
package com.torsaria.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.CursorJoiner.Result;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * Preferences file for the raw source string and the sent flag; the type and device id live in
     * the separate PREF_KEY file.
     */
    public final static String SHARED_PREF_REFERRER = "SHARED_PREF_REFERRER";
    public static final String KEY_SOURCE_TYPE_STRING = "key_source_type_string";
    public final static String KEY_SOURCE_SENT_STATUS = "key_source_sent";
    private static final String SOURCE_PARAM = "utm_source";

    /**
     * Set from meta-data in onReceive and read by NetworkOperation on its background thread; it
     * stays empty until a broadcast supplies it.
     */
    public static String URL_REGISTER_REFERRER = "";
    private static final String PREF_KEY = "ReferrerReceiver.PREF_KEY";
    private static final String TYPE_SAVE_KEY = "ReferrerReceiver.TYPE_SAVE_KEY";
    /**
     * onReceive sets this to the receiver's context, and each helper falls back to the Unity
     * activity while it is still null.
     */
    private static Context CONTEXT;
    private static final String USERID_KEY = "ReferrerReceiver.USERID_KEY";

    /**
     * commit writes synchronously before Unity is told. With no activity running the type is only
     * stored, and loadType can fetch it later.
     */
    private static void saveType(int type) {
        if(CONTEXT == null){
        	CONTEXT = UnityPlayer.currentActivity;
        	if(CONTEXT == null) return;
        }
        try{
	        SharedPreferences sharedPref = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	        Editor edit = sharedPref.edit();
	        edit.putInt(TYPE_SAVE_KEY,type);
	        edit.commit();
	        if(UnityPlayer.currentActivity != null) {
	        	UnityPlayer.UnitySendMessage("Install Referrer","SaveType",String.valueOf(type));
	        }
        }
        catch (Exception e) {
		}
    }
    
    /**
     * -1 means no stored type, no context, or a failed read.
     */
    public static int loadType() {
    	int type = -1;
        if(CONTEXT == null){
        	CONTEXT = UnityPlayer.currentActivity;
        	if(CONTEXT == null) return -1;
        }
        try{
	    	SharedPreferences sharedPref = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    	type = sharedPref.getInt(TYPE_SAVE_KEY,-1);
        }
        catch (Exception e) {
		}
        return type;
    }
    
    /**
     * Runs on the AsyncTask's background thread, called from GetResponse.
     */
    private static void SaveDeviceId(String userId) {
		if(CONTEXT == null){
        	CONTEXT = UnityPlayer.currentActivity;
        	if(CONTEXT == null) return;
        }
        try{
	        SharedPreferences sharedPref = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	        Editor edit = sharedPref.edit();
	        edit.putString(USERID_KEY,userId);
	        edit.commit();
	        Log.i("bbbbbbb", userId);
	        Log.i("ccccccc", sharedPref.getString(USERID_KEY,""));
	        if(UnityPlayer.currentActivity != null) {
	        	UnityPlayer.UnitySendMessage("Install Referrer","SaveDeviceId",userId);
	        }
        }
        catch (Exception e) {
		}
    }
    
    /**
     * Gives "" when no id is stored or no context is available.
     */
    public static String LoadDeviceId() {
    	String deviceId = "";
        if(CONTEXT == null){
        	Log.i("aaaaaaa","");
        	CONTEXT = UnityPlayer.currentActivity;
        	Log.i("aaaaaaa1","");
        	if(CONTEXT == null) return "";
        }
        Log.i("aaaaaaa2","");
        try{
        	Log.i("aaaaaaa3","");
	    	SharedPreferences sharedPref = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    	Log.i("aaaaaaa4","");
	    	deviceId = sharedPref.getString(USERID_KEY, "");
	    	
	    	Log.i("aaaaaaa5",deviceId);
        }
        catch (Exception e) {
		}
        return deviceId;
    }
    
	/**
	 * Writes -1, the same value loadType returns when nothing is stored, so after a reset the two
	 * cases look the same.
	 */
	public static void resetType() {
        if(CONTEXT == null){
        	CONTEXT = UnityPlayer.currentActivity;
        	if(CONTEXT == null) return;
        }
        try{
	    	SharedPreferences sharedPref = CONTEXT.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	    	Editor edit = sharedPref.edit();
	    	edit.putInt(TYPE_SAVE_KEY, -1);
	    	edit.commit();
        }
        catch (Exception e) {
		}
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		// Forwarding comes before any check, so the extra receivers get every broadcast, including
		// other actions and broadcasts with no URL configured.
		OtherOnReceive(context,intent);
		
        CONTEXT  = context;
        try{
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            	
        		try {
        			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        			if(ai==null) return;
        			// A null metaData throws, and the outer catch ends handling before anything is
        			// stored; a missing or empty URL also returns early.
        			URL_REGISTER_REFERRER = ai.metaData.getString("referrer.url");
					if(URL_REGISTER_REFERRER == null ||URL_REGISTER_REFERRER.length()<=0) return;
				} catch (NameNotFoundException e) {}
            	
                SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
                String referrer = intent.getStringExtra("referrer");
                if(referrer != null && referrer.length()>0)
				{
                	// For example, "utm_source%3D5%26utm_medium%3Dx" decodes to
                	// "utm_source=5&utm_medium=x", and the map then gives "5".
                	Map<String, String> map = getQueryMap(URLDecoder.decode(referrer,"UTF-8"));
                	String um_source_codestring = map.get(SOURCE_PARAM);
                	Editor edit = sharedPref.edit();
                	// The source is stored as-is, even when it is null or not numeric.
                	edit.putString(KEY_SOURCE_TYPE_STRING, um_source_codestring);
                	edit.commit();
                    boolean sent = sharedPref.getBoolean(KEY_SOURCE_SENT_STATUS, false);
                    
                    int um_source_code = 0;
                    // "5" sets the code to 5 and saves type 5; a non-numeric or missing source
                    // leaves 0 and skips saveType.
                    try{um_source_code = Integer.parseInt(um_source_codestring);saveType(um_source_code);}catch(NumberFormatException e){}
                    
                    
                    // The flag is set whether or not a post happens, so a zero or negative source
                    // uses up the one chance. The flag is committed right after execute is called,
                    // before the request finishes.
                    if(!sent){
                        if(um_source_code > 0){
							NetworkOperation networkOperation = new NetworkOperation();
							// params[0] is the type and params[1] the device id, which this call
							// always passes as "".
							networkOperation.execute(new String[]{um_source_code + "",""});
							edit.putBoolean(KEY_SOURCE_SENT_STATUS, true);
							edit.commit();
                        }
                        else{
    						edit.putBoolean(KEY_SOURCE_SENT_STATUS, true);
    						edit.commit();
                        }
                    }
				}
                else{
                	// A broadcast with no referrer still marks the source as sent, so later
                	// referrers never post.
                	Editor edit = sharedPref.edit();
					edit.putBoolean(KEY_SOURCE_SENT_STATUS, true);
					edit.commit();
                }
            }
        }
		catch (Exception e) {
		}
    }
	 /**
	  * "a=1&b&c=x=y" maps a to "1", b to "" and c to "x", and a repeated key keeps its last value.
	  * The -1 limit makes "a=" give "" instead of a one-element array.
	  */
	 private Map<String, String> getQueryMap(String query) {
		  String[] params = query.split("&");
		  Map<String, String> map = new HashMap<String, String>();
		  for (String param : params)
		  {
		    String name = param.split("=")[0];
		    String value = param.contains("=") ? param.split("=", -1)[1] : "";
		    map.put(name, value);
		  }
		  return map;
    }
	private class NetworkOperation extends AsyncTask<String, String, Result>{
		@Override
		protected Result doInBackground(String... params) {
			// Checked again because the URL is static and can change after the task is queued.
			if(URL_REGISTER_REFERRER == null || URL_REGISTER_REFERRER.length()<=0) return null;
			RestWebServiceClient client = new RestWebServiceClient(URL_REGISTER_REFERRER);
			Log.i("URL_REGISTER_REFERRER:",URL_REGISTER_REFERRER+" device_id:"+params[1]);
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
			nvpList.add(new BasicNameValuePair("referrer_type",params[0]+""));
			nvpList.add(new BasicNameValuePair("device_id",params[1]+""));
			// Posts the form fields referrer_type and device_id to the configured URL with an
			// empty path.
			GetResponse(client.webPost("", nvpList));
			return null;
		}
		/**
		 * A reply that is not a JSON object or has no "deviceId" throws, and the throw is
		 * swallowed, so nothing is saved.
		 */
		private void GetResponse(String response){
			try{
				JSONTokener jsonParser = new JSONTokener(response);
				JSONObject jObj = (JSONObject) jsonParser.nextValue();
				String userId = jObj.getString("deviceId");
				SaveDeviceId(userId);
			}catch(Exception e){}
		}
	
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
		}
	}  
	// Forwards the broadcast to the receiver classes listed in the meta-data entries ReferrerReceiver_1, _2, ...
	protected void OtherOnReceive(Context context, Intent intent) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			int num = 0;
			// Numbering starts at 1 and stops at the first missing or empty entry, so with _1 and
			// _3 set only _1 runs. Each class needs a no-argument constructor, and any failure
			// skips the rest.
			while(true){
				num++;
				String className = ai.metaData.getString("com.beldavan.referrer.ReferrerReceiver_"+num);
				if(className==null || className.length()<=0) return;
				Class<?> cls = Class.forName(className);
				if(cls == null)return;
				((BroadcastReceiver)cls.newInstance()).onReceive(context,intent);
			}
		} catch (Exception e) { }
	}
}
