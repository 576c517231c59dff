/*
 * Exercises ReferrerReceiver by sending real install-referrer broadcasts against the local
 * ReferrerServer, which is started once for the whole class. Before each test the app's meta-data
 * is pointed at that server. Each broadcast is then run on the main looper, and the test inspects
 * the receiver's shared preferences, the server's registrations map and loadType(). The server and
 * its map outlive individual tests, so tests compare registration counts before and after instead
 * of absolute sizes.
 */
package com.torsaria.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReferrerServer;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    private static String serverUrl;
    /**
     * Static because the framework creates the receivers itself from their class names, so they
     * can only report through shared state. It is cleared by the test that reads it.
     */
    private static final List<String> forwarded = new ArrayList<>();
    private Context context;
    private Bundle metaData;

    /**
     * Public, static and with a default constructor so that it can be created from the class name
     * stored in meta-data.
     */
    public static class First extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { forwarded.add("First"); }
    }

    public static class Second extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { forwarded.add("Second"); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back to build the URL,
        // which ends with a slash.
        serverUrl = "http://localhost:" + ReferrerServer.start(0).getAddress().getPort() + "/";
    }

    @Before
    public void pointAtServer() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so the URL has to be put into its
        // meta-data again every time.
        metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString("referrer.url", serverUrl);
    }

    private SharedPreferences referrerPrefs() {
        return context.getSharedPreferences(ReferrerReceiver.SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
    }

    private void broadcast(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void capturesAndRegistersReferrerOnce() throws Exception {
        // The extra is URL-encoded: it decodes to utm_source=3&utm_medium=cpc, and the source 3
        // becomes the stored type.
        broadcast("utm_source%3D3%26utm_medium%3Dcpc");
        // Registration happens in the background, so this polls for up to 10 s for the device id
        // the server returns.
        for (int i = 0; i < 100 && ReferrerReceiver.LoadDeviceId().isEmpty(); i++) Thread.sleep(100);
        assertEquals(3, ReferrerReceiver.loadType());
        assertEquals("3", referrerPrefs().getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertEquals("3", ReferrerServer.registrations.get(ReferrerReceiver.LoadDeviceId()));

        int registered = ReferrerServer.registrations.size();
        // The referrer was already sent, so this broadcast updates the type to 5 but must not
        // register again, and the count stays the same.
        broadcast("utm_source%3D5");
        Thread.sleep(500);
        assertEquals(5, ReferrerReceiver.loadType());
        assertEquals(registered, ReferrerServer.registrations.size());
    }

    @Test
    public void emptyOrNonPositiveSourceMarksSentWithoutRegistering() {
        int registered = ReferrerServer.registrations.size();
        for (String referrer : new String[] {"", "utm_source%3Dads", "utm_source%3D0"}) {
            // Cleared on each round so that the sent flag seen belongs to this referrer alone.
            referrerPrefs().edit().clear().commit();
            broadcast(referrer);
            assertTrue(referrer, referrerPrefs().getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
        }
        assertEquals(registered, ReferrerServer.registrations.size());
    }

    @Test
    public void parameterWithoutValueKeepsSource() {
        // Decodes to utm_term=&utm_content&utm_source=0: an empty value and a name without = must
        // not stop utm_source from being read.
        broadcast("utm_term%3D%26utm_content%26utm_source%3D0");
        assertEquals("0", referrerPrefs().getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertTrue(referrerPrefs().getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
    }

    @Test
    public void withoutReferrerUrlNothingIsStored() {
        // Without referrer.url, the receiver stores neither the type nor the sent flag.
        metaData.remove("referrer.url");
        broadcast("utm_source%3D3");
        assertNull(referrerPrefs().getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertFalse(referrerPrefs().getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
    }

    @Test
    public void forwardsToNumberedReceiversUpToFirstGap() {
        forwarded.clear();
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_1", First.class.getName());
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_2", Second.class.getName());
        // Number 3 is missing, so forwarding stops after 2 and this entry is never reached.
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_4", First.class.getName());
        broadcast("utm_source%3D0");
        assertEquals(List.of("First", "Second"), forwarded);
    }

    @Test
    public void resetTypeClearsType() {
        broadcast("utm_source%3D0");
        assertEquals(0, ReferrerReceiver.loadType());
        ReferrerReceiver.resetType();
        assertEquals(-1, ReferrerReceiver.loadType());
    }
}
