/*
 * Starts the background service under Robolectric and reads what it broadcasts: traffic counters
 * under UpdaterServiceManager.UpdateCounters, with "down" and "up" extras, and Wi-Fi scan results.
 * ByteCounterNotifier is also driven directly to check the formatting: totals in binary units,
 * rates in decimal bits per second, and a notification unless the device has the TV feature.
 */
package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ixnoza.android.PageBridge;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /**
     * The SDK singleton, VPN status and Wi-Fi manager are static, so they are reset; the receiver
     * collects every counter and scan broadcast into received for counters() to search.
     */
    @Before
    public void listen() {
        KeenowVPNSDK.instance = null;
        KeenowPlugin.VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
        UpdaterServiceManager.mainWifi = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        IntentFilter filter = new IntentFilter(UpdaterServiceManager.UpdateCounters);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** "down | up" of the first UpdateCounters broadcast whose down text ends so, waiting up to 5 s. */
    private String counters(String downEnd) throws Exception {
        // Searches everything received so far, idling 10 ms between rounds; 500 rounds give about
        // 5 s, after which the null return fails the caller's assertEquals.
        for (int i = 0; i < 500; i++, PageBridge.idle(10)) {
            for (Intent intent : received) {
                String down = intent.getStringExtra("down");
                if (down != null && down.endsWith(downEnd)) {
                    return down + " | " + intent.getStringExtra("up");
                }
            }
        }
        return null;
    }

    @Test
    public void startedServicePublishesCountersAndScansWifi() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts off so the test can see the service switch it on.
        wifi.setWifiEnabled(false);
        ScanResult home = new ScanResult();
        home.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi).setScanResults(Collections.singletonList(home)); // with results the shadow's scan broadcasts
        ServiceController<UpdaterServiceManager> controller = Robolectric.buildService(UpdaterServiceManager.class).create().startCommand(0, 1);
        try {
            assertEquals("0 bit/s <br/> 0 B | 0 bit/s <br/> 0 B", counters(" 0 B")); // disconnected
            assertTrue(wifi.isWifiEnabled());
            assertTrue(received.stream().anyMatch(intent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())));
        } finally {
            controller.destroy();
        }
        // The service's two worker threads, read by reflection, must each end within 5 s of
        // destroy().
        for (String loop : new String[] {"updateStateThread", "backgroundThread"}) {
            Thread thread = ReflectionHelpers.getField(controller.get(), loop);
            thread.join(5000);
            assertFalse(loop + " ends with the service", thread.isAlive());
        }
    }

    @Test
    public void countersShowBytesInBinaryUnitsAndRatesInDecimalBitsAndNoNotificationOnATv() throws Exception {
        ByteCounterNotifier notifier = new ByteCounterNotifier(app);
        // The arguments are down total, up total, down rate and up rate in bytes, then a flag that
        // is true in the calls expecting a notification. Rates 124 B/s × 8 = 992 bit/s and 125 B/s
        // × 8 = 1000 bit/s, shown as 1.0 kbit/s; totals 1023 B stay in bytes, while 1024 B is 1.0
        // KB.
        notifier.sendByteCounters(1023, 1024, 124, 125, false);
        assertEquals("992 bit/s <br/> 1023 B | 1.0 kbit/s <br/> 1.0 KB", counters("1023 B"));
        // 1536 B is 1.5 KB and 5 << 30 B is 5.0 GB; 1536 B/s × 8 = 12288 bit/s, shown as 12.3
        // kbit/s, and 125000 B/s × 8 = 1.0 Mbit/s.
        notifier.sendByteCounters(1536, 5L << 30, 1536, 125000, true);
        assertEquals("12.3 kbit/s <br/> 1.5 KB | 1.0 Mbit/s <br/> 5.0 GB", counters("1.5 KB"));
        NetworkChangeReceiverTest.awaitNotification(1001, "\u2193 12.3 kbit/s 1.5 KB - \u2191 1.0 Mbit/s 5.0 GB");

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        // With the leanback feature set, the counters are still broadcast, 1048576 B as 1.0 MB,
        // but no notification is posted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        new ByteCounterNotifier(app).sendByteCounters(1048576, 0, 0, 0, true);
        assertEquals("0 bit/s <br/> 1.0 MB | 0 bit/s <br/> 0 B", counters("1.0 MB"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
