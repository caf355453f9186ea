/*
 * Tests opening and closing the settings overlay, layer 2 of MainActivity, through keys, clicks
 * and the page bridge. Each test starts a fresh activity through Harness.
 */
package com.solrivex.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Test
    public void menuOpensSettingsWithTheAddressVersionAndChangelogBadge() throws Exception {
        // The shadowed Wi-Fi connection is set up before start, so the overlay reads this address,
        // not the fallback text.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        MainActivity activity = Harness.start();

        Harness.press(activity, KeyEvent.KEYCODE_MENU);

        View overlay = Harness.layer(activity, 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(Harness.find(overlay, "192.168.1.23"));
        // The same address is shown with port 5555 in the adb hint.
        assertNotNull(Harness.find(overlay, "ADB nội bộ: adb connect 192.168.1.23:5555"));
        assertNotNull(Harness.find(overlay, "v3.5"));
        // The changelog badge joins the local version with its release date.
        assertNotNull(Harness.find(overlay, "v3.5 · 19/11/2026  ›"));
    }

    @Test
    public void backMenuCloseButtonAndATapOutsideCloseIt() {
        MainActivity activity = Harness.start();
        View overlay = Harness.layer(activity, 2);
        // Four ways to close: BACK, MENU again, the close button, and a tap outside. Each loop
        // pass reopens with MENU first.
        Runnable[] closers = {
            () -> Harness.press(activity, KeyEvent.KEYCODE_BACK),
            () -> Harness.press(activity, KeyEvent.KEYCODE_MENU),
            () -> Harness.click(overlay, "Đóng Cài đặt"),
            () -> { overlay.performClick(); Harness.settle(); },
        };
        for (Runnable close : closers) {
            Harness.press(activity, KeyEvent.KEYCODE_MENU);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            close.run();
            assertEquals(View.GONE, overlay.getVisibility());
        }
        // BACK was taken by the overlay, so the activity did not finish.
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void okHeldAndThePageSettingsButtonOpenIt() {
        MainActivity activity = Harness.start();
        View overlay = Harness.layer(activity, 2);

        // Repeat count 0 is a single OK press, which must not open settings.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        Harness.settle();
        assertEquals(View.GONE, overlay.getVisibility());
        // Repeat count 1 marks OK as held, which opens settings.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        Harness.settle();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Closing first makes the bridge's reopening observable.
        Harness.press(activity, KeyEvent.KEYCODE_BACK);
        Harness.bridge(activity).openSettings();
        Harness.settle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
