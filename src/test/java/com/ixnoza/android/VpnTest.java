package com.ixnoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * ConnectVpn and DisconnectVpn from the page to the OpenVPN process and the VPN server stand-in, and the
 * traffic counters. Short names: the management socket's folder is named after the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.PageShadow.class)
public class VpnTest {
    /** Robolectric's WebView keeps only the last URL loaded: this keeps each JavaScript the app pushes to the page. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * A copy-on-write list lets the await predicates stream over a snapshot while further
         * loads append to it.
         */
        final List<String> pushed = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded and then passed on, so the shadow's last loaded URL still works
            // for PageBridge.lastJavascript.
            pushed.add(url);
            super.loadUrl(url);
        }
    }

    private PageBridge page;
    private VpnHost host;

    /**
     * VpnHost needs the page to send SaveSetting, so the page is built first. GetDeviceId runs
     * before Login, and Login must succeed.
     */
    private void start(boolean joinUpdater) throws Exception {
        page = new PageBridge();
        host = new VpnHost(page, joinUpdater);
        page.call("GetDeviceId", "[]");
        assertTrue(page.call("Login", "[{\"us\":\"paid@example.com\",\"pw\":\"paid-secret\"}]").success);
    }

    @After
    public void stop() throws Exception {
        // The finally block closes the page even when closing the host throws.
        try {
            host.close();
        } finally {
            page.close();
        }
    }

    private boolean pushed(String js) {
        // The argument is a regular expression searched anywhere in each pushed URL, so callers
        // escape parentheses, and dots match any character.
        return ((PageShadow) Shadow.extract(page.webView)).pushed.stream().anyMatch(url -> Pattern.compile(js).matcher(url).find());
    }

    private String status() throws Exception {
        // The plugin answers with JSON text whose status field is a string.
        return new JSONObject(page.call("CheckConnectVpnStatus", "[]").value).getString("status");
    }

    @Test
    public void connect() throws Exception {
        start(false);
        host.connect("127.0.0.1", Activity.RESULT_OK);
        // await also starts each OpenVPNService intent the app asks for, which is what brings the
        // connection up.
        host.await("CONNECTED on the page", () -> pushed("global.vpn_connect_stt = 2;"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        host.await("the connected notification", () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> "VPN Connected Successfully to ...".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        assertEquals("2", status());
    }

    @Test
    public void refusals() throws Exception {
        start(false);
        // A cancelled consent pushes the aborted modal while onActivityResult runs, so no await is
        // needed.
        host.connect("127.0.0.1", Activity.RESULT_CANCELED);
        assertTrue(pushed("global.show_aborted_vpn_modal"));

        Path accounts = page.api.state().resolve("accounts.json");
        Files.writeString(accounts, Files.readString(accounts).replace("vpn-paid-pass", "changed-at-the-provider"));
        host.connect("127.0.0.1", Activity.RESULT_OK);
        host.await("the failure on the page", () -> pushed("global.show_failed_vpn_modal"));
        host.await("openvpn to exit", () -> !host.openvpnRunning());
        assertEquals("0", status());
        // The extra two seconds give a repeated failure time to appear before the count is taken.
        PageBridge.idle(2000);
        assertEquals(1, ((PageShadow) Shadow.extract(page.webView)).pushed.stream().filter(js -> js.contains("show_failed_vpn_modal")).count()); // not run again
    }

    @Test
    public void disconnect() throws Exception {
        start(false);
        host.connect("127.0.0.1", Activity.RESULT_OK);
        host.await("CONNECTED on the page", () -> pushed("global.vpn_connect_stt = 2;"));
        assertTrue(host.openvpnRunning());
        page.call("DisconnectVpn", "[]");
        // DisconnectVpn must end the openvpn process, after which the status reads "0".
        host.await("openvpn to stop", () -> !host.openvpnRunning());
        assertEquals("0", status());
        // Connecting again as another account sends its credentials (vpn-paid's no longer work).
        Path accounts = page.api.state().resolve("accounts.json");
        Files.writeString(accounts, Files.readString(accounts).replace("vpn-paid-pass", "changed-at-the-provider"));
        page.call("Logout", "[]");
        assertTrue(page.call("Login", "[{\"us\":\"free@example.com\",\"pw\":\"free-secret\"}]").success);
        page.call("GetDeviceId", "[]");
        ((PageShadow) Shadow.extract(page.webView)).pushed.clear();
        host.connect("127.0.0.1", Activity.RESULT_OK);
        host.await("CONNECTED again", () -> pushed("global.vpn_connect_stt = 2;"));
    }

    @Test
    public void counters() throws Exception {
        start(true);
        // An array so the listener lambda can write the latest totals, which the await predicate
        // then reads.
        long[] counts = new long[2];
        KeenowVPNSDK.getInstance().setBytesUpdatedListener((in, out, inRate, outRate) -> {
            counts[0] = in;
            counts[1] = out;
        });
        host.connect("127.0.0.1", Activity.RESULT_OK);
        host.await("byte counts in the SDK", () -> counts[0] > 0 && counts[1] > 0);
        // The pattern matches a pushed down-stats html call whose string starts with ↓ and
        // contains an escaped <br\/> followed by a nonzero digit.
        host.await("byte counts on the page", () -> pushed("down-stats'\\).html\\(\"↓[^\"]* <br\\\\/> [1-9]")); // quoted strings
    }
}
