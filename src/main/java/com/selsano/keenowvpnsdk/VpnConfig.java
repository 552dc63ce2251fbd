/*
 * Builds an OpenVPN configuration for one server and starts OpenVPNService with it.
 * generateConfigFileForClient stores the server details and fetches a template asynchronously
 * through the REST client. The callback prepends fixed directives, fills in the placeholders and
 * appends the annex, then stores the result in the config field. getIntent packs that field and
 * the credentials into the service's connect intent. If the request fails, returns a non-success
 * status or has a body that cannot be read, a FINISHED status broadcast is sent and config is
 * reset to null.
 */
package com.selsano.keenowvpnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selsano.keenowvpnsdk.rest.ApiClient;
import com.selsano.openvpn.OpenVPNService;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class VpnConfig {

    /**
     * Null until a download succeeds, and reset to null by onFailure; getIntent sends whatever it
     * holds when it is called.
     */
    private String config = null;
    private String userName;
    private String password;
    private String mServerName;
    private String mServerPort;
    private String mServerProtocol;
    private String mAnnex;

    /**
     * Package-private, so instances are created inside this package; the credentials are only
     * forwarded as intent extras by getIntent.
     */
    VpnConfig(String userName, String password ) {
        this.userName = userName;
        this.password = password;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getServerPort() {
        return mServerPort;
    }

    /**
     * Targets OpenVPNService explicitly; config is read at call time, so before a successful
     * generation the extra is null.
     */
    public Intent getIntent(Context context){
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("OPENVPN_SERVICE_CONNECT");
        intent.putExtra("config", config);
        intent.putExtra("username", userName);
        intent.putExtra("password", password);
        return intent;
    }

    // Downloads the config template, fills in the server details and starts the OpenVPN service
    public void generateConfigFileForClient(final Context context, final String serverName, final String serverProtocol, final String serverPort, final boolean dropAllNetworks, final String annex) {

        // The callback reads these fields, not the parameters, so it uses whatever values are in
        // place when the response arrives.
        this.mServerName = serverName;
        this.mServerPort = serverPort;
        this.mServerProtocol = serverProtocol;
        this.mAnnex = annex;

        // Runs asynchronously. onResponse starts the service only on a successful status; any other
        // status, or a body that cannot be read, is handled as onFailure handles a failed request.
        Call<ResponseBody> call = ApiClient.getApiInteface().getTempConfiguration();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    try {

                        // Paths in the app cache directory replace the status and log
                        // placeholders, so OpenVPN writes those files there.
                        String status = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn_status.log";
                        String openVpnLog = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";

                        StringBuilder configBuilder = new StringBuilder();

                        // These directives are written before the template body, so they come
                        // first in the generated config.
                        configBuilder.append("machine-readable-output\n");

                        configBuilder.append("allow-recursive-routing\n");
                        configBuilder.append("ifconfig-nowarn\n");
                        configBuilder.append("tun-ipv6\n");

                        // string() reads the whole streamed body; an IOException here goes to the
                        // catch and is reported through onFailure.
                        configBuilder.append(response.body().string());

                        // Prefixing # turns the block-outside-dns line into a comment, and
                        // String.replace substitutes every occurrence of each placeholder.
                        String generated = configBuilder.toString().replace("setenv opt block-outside-dns", "#setenv opt block-outside-dns")
                                .replace("%%server-proto%%",mServerProtocol)
                                .replace("%%server-ip%%",mServerName)
                                .replace("%%server-port%%",mServerPort)
                                .replace("%%server-status%%",status)
                                .replace("%%server-log%%",openVpnLog);

                        if (dropAllNetworks) {
                            String DROPALL = "comp-lzo\npersist-tun\nconnect-retry-max infinite\npreresolve\n";
                            // Every "comp-lzo\n" line gains persist-tun, infinite connect retries
                            // and preresolve after it; if the template has no such line, nothing
                            // is added.
                            generated = generated.replace("comp-lzo\n", DROPALL);

                        }
                        // The annex is appended after all substitutions, so any placeholders
                        // inside it are left unreplaced.
                        if(annex != null){ //make sure your annex entries have a newline.
                            generated += annex;
                        }


                        config = generated;

                        Log.d("KeennowVPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch"));
                        Log.d("KeenowVPNSDK", "Android version " + Build.VERSION.SDK_INT);
                        Intent intent = getIntent(context);
                        // The service starts only after config is assigned, because getIntent
                        // reads that field.
                        context.startService(intent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }

                } else {
                    // HttpException wraps the non-success response so the shared failure path
                    // receives a Throwable.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A broadcast with action VPN_STATUS and status FINISHED reports that the attempt
                // ended without starting the service.
                Intent intent = new Intent();
                intent.setAction("com.keenow.openvpn.VPN_STATUS");
                intent.putExtra("status","FINISHED");
                context.sendBroadcast(intent);
                config = null;

            }
        });
    }
}
