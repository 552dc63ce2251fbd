/*
 * Hands out an ApiInterface proxy from a cached Retrofit instance with a Gson converter, building
 * the instance on first use and again whenever BASE_URL no longer matches it.
 */
package com.selsano.keenowvpnsdk.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client for BASE_URL, again whenever KeenowVPNSDK.setAPIDomain has changed it.
 */
public class ApiClient {
    public static String BASE_URL = "https://client-api.vpnservice.example/";

    private static Retrofit retrofit;

    public static synchronized ApiInterface getApiInteface() {
        // Retrofit rejects a base URL without a trailing slash, so BASE_URL must end in "/".
        if (retrofit == null || !retrofit.baseUrl().toString().equals(BASE_URL)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(ApiInterface.class);
    }
}
