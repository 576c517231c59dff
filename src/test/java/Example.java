/*
 * Drives the referrer plug-in end to end: it sends one install-referrer broadcast, waits for the
 * receiver to finish, then prints what ReferrerReceiver stored and everything UserData reports.
 * UnityPlayer.currentActivity has to be set before any of this, because UserData answers null or
 * empty without it, as UserDataTest shows.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavan.utility.UserData;
import com.torsaria.referrer.ReferrerReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: plays Unity's part (and the Play Store's broadcast) under Robolectric, the Android host.
// mvn -q test -Dtest=Example -Dreferrer=utm_source%3D3
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String name, Object value) {
        System.out.println(name + ": " + value);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", System.getProperty("referrer", "")));
        // Delivers the queued broadcast on the main looper; without this step onReceive would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 100 × 100 ms = 10 s, and only while a positive type is stored and no
        // device id has arrived yet. Types of zero or below are never registered, so for them
        // there is nothing to wait for.
        for (int i = 0; i < 100 && ReferrerReceiver.loadType() > 0 && ReferrerReceiver.LoadDeviceId().isEmpty(); i++) {
            Thread.sleep(100);
        }
        print("loadType", ReferrerReceiver.loadType());
        print("LoadDeviceId", ReferrerReceiver.LoadDeviceId());
        print("getAdvertisingId", UserData.getAdvertisingId());
        print("getDeviceId", UserData.getDeviceId());
        print("getMacAddress", UserData.getMacAddress());
        print("getDeviceModel", UserData.getDeviceModel());
        print("getCountryCode", UserData.getCountryCode());
        print("getCountryCodeSim", UserData.getCountryCodeSim());
        print("getPackageName", UserData.getPackageName());
        print("getVersionCode", UserData.getVersionCode());
        print("getVersionName", UserData.getVersionName());
        print("isExistApplicationFromPackageName(" + activity.getPackageName() + ")",
                UserData.isExistApplicationFromPackageName(activity.getPackageName()));
        print("isExistApplicationFromApplicationName(solitaire)", UserData.isExistApplicationFromApplicationName("solitaire"));
        print("getExternalStorageDirectory", UserData.getExternalStorageDirectory());
        print("getSaveStorageDirectory", UserData.getSaveStorageDirectory());
        print("getGenerateIdFilePath", UserData.getGenerateIdFilePath());
        print("getGenerateId", UserData.getGenerateId());
    }
}
