/*
 * Drives `OpenVPNManagement` as the OpenVPN process would. Each test connects to the management
 * object's Unix-domain socket, writes management lines, and reads the app's replies through a
 * reader thread that puts every line into one shared queue. `answer()` alternates idling the main
 * Looper with polling that queue, so work posted to the main thread runs while the test waits.
 * Because every connection feeds the same queue, the asserts must follow the order of the sends.
 * `built()` records, as strings, what `OpenVPNInterface` passes to a `VpnService.Builder`; both
 * the NEED-OK flow and the route-exclusion checks use it, while `ipv6` tests `Address` directly.
 */
package com.selsano.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The management socket fed the lines Android builds of OpenVPN send (Debian's openvpn sends no
 * NEED-OK), and the TUN's routes. Short names: the socket's folder is named after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementTest {
    /**
     * Built through Robolectric's controller so `create()` has run before the service is handed to
     * the management object.
     */
    private final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
    /**
     * The password "secret" is expected on the socket but must never reach the log.
     */
    private final OpenVPNManagement management = new OpenVPNManagement(service, service, new AuthData(new Intent().putExtra("username", "user").putExtra("password", "secret")));
    /**
     * Shared by every connection a test opens.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** Connects to the app's socket as OpenVPN does; the app's answers go to answers. */
    private SocketChannel openvpn() throws IOException {
        // `management.run()` must have been called first, or there is no socket to connect to.
        SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(management.socketName()));
        BufferedReader reader = new BufferedReader(Channels.newReader(channel, StandardCharsets.UTF_8));
        // One thread per connection copies each line the app writes into `answers`; the thread is
        // never joined.
        new Thread(() -> reader.lines().forEach(answers::add)).start();
        return channel;
    }

    private static void send(SocketChannel openvpn, String line) throws IOException {
        // Each line gets "\n", so a string holding several lines is read as several commands; the
        // reconnect bursts rely on this.
        openvpn.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    private String answer() throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s, idling the main Looper before each poll; after
        // that the test fails with "no answer".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("no answer");
    }

    /** What OpenVPNInterface gives the VpnService builder. */
    private String built(OpenVPNInterface tun) {
        List<String> built = new ArrayList<>();
        // Records each call instead of configuring a device and returns `this` so chained calls
        // keep working. The list keeps the order in which `getBuilder` makes the calls.
        tun.getBuilder(service.new Builder() {
            @Override
            public VpnService.Builder addAddress(String address, int prefix) {
                built.add("address " + address + "/" + prefix);
                return this;
            }

            @Override
            public VpnService.Builder addRoute(String address, int prefix) {
                built.add(address + "/" + prefix);
                return this;
            }

            @Override
            public VpnService.Builder addDnsServer(String address) {
                built.add("dns " + address);
                return this;
            }
        });
        // `List.toString` gives the "[a, b]" form the expected strings use.
        return built.toString();
    }

    @Test
    public void answers() throws Exception {
        // The interface must exist before the NEED-OK lines that fill it arrive.
        service.vpnInterface = new OpenVPNInterface();
        management.run();
        SocketChannel openvpn = openvpn();
        send(openvpn, ">HOLD:Waiting for hold release:0");
        // One HOLD must produce exactly these three lines, in this order.
        assertEquals("hold release, state on, bytecount 1", answer() + ", " + answer() + ", " + answer());
        send(openvpn, ">PASSWORD:Need 'Auth' username/password");
        // The type quoted in the prompt, "Auth", is echoed into both the username and the password
        // command.
        assertEquals("username \"Auth\" user, password \"Auth\" secret", answer() + ", " + answer());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
        // PROTECTFD is cancelled here: the JVM gives no descriptor number to protect (no FileDescriptor.getInt$).
        String[][] needs = {{"PROTECTFD", "protect_fd_nonlocal", "cancel"}, {"IFCONFIG", "10.8.0.2 255.255.255.0 1500 subnet", "ok"},
            {"ROUTE", "10.0.0.0 255.0.0.0 10.8.0.1", "ok"}, {"ROUTE6", "2001:db8::/64 tun0", "ok"}, {"DNSSERVER", "10.8.0.1", "ok"},
            {"PERSIST_TUN_ACTION", "tun0", "OPEN_BEFORE_CLOSE"}};
        for (String[] need : needs) {
            send(openvpn, ">NEED-OK:Need '" + need[0] + "' confirmation MSG:" + need[1]);
            assertEquals("needok " + need[0] + " " + need[2], answer());
        }
        // Expected order: the address, then DNS, then the IPv4 route, then the IPv6 route.
        assertEquals("[address 10.8.0.2/24, dns 10.8.0.1, 10.0.0.0/8, 2001:db8::/64]", built(service.vpnInterface));
        assertTrue(service.vpnInterface.config().contains("10.0.0.0/8"));

        // More than five reconnects: never connected, the connection is stopped; once connected, held for 10 s.
        String reconnects = String.join("\n", Collections.nCopies(6, ">STATE:2,RECONNECTING,ping-restart,,,,,"));
        // A fresh connection that sends six RECONNECTING states without ever sending CONNECTED
        // must be told to stop.
        SocketChannel failing = openvpn();
        send(failing, reconnects);
        assertEquals("signal SIGINT", answer());
        SocketChannel reconnecting = openvpn();
        // After CONNECTED, the same six states get "hold on", and the release only comes after 10
        // s of Looper time.
        send(reconnecting, ">STATE:1,CONNECTED,SUCCESS,10.8.0.2,127.0.0.1,1194,,\n" + reconnects);
        assertEquals("hold on", answer());
        // Real time for the app to read the lines before the Looper clock is moved; otherwise the
        // 10 s could pass before the hold is scheduled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("hold release", answer());
        assertEquals("state on, bytecount 1", answer() + ", " + answer());
        // A HOLD's wait is in seconds.
        SocketChannel held = openvpn();
        // A wait of 2 means 2000 ms: at 1900 ms nothing may arrive, and the further 100 ms reaches
        // 2000 and brings the release.
        send(held, ">HOLD:Waiting for hold release:2");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // This poll waits in real time without idling the Looper, so no timer can fire during it.
        assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("hold release", answer());
        // Ends the output of every connection opened in the test, so the app sees end of stream on
        // each.
        for (SocketChannel channel : List.of(openvpn, failing, reconnecting, held)) {
            channel.shutdownOutput();
        }
    }

    @Test
    public void routes() {
        assertEquals("[address 10.8.0.2/24, 10.0.1.0/24, 10.0.2.0/23, 10.0.4.0/22, 10.0.8.0/21, 10.0.16.0/20, 10.0.32.0/19, "
                + "10.0.64.0/18, 10.0.128.0/17, 10.1.0.0/16, 10.2.0.0/15, 10.4.0.0/14, 10.8.0.0/13, 10.16.0.0/12, 10.32.0.0/11, "
                + "10.64.0.0/10, 10.128.0.0/9]", routes("10.0.0.0 255.0.0.0", "10.0.0.7", 24));
        assertEquals("[address 10.8.0.2/24, 1.0.0.0/8, 2.0.0.0/7, 4.0.0.0/6, 8.0.0.0/5, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2, "
                + "128.0.0.0/1]", routes("0.0.0.0 0.0.0.0", "0.0.0.0", 8));
    }

    /** IPv6 addresses as Address parses and masks them: compressed and short groups, a /112 netmask. */
    @Test
    public void ipv6() {
        Address address = new Address("2001:db8::a:1");
        // `toString` gives 16 dotted decimal bytes. For example, "2001" gives 32.1, "db8" gives
        // 13.184, "::" fills the zeros, and the short groups "a" and "1" give 0.10 and 0.1.
        assertEquals("32.1.13.184.0.0.0.0.0.0.0.0.0.10.0.1", address.toString());
        // `::1` must sort before `1::`, and `compareTo` returns exactly -1 here.
        assertEquals(-1, new Address("::1").compareTo(new Address("1::")));
        // A /112 mask keeps 112 of 128 bits, so only the last group is cleared: 0.1 becomes 0.0,
        // while 0.10 stays.
        address.and(new Address(112, false));
        assertEquals("32.1.13.184.0.0.0.0.0.0.0.0.0.10.0.0", address.toString());
        // This constructor must give an address equal to "::".
        assertEquals(0, new Address(false).compareTo(new Address("::")));
    }

    /** An included route less a local network, as OpenVPNService.openTUN adds them. */
    private String routes(String route, String local, int prefix) {
        OpenVPNInterface tun = new OpenVPNInterface();
        // The address is set before the route and the exclusion, as `routes` expects in its first
        // entry.
        tun.setIP("10.8.0.2 255.255.255.0 1500 subnet");
        tun.addRoute(route);
        tun.addExcludedNetwork(local, prefix);
        return built(tun);
    }
}
