/*
 * Exercises the SDK's diagnostic helpers the way an app would call them, under Robolectric: port
 * probing, network availability, detection of a second VPN process, the device id, the API domain,
 * latency parsing, CPU info, the AES flag and the VPN log. Each test gets the singleton afresh:
 * `initializeSdk` clears the static instance before `getInstance`, and `resetSdk` clears it again
 * and restores `ApiClient.BASE_URL`. Restoring the URL matters because `setAPIDomain` writes that
 * static field, and later tests would otherwise see it changed. Shadows of `ActivityManager`,
 * `ConnectivityManager` and `Settings.Secure` supply most inputs, while loopback sockets and the
 * host's /proc/cpuinfo supply the rest.
 */
package com.selsano.keenowvpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.brisaren.Keenow.Common;
import com.selsano.keenowvpnsdk.rest.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Job 24: the SDK's diagnostics, called on the SDK as an app using it would. */
@RunWith(RobolectricTestRunner.class)
public class SdkDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before any `setAPIDomain` call, so `resetSdk` can put
     * back the value `ApiClient` started with.
     */
    private final String baseUrl = ApiClient.BASE_URL;
    private KeenowVPNSDK sdk;

    @Before
    public void initializeSdk() {
        // Clearing the static field first keeps `getInstance` from handing back the SDK a previous
        // test used.
        KeenowVPNSDK.instance = null;
        sdk = KeenowVPNSDK.getInstance();
        sdk.initializeSDK(app, "");
    }

    @After
    public void resetSdk() {
        KeenowVPNSDK.instance = null;
        ApiClient.BASE_URL = baseUrl;
    }

    /**
     * Only `processName` is set; the other fields keep their defaults.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }

    /** x86's "cpu MHz" lines change from one read of /proc/cpuinfo to the next. */
    private static String withoutCpuMhz(String cpuInfo) {
        // `(?m)` makes `^` match at every line start, so each "cpu MHz" line is dropped with its
        // newline, e.g. "cpu MHz : 2400.000\n". A last line with no trailing newline would stay.
        return cpuInfo.replaceAll("(?m)^cpu MHz.*\n", "");
    }

    @Test
    public void diagnostics() throws Exception {
        // Port 0 lets the OS pick a free port, and the listener is still open inside the try, so
        // the probe must succeed.
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(sdk.isPortOpened("127.0.0.1", listening.getLocalPort()));
        }
        int closed;
        // This socket closes when its try ends, so its port is known to be free with no listener,
        // and the probe must fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertFalse(sdk.isPortOpened("127.0.0.1", closed));

        // No network shadow is set up here, so Robolectric's default connectivity must count as
        // available.
        assertTrue(sdk.isNetworkAvailable(app));

        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // First only the app's own process name is listed, which must not count as another VPN
        // process; then `Constants.PROCESS_NAME` is added and the list is set again.
        processes.add(process(app.getPackageName()));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
        assertFalse(sdk.isRunningOtherKenowVPNProcess());
        processes.add(process(Constants.PROCESS_NAME));
        shadowOf(am).setProcesses(processes);
        assertTrue(sdk.isRunningOtherKenowVPNProcess());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // `getUUID` is expected to return `ANDROID_ID` unchanged.
        assertEquals("0123456789abcdef", sdk.getUUID());

        sdk.setAPIDomain("localhost:8080");
        assertEquals("https://localhost:8080/", ApiClient.BASE_URL);

        // `ping[1]` must be four slash-separated numbers, `ping[0]` must equal the second of them,
        // and `ping[2]` must be the loss "0". For example, with "0.03/0.05/0.08/0.01", `ping[0]`
        // must parse as 0.05. `ping[1]` is also the failure message, so a mismatch shows the
        // actual text.
        String[] ping = sdk.getLatencyAndPacketLost("127.0.0.1");
        assertTrue(ping[1], ping[1].matches("[\\d.]+/[\\d.]+/[\\d.]+/[\\d.]+"));
        assertEquals(Double.parseDouble(ping[1].split("/")[1]), Double.parseDouble(ping[0]), 0);
        assertEquals("0", ping[2]);
        String cpuInfo = Files.readString(Paths.get("/proc/cpuinfo"));
        assertEquals(withoutCpuMhz(cpuInfo), withoutCpuMhz(sdk.getCPUInfo()));
        // AES support must match a case-insensitive "aes" anywhere in cpuinfo.
        assertEquals(cpuInfo.toLowerCase().contains("aes"), sdk.isAESSupproted());

        // With no log written yet, the log reads as empty. After the write, every line comes back
        // ended by "\n", including the last.
        assertEquals("", sdk.getVPNLog());
        new Common().WriteFileInCache(app, "line 1\nline 2", "openvpn.log");
        assertEquals("line 1\nline 2\n", sdk.getVPNLog());
    }

    @Test
    public void networkAvailableOnlyWhenActiveNetworkIsConnected() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network and no active network at all must both count as
        // unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(sdk.isNetworkAvailable(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(sdk.isNetworkAvailable(app));
    }

    @Test
    public void apiDomainKeepsItsSchemeAndSlash() {
        // A URL that already has a scheme keeps it as given, even in upper case, and a slash is
        // appended only when one is missing.
        sdk.setAPIDomain("HTTPS://localhost/api/");
        assertEquals("HTTPS://localhost/api/", ApiClient.BASE_URL);
        sdk.setAPIDomain("http://localhost:8080");
        assertEquals("http://localhost:8080/", ApiClient.BASE_URL);
    }
}
