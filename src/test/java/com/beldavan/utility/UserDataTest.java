/*
 * Checks each UserData getter against values planted in Robolectric's shadows of the telephony,
 * Wi-Fi, package-manager and storage services. UnityPlayer.currentActivity serves as the context
 * that UserData reads. Each test stubs only what its own getters read. The last test clears the
 * activity to show that the getters fall back to null, false or an empty string.
 */
package com.beldavan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.beldavan.solitaire2.resources.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private Activity activity;

    /**
     * Runs before every test so that UserData always finds a live activity; a test that needs none
     * clears it afterwards.
     */
    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void identifiers() throws Exception {
        // Grants the phone-state permission, which Android requires before the device id can be
        // read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The MAC address reaches UserData through the Wi-Fi manager's connection info, so the
        // shadowed WifiInfo must be installed there.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // The stub client makes one random id per run, so the expected value is fetched from it
        // rather than written out.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), UserData.getAdvertisingId());
        assertEquals("356938035643809", UserData.getDeviceId());
        assertEquals("02:11:22:33:44:55", UserData.getMacAddress());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void deviceAndLocale() {
        ShadowBuild.setModel("Pixel 8");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");

        assertEquals("Pixel 8", UserData.getDeviceModel());
        assertEquals("JP", UserData.getCountryCode());
        assertEquals("fr", UserData.getCountryCodeSim());
    }

    @Test
    public void thisAppFromManifest() {
        // These values come from this test's application manifest and resources, not from anything
        // stubbed.
        assertEquals("com.beldavan.solitaire2", UserData.getPackageName());
        assertEquals(1, UserData.getVersionCode());
        assertEquals("1.0", UserData.getVersionName());
        assertEquals("Solitaire", activity.getString(R.string.app_name));
        assertEquals("Solitaire", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    }

    @Test
    public void installedApps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.crossword";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The label is Crossword Fun while the lookup below uses CROSSWORD fun, so the name match
        // ignores case.
        info.applicationInfo.nonLocalizedLabel = "Crossword Fun";
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertTrue(UserData.isExistApplicationFromApplicationName("CROSSWORD fun"));
        assertTrue(UserData.isExistApplicationFromPackageName("com.example.crossword"));
        assertFalse(UserData.isExistApplicationFromApplicationName("Chess"));
        assertFalse(UserData.isExistApplicationFromPackageName("com.example.chess"));
        // An empty name gives false for both lookups rather than matching some app.
        assertFalse(UserData.isExistApplicationFromApplicationName(""));
        assertFalse(UserData.isExistApplicationFromPackageName(""));
    }

    @Test
    public void storageAndGeneratedId() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getPath();
        // The save directory is the storage root, then CrossField, then the package name, with a
        // trailing slash; the id file sits directly inside it.
        String saveDirectory = storage + "/CrossField/com.beldavan.solitaire2/";
        assertEquals(storage, UserData.getExternalStorageDirectory());
        assertEquals(saveDirectory, UserData.getSaveStorageDirectory());
        assertEquals(saveDirectory + "GenerateId.txt", UserData.getGenerateIdFilePath());
        // Before the file exists, the generated id is an empty string, not null.
        assertEquals("", UserData.getGenerateId());

        // FileWriter does not create missing parent folders, so the directory is made first.
        new File(saveDirectory).mkdirs();
        try (FileWriter writer = new FileWriter(UserData.getGenerateIdFilePath())) {
            writer.write("gen-42");
        }
        assertEquals("gen-42", UserData.getGenerateId());
    }

    @Test
    public void withoutActivityAnswersNothing() {
        // With no activity, the lookups answer null, false or an empty string instead of throwing.
        UnityPlayer.currentActivity = null;
        assertNull(UserData.getAdvertisingId());
        assertNull(UserData.getCountryCodeSim());
        assertFalse(UserData.isExistApplicationFromApplicationName("Solitaire"));
        assertFalse(UserData.isExistApplicationFromPackageName("com.beldavan.solitaire2"));
        assertEquals("", UserData.getSaveStorageDirectory());
        assertEquals("", UserData.getGenerateId());
    }
}
