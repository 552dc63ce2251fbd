/*
 * Bridges a Cordova web page and a VPN SDK. execute() dispatches named page actions and answers
 * most of them at once. Later outcomes are pushed back into the page as scripts through
 * executeJavascript. A connection flows from ConnectVpn through launchVPN, the system VPN
 * permission step, onActivityResult and StartVPN to the SDK's connect. The SDK then reports
 * through onStatusChanged, which updates the shared static VpnStatus and drives the page and the
 * notification. Settings, account details and the server list are kept as JSON files in the cache
 * through Common, and no script reaches the page unless UpdaterServiceManager.AppLoggedIn is set,
 * which GetDeviceId does and Logout and onDestroy undo.
 */
package com.brisaren.Keenow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.selsano.keenowvpnsdk.AccountDetails;
import com.selsano.keenowvpnsdk.KeenowVPNSDK;
import com.selsano.keenowvpnsdk.OpenVPNState;
import com.selsano.keenowvpnsdk.interfaces.ConnectStatusChangedListener;
import com.selsano.keenowvpnsdk.interfaces.LoginListener;
import com.selsano.keenowvpnsdk.interfaces.ResultListener;
import com.selsano.keenowvpnsdk.interfaces.ServerListListener;
import com.selsano.keenowvpnsdk.rest.model.ServerInfo;
import com.ixnoza.android.BuildConfig;
import com.ixnoza.android.R;
import com.ixnoza.android.TextViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class KeenowPlugin extends CordovaPlugin implements ConnectStatusChangedListener {
    /**
     * Holds the ordinal of an UpdaterServiceManager.EStatus value, not the enum itself. Being
     * static, it is one status shared by every instance and by CheckConnectVpnStatus, and
     * onStatusChanged compares against it to drop repeated states.
     */
    public static int VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();

    static String LOG_TAG = "KeenowPlugin";
    /**
     * Set in initialize and read by the static executeJavascript, so scripts can only be pushed
     * after a plugin instance has been initialized.
     */
    static CordovaWebView _webview;
    Common cm = new Common();

    /**
     * Drops the script silently while the app is not logged in. Otherwise it looks up a public
     * post(Runnable) method on the web view by reflection and queues the script there. If the
     * lookup or the call throws, it falls back to the hosting activity's runOnUiThread.
     */
    static synchronized public void executeJavascript(final String strJS) {
        if (!UpdaterServiceManager.AppLoggedIn) {
            return;
        }

        Runnable jsLoader = new Runnable() {
            public void run() {
                _webview.loadUrl("javascript:" + strJS);
            }
        };

        try {
            Method post = _webview.getClass().getMethod("post", Runnable.class);
            post.invoke(_webview, jsLoader);
        } catch (Exception e) {
            ((Activity) _webview.getContext()).runOnUiThread(jsLoader);
        }
    }

    // ---------------------------- OPENVPN METHODS --------------------------
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Each initialize replaces the static web view, so the most recently initialized plugin
        // receives all script pushes.
        _webview = webView;
        byteCounterNotifier = new ByteCounterNotifier(getCordovaContext());
        String licence_key = "";
        KeenowVPNSDK.getInstance().initializeSDK(cordova.getActivity().getApplicationContext(), licence_key);
        // Registering this instance as listener is what routes every SDK state change into
        // onStatusChanged.
        KeenowVPNSDK.getInstance().setStatusChangedListener(this);
        // Counter broadcasts with the UpdaterServiceManager.UpdateCounters action are turned into
        // page updates by byteCountBroadcastReceiver; onDestroy unregisters it.
        this.getCordovaContext().registerReceiver(byteCountBroadcastReceiver, new IntentFilter(UpdaterServiceManager.UpdateCounters));
    }

    private JSONArray stringArrayToJSON(String[] strArr) {
        JSONArray jArr = new JSONArray();
        for (String str : strArr) {
            jArr.put(str);
        }
        return jArr;
    }

    /**
     * Most branches answer the callback and then fall through to return false. Only
     * GetServerListFromServer, Login, Minimized and OpenTvRate return true. An action name not
     * listed here gets no answer at all.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("ConnectVpn")) {
            // Success is sent before any connection is attempted; the real outcome reaches the
            // page later through the show* script pushes.
            callbackContext.success("{}");
            String strConfig = args.getString(0);
            Log.d("OpenVPN", "ConnectStatus 1");
            Common.NetworkChanged = false;
            // The config is kept in a field because connecting resumes only after the asynchronous
            // permission step, in onActivityResult.
            mVpnConfig = strConfig;
            launchVPN();
        } else if (action.equals("DisconnectVpn")) {
            callbackContext.success("{}");
            // Only a fully connected tunnel is torn down. While Connecting or Waiting, this action
            // still answers success and leaves the attempt running.
            if (VpnStatus == UpdaterServiceManager.EStatus.Connected.ordinal()) {
                stopVPN();
            }
        } else if (action.equals("GetServerListFromServer")) {
            KeenowVPNSDK.getInstance().getServerList(new ServerListListener() {
                @Override
                public void onSuccess(List<ServerInfo> serverInfos) {
                    JSONObject srvList = new JSONObject();
                    try {
                        for (ServerInfo srv : serverInfos) {
                            JSONArray cipherList = new JSONArray();

                            JSONObject srvInfo = new JSONObject();
                            srvInfo.put("name", srv.getServerName());
                            srvInfo.put("flag", srv.getFlag());
                            srvInfo.put("smart_dns_id", srv.getSmartDnsId());
                            srvInfo.put("country", srv.getCountry());
                            srvInfo.put("cipher", stringArrayToJSON(srv.getCipher()));
                            srvInfo.put("xor_ports", stringArrayToJSON(srv.getXorPorts()));
                            srvInfo.put("cipher_tcp_ports", stringArrayToJSON(srv.getTcpPorts()));
                            srvInfo.put("cipher_udp_ports", stringArrayToJSON(srv.getUdpPorts()));

                            // Servers are keyed by IP, so two entries with the same IP leave only
                            // the later one.
                            srvList.put(srv.getServerIP(), srvInfo);
                        }
                    } catch (JSONException e) {
                        // A JSON failure ends the loop, but the entries added so far are still
                        // cached and returned as success.
                        e.printStackTrace();
                    }

                    // This cache file is what GetServerList later returns without any network
                    // call.
                    cm.WriteFileInCache(getCordovaContext(), srvList.toString(), "srv-list.json");
                    callbackContext.success(srvList);
                }

                @Override
                public void onFailed() {
                    callbackContext.error("{}");
                }
            });
            return true;
        } else if (action.equals("GetServerList")) {
            callbackContext.success(cm.ReadFileInCache(getCordovaContext(), "srv-list.json"));
        } else if (action.equals("PingClientAccess")) {
            callbackContext.success("{}");
        } else if (action.equals("BandwidthExhausted")) {
            callbackContext.success("{}");
        } else if (action.equals("BandwidthUsed")) {
            callbackContext.success("{}");
        } else if (action.equals("Login")) {
            // The first argument must be an object with "us" and "pw"; a missing field throws
            // JSONException out of execute before any login starts.
            String username = ((JSONObject) args.get(0)).getString("us");
            String password = ((JSONObject) args.get(0)).getString("pw");

            KeenowVPNSDK.getInstance().login(username, password, "keenow", new LoginListener() {
                @Override
                public void onLoginFailed(boolean requestFailed) {
                    callbackContext.error("{\"result\": \"failed\"}");
                }

                @Override
                public void onLoginSuccess(AccountDetails accountDetails) {
                    // Every account's details are cached, free ones with "free": true.
                    UpdateUserInfo(accountDetails);

                    // For a free account the page receives {"result": "success", "free": true}.
                    callbackContext.success("{\"result\": \"success\", \"free\": " + (accountDetails.isFree() ? "true" : "false") + "}");
                }
            });
            return true;
        } else if (action.equals("Logout")) {
            // Logout runs first so AppLoggedIn is already false, and any status scripts triggered
            // by stopVPN are dropped instead of shown.
            Logout();
            stopVPN();
            VpnStatus = UpdaterServiceManager.EStatus.Disconnected.ordinal();
            // The SDK's Disconnected callback is now a repeat and is ignored, so the notice is
            // removed here.
            byteCounterNotifier.removeAlert();
            callbackContext.success("{}");
        } else if (action.equals("UpdateSetting")) {
            String settings = args.getString(0);
            UpdateSetting(settings);
            callbackContext.success("{}");
        } else if (action.equals("CheckConnectVpnStatus")) {
            String is_tv = (Common.IsTVDevice) ? "1" : "0";
            // status is the EStatus ordinal as text, so the page has to use the same numbering as
            // UpdaterServiceManager.EStatus.
            callbackContext.success("{\"status\":\"" + VpnStatus + "\", \"is_tv\":\"" + is_tv + "\"}");
        } else if (action.equals("LoadSetting")) {
            callbackContext.success(GetSettings());
        } else if (action.equals("GetUserInfo")) {
            callbackContext.success(GetUserInfo());
        } else if (action.equals("CheckWifiStatus")) {
            callbackContext.success("{\"is_wep\":\"" + ((Common.IsWep) ? "1" : "0") + "\"}");
        } else if (action.equals("GetDeviceId")) {
            // This is what enables executeJavascript. Until the page asks for the device id, no
            // native script pushes reach it.
            UpdaterServiceManager.AppLoggedIn = true;
            callbackContext.success("{\"guid\":\"" + cm.GetDeviceId(getCordovaContext()) + "\"}");
        } else if (action.equals("SaveSetting")) {
            String settings = args.getString(0);
            SaveSetting(settings);
            callbackContext.success("{}");
        } else if (action.equals("postDeviceLogs")) {
            postLogs();
            callbackContext.success("{}");
        } else if(action.equals("postVPNLogs")) {
            postVPNLogs();
            callbackContext.success("{}");
        } else if(action.equals("showVPNLog")) {
            showVPNLogs();
            callbackContext.success("{}");
        } else if (action.equals("Minimized")) {
            // Moves the app to the background without finishing the activity; the page gets no
            // answer.
            this.cordova.getActivity().moveTaskToBack(true);
            return true;
        } else if (action.equals("IsLocationPermissionGranted")) {
            int permisstionStat = ContextCompat.checkSelfPermission(getCordovaContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            // checkSelfPermission gives 0 when granted and -1 when denied, and that raw number is
            // sent. A phone therefore reports "0" or "-1", while a TV device always reports "1".
            callbackContext.success("{\"IsGranted\":\"" + ((Common.IsTVDevice) ? "1" : String.valueOf(permisstionStat)) + "\"}");
        } else if (action.equals("RequestLocationPermission")) {
            // The request runs on Cordova's thread pool and the page gets success at once. The
            // real grant result comes later through request_location_per_cb in
            // onRequestPermissionResult.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    requestPermissionAction(callbackContext);
                }
            });
            callbackContext.success("{}");
        } else if (action.equals("ShowNotify")) {
            byteCounterNotifier.AlertTop("Keenow Notification");
            callbackContext.success("{}");
        } else if (action.equals("IsEqualOrGreaterLolipop")) {
            int sdkVersion = Build.VERSION.SDK_INT;
            // LOLLIPOP is API level 21.
            callbackContext.success("{\"value\":\"" + ((sdkVersion >= Build.VERSION_CODES.LOLLIPOP) ? "1" : "0") + "\"}");
        } else if (action.equals("CloseNonSecureNotification")) {
            UpdaterServiceManager.IsClearedNotify = true;
            callbackContext.success("{}");
        } else if (action.equals("IsTvDevice")) {
            boolean result = Common.IsTVDevice;
            callbackContext.success("{\"value\":\"" + ((result) ? "1" : "0") + "\"}");
        } else if (action.equals("OpenTvRate")) {
            String packageName = "com.ixnoza.android";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing through the market: scheme; the page gets no answer for this
            // action.
            intent.setData(Uri.parse("market://details?id=" + packageName));

            this.cordova.getActivity().startActivity(intent);
            return true;
        } else if (action.equals("GetLocalIpInfo")) {
            // getIpInfo yields its initial empty result when DHCP details are unavailable.
            callbackContext.success(getIpInfo());
        } else if (action.equals("IsPointedToKeenDNS")) {
            boolean result = isPointToKeenDNS();
            callbackContext.success("{\"value\":\"" + ((result) ? "1" : "0") + "\"}");
        } else if (action.equals("getVersionName")) {
            try {
                String version = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
                callbackContext.success("{\"value\":\"" + version + "\"}");
            } catch (Exception e) {
                // Any failure while reading package info answers {} instead of an error.
                callbackContext.success("{}");
            }
        } else if(action.equals("getBuildDate")) {
            Date buildDate = BuildConfig.BUILD_TIME;
            // Two-digit day and month, then four-digit year, separated by slashes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String date = dateFormat.format(buildDate );
            callbackContext.success("{\"date\": \"" + date + "\"}");
        } else if(action.equals("getPlatform")) {
            callbackContext.success("{\"value\":\"" + getCordovaContext().getResources().getString(R.string.app_platfrom) + "\"}");
        }
        return false;
    }

    /**
     * Prefers curContext when something has set it. Otherwise it uses the activity's application
     * context, which is what every cache read and write and the system-service lookups here go
     * through.
     */
    private Context getCordovaContext() {
        if (curContext != null) {
            return curContext;
        }
        return this.cordova.getActivity().getApplicationContext();
    }

    //----------------------------ANDROID INTERRUPT--------------------------

    private final int REQUEST_PERMISSIONS_TRACKING_NUMBER = 59888;
    /**
     * Non-null only after a request made on Android M or later; onRequestPermissionResult ignores
     * results until then.
     */
    private CallbackContext permissionsCallback;

    public void requestPermissionAction(CallbackContext callbackContext) {
        // Runtime permission requests exist only from Android M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callbackContext.error("This only applies to android M");
            return;
        }

        permissionsCallback = callbackContext;
        cordova.requestPermission(this, REQUEST_PERMISSIONS_TRACKING_NUMBER, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // requestCode is not checked. The grant is re-read from cordova.hasPermission rather than
        // taken from grantResults.
        if (permissionsCallback == null) return;
        boolean isGranted = cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The page receives "1" or "0" through request_location_per_cb, wrapped in
        // common.native_call.
        executeJavascript("common.native_call(global.request_location_per_cb('" + (isGranted ? "1" : "0") + "'))");
    }

    //----------------------------OPEN VPN SUPPORT METHODS--------------------------

    private static final int START_VPN_PROFILE = 555;
    /**
     * Created in initialize; shows the connected notice and removes it on disconnect.
     */
    private ByteCounterNotifier byteCounterNotifier;
    private String mVpnConfig;

    public Context curContext;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * plugin. The log-posting threads send it messages whose obj text becomes a long toast.
     */
    private Handler toastShow = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getCordovaContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the VPN permission request is handled; results for other request codes are ignored.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("VPN", "Permission granted");
                // Uses the config saved by the latest ConnectVpn, so a second ConnectVpn before
                // this result arrives changes which server is used.
                StartVPN(mVpnConfig);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d("VPN", "Cancelled");
                // Cancelling the system VPN dialog shows the aborted modal instead of the failure
                // modal.
                showConnectionAborted();
            } else {
                Log.d("VPN", "Unexpected result: " + resultCode);
            }
        }
    }

    /**
     * The resulting state change arrives later through onStatusChanged; nothing in the plugin's
     * state changes here.
     */
    void stopVPN() {
        KeenowVPNSDK.getInstance().disconnect();
    }

    /**
     * Stops any running tunnel, then polls once per second on a new thread until the SDK reports
     * it inactive, and only then asks for VPN permission. requestVpnStart therefore runs on that
     * background thread, not the caller's.
     */
    void launchVPN() {
        final KeenowVPNSDK sdk = KeenowVPNSDK.getInstance();

        if (sdk.isVpnActive())
            stopVPN();

        // Wait for the running VPN to stop before starting a new one
        Thread killerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (sdk.isVpnActive()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps polling.
                        e.printStackTrace();
                    }
                }

                // Continue
                KeenowPlugin.this.requestVpnStart();
            }
        });
        killerThread.start();

    }

    /**
     * VpnService.prepare returns an intent only while the user has not yet granted VPN permission
     * to this app. When it returns null, the dialog is skipped by calling onActivityResult
     * directly with RESULT_OK.
     */
    void requestVpnStart() {
        Intent intent = VpnService.prepare(getCordovaContext());
        if (intent != null) {
            try {
                Log.d("OpenVPN", "Trying to request permission");
                // Cordova delivers the dialog's outcome to this plugin's onActivityResult with
                // START_VPN_PROFILE.
                cordova.startActivityForResult(this, intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // No activity available to grant the VPN permission
                showFailure();
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * True when the DHCP-provided DNS pair equals Common.dns1 and Common.dns2 in either order;
     * false when DHCP info is missing.
     */
    boolean isPointToKeenDNS() {
        WifiManager wm = (WifiManager) getCordovaContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        boolean ret = false;

        if (dhcpInfo != null) {
            // DhcpInfo keeps an IPv4 address with the first octet in the low byte, so the low byte
            // prints first; 0x0101A8C0 becomes 192.168.1.1. The & 0xff also strips the sign
            // extension that >> brings in for negative ints.
            String dns1 = String.format("%d.%d.%d.%d",
                    (dhcpInfo.dns1 & 0xff),
                    (dhcpInfo.dns1 >> 8 & 0xff),
                    (dhcpInfo.dns1 >> 16 & 0xff),
                    (dhcpInfo.dns1 >> 24 & 0xff));

            String dns2 = String.format("%d.%d.%d.%d",
                    (dhcpInfo.dns2 & 0xff),
                    (dhcpInfo.dns2 >> 8 & 0xff),
                    (dhcpInfo.dns2 >> 16 & 0xff),
                    (dhcpInfo.dns2 >> 24 & 0xff));

            // && binds tighter than ||, so this reads as (same order) or (swapped order).
            if (dns1.equals(Common.dns1) && dns2.equals(Common.dns2) ||
                    dns1.equals(Common.dns2) && dns2.equals(Common.dns1)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Builds a JSON string with local_ip, gate_way and prefix, each as a quoted string.
     */
    String getIpInfo() {
        String result = "";
        WifiManager wm = (WifiManager) getCordovaContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm.getDhcpInfo();

        if (dhcpInfo != null) {
            String gateWay = String.format("%d.%d.%d.%d",
                    (dhcpInfo.gateway & 0xff),
                    (dhcpInfo.gateway >> 8 & 0xff),
                    (dhcpInfo.gateway >> 16 & 0xff),
                    (dhcpInfo.gateway >> 24 & 0xff));

            String localIP = String.format("%d.%d.%d.%d",
                    (dhcpInfo.ipAddress & 0xff),
                    (dhcpInfo.ipAddress >> 8 & 0xff),
                    (dhcpInfo.ipAddress >> 16 & 0xff),
                    (dhcpInfo.ipAddress >> 24 & 0xff));

            String netmask = String.format("%d.%d.%d.%d",
                    (dhcpInfo.netmask & 0xff),
                    (dhcpInfo.netmask >> 8 & 0xff),
                    (dhcpInfo.netmask >> 16 & 0xff),
                    (dhcpInfo.netmask >> 24 & 0xff));

            // The prefix stays 0 if the dotted text cannot be turned into an address; getByName
            // parses a numeric literal without a lookup.
            int prefix = 0;
            try {
                prefix = convertNetmaskToCIDR(InetAddress.getByName(netmask));
            } catch (UnknownHostException e) {
            }


            result = "{\"local_ip\":\"" + localIP + "\", \"gate_way\":\"" + gateWay + "\", \"prefix\":\"" + prefix + "\"}";
        }

        return result;
    }


    int convertNetmaskToCIDR(InetAddress netmask) {
        byte[] netmaskBytes = netmask.getAddress();
        int cidr = 0;
        boolean zero = false;
        for (byte b : netmaskBytes) {
            int mask = 0x80;

            for (int i = 0; i < 8; i++) {
                // b is a signed byte, but the mask never exceeds 0x80, so the sign extension of b
                // does not change the test.
                int result = b & mask;
                if (result == 0) {
                    zero = true;
                } else if (zero) {
                    throw new IllegalArgumentException("Invalid netmask.");
                } else {
                    cidr++;
                }

                mask >>>= 1;
            }
        }

        return cidr;
    }

    @SuppressWarnings("deprecation")
    void dropAllNetwork(boolean drop) {
        WifiManager wm = (WifiManager) getCordovaContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wm.isWifiEnabled();
        wm.setWifiEnabled(!drop);

        if (!drop && !enabled) {
            try {
                Thread.sleep(1000 * 6);
            } catch (Exception e) {
            }
        }
    }

    String GetSettings() {
        return cm.ReadFileInCache(getCordovaContext(), "keencfg.json");
    }

    String GetUserInfo() {
        return cm.ReadFileInCache(getCordovaContext(), "user-info.json");
    }

    /**
     * Merges every key of the given object into keencfg.json. getString converts each value to
     * text, so a number 5 is saved as "5". Any failure, including an unreadable settings file, is
     * logged and leaves the file unchanged.
     */
    void SaveSetting(String settingObject) {
        try {
            String strSetting = GetSettings();
            JSONObject jSetting = new JSONObject(strSetting);

            JSONObject updateJ = new JSONObject(settingObject);
            for (Iterator<String> iterator = updateJ.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                String newValue = updateJ.getString(key);

                jSetting.put(key, newValue);
            }

            String newSetting = jSetting.toString();
            cm.WriteFileInCache(getCordovaContext(), newSetting, "keencfg.json");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Save setting error");
        }
    }

    /**
     * Sets one entry from an object shaped like {"key": ..., "value": ...}, with the value stored
     * as text. On failure the stack trace is printed and nothing is written.
     */
    void UpdateSetting(String objectString) {
        try {
            String s = GetSettings();
            JSONObject dataJson = new JSONObject(s);

            JSONObject updateJ = new JSONObject(objectString);

            dataJson.put(updateJ.getString("key"), updateJ.getString("value"));
            String newSetting = dataJson.toString();
            cm.WriteFileInCache(getCordovaContext(), newSetting, "keencfg.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the account fields into the shared Common.jConfig, so other readers of that object
     * see them at once, then saves the whole object to user-info.json.
     */
    void UpdateUserInfo(AccountDetails details) {
        try {
            Common.jConfig.put("username", details.getUserName());
            Common.jConfig.put("password", details.getPassword());
            Common.jConfig.put("email", details.getEmail());
            Common.jConfig.put("free", details.isFree());
            Common.jConfig.put("debug", details.isDebug());

            // billing_cycle is derived from the free flag alone: "Free Account" when free,
            // "Premium" otherwise.
            if(details.isFree())
                Common.jConfig.put("billing_cycle", "Free Account");
            else
                Common.jConfig.put("billing_cycle", "Premium");

            String s = Common.jConfig.toString();
            cm.WriteFileInCache(getCordovaContext(), s, "user-info.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void Logout() {
        try {
            // Clearing the login flag first stops executeJavascript from pushing anything further
            // to the page.
            UpdaterServiceManager.AppLoggedIn = false;

            Common.jConfig.put("username", "");
            Common.jConfig.put("password", "");
            Common.jConfig.put("email", "");
            // In org.json, putting null removes the key, so "free" disappears from user-info.json
            // instead of being stored as null.
            Common.jConfig.put("free", null);
            Common.jConfig.put("debug", false);
            Common.jConfig.put("billing_cycle", "");

            String s = Common.jConfig.toString();
            cm.WriteFileInCache(getCordovaContext(), s, "user-info.json");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Logout err");
        }
    }

    @Override
    protected void pluginInitialize() {

        Log.d(LOG_TAG, "OpenVPNPlugin initializing.");
    }

    @SuppressWarnings("deprecation")
    void StartVPN(final String config) {
        cm.GetTemplateOpenVpn(getCordovaContext(), new Common.Listener() {
            @Override
            public void completed(String contentOpenVpn) {
                String portType = "0";
                // The template text is only checked for being non-empty here; an empty config or
                // template shows the failure UI.
                if (config.length() == 0 || contentOpenVpn.length() == 0) {
                    showFailure();
                    return;
                }
                try {
                    String keencfg = cm.ReadFileInCache(getCordovaContext(), "keencfg.json");
                    String userConfig = cm.ReadFileInCache(getCordovaContext(), "user-info.json");

                    JSONObject jKeencfg = new JSONObject(keencfg);
                    JSONObject jUserConfig = new JSONObject(userConfig);

                    JSONObject jNewVpn = new JSONObject(config);

                    portType = jKeencfg.getString("port_type");

                    String portNumber = "1194";
                    if(jKeencfg.has("port_num"))
                        portNumber = jKeencfg.getString("port_num");

                    if(portNumber.equals("")) {
                        if(jKeencfg.has("obfuscate") && jKeencfg.getString("obfuscate").equals("1"))
                            portNumber = "1194";
                        else
                            portNumber = "1499";
                    }

                    String obfuscation = "";

                    if (jKeencfg.getString("obfuscate").equals("1"))
                        obfuscation = "scramble obfuscate OBFUSCATION_KEY_PLACEHOLDER";

                    String settings = GetSettings();
                    JSONObject jSetting = new JSONObject(settings);
                    // Only the text "1" enables blocking all networks; the SDK receives it as a
                    // boolean.
                    boolean isblockall = jSetting.getString("drop_all_networks").equals("1");

                    KeenowVPNSDK.getInstance().connect(jNewVpn.getString("ip"), portType, portNumber, obfuscation, isblockall, KeenowPlugin.this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "StartVPN err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * In si mode the byte count is first converted to bits (×8) and scaled by 1000; otherwise
     * bytes are scaled by 1024. Counts below one unit print whole, such as "500 B".
     */
    public String humanReadableByteCount(long bytes, boolean si) {
        if (si)
            bytes *= 8;

        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + ((si) ? " bit" : " B");
        // The exponent picks the prefix. 1536 bytes with si false gives log(1536)/log(1024) ≈
        // 1.06, so exp 1 and "1.5 KB". With si true, 1500 bytes become 12000 bits, so exp 1 and
        // "12.0 kbit". The decimal separator follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        if (si)
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre);
        else
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * Turns each counter broadcast into a page update of the download and upload figures.
     */
    private BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String downUnit = intent.getStringExtra("down");
            String upUnit = intent.getStringExtra("up");
            // The extras are already formatted text; each goes into the JavaScript source as a
            // quoted string literal.
            KeenowPlugin.executeJavascript("$('.down-stats').html(" + JSONObject.quote("↓" + downUnit) + "); $('.up-stats').html(" + JSONObject.quote("↑" + upUnit) + ");");
        }
    };

    @Override
    public void onDestroy() {
        // Clearing the flag first stops script pushes to a web view that is being torn down.
        UpdaterServiceManager.AppLoggedIn = false;
        // Pairs with the registerReceiver in initialize.
        getCordovaContext().unregisterReceiver(byteCountBroadcastReceiver);
        super.onDestroy();
    }


    /**
     * Maps the SDK level to an EStatus. A null state counts as Disconnected, and any level other
     * than connected, not connected or waiting counts as Connecting.
     */
    @Override
    public void onStatusChanged(OpenVPNState state) {
        int status;
        if (state == null)
            status = UpdaterServiceManager.EStatus.Disconnected.ordinal();
        else if (state.getLevel() == OpenVPNState.LEVEL_CONNECTED)
            status = UpdaterServiceManager.EStatus.Connected.ordinal();
        else if (state.getLevel() == OpenVPNState.LEVEL_NOT_CONNECTED)
            status = UpdaterServiceManager.EStatus.Disconnected.ordinal();
        else if (state.getLevel() == OpenVPNState.LEVEL_WAITING)
            status = UpdaterServiceManager.EStatus.Waiting.ordinal();
        else
            status = UpdaterServiceManager.EStatus.Connecting.ordinal();


        // Repeated states are dropped, so each page update runs once per real change.
        if (VpnStatus == status) {
            return;
        }

        // The old value is kept so the Disconnected branch can tell a failed attempt from an
        // ordinary disconnect.
        int preStatus = VpnStatus;
        VpnStatus = status;

        Log.d(LOG_TAG, "State recieved: " + state);

        if (VpnStatus == UpdaterServiceManager.EStatus.Connected.ordinal())
            Log.d(LOG_TAG, "State changed to CONNECTED");
        else if (VpnStatus == UpdaterServiceManager.EStatus.Disconnected.ordinal())
            Log.d(LOG_TAG, "State changed to DISCONNECTED");
        else if (VpnStatus == UpdaterServiceManager.EStatus.Connecting.ordinal())
            Log.d(LOG_TAG, "State changed to CONNECTING");
        else if (VpnStatus == UpdaterServiceManager.EStatus.Waiting.ordinal())
            Log.d(LOG_TAG, "State changed to WAITING");

        if (VpnStatus == UpdaterServiceManager.EStatus.Waiting.ordinal()) {
            showWaiting();
        }

        if (VpnStatus == UpdaterServiceManager.EStatus.Connected.ordinal()) {
            showSuccess();
        }

        if (VpnStatus == UpdaterServiceManager.EStatus.Disconnected.ordinal()) {
            //show connection is disconnected on waiting screen.
            showDisconnect();

            // Connecting followed by Disconnected counts as a failed attempt. Disconnected after
            // Connected or Waiting only turns the UI off.
            if (preStatus == UpdaterServiceManager.EStatus.Connecting.ordinal()) {
                //Show failed connection in case changed connecting --> disconnected.
                showFailure();
            }
        }

        // Connecting and Waiting share the same waiting screen.
        if (VpnStatus == UpdaterServiceManager.EStatus.Connecting.ordinal()) {
            showWaiting();
        }
    }

    private void showWaiting() {
        // vpn_connect_stt 1 tells the page's status check that a connection is in progress.
        executeJavascript("common.native_call(global.set_vpn_off_ui); global.vpn_connect_stt = 1; global.check_vpn_connect_status();");
    }

    private void showFailure() {
        // Resets vpn_connect_stt to 0 and decrements process_running before showing the failed
        // modal. showDisconnect then also removes the notification.
        executeJavascript("global.vpn_connect_stt = 0; global.process_running--; global.disable_vpn(); global.show_failed_vpn_modal();");
        executeJavascript("common.native_call(global.set_vpn_off_ui)");
        showDisconnect();
    }

    private void showConnectionAborted() {
        // Same steps as showFailure, but shows the aborted modal.
        executeJavascript("global.vpn_connect_stt = 0; global.process_running--; global.disable_vpn(); global.show_aborted_vpn_modal();");
        executeJavascript("common.native_call(global.set_vpn_off_ui)");
        showDisconnect();
    }

    private void showSuccess() {
        // The notice goes up before the page's status check runs; vpn_connect_stt 2 marks
        // connected for that check.
        byteCounterNotifier.AlertTop("VPN Connected Successfully to ...");
        executeJavascript("global.vpn_connect_stt = 2; global.check_vpn_connect_status();");
    }

    private void showDisconnect() {
        executeJavascript("common.native_call(global.set_vpn_off_ui)");
        byteCounterNotifier.removeAlert();
    }

    private void postLogs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder log = new StringBuilder();
                try {
                    // logcat -d dumps the current log buffer and exits. Lines are appended without
                    // separators, and if reading fails, whatever was collected so far is still
                    // posted.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                    }
                    bufferedReader.close();
                    process.destroy();
                } catch (IOException e) {}

                // Results are routed through toastShow, which shows them on the thread it is bound
                // to rather than this worker thread.
                KeenowVPNSDK.getInstance().postLogs(log.toString(), new ResultListener() {
                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        msg.obj = "Logs were posted successful";
                        toastShow.sendMessage(msg);
                    }

                    @Override
                    public void onFailed() {
                        Message msg = new Message();
                        msg.obj = "Failed to post logs";
                        toastShow.sendMessage(msg);
                    }
                });
            }
        }).start();
    }

    private void postVPNLogs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts the SDK's own VPN log rather than the device logcat; the outcome is
                // reported through the same toasts.
                KeenowVPNSDK.getInstance().postLogs(new ResultListener() {
                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        msg.obj = "Logs were posted successful";
                        toastShow.sendMessage(msg);
                    }

                    @Override
                    public void onFailed() {
                        Message msg = new Message();
                        msg.obj = "Failed to post logs";
                        toastShow.sendMessage(msg);
                    }
                });
            }
        }).start();
    }

    private void showVPNLogs() {
        // The log is fetched on the calling thread and handed to TextViewActivity under the "text"
        // extra.
        String log = KeenowVPNSDK.getInstance().getVPNLog();
        Intent i = new Intent(getCordovaContext(), TextViewActivity.class);
        i.putExtra("text", log);
        cordova.getActivity().startActivity(i);
    }
}
