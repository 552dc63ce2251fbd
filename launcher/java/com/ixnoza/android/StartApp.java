package com.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.KeenowPlugin;
import com.brisaren.Keenow.UpdaterServiceManager;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import standin.ApiServer;
import standin.VpnServer;

/**
 * Starts the app here, with Robolectric as the Android host: starts the API stand-in and points the
 * app at it, starts the VPN server stand-in on the port the seeded settings give (1499, UDP), creates
 * MainActivity (TvActivity with -Dstart.tv=true) as the launcher does, runs the main looper and prints
 * what the app did. With -Dstart.connect=email:password it goes on as the page does, through Cordova's
 * bridge (the VPN server stand-in on a free port, set with SaveSetting): logs in, connects, prints the
 * status and the traffic counts for a few seconds, and disconnects.
 * Run: mvn -q test -Dtest=StartApp [-Dstart.connect=paid@example.com:paid-secret]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.connect");
        if (account != null) {
            connect(account.split(":", 2));
            return;
        }
        ApiServer api = new ApiServer(0, Paths.get("stubs/api"), Paths.get("target/standin"));
        KeenowVPNSDK.getInstance().setAPIDomain(api.url());
        VpnServer vpn = new VpnServer(1499, api.state());
        System.out.println("api:      " + api.url());
        System.out.println("vpn:      udp 127.0.0.1:1499");
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends CordovaActivity> screen = Boolean.getBoolean("start.tv") ? TvActivity.class : MainActivity.class;
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(screen).setup();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = controller.get().findViewById(100);
        Intent service = shadowOf(app).peekNextStartedService();
        System.out.println("started:  " + screen.getSimpleName());
        System.out.println("page:     " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("settings: keencfg.json = " + new Common().ReadFileInCache(app, Common.config_file).trim());
        System.out.println("service:  " + (service == null ? "none" : service.getComponent().getClassName()) + " started");
        controller.pause().stop().destroy();
        vpn.stop();
        api.stop();
    }

    private void connect(String[] account) throws Exception {
        try (PageBridge page = new PageBridge(); VpnHost host = new VpnHost(page, true)) {
            System.out.println("api:      " + page.api.url() + "  vpn: udp 127.0.0.1:" + host.port);
            page.call("GetDeviceId", "[]");
            System.out.println("login:    " + page.call("Login", "[{\"us\":\"" + account[0] + "\",\"pw\":\"" + account[1] + "\"}]").value);
            host.connect("127.0.0.1", Activity.RESULT_OK);
            host.await("CONNECTED", () -> KeenowPlugin.VpnStatus == UpdaterServiceManager.EStatus.Connected.ordinal());
            System.out.println("status:   " + page.call("CheckConnectVpnStatus", "[]").value);
            for (int i = 0; i < 3; i++) {
                long second = System.currentTimeMillis() + 1000;
                host.await("a second", () -> System.currentTimeMillis() > second);
                System.out.println("traffic:  SDK in " + KeenowVPNSDK.getInstance().getBytesIn() + " B, out "
                        + KeenowVPNSDK.getInstance().getBytesOut() + " B; page " + page.lastJavascript());
            }
            page.call("DisconnectVpn", "[]");
            host.await("openvpn to stop", () -> !host.openvpnRunning());
            System.out.println("status:   " + page.call("CheckConnectVpnStatus", "[]").value);
        }
    }
}
