package com.brisaren.Keenow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnoza.android.PageBridge;
import com.ixnoza.android.VpnHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Login, Logout, the server list and the log uploads, called as the page calls them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Common cm = new Common();

    /**
     * Builds the one-element argument array Login expects; the email and password go in as they
     * are, so they must not hold quotes or backslashes.
     */
    private static String login(String email, String password) {
        return "[{\"us\":\"" + email + "\",\"pw\":\"" + password + "\"}]";
    }

    /**
     * Reads the user-info file straight from the app cache, so the assertions see what Login and
     * Logout wrote rather than what they returned.
     */
    private String userInfo() {
        return cm.ReadFileInCache(RuntimeEnvironment.getApplication(), cm.UserInfoFile);
    }

    @Test
    public void loginCachesEveryAccountAndLogoutClearsThem() throws Exception {
        try (PageBridge page = new PageBridge(); VpnHost unconnected = new VpnHost(page, false)) {
            PageBridge.Result wrong = page.call("Login", login("paid@example.com", "wrong"));
            assertFalse(wrong.success);
            assertEquals("{\"result\": \"failed\"}", wrong.value);

            PageBridge.Result free = page.call("Login", login("free@example.com", "free-secret"));
            assertEquals("{\"result\": \"success\", \"free\": true}", free.value);
            JSONObject user = new JSONObject(userInfo());
            assertTrue(user.getBoolean("free"));
            assertEquals("Free Account", user.getString("billing_cycle"));

            // A second successful login replaces the free account's cached fields, so free flips
            // to false and billing_cycle to the paid plan.
            PageBridge.Result paid = page.call("Login", login("paid@example.com", "paid-secret"));
            assertTrue(paid.success);
            assertEquals("{\"result\": \"success\", \"free\": false}", paid.value);
            user = new JSONObject(userInfo());
            assertEquals("vpn-paid", user.getString("username"));
            assertEquals("paid@example.com", user.getString("email"));
            assertFalse(user.getBoolean("free"));
            assertFalse(user.getBoolean("debug"));
            assertEquals("Premium", user.getString("billing_cycle"));

            // Logout keeps the file but empties it: the email key stays as "" while free is gone,
            // and the status call then reports disconnected on a non-TV device.
            assertTrue(page.call("Logout", "[]").success);
            user = new JSONObject(userInfo());
            assertFalse(user.has("free"));
            assertEquals("", user.getString("email"));
            assertEquals("{\"status\":\"0\", \"is_tv\":\"0\"}", page.call("CheckConnectVpnStatus", "[]").value);
        }
    }

    @Test
    public void serverListIsKeyedByIpAndCached() throws Exception {
        try (PageBridge page = new PageBridge()) {
            PageBridge.Result fetched = page.call("GetServerListFromServer", "[]");
            JSONObject servers = new JSONObject(fetched.value);
            assertEquals(2, servers.length());
            JSONObject local = servers.getJSONObject("127.0.0.1");
            assertEquals("Local One", local.getString("name"));
            assertEquals("1499", local.getJSONArray("cipher_udp_ports").getString(1));
            assertEquals(page.api.url() + "serverlist/flags/new_res/de.png", servers.getJSONObject("127.0.0.2").getString("flag"));
            // The cached copy comes back with a trailing newline, as GetUserInfo shows in
            // PluginSettingsTest, hence the trim.
            assertEquals(fetched.value, page.call("GetServerList", "[]").value.trim());

            page.api.stop();
            assertFalse(page.call("GetServerListFromServer", "[]").success);
        }
    }

    @Test
    public void vpnAndDeviceLogsArePostedAfterLogin() throws Exception {
        try (PageBridge page = new PageBridge()) {
            page.call("Login", login("paid@example.com", "paid-secret"));
            cm.WriteFileInCache(RuntimeEnvironment.getApplication(), "Initialization Sequence Completed", "openvpn.log");

            page.call("postVPNLogs", "[]");
            for (int i = 0; i < 100 && page.api.logs().isEmpty(); i++) {
                PageBridge.idle(50);
            }
            // One more idle lets the success toast, shown after the upload returns, reach
            // ShadowToast.
            PageBridge.idle(50);
            Map<String, String> log = page.api.logs().get(0);
            assertEquals("paid@example.com", log.get("client_email"));
            assertEquals("Initialization Sequence Completed\n", log.get("data"));
            assertEquals("Logs were posted successful", ShadowToast.getTextOfLatestToast());

            page.call("postDeviceLogs", "[]");
            for (int i = 0; i < 100 && page.api.logs().size() < 2; i++) {
                PageBridge.idle(50);
            }
            // skip(1) passes over the VPN log; the device log may arrive in several parts, so any
            // part with the account email and the plugin's startup log line is enough.
            assertTrue(page.api.logs().stream().skip(1).anyMatch(part -> "paid@example.com".equals(part.get("client_email"))
                    && part.get("data").contains("D/KeenowPlugin: OpenVPNPlugin initializing.")));
        }
    }
}
