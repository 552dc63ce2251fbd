/*
 * Connection states as a fixed set of shared constants, each pairing the status text reported by
 * the VPN service with a numeric level. Every constructor call registers the instance in a static
 * map keyed by that text. fromString looks states up in that map, so it hands back the same
 * constant objects.
 */
package com.selsano.keenowvpnsdk;

import android.util.Log;

import java.util.HashMap;

public class OpenVPNState {

    public static final int LEVEL_NOT_CONNECTED = 0;
    public static final int LEVEL_CONNECTING_SERVER_NOT_REPLIED = 1;
    public static final int LEVEL_CONNECTING_SERVER_REPLIED = 2;
    public static final int LEVEL_CONNECTED = 3;
    public static final int LEVEL_WAITING = 4;

    private String value;
    private int level;
    /**
     * Left null at declaration; the first constructor call creates it, because the constants below
     * register themselves while the class is still initializing.
     */
    private static HashMap<String, OpenVPNState> instances;

    /**
     * Several states share a level: e.g. WAIT and AUTH both have 1, and RECONNECTING has 4, higher
     * than CONNECTED.
     */
    public static final OpenVPNState CONNECTING = new OpenVPNState("CONNECTING", LEVEL_CONNECTING_SERVER_NOT_REPLIED);
    public static final OpenVPNState WAIT = new OpenVPNState("WAIT", LEVEL_CONNECTING_SERVER_NOT_REPLIED);
    public static final OpenVPNState AUTH = new OpenVPNState("AUTH", LEVEL_CONNECTING_SERVER_NOT_REPLIED);
    public static final OpenVPNState GET_CONFIG = new OpenVPNState("GET_CONFIG", LEVEL_CONNECTING_SERVER_REPLIED);
    public static final OpenVPNState TCP_CONNECT = new OpenVPNState("TCP_CONNECT", LEVEL_CONNECTING_SERVER_REPLIED);
    public static final OpenVPNState ASSIGN_IP = new OpenVPNState("ASSIGN_IP", LEVEL_CONNECTING_SERVER_REPLIED);
    public static final OpenVPNState ADD_ROUTES = new OpenVPNState("ADD_ROUTES", LEVEL_CONNECTING_SERVER_REPLIED);
    public static final OpenVPNState CONNECTED = new OpenVPNState("CONNECTED", LEVEL_CONNECTED);
    public static final OpenVPNState RECONNECTING = new OpenVPNState("RECONNECTING", LEVEL_WAITING);
    public static final OpenVPNState EXITING = new OpenVPNState("EXITING", LEVEL_NOT_CONNECTED);
    public static final OpenVPNState FINISHED = new OpenVPNState("FINISHED", LEVEL_NOT_CONNECTED);
    public static final OpenVPNState NOT_CONNECTED = new OpenVPNState("", LEVEL_NOT_CONNECTED);


    private OpenVPNState(String value, int level) {
        this.value = value;
        this.level = level;

        if (instances == null)
            instances = new HashMap<String, OpenVPNState>();

        instances.put(value, this);
    }

    public static OpenVPNState fromString(String state) {

        // Unknown text, including null, is only logged, and the lookup then returns null.
        if(!instances.containsKey(state)){
            Log.e("VPN State", "Unknown state " + state);
        }

        return instances.get(state);
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
