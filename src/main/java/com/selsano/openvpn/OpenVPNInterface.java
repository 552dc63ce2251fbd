package com.selsano.openvpn;

import android.net.VpnService;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Gather the details for the VPN Interface from the management interface
 */
public class OpenVPNInterface {
    /**
     * Address of the VPN
     */
    private CIDR address;
    /**
     * MTU of the network tunnel
     */
    private int mtu;
    /**
     * Routes for the VPN Connection
     */
    private NetworkSpace routes;
    /**
     * DNS Servers of the VPN Connection
     */
    private List<String> dns;
    /**
     * Internal IPv6 routes
     */
    private List<String> routesv6;

    public OpenVPNInterface() {
        routes = new NetworkSpace();
        dns = new LinkedList<>();
        routesv6 = new ArrayList<>();
    }

    /**
     * Set the IP and MTU
     * @param ip A string in the format of address netmask mtu
     */
    public void setIP(String ip) {
        String[] chunks = ip.split(" ");
        address = new CIDR(chunks[0], chunks[1]);
        mtu = Integer.parseInt(chunks[2]);
    }

    /**
     * Add an included route
     * @param route A string with network address subnet
     */
    public void addRoute(String route) {
        // An empty string is ignored. Other input must be "network netmask".
        if ("".equals(route)) {
            return;
        }
        String[] chunks = route.split(" ");
        routes.addNetwork(new CIDR(chunks[0], chunks[1]), true);
    }

    public void addExcludedNetwork(String networkAddress, int prefixLength) {
        CIDR cidr = new CIDR(networkAddress, prefixLength);
        routes.addNetwork(cidr, false);
    }

    /**
     * Add a DNS Server
     * @param server Server address
     */
    public void addDNS(String server) {
        dns.add(server);
    }

    /**
     * Add an IPV6 Route
     * @param route A string with address/subnet
     */
    public void addRouteV6(String route) {
        if ("".equals(route)) {
            return;
        }
        String[] chunks = route.split(" ");
        // Only the first token is kept. It must have the form address/prefix, because getBuilder
        // splits it on "/".
        routesv6.add(chunks[0]);
    }

    /**
     * Print out configuration
     * @return A string of the configuration suitable for writing to the output config file
     */
    public String config() {
        String configStr = "mtu " + mtu + "\n";
        configStr += "ip " + address.toString() + "\n";
        for (String server: dns) {
            configStr += "dns " + server + "\n";
        }

        configStr += "routes " + routes.config();
        return configStr;
    }

    /**
     * Builds a new Android VpnService.Builder with all the configuration from this OpenVPNInterface
     * @return Builder out of bound fields set
     */
    public VpnService.Builder getBuilder(VpnService.Builder builder) {
        // setIP must have been called first, or address is null here.
        builder.addAddress(address.getAddress(), address.getMask());
        // Older KitKat releases need an MTU of at least 1280
        String build = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && !(build.startsWith("4.4.3"))
                && !(build.startsWith("4.4.4"))
                && !(build.startsWith("4.4.5"))
                && !(build.startsWith("4.4.6"))) {
            // On KitKat releases other than 4.4.3 to 4.4.6, an MTU below 1280 is raised to 1280.
            if (mtu < 1280) {
                builder.setMtu(1280);
            } else {
                builder.setMtu(mtu);
            }
        } else {
            builder.setMtu(mtu);
        }
        // A new list is returned each time, so adding DNS routes below leaves the stored routes
        // untouched.
        List<Network> addedRoutes = routes.getIncludedRoutes();
        for (String server: dns) {
            // On Samsung devices at Lollipop or later, each DNS server gets its own /32 route
            // unless an included route already covers it.
            if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean contained = false;
                Network dnsRoute = new Network(new CIDR(server, 32), true);
                for (Network route: addedRoutes) {
                    if (route.contains(dnsRoute)) {
                        contained = true;
                    }
                }
                if (!contained) {
                    addedRoutes.add(dnsRoute);
                }
            }
            builder.addDnsServer(server);
        }
        // Don't add multicast routes
        Network multicast = new Network(new CIDR("224.0.0.0", 3), false);
        for (Network route: addedRoutes) {
            if (!multicast.contains(route)) {
                builder.addRoute(route.getFirstAddress().toString(), route.getMask());
            }
        }
        for (String route: routesv6) {
            String[] split = route.split("/");
            // Each entry must be "address/prefix" with a numeric prefix, or this throws.
            builder.addRoute(split[0], Integer.parseInt(split[1]));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // null makes the VPN follow the system's default network.
            builder.setUnderlyingNetworks(null);
        }
        return builder;
    }
}
