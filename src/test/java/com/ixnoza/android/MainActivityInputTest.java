package com.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.brisaren.Keenow.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityInputTest {

    /**
     * Returns whatever the WebView loaded last. At the first press that is still the start page,
     * which lastJavascript reports as null.
     */
    private static String press(PageBridge page, int action, int keyCode) {
        page.controller.get().dispatchKeyEvent(new KeyEvent(action, keyCode));
        return page.lastJavascript();
    }

    @Test
    public void dpadKeyUpCallsThePageOtherKeysGoOn() throws Exception {
        try (PageBridge page = new PageBridge()) {
            // A key-down pushes nothing, even for a D-pad key.
            assertNull(press(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            // Left and up map to common.prevButtonPressed(); right and down map to
            // common.nextButtonPressed().
            assertEquals("common.prevButtonPressed()", press(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
            assertEquals("common.nextButtonPressed()", press(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals("common.prevButtonPressed()", press(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
            assertEquals("common.nextButtonPressed()", press(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));

            press(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            press(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // The back key pushes no page call, and the default handling finishes the activity.
            assertTrue(page.controller.get().isFinishing()); // back goes on to the activity as usual
        }
    }

    @Test
    public void grantedLocationReadsTheCurrentNetworksWepStatusAgain() throws Exception {
        // IsWep is static and outlives test instances, so it is reset first so that only this
        // test's permission results can set it.
        Common.IsWep = false;
        try (PageBridge page = new PageBridge()) {
            WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            WifiConfiguration current = new WifiConfiguration();
            current.status = WifiConfiguration.Status.CURRENT;
            current.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            // The id returned by addNetwork is stored in the config so that updateNetwork below
            // replaces this network and does not add another.
            current.networkId = wifi.addNetwork(current);
            String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
            MainActivity activity = page.controller.get();

            activity.onRequestPermissionsResult(111, coarse, new int[] {-1}); // denied
            // A denied result leaves the flag untouched.
            assertFalse(Common.IsWep);
            activity.onRequestPermissionsResult(111, coarse, new int[] {0}); // granted
            assertTrue(Common.IsWep);
            // CCMP must clear the flag again and WEP104 must set it, so both WEP ciphers count and
            // a non-WEP network resets it.
            for (int cipher : new int[] {WifiConfiguration.GroupCipher.CCMP, WifiConfiguration.GroupCipher.WEP104}) {
                current.allowedGroupCiphers.clear();
                current.allowedGroupCiphers.set(cipher);
                // Robolectric's WifiManager keeps the updated config, so the next permission
                // result reads the new cipher.
                wifi.updateNetwork(current);
                activity.onRequestPermissionsResult(111, coarse, new int[] {0});
                assertEquals(cipher == WifiConfiguration.GroupCipher.WEP104, Common.IsWep);
            }
        }
    }
}
