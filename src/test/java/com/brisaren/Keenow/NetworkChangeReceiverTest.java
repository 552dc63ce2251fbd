/*
 * Feeds Wi-Fi scan results and connectivity changes to the app's receivers through Robolectric
 * shadows. Three outputs are checked: the open-network list cached in the Wi-Fi file, the notices
 * posted, and the last script pushed to the page. A network counts as open here when its
 * capabilities are just "[ESS]". The list is not rewritten while a notice is still showing or when
 * it is unchanged. Dismissing the notice, or calling CloseNonSecureNotification, re-arms it.
 * Mobile data with the VPN off can push a script that turns the VPN on.
 */
package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ixnoza.android.PageBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private static final String OPEN = "[ESS]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Common cm = new Common();

    /**
     * These statics outlive one test, so each test starts logged out and disconnected, with no
     * remembered Wi-Fi manager and the notice marked dismissed.
     */
    @Before
    public void resetAppState() {
        UpdaterServiceManager.mainWifi = null;
        UpdaterServiceManager.AppLoggedIn = false;
        UpdaterServiceManager.IsClearedNotify = true;
        KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
    }

    /** Puts the networks (SSID, capabilities pairs) in range, sends the scan-results broadcast, returns the list last told. */
    private String scan(String... networks) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in SSID, capabilities pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last SSID.
        for (int i = 0; i < networks.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = networks[i];
            result.capabilities = networks[i + 1];
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        PageBridge.idle(0);
        return cm.ReadFileInCache(app, cm.cache_wifi_file).trim();
    }

    /** The notification with this id once the app's notifying thread has posted it with this text. */
    static Notification awaitNotification(int id, String text) throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The idle sits in the loop update, so each miss waits about 10 ms; 500 misses give about
        // 5 s before the AssertionError.
        for (int i = 0; i < 500; i++, PageBridge.idle(10)) {
            Notification notification = shadowOf(notifications).getNotification(id);
            if (notification != null && shadowOf(notification).getContentText().toString().contains(text)) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + id + " with " + text);
    }

    @Test
    public void openNetworksInRangeRaiseTheNoticeUntilItIsDismissed() throws Exception {
        // Only the two "[ESS]" networks are kept, in scan order; the WPA2, WPA-EAP and WEP ones
        // are dropped.
        assertEquals("Cafe,Guest", scan("Cafe", OPEN, "Home", "[WPA2-PSK-CCMP]", "Work", "[WPA-EAP]", "Old", "[WEP]", "Guest", OPEN));
        Notification notice = awaitNotification(1000, "Non-secured WiFi in range!");
        assertEquals("Cafe,Guest", scan("Cafe", OPEN)); // not dismissed yet: quiet
        // Sending the delete intent does what swiping the notice away does, and re-arms it for the
        // next changed list.
        notice.deleteIntent.send();
        PageBridge.idle(0);
        assertEquals("Cafe,Guest", scan("Cafe", OPEN, "Guest", OPEN)); // the same list: quiet
        assertEquals("Cafe", scan("Cafe", OPEN));
    }

    @Test
    public void freeAccountsUnsecureWifiOffAndVpnOnGetNoNotice() throws Exception {
        cm.WriteFileInCache(app, "{\"free\": true}", cm.UserInfoFile);
        // The file starts empty and stays so: a free account, unsecure_wifi_on "0" and a connected
        // VPN each keep the scan from being recorded, and only the last case clears all three.
        assertEquals("", scan("Cafe", OPEN));
        cm.WriteFileInCache(app, "{\"free\": false}", cm.UserInfoFile);
        cm.WriteFileInCache(app, "{\"unsecure_wifi_on\": \"0\"}", Common.config_file);
        assertEquals("", scan("Cafe", OPEN));
        cm.WriteFileInCache(app, "{\"unsecure_wifi_on\": \"1\"}", Common.config_file);
        KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Connected.ordinal();
        assertEquals("", scan("Cafe", OPEN));
        KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
        assertEquals("Cafe", scan("Cafe", OPEN));
    }

    private static String modal(String list) {
        // The script the plugin pushes to show the open-network list in the page's modal.
        return "common.native_call(global.networks_modal.Show, \"" + list + "\")";
    }

    @Test
    public void showNotifyPostsAndCloseNonSecureNotificationReArmsTheNetworksModal() throws Exception {
        try (PageBridge page = new PageBridge()) {
            // GetDeviceId sets UpdaterServiceManager.AppLoggedIn, as PluginDeviceTest checks; the
            // page pushes expected below come after it.
            page.call("GetDeviceId", "[]");
            page.call("ShowNotify", "[]");
            awaitNotification(1001, "Keenow Notification");

            scan("Cafe", OPEN, "Home", "[WPA2-PSK-CCMP]");
            assertEquals(modal("Cafe"), page.lastJavascript());
            // With Guest added, the last push is still the first list: the modal is not shown
            // again until CloseNonSecureNotification re-arms it.
            scan("Cafe", OPEN, "Guest", OPEN);
            assertEquals(modal("Cafe"), page.lastJavascript());
            page.call("CloseNonSecureNotification", "[]");
            scan("Cafe", OPEN, "Guest", OPEN);
            assertEquals(modal("Cafe,Guest"), page.lastJavascript());
        }
    }

    /**
     * Fires the connectivity broadcast and returns the last script pushed, null while nothing has
     * been pushed.
     */
    private String connectivityChange(PageBridge page) throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PageBridge.idle(0);
        return page.lastJavascript();
    }

    @Test
    public void mobileDataWithVpnOffTellsThePageToTurnTheVpnOn() throws Exception {
        try (PageBridge page = new PageBridge()) {
            page.call("GetDeviceId", "[]");
            NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            // The active network's type name is set in place by reflection, so the receiver reads
            // WIFI and then MOBILE.
            ReflectionHelpers.setField(network, "mTypeName", "WIFI");
            // Each of the first three cases misses one condition: Wi-Fi instead of mobile, a
            // connected VPN, or connect_vpn_if_unencrypted_wifi "0"; none pushes anything.
            assertNull(connectivityChange(page));
            ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
            KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Connected.ordinal();
            assertNull(connectivityChange(page));
            KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
            cm.WriteFileInCache(app, "{\"connect_vpn_if_unencrypted_wifi\": \"0\"}", Common.config_file);
            assertNull(connectivityChange(page));

            // Only mobile data, a disconnected VPN and the setting "1" together push the script,
            // which still checks the page's is_vpn_on and manual_turn_off before connecting.
            cm.WriteFileInCache(app, "{\"connect_vpn_if_unencrypted_wifi\": \"1\"}", Common.config_file);
            assertEquals("common.native_call(function(){if(main_modules.settings.is_vpn_on == 1 || global.manual_turn_off) return; "
                    + "main_modules.settings.is_vpn_on = 1; global.check_setting_connect();})", connectivityChange(page));
        }
    }
}
