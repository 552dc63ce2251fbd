/*
 * Builds a flag image URL from the API base URL and the lowercased country code.
 */
package com.selsano.keenowvpnsdk.rest;

public class Utils {
    public static String getFlag(String country) {
        return ApiClient.BASE_URL+"serverlist/flags/new_res/"+country.toLowerCase()+".png";
    }
}
