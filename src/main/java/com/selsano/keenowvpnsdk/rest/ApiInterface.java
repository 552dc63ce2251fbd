/*
 * Retrofit endpoint declarations for the VPN backend, resolved against the REST client's base URL.
 * Each method returns a Call that has not yet run; the caller runs it with execute or enqueue.
 */
package com.selsano.keenowvpnsdk.rest;

import com.selsano.keenowvpnsdk.rest.model.AccountDetailsResponse;
import com.selsano.keenowvpnsdk.rest.model.ServerInfo;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface ApiInterface {

    @Streaming
    @GET("config/openvpn-android.tpl")
    Call<ResponseBody> getTempConfiguration();

    /**
     * Sends email and password as form fields; the reply is parsed into AccountDetailsResponse.
     */
    @FormUrlEncoded
    @POST("publicApi/v1/packages")
    Call<AccountDetailsResponse> getAccountDetails(@Field("email") String email, @Field("password") String password);

    @POST("serverlist/v3/")
    Call<List<ServerInfo>> getServerList();

    /**
     * Sends each value as a named form field to the account panel endpoint.
     */
    @FormUrlEncoded
    @POST("panel/RAPI.php")
    Call<ResponseBody> createAccount(@Field("email") String email, @Field("password") String password, @Field("country") String country, @Field("type") String type, @Field("apikey") String apiKey, @Field("modact") String modAct);

    /**
     * Same endpoint as above; each map entry becomes a form field named by its key.
     */
    @FormUrlEncoded
    @POST("panel/RAPI.php")
    Call<ResponseBody> createAccount(@FieldMap HashMap<String, Object> details);

    /**
     * Posts connection details and log data as individual form fields.
     */
    @FormUrlEncoded
    @POST("publicApi/v1/save_log")
    Call<ResponseBody> postLog(@Field("server_ip") String server_ip, @Field("server_port") String server_port, @Field("timestamp") String timestamp, @Field("client_email") String client_email, @Field("data") String data);

    /**
     * Map overload of the log post; each entry becomes a form field named by its key.
     */
    @FormUrlEncoded
    @POST("publicApi/v1/save_log")
    Call<ResponseBody> postLog(@FieldMap HashMap<String, Object> details);
}
