/*
 * Cordova entry activity that prepares cached files, picks the start page from cached user info,
 * and loads it into the web view. onCreate publishes the application context and a television flag
 * through static fields on Common, which later steps and the callbacks in background_func read
 * back, so those assignments come before the calls that use them. D-pad keys are turned into
 * JavaScript calls on the loaded page, and the Wi-Fi check records in Common.IsWep whether the
 * current network allows WEP group ciphers. onStart and onStop open and close an App Indexing
 * session with the client built in onCreate.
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
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.brisaren.Keenow.Common;
import com.brisaren.Keenow.UpdaterServiceManager;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    // Client for the App Indexing API.
    private GoogleApiClient client;
    
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored by this activity.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 111;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        
        // A background or startup launch only sends the task behind others; the rest of onCreate
        // still runs in full.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Started in background: keep the task hidden
            if (bundle.getBoolean("cdvStartInBackground", false) || bundle.getBoolean("startup", false)) {
                moveTaskToBack(true);
            }
        }
        String url = "";
        // Must be assigned before any Common call below, since those read the context back through
        // cm.appContext and getAppContext().
        Common.appContext = getApplicationContext();

        Common cm = new Common();
        // Writes an empty string into cache_wifi_file.txt through Common on every launch.
        cm.WriteFileInCache(cm.appContext, "", "cache_wifi_file.txt");

        // On first run keencfg.json is seeded from the bundled config.json asset, so later runs
        // find it already in the cache.
        if (!cm.IsFileExistInCache(cm.appContext, "keencfg.json"))
        {
            String configFileData = cm.readFromAssets(cm.appContext, "config.json");

            cm.WriteFileInCache(cm.appContext, configFileData, "keencfg.json");
        } else {
            cm.ReadFileInCache(cm.appContext, "keencfg.json");
        }

        try {
            String userInfo = "";
            if (cm.IsFileExistInCache(cm.appContext, "user-info.json")) {
                userInfo = cm.ReadFileInCache(cm.appContext, "user-info.json");
            }

            // Null means no usable flag. Example: user-info.json holding {"free":true} gives
            // main_free.html?free account, {"free":false} gives main_free.html?111, and a missing
            // or empty file or no "free" key leaves launchUrl. Common.jConfig is replaced only
            // when the file has text.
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
            // If the JSON does not parse or "free" is not a boolean, the error is logged and
            // Cordova's launchUrl is loaded.
            e.printStackTrace();
            url = launchUrl;
        }
        // Set before background_func, whose nested callback reads Common.IsTVDevice to decide
        // whether to start the updater service.
        Common.IsTVDevice = checkIsTelevision();
        background_func();

	    loadUrl(url);

        // With FLAG_NO_CREATE, getBroadcast returns null when no matching broadcast PendingIntent
        // exists, so the UpdaterServiceManager service is started only if none is registered yet.
        Intent service = new Intent(getApplicationContext(), UpdaterServiceManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,	0, service,	PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (pendingIntent != null);
        if (!alarmUp) {
            startService(service);
        }

        // Built here because onStart, which follows onCreate, connects it and starts indexing with
        // it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // Runs right away; it runs again from onRequestPermissionsResult once the location request
        // is granted.
        ReadAllConfiguredNetworks(this);
    }

    /**
     * Left/up and right/down call the page's common.prevButtonPressed and
     * common.nextButtonPressed, once per key release. Both press and release of these keys return
     * false without reaching super, so the web view never receives them; every other key goes
     * through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
        {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                loadUrl("javascript:common.prevButtonPressed()");
            }

            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                loadUrl("javascript:common.nextButtonPressed()");
            }
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode)
        {
            case REQUEST_PERMISSION_LOCATION:

                // An empty result array, as for a cancelled request, leaves the Wi-Fi state
                // unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ReadAllConfiguredNetworks(this);
                }
                break;
        }
    }

    /**
     * True if the UI mode type is television, i.e. uiMode & UI_MODE_TYPE_MASK equals
     * UI_MODE_TYPE_TELEVISION, or if the package manager reports the leanback feature; either one
     * alone is enough.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean checkIsTelevision() {
        boolean isTelevision = (Common.appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;

        PackageManager pm = getPackageManager();
        boolean result = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        return result || isTelevision;
    }

    /**
     * Checks only the first configured network whose status is CURRENT: Common.IsWep becomes true
     * when its allowed group ciphers include WEP104 or WEP40. With a null list or no current
     * network, IsWep keeps its previous value.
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
     * Chains two Common requests: the template callback starts PullServerList, and the server list
     * callback starts the updater service on non-television devices when no matching PendingIntent
     * exists, using the same check as onCreate.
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
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, service, PendingIntent.FLAG_NO_CREATE);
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

        // Connects before starting the indexing session so the start call has a client to report
        // through.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends the session begun in onStart before the client disconnects, mirroring the start
        // order.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
