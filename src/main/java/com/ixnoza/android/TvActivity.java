/*
 * Cordova activity for television use that prepares cached files, chooses the start page from
 * cached user info, and loads it into the web view. It follows the same startup path as
 * MainActivity, but its television check reads only the UI mode and it has no D-pad key handling
 * or crash reporting setup. Static fields on Common carry the application context, the television
 * flag and the Wi-Fi WEP result between onCreate, background_func and other code. onStart and
 * onStop open and close an App Indexing session with the client created in onCreate.
 */
package com.ixnoza.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.UpdaterServiceManager;

import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class TvActivity extends CordovaActivity {
    // Client for the App Indexing API.
    private GoogleApiClient client;
    private static final int REQUEST_PERMISSION_LOCATION = 111;
    /**
     * Common instance used during onCreate; background_func creates its own local instance
     * instead.
     */
    Common cm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Started in background: keep the task hidden
            if (bundle.getBoolean("cdvStartInBackground", false) || bundle.getBoolean("startup", false)) {
                // The task is only moved behind others; setup below still runs.
                moveTaskToBack(true);
            }
        }
        String url = "";
        // Assigned first because every cm call below passes cm.appContext, and getAppContext()
        // returns this same field.
        Common.appContext = getApplicationContext();

        cm = new Common();
        cm.WriteFileInCache(cm.appContext, "", "cache_wifi_file.txt");

        // keencfg.json is copied from the config.json asset only when it is not already cached, so
        // an existing file is kept.
        if (!cm.IsFileExistInCache(cm.appContext, "keencfg.json")) {
            String configFileData = cm.readFromAssets(cm.appContext, "config.json");

            cm.WriteFileInCache(cm.appContext, configFileData, "keencfg.json");
        }

        try {
            String userInfo = "";
            if (cm.IsFileExistInCache(cm.appContext, "user-info.json")) {
                userInfo = cm.ReadFileInCache(cm.appContext, "user-info.json");
            }

            // Example: {"free":true} in user-info.json loads main_free.html?free account,
            // {"free":false} loads main_free.html?111, and no file, an empty file or no "free" key
            // loads launchUrl.
            Boolean freeAccount = null;
            if (userInfo.length() > 0) {
                Common.jConfig = new JSONObject(userInfo);
                if (Common.jConfig.has("free")) {
                    freeAccount = Common.jConfig.getBoolean("free");
                }
            }

            if (freeAccount == null) {
                url = launchUrl;
            } else {
                url = "file:///android_asset/www/main_free.html?" + (freeAccount ? "free account" : "111");
            }
        } catch (Exception e) {
            // A parse error or a non-boolean "free" is logged, and Cordova's launchUrl is loaded.
            e.printStackTrace();
            url = launchUrl;
        }
        // Needed before background_func, whose server list callback reads Common.IsTVDevice.
        Common.IsTVDevice = checkIsTelevision();
        background_func();

        loadUrl(url);

        // getBroadcast with FLAG_NO_CREATE returns null if no matching PendingIntent exists; only
        // then is the UpdaterServiceManager service started.
        Intent service = new Intent(getApplicationContext(), UpdaterServiceManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, service, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (pendingIntent != null);
        if (!alarmUp) {
            startService(service);
        }
        
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Runs once now and again when the location permission result arrives granted.
        ReadAllConfiguredNetworks(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode)
        {
            case REQUEST_PERMISSION_LOCATION:

                // Only a non-empty result whose first entry is granted triggers another Wi-Fi
                // read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ReadAllConfiguredNetworks(this);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean checkIsTelevision() {
        // Only the UI mode type is tested, so a device whose configuration reports any other mode
        // type yields false even if it is a television.
        boolean result = (Common.appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;

        return result;
    }

    /**
     * The first network with status CURRENT decides Common.IsWep: true if WEP104 or WEP40 group
     * ciphers are allowed. A null list or no current network leaves IsWep unchanged.
     */
    void ReadAllConfiguredNetworks(Context context) {
        WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> wifiConfigurationList = wfm.getConfiguredNetworks();

        if (wifiConfigurationList != null)
        {
            for (WifiConfiguration wifiConfiguration: wifiConfigurationList)
            {
                if (wifiConfiguration.status == WifiConfiguration.Status.CURRENT)
                {
                    Common.IsWep = wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104) ||
                            wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40);
                    break;
                }
            }
        }
    }

    public static Context getAppContext() {
        return Common.appContext;
    }

    /**
     * The template callback starts PullServerList; its callback starts the updater service only on
     * non-television devices and only when no matching PendingIntent exists.
     */
    private void background_func() {
        final Common cm = new Common();

        cm.GetTemplateOpenVpn(getAppContext(), new Common.Listener() {
            @Override
            public void completed(String data) {
                cm.PullServerList(getAppContext(), new Common.Listener() {
                    @Override
                    public void completed(String data) {

                        if (!Common.IsTVDevice) {
                            Intent service = new Intent(getApplicationContext(), UpdaterServiceManager.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(TvActivity.this, 0, service, PendingIntent.FLAG_NO_CREATE);
                            boolean alarmUp = (pendingIntent != null);

                            if (!alarmUp) {
                                startService(service);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the view action reported to the App Indexing API.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must be connected before the indexing session starts.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the session opened in onStart, then disconnects the client.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
