package com.selsano.openvpn;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class NetworkSpace {
    private List<Network> networks;

    public NetworkSpace() {
        networks = new ArrayList<>();
    }

    public void addNetwork(CIDR range, boolean included) {
        networks.add(new Network(range, included));
    }

    /**
     * Takes networks and adds them to the config
     * @return networks formatted for the config
     */
    public String config() {
        StringBuilder sb = new StringBuilder();
        for (Network network: networks) {
            sb.append(network.signature()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Goes through networks and resolves overlaps between them, splitting networks
     * where included and excluded ranges overlap.
     * @return A reduced set of networks if overlap occurs
     */
    public List<Network> getNetworks() {
        List<Network> finalNetworks = new ArrayList<>();
        // The queue yields networks by first address, and at the same start the smaller network
        // comes first.
        PriorityQueue<Network> queue = new PriorityQueue<>(networks);
        // Set first network
        Network current = queue.poll();
        while (current != null) {
            // Grab forward iterator
            Network forward = queue.poll();
            // End of current networks to be tested
            if (forward == null || current.getLastAddress().compareTo(forward.getFirstAddress()) == -1) {
                finalNetworks.add(current);
                current = forward;
            // current and forward have the same start address and current is not the larger network
            } else if (forward.getFirstAddress().compareTo(current.getFirstAddress()) == 0 && current.getMask() >= forward.getMask()) {
                // Different inclusion status. Add addresses from Big
                if (current.isIncluded() != forward.isIncluded()) {
                    Network[] halves = forward.split();
                    if (!queue.contains(halves[1])) {
                        queue.add(halves[1]);
                    }
                    if (halves[0].getLastAddress().compareTo(current.getLastAddress()) != 0) {
                        if (!queue.contains(halves[0])) {
                            queue.add(halves[0]);
                        }
                    }
                // Same inclusion status. Ignore small
                } else {
                    // Forward covers current with the same status, so the larger range replaces
                    // it.
                    current = forward;
                }
            // Overlapping networks; with the same inclusion status forward is dropped
            } else {
                // CIDR ranges either nest or are disjoint, so here current contains forward. With
                // differing status, current is halved: the first half becomes current, and the
                // rest goes back into the queue for another pass.
                if (current.isIncluded() != forward.isIncluded()) {
                    Network[] halves = current.split();
                    // When the second half is the same size as forward, it is exactly forward's
                    // range, so only forward is queued and its status wins.
                    if (halves[1].getMask() == forward.getMask()) {
                        queue.add(forward);
                    } else {
                        queue.add(halves[1]);
                        queue.add(forward);
                    }
                    current = halves[0];
                }
            }
        }
        return finalNetworks;
    }

    /**
     * @return All included networks.
     */
    public List<Network> getIncludedRoutes() {
        // Filtering happens after overlaps are resolved, so excluded ranges have already cut
        // pieces out of the included ones.
        List<Network> allRoutes = getNetworks();
        List<Network> includedRoutes = new ArrayList<>();

        for (Network route: allRoutes) {
            if (route.isIncluded()) {
                includedRoutes.add(route);
            }
        }
        return includedRoutes;
    }
}
