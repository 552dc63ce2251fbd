/*
 * Reacts to network broadcasts. Wi-Fi scans trigger a check for open networks in range, a
 * connectivity change on mobile data can turn the VPN on through the JavaScript bridge, and other
 * broadcasts mark the network as changed while online. An open-network alert is an in-app modal
 * when the user is logged in, or otherwise a notification whose dismissal is broadcast back here.
 * UpdaterServiceManager.IsClearedNotify gates these alerts: it is cleared when an alert fires and
 * set again here when the notification is dismissed.
 */
package com.brisaren.Keenow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixnoza.android.MainActivity;
import com.ixnoza.android.R;

import java.util.List;

import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {

    Context base_context;
    Common cm = new Common();
    /**
     * Reloaded from the cache file on each scan, so the file, not this field, carries the previous
     * list between broadcasts.
     */
    String last_wifi_list = "";
    /**
     * The delete intent carries this value, so seeing it in onReceive means the user dismissed the
     * notification.
     */
    int CheckClearNoti = 1009;

    @Override
    public void onReceive(Context context, Intent intent) {
        base_context = context;

        if (intent != null && intent.getExtras() != null) {
            // getInt returns 0 when the extra is absent, so broadcasts carrying other extras never
            // match 1009.
            int id = intent.getExtras().getInt("com.brisaren.Keenow.NonSecureId");

            if (id == CheckClearNoti) {
                UpdaterServiceManager.IsClearedNotify = true;
                // Returning here matters because the delete intent has no action to dispatch on.
                return;
            }
        }

        // Both scan results and Wi-Fi state changes rerun the open-network check.
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            ShowNetworkNotification();
        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            OnConnectivityChange();
        } else if (isOnline(context)) {
            Common.NetworkChanged = true;
            Log.e("AAAA", Common.NetworkChanged ? "true" : "false");
        }
    }

    void OnConnectivityChange() {

        ConnectivityManager conMgr = (ConnectivityManager) base_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo != null) {
            // Only mobile data triggers the automatic connect, and only while the VPN is
            // disconnected and the app is logged in.
            if (netInfo.getTypeName().equals("MOBILE")) {
                if (KeenowPlugin.VpnStatus == UpdaterServiceManager.EStatus.Disconnected.ordinal() && UpdaterServiceManager.AppLoggedIn) {
                    try {
                        String file = cm.ReadFileInCache(base_context, Common.config_file);
                        // A value of "0" stops the connect. If the file is missing or the key is
                        // absent, the exception is logged and the connect still goes ahead.
                        if (new JSONObject(file).getString("connect_vpn_if_unencrypted_wifi").equals("0"))
                            return;
                    } catch (Exception ex) {
                        Log.i("Detect Non-secure err", ex.getMessage());
                    }
                    // The script exits if the VPN is already marked on or was turned off manually;
                    // otherwise it marks the VPN on and runs the connect check.
                    KeenowPlugin.executeJavascript("common.native_call(function(){if(main_modules.settings.is_vpn_on == 1 || global.manual_turn_off) return; main_modules.settings.is_vpn_on = 1; global.check_setting_connect();})");
                }
            }
        }
    }

    /**
     * Notifies about non-secured Wi-Fi networks in range.
     */
    void ShowNetworkNotification() {

        try {
            String userInfo = cm.ReadFileInCache(base_context, cm.UserInfoFile);

            // Free accounts get no alert, and an empty user-info file skips this test.
            if (userInfo.length() > 0) {
                JSONObject mainObject = new JSONObject(userInfo);
                if (mainObject.getBoolean("free")) {
                    return;
                }
            }

            String file = cm.ReadFileInCache(base_context, Common.config_file);
            // "0" turns the check off, but any read or parse error falls through to the catch and
            // the scan is still examined.
            if (new JSONObject(file).getString("unsecure_wifi_on").equals("0"))
                return;

        } catch (Exception ex) {
            Log.i("Detect Non-secure err", ex.getMessage());
        }

        StringBuilder info = new StringBuilder();

        if(UpdaterServiceManager.mainWifi == null)
            UpdaterServiceManager.mainWifi = (WifiManager) base_context.getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> results = UpdaterServiceManager.mainWifi.getScanResults();
        if (results != null) {
            for (int k = 0; k < results.size(); ++k) {
                // A network counts as open when its capabilities mention none of WPA, WPA2 or WEP.
                // "[WPA2-PSK-CCMP][ESS]" is skipped and "[ESS]" is kept, and the SSIDs are joined
                // with commas, as in "Cafe,Lobby".
                if (results.get(k).capabilities.indexOf("WPA") == -1 && results.get(k).capabilities.indexOf("WPA2") == -1 && results.get(k).capabilities.indexOf("WEP") == -1) {
                    if (info.toString().length() > 0)
                        info.append(",");

                    info.append(results.get(k).SSID);
                }
            }
        }

        // ReadFileInCache adds a trailing newline, which is stripped below before the compare with
        // the new list.
        last_wifi_list = cm.ReadFileInCache(base_context, cm.cache_wifi_file);

        // Alerts only when the last alert was cleared, at least one open network is seen, the list
        // differs from the cached one and the VPN is disconnected.
        if (UpdaterServiceManager.IsClearedNotify && info.toString().length() > 0 && last_wifi_list != null && !last_wifi_list.replace("\n", "").equals(info.toString()) && KeenowPlugin.VpnStatus == UpdaterServiceManager.EStatus.Disconnected.ordinal()) {
            last_wifi_list = info.toString();
            // Saving the list first keeps the same set of networks from alerting again.
            cm.WriteFileInCache(base_context, last_wifi_list, cm.cache_wifi_file);
            // Blocks further alerts until the notification is dismissed and its delete broadcast
            // sets the flag back.
            UpdaterServiceManager.IsClearedNotify = false;

            // A logged-in user gets a modal with the JSON-quoted list; otherwise a notification is
            // posted with CheckClearNoti in its delete intent.
            if (UpdaterServiceManager.AppLoggedIn)
                KeenowPlugin.executeJavascript("common.native_call(global.networks_modal.Show, " + JSONObject.quote(info.toString()) + ")");
            else
                AlertTop("Non-secured WiFi in range!", CheckClearNoti);
        }

    }

    boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * receiverId goes in the delete intent, so dismissing the notification calls onReceive here
     * with that id.
     */
    void AlertTop(String msg, int receiverId) {
        final CharSequence strMsg = msg.subSequence(0, msg.length());

        Thread notifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(base_context, MainActivity.class);
                    Intent deleteIntent = new Intent(base_context, NetworkChangeReceiver.class);
                    deleteIntent.putExtra("com.brisaren.Keenow.NonSecureId", receiverId);

                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(base_context, 0, intent, 0);
                    PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(base_context, 0, deleteIntent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(base_context);
                    // DEFAULT_ALL applies the default sound, vibration and lights, which the
                    // counter notification does not request.
                    mBuilder.setSmallIcon(R.mipmap.icon)
                            .setLargeIcon(BitmapFactory.decodeResource(base_context.getResources(),
                                    R.mipmap.icon))
                            .setContentTitle("Brightgate Unblocker")
                            .setContentIntent(pendingIntent)
                            .setDeleteIntent(pendingDeleteIntent)
                            .setContentText(strMsg)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    NotificationManager mNotifyMgr =
                            (NotificationManager) base_context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The fixed mId makes a new open-network alert replace the previous one.
                    mNotifyMgr.notify(mId, mBuilder.build());

                } catch (Exception ex) {
                }
            }
        });

        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    /**
     * The id for open-network alerts, different from ByteCounterNotifier's id.
     */
    int mId = 1000;

}
