/*
 * Collects the username and password extras of an Intent into a lookup map that getAuth reads.
 */
package com.selsano.openvpn;

import android.content.Intent;

import java.util.HashMap;

/**
 * Holds authentication data passed in an intent
 */
public class AuthData {
    private HashMap<String, String> auth;

    public AuthData(Intent intent) {
        auth = new HashMap<>();
        // Extras are stored under upper-case keys, so only getAuth("USERNAME") or
        // getAuth("PASSWORD") find them; an absent extra leaves no entry and getAuth returns null.
        if (intent.hasExtra("username")) {
            auth.put("USERNAME", intent.getStringExtra("username"));
        }
        if (intent.hasExtra("password")) {
            auth.put("PASSWORD", intent.getStringExtra("password"));
        }
    }

    public String getAuth(String key) {
        return auth.get(key);
    }
}
