/*
 * Runs the plugin's device, network and permission actions through PageBridge after shaping the
 * Robolectric device: the Android ID, a current WEP network, DHCP info, granted or denied
 * location, and the TV feature. Addresses go into DhcpInfo through dhcp(), which packs the dotted
 * form the way DhcpInfo stores it. The location request is answered by hand, because Robolectric
 * records a permission request but does not reply to it. Minimize and rate are checked by their
 * effects on the activity shadow.
 */
package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixnoza.android.BuildConfig;
import com.ixnoza.android.MainActivity;
import com.ixnoza.android.PageBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.text.SimpleDateFormat;

/** Jobs 16, 17 and 20: device and network facts, location permission, minimize and rate. */
@RunWith(RobolectricTestRunner.class)
public class PluginDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * GetDeviceId sets AppLoggedIn and the tests flip the static flags, so they are reset before
     * and after each test.
     */
    @Before
    public void reset() {
        UpdaterServiceManager.AppLoggedIn = false;
        Common.IsWep = false;
    }

    @After
    public void clearStatics() {
        Common.IsWep = false;
        Common.IsTVDevice = false;
    }

    /** An address as DhcpInfo holds it: first byte lowest. */
    private static int dhcp(String dotted) throws Exception {
        byte[] b = InetAddress.getByName(dotted).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /**
     * The gateway field stays 0, which GetLocalIpInfo reports as 0.0.0.0.
     */
    private void setDhcp(String ip, String netmask, String dns1, String dns2) throws Exception {
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = dhcp(ip);
        info.netmask = dhcp(netmask);
        info.dns1 = dhcp(dns1);
        info.dns2 = dhcp(dns2);
        shadowOf(wifi).setDhcpInfo(info);
    }

    @Test
    public void deviceAndNetworkFacts() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        WifiConfiguration wep = new WifiConfiguration();
        // A network marked current with a WEP104 group cipher makes CheckWifiStatus report is_wep
        // "1".
        wep.status = WifiConfiguration.Status.CURRENT;
        wep.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifi.addNetwork(wep);
        setDhcp("127.0.0.1", "255.255.255.0", Common.dns1, Common.dns2);
        try (PageBridge page = new PageBridge()) {
            assertEquals("{\"guid\":\"0123456789abcdef\"}", page.call("GetDeviceId", "[]").value);
            assertTrue(UpdaterServiceManager.AppLoggedIn);
            assertEquals("{\"is_wep\":\"1\"}", page.call("CheckWifiStatus", "[]").value);
            assertEquals("{\"value\":\"0\"}", page.call("IsTvDevice", "[]").value);
            assertEquals("{\"value\":\"1\"}", page.call("IsEqualOrGreaterLolipop", "[]").value);
            assertEquals("{\"value\":\"1.0.0\"}", page.call("getVersionName", "[]").value);
            String date = new SimpleDateFormat("dd/MM/yyyy").format(BuildConfig.BUILD_TIME);
            assertEquals("{\"date\": \"" + date + "\"}", page.call("getBuildDate", "[]").value);
            assertEquals("{\"value\":\"android\"}", page.call("getPlatform", "[]").value);
            assertEquals("{\"local_ip\":\"127.0.0.1\", \"gate_way\":\"0.0.0.0\", \"prefix\":\"24\"}", page.call("GetLocalIpInfo", "[]").value);
            assertEquals("{\"value\":\"1\"}", page.call("IsPointedToKeenDNS", "[]").value);
        }
    }

    @Test
    public void localIpInfoAndKeenDnsRules() throws Exception {
        try (PageBridge page = new PageBridge()) {
            // With no DHCP info set, GetLocalIpInfo returns an empty value and the DNS check
            // reports "0".
            assertEquals("", page.call("GetLocalIpInfo", "[]").value);
            assertEquals("{\"value\":\"0\"}", page.call("IsPointedToKeenDNS", "[]").value);

            setDhcp("127.0.0.1", "255.0.255.0", Common.dns2, Common.dns1);
            PageBridge.Result refused = page.call("GetLocalIpInfo", "[]");
            assertFalse(refused.success);
            assertEquals("Invalid netmask.", refused.value);
            assertEquals("{\"value\":\"1\"}", page.call("IsPointedToKeenDNS", "[]").value);

            // All 32 bits set give prefix 32; a second server that is not Common.dns2 makes the
            // DNS check "0".
            setDhcp("127.0.0.1", "255.255.255.255", Common.dns1, "127.0.0.1");
            assertEquals("{\"local_ip\":\"127.0.0.1\", \"gate_way\":\"0.0.0.0\", \"prefix\":\"32\"}", page.call("GetLocalIpInfo", "[]").value);
            assertEquals("{\"value\":\"0\"}", page.call("IsPointedToKeenDNS", "[]").value);
        }
    }

    @Test
    public void locationPermissionIsReadAndRequested() throws Exception {
        try (PageBridge page = new PageBridge()) {
            // The reported value is "-1" without the coarse location permission and "0" with it;
            // the TV test expects "1".
            assertEquals("{\"IsGranted\":\"-1\"}", page.call("IsLocationPermissionGranted", "[]").value);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            assertEquals("{\"IsGranted\":\"0\"}", page.call("IsLocationPermissionGranted", "[]").value);

            // Before GetDeviceId the answer pushes nothing to the page; after it, the callback
            // gets '1' or '0' from the grant result.
            assertNull(requestLocation(page, PackageManager.PERMISSION_GRANTED));
            page.call("GetDeviceId", "[]");
            assertEquals("common.native_call(global.request_location_per_cb('1'))", requestLocation(page, PackageManager.PERMISSION_GRANTED));
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            assertEquals("common.native_call(global.request_location_per_cb('0'))", requestLocation(page, PackageManager.PERMISSION_DENIED));
        }
    }

    /** Calls RequestLocationPermission, answers the activity's request as Android does and returns what was pushed to the page. */
    private String requestLocation(PageBridge page, int grant) throws Exception {
        MainActivity activity = page.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
        assertEquals("{}", page.call("RequestLocationPermission", "[]").value);
        // Waits up to 10 s, in 20 ms idles, until a new request is recorded and the activity has
        // flagged it as pending, so the answer below matches a live request.
        long end = System.currentTimeMillis() + 10000;
        while ((shadow.getLastRequestedPermission() == before
                || !ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest"))
                && System.currentTimeMillis() < end) {
            PageBridge.idle(20);
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // Android's answer clears the pending request; without it the next request is cancelled.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The grant array follows the order of requestedPermissions, with one entry for the single
        // permission asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        PageBridge.idle(0);
        return page.lastJavascript();
    }

    @Test
    public void tvReportsLocationGranted() throws Exception {
        // FEATURE_LEANBACK makes the plugin treat the device as a TV, and a TV reports location as
        // granted with no permission set.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        try (PageBridge page = new PageBridge()) {
            assertEquals("{\"value\":\"1\"}", page.call("IsTvDevice", "[]").value);
            assertEquals("{\"IsGranted\":\"1\"}", page.call("IsLocationPermissionGranted", "[]").value);
        }
    }

    @Test
    public void minimizeRateAndAcknowledgements() throws Exception {
        try (PageBridge page = new PageBridge()) {
            ShadowActivity activity = shadowOf(page.controller.get());
            assertNull(page.call("Minimized", "[]", 500)); // handled: no "Invalid action" error
            assertTrue(activity.isTaskMovedToBack());

            assertNull(page.call("OpenTvRate", "[]", 500));
            Intent rate = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals("market://details?id=com.ixnoza.android", rate.getDataString());

            // These three acknowledgements only answer with an empty object.
            for (String action : new String[] {"PingClientAccess", "BandwidthExhausted", "BandwidthUsed"}) {
                assertEquals("{}", page.call(action, "[]").value);
            }
        }
    }
}
