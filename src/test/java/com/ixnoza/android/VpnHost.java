package com.ixnoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.brisaren.Keenow.UpdaterServiceManager;
import com.selsano.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.VpnServer;

/**
 * Android's part of a VPN connection, for tests and the start: the VPN server stand-in on a free port,
 * set as a user would (SaveSetting, the page's first call); OpenVPNService created and bound for the
 * SDK; the consent dialog's answer; the services the app starts (UpdaterServiceManager if joined).
 */
public class VpnHost implements AutoCloseable {
    private final VpnServer server;
    public final int port;
    private final PageBridge page;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<OpenVPNService> vpn = Robolectric.buildService(OpenVPNService.class).create();
    private ServiceController<UpdaterServiceManager> updater;
    private boolean started;

    public VpnHost(PageBridge page, boolean joinUpdater) throws Exception {
        this.page = page;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        if (joinUpdater) {
            updater = Robolectric.buildService(UpdaterServiceManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        }
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new VpnServer(port, page.api.state());
        Intent bind = new Intent(app, OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), vpn.get().onBind(bind));
        page.call("SaveSetting", "[\"{\\\"port_num\\\":\\\"" + port + "\\\"}\"]");
    }

    /** The page's ConnectVpn, then the consent dialog's answer through the activity's onActivityResult. */
    public void connect(String ip, int consent) throws Exception {
        page.call("ConnectVpn", "[{\"ip\":\"" + ip + "\"}]");
        ShadowActivity activity = shadowOf(page.controller.get());
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        await("the VPN consent dialog", () -> (asked[0] = activity.getNextStartedActivityForResult()) != null);
        activity.receiveResult(asked[0].intent, consent, null);
    }

    /** Runs the main looper and starts what the app asks to start until done, for up to 30 s. */
    public void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within 30 s");
            }
            PageBridge.idle(20);
            Intent start;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                if (start.getComponent().getClassName().equals(OpenVPNService.class.getName())) {
                    started = true;
                    vpn.withIntent(start).startCommand(0, 1);
                }
            }
        } while (!done.getAsBoolean());
    }

    private static Stream<ProcessHandle> openvpn() {
        return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("config.ovpn"));
    }

    public boolean openvpnRunning() {
        return openvpn().findAny().isPresent();
    }

    /** Stops the VPN as the app does, then ends what is left, the updater's loops and the server. */
    @Override
    public void close() throws Exception {
        try {
            if (started) {
                vpn.get().stopVPN();
            }
        } finally {
            for (ProcessHandle openvpn : openvpn().toArray(ProcessHandle[]::new)) {
                openvpn.destroy();
                openvpn.onExit().get(10, TimeUnit.SECONDS);
            }
            if (updater != null) {
                ((Thread) ReflectionHelpers.getField(updater.get(), "backgroundThread")).interrupt();
                ((Thread) ReflectionHelpers.getField(updater.get(), "updateStateThread")).interrupt();
            }
            server.stop();
        }
    }
}
