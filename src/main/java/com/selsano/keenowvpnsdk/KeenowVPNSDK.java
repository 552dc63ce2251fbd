/*
 * Wraps account, server-list and log calls to a REST API, plus control of a bound OpenVPN service,
 * behind one shared object. initializeSDK must run first. It stores the Context that the
 * preference, receiver, binding and file helpers use. It also restores a saved account into a
 * VpnConfig, registers the status and byte-count receivers and binds the service. login and logout
 * replace or clear both the stored account and mVPNConfig. connect asks that VpnConfig to generate
 * a client config for the chosen server, while disconnect and updateState go through the binder.
 * The remaining methods are standalone probes of the device and network.
 */
package com.selsano.keenowvpnsdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.selsano.keenowvpnsdk.interfaces.BytesUpdatedListener;
import com.selsano.keenowvpnsdk.interfaces.ConnectStatusChangedListener;
import com.selsano.keenowvpnsdk.interfaces.LoginListener;
import com.selsano.keenowvpnsdk.interfaces.ResultListener;
import com.selsano.keenowvpnsdk.interfaces.ServerListListener;
import com.selsano.keenowvpnsdk.rest.ApiClient;
import com.selsano.keenowvpnsdk.rest.model.AccountDetailsResponse;
import com.selsano.keenowvpnsdk.rest.model.Product;
import com.selsano.keenowvpnsdk.rest.model.ServerInfo;
import com.selsano.openvpn.IOpenVPNServiceInternal;
import com.selsano.openvpn.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeenowVPNSDK {

    private static String TAG = "KeenowVPNSDK";

    /**
     * Set by the constructor, so it holds whichever object was built last; getInstance reads it.
     */
    public static KeenowVPNSDK instance;
    private Context mContext;
    private ConnectStatusChangedListener mStatusChangedListener;
    /**
     * Last state reported by the status broadcast. It starts at NOT_CONNECTED (level 0), so
     * isVpnActive is false before any broadcast arrives.
     */
    private OpenVPNState mCurrentState = OpenVPNState.NOT_CONNECTED;

    private BytesUpdatedListener mBytesUpdatedListener = null;

    private AccountDetails accountDetails;
    /**
     * Credentials for the tunnel. It is null when nobody is logged in, and then connect and
     * postLogs do nothing.
     */
    private VpnConfig mVPNConfig;
    /**
     * Cumulative counters from the last byte-count broadcast; the receiver subtracts them from the
     * next broadcast's values to get per-interval rates.
     */
    private long mBytesIn;
    public long getBytesIn() {
        return mBytesIn;
    }

    public long getBytesOut() {
        return mBytesOut;
    }

    private long mBytesOut;

    /**
     * Sent as the apikey field by createAccount; it stays empty until initializeSDK or setAPIKey
     * sets it.
     */
    private String mAPIKey = "";

    /**
     * Wall-clock time of the previous byte-count broadcast. It starts at 0, so the first rate is
     * computed over the time since the epoch and comes out near zero.
     */
    private long mLastTick;

    /**
     * Binder proxy to the VPN service, set in onServiceConnected and cleared in
     * onServiceDisconnected. While it is null, disconnect and updateState do nothing.
     */
    IOpenVPNServiceInternal vpnServiceInternal;


    private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra("status");
            // Maps the broadcast's status text to the shared state constant; a missing or unknown
            // status gives null from fromString.
            mCurrentState = OpenVPNState.fromString(status);
            if(mStatusChangedListener != null){
                mStatusChangedListener.onStatusChanged(mCurrentState);
            }
        }

    };

    private BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long bytesin = intent.getLongExtra("bytesIn", 0);
            long bytesout = intent.getLongExtra("bytesOut", 0);


            long curTime = System.currentTimeMillis();

            // The deltas must be taken against the previous broadcast before the fields are
            // overwritten below, so this order must be kept.
            long timeDiff = curTime - mLastTick;
            long inDiff = bytesin - mBytesIn;
            long outDiff = bytesout - mBytesOut;

            mBytesIn = bytesin;
            mBytesOut = bytesout;

            mLastTick = curTime;




            long inRate = 0;
            long outRate = 0;

            // Rates are bytes per second: e.g. 5000 new bytes over 500 ms give 5000*1000/500 =
            // 10000. Equal timestamps leave both rates at 0 instead of dividing by zero.
            if (timeDiff != 0) {
                inRate = (inDiff * 1000) / timeDiff;
                outRate = (outDiff * 1000) / timeDiff;
            }

            if(mBytesUpdatedListener != null){
                mBytesUpdatedListener.updateByteCount(mBytesIn, mBytesOut, inRate, outRate);
            }
        }


    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Turns the raw IBinder into the AIDL proxy that disconnect and updateState call.
            vpnServiceInternal = IOpenVPNServiceInternal.Stub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnServiceInternal = null;
        }
    };

    public KeenowVPNSDK(){
        // Every construction replaces the shared instance, including the one made inside
        // getInstance.
        instance = this;
    }

    /**
     * Returns the last constructed object, or builds one, which the constructor then stores. A new
     * object has no Context until initializeSDK is called on it.
     */
    public static KeenowVPNSDK getInstance(){
        if(instance != null){
            return instance;
        }
        return new KeenowVPNSDK();
    }

    public void setBytesUpdatedListener(BytesUpdatedListener listener){
        mBytesUpdatedListener = listener;
    }

    public void setStatusChangedListener(ConnectStatusChangedListener statusChangedListener){
        mStatusChangedListener = statusChangedListener;
    }

    public void login(String email, String password){
        // Uses the default group name and no listener, so the outcome is only visible afterwards
        // through isLoggedIn or getAccountDetails.
        login(email, password, "keenow", null);
    }

    //Passes the AccountDetails object to the listener on success
    public void login(final String email, String password, final String groupName, final LoginListener loginListener) {
        // The call runs asynchronously. onLoginFailed(true) reports a network error or a non-2xx
        // reply; onLoginFailed(false) reports a reply whose result is not success, or one with no
        // matching product.
        Call<AccountDetailsResponse> call = ApiClient.getApiInteface().getAccountDetails(email, password);
        call.enqueue(new Callback<AccountDetailsResponse>() {
            @Override
            public void onResponse(Call<AccountDetailsResponse> call, Response<AccountDetailsResponse> response) {

                if(response.isSuccessful()){
                    AccountDetailsResponse detailsResponse = response.body();
                    if(detailsResponse.result.equals("success")){

                        Product suitableProduct = null;

                        // Considers active products whose lowercased group name equals groupName.
                        // The first match is kept unless its billing cycle is exactly free
                        // account, in which case a later match replaces it. E.g. matches [free,
                        // paid A, paid B] end with paid A.
                        for(Product p : detailsResponse.products.productList){
                            if(p.status.toLowerCase().equals("active")){
                                String productGroupName = p.groupName.toLowerCase();
                                if(productGroupName.equals(groupName)){

                                    if(suitableProduct == null || suitableProduct.billingCycle.equals("free account")){
                                        suitableProduct = p;
                                    }


                                }
                            }

                        }


                        if(suitableProduct != null){
                            // The chosen product's VPN credentials become the session config and
                            // are also saved, so initializeSDK can rebuild the same config on the
                            // next launch.
                            mVPNConfig = new VpnConfig(suitableProduct.vpnUserName, suitableProduct.vpnUserPassword);
                            // The free flag compares the lowercased billing cycle, and the debug
                            // flag is true only when the reply's debug field is exactly on.
                            AccountDetails accountDetails = new AccountDetails(email, suitableProduct.vpnUserName, suitableProduct.vpnUserPassword, suitableProduct.name, suitableProduct.nextDueDate, suitableProduct.status, suitableProduct.billingCycle.toLowerCase().equals("free account"), "on".equals(detailsResponse.debug));
                            setAccountDetails(accountDetails);

                            if(loginListener != null){
                                loginListener.onLoginSuccess(accountDetails);
                            }

                        }
                        else{
                            if(loginListener != null){
                                loginListener.onLoginFailed(false);
                            }
                        }




                    }
                    else{
                        if(loginListener != null){
                            loginListener.onLoginFailed(false);
                        }
                    }
                }
                else{
                    if(loginListener != null){
                        loginListener.onLoginFailed(true);
                    }
                }



            }

            @Override
            public void onFailure(Call<AccountDetailsResponse> call, Throwable t) {
                if(loginListener != null){
                    loginListener.onLoginFailed(true);
                }
            }
        });

    }

    /**
     * Needs mContext, so it only works after initializeSDK has set it.
     */
    private void loadAccountDetails(){
        accountDetails = Preferences.getAccountDetails(mContext);
    }

    /**
     * Writes to preferences first, then updates the in-memory copy that isLoggedIn and
     * getAccountDetails read.
     */
    private void setAccountDetails(AccountDetails newAccountDetails) {
        Preferences.setAccountDetails(mContext, newAccountDetails);
        this.accountDetails = newAccountDetails;
    }

    private void clearAccountDetails(){
        Preferences.clearAccountDetails(mContext);
        this.accountDetails = null;
    }

    public void createAccount(String email, final String password, String firstname, String lastname, final ResultListener resultListener){

        // Form fields for the account-creation request; modact always carries AddClient and apikey
        // comes from initializeSDK or setAPIKey.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("email", email);
        properties.put("password", password);
        properties.put("lastname", lastname);
        properties.put("firstname", firstname);
        properties.put("apikey", mAPIKey);
        properties.put("modact", "AddClient");

        Call<ResponseBody> call = ApiClient.getApiInteface().createAccount(properties);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only the HTTP status is checked; the body is not read, so any 2xx reply counts
                // as success.
                if(response.isSuccessful()){
                    if(resultListener != null){
                        resultListener.onSuccess();
                    }
                }
                else{
                    if(resultListener != null){
                        resultListener.onFailed();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(resultListener != null){
                    resultListener.onFailed();
                }
            }
        });



    }

    public void postLogs(ResultListener resultListener){
        // Uploads the current cached openvpn.log text, which is empty when there is no Context or
        // no file.
        postLogs(getVPNLog(), resultListener);
    }

    /**
     * Splits the string into consecutive substrings of at most partitionSize characters. E.g.
     * 2,500,000 characters with size 1,000,000 give parts of 1,000,000, 1,000,000 and 500,000. An
     * empty string gives no parts, and partitionSize must be positive.
     */
    private static List<String> getParts(String string, int partitionSize) {
        List<String> parts = new ArrayList<String>();
        int len = string.length();
        for (int i=0; i<len; i+=partitionSize)
        {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)));
        }
        return parts;
    }

    public void postLogs(String data, final ResultListener resultListener){

        // While nobody is logged in, nothing is sent and the listener is never called.
        if(mVPNConfig != null){
            // Each chunk is its own request carrying the server fields, a fresh timestamp and the
            // account email. The listener fires once per chunk's reply, and an empty log sends
            // nothing.
            for(String chunk : getParts(data, 1000000)){
                HashMap<String, Object> properties = new HashMap<>();

                // Server name and port are included only when VpnConfig currently has them.
                if(mVPNConfig.getServerName() != null){
                    properties.put("server_ip", mVPNConfig.getServerName());
                }
                if(mVPNConfig.getServerPort() != null){
                    properties.put("server_port", mVPNConfig.getServerPort());
                }

                properties.put("timestamp", System.currentTimeMillis());
                properties.put("client_email", getAccountDetails().getEmail());



                properties.put("data", chunk);

                Call<ResponseBody> call = ApiClient.getApiInteface().postLog(properties);

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.isSuccessful()){
                            if(resultListener != null){
                                resultListener.onSuccess();
                            }
                        }
                        else{
                            if(resultListener != null){
                                resultListener.onFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if(resultListener != null){
                            resultListener.onFailed();
                        }

                    }
                });
            }
        }





    }

    public void logout() {

        // Also clears the saved account, so the next initializeSDK starts logged out; an active
        // tunnel is not stopped here.
        clearAccountDetails();
        mVPNConfig = null;

    }

    public AccountDetails getAccountDetails(){
        return accountDetails;
    }

    public void getServerList(final ServerListListener serverListListener){
        // On a 2xx reply the listener gets the parsed body; any other status or a network error
        // calls onFailed.
        ApiClient.getApiInteface().getServerList().enqueue(new Callback<List<ServerInfo>>() {
            @Override
            public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {

                if(response.isSuccessful()){
                    if(serverListListener != null){
                        serverListListener.onSuccess(response.body());
                    }
                }
                else{
                    if(serverListListener != null){
                        serverListListener.onFailed();
                    }
                }

            }

            @Override
            public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                if(serverListListener != null){
                    serverListListener.onFailed();
                }
            }
        });

    }

    public void connect(String serverName, String protocol, String port, ConnectStatusChangedListener statusChangedListener){
        // Connects with no DNS name and bypass off.
        connect(serverName, protocol, port, null, false, statusChangedListener);
    }

    public void connect(String serverName, String protocol, String port, String dnsName, boolean bypass, ConnectStatusChangedListener statusChangedListener){

        // The listener is replaced even when there is no config and nothing is started.
        mStatusChangedListener = statusChangedListener;

        if(mVPNConfig != null){
            // Counters restart for the new session. mLastTick is left as it was, so the first rate
            // after connect is measured from the last broadcast.
            mBytesIn = mBytesOut = 0;

            // VpnConfig takes bypass before dnsName, the reverse of this method's parameter order.
            mVPNConfig.generateConfigFileForClient(mContext, serverName, protocol, port, bypass, dnsName);
        }

    }

    public void disconnect(){

        // Without a bound service this does nothing, and remote failures are only printed.
        if(vpnServiceInternal != null){
            try {
                vpnServiceInternal.stopVPN();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    public void initializeSDK(Context context, String APIKey) {

        mContext = context;
        mAPIKey = APIKey;

        loadAccountDetails();
        // A saved account restores the session config without a network call.
        if(accountDetails != null){
            mVPNConfig = new VpnConfig(accountDetails.getUserName(), accountDetails.getPassword());
        }
        else{
            mVPNConfig = null;
        }

        // The action strings must match what the VPN service broadcasts for status and byte
        // counts, or neither receiver fires.
        mContext.registerReceiver(this.statusBroadcastReceiver, new IntentFilter("com.keenow.openvpn.VPN_STATUS"));
        mContext.registerReceiver(this.byteCountBroadcastReceiver, new IntentFilter("com.keenow.openvpn.BYTECOUNT"));

        Intent intent = new Intent(mContext, OpenVPNService.class);

        // BIND_AUTO_CREATE starts the service if needed. The proxy arrives later in
        // onServiceConnected, so a disconnect right after this call may still find it null.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isVpnActive(){
        // Any level above 0 counts as active. That includes connecting (1, 2) and reconnecting
        // (4), not only CONNECTED (3).
        return this.mCurrentState.getLevel() > 0;
    }

    public boolean isLoggedIn(){
        return this.accountDetails != null;
    }

    public boolean isRunningOtherKenowVPNProcess(){
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        boolean bRunningOtherIxnoZaProcess = false;

        for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo : manager.getRunningAppProcesses()) {

            // Matches a process named exactly Constants.PROCESS_NAME whose name does not contain
            // this app's package. This needs mContext from initializeSDK.
            if(!runningAppProcessInfo.processName.contains(mContext.getPackageName()) && runningAppProcessInfo.processName.equals(Constants.PROCESS_NAME)){
                bRunningOtherIxnoZaProcess = true;
                break;
            }
        }

        return bRunningOtherIxnoZaProcess;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires both an active network and that network being connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public String getUUID(){
        // Reads the Settings.Secure.ANDROID_ID value through the stored Context.
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getCPUInfo(){
        String cmd = "/system/bin/cat";
        String[] args = {cmd, "/proc/cpuinfo"};

        String cpuInfo = "";
        // Output of cat on /proc/cpuinfo is appended in reads of up to 1024 bytes. On an
        // IOException, whatever was read so far, possibly nothing, is returned.
        byte[] buffer = new byte[1024];
        int len;
        try {
            //execute
            InputStream is = new ProcessBuilder(args).start().getInputStream();
            //load into buffer
            while ((len = is.read(buffer)) != -1) cpuInfo += new String(buffer, 0, len);
            //close input stream
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cpuInfo;

    }

    public boolean isAESSupproted(){
        // Case-insensitive substring search for aes anywhere in the cpuinfo text.
        return getCPUInfo().toLowerCase().contains("aes");
    }

    /**
     * Returns three slots: [0] is the second slash-separated field of the last ping summary, [1]
     * is the whole summary and [2] is the packet-loss percentage digits. Any slot stays null when
     * the ping output lacks that part.
     */
    public String[] getLatencyAndPacketLost(String server){
        int pingCnt = 4;
        String[] result = new String[3];
        // Blocks the calling thread until ping exits and all its output has been read.
        String data = executeCMD("/system/bin/ping", "-c " + pingCnt, server);

        double latency = Constants.MAX_LATENCY;

        // Matches a whitespace-bounded token of four slash-separated parts, the shape of ping's
        // min/avg/max/mdev summary.
        String pingCommandPattern = "\\s\\S+/\\S+/\\S+/\\S+\\s";
        String pingPacketLossPattern = "\\d+%\\spacket\\sloss";
        String pingPacketNumberPattern = "\\d+";

        Pattern pingPattern = Pattern.compile(pingCommandPattern);
        Pattern pingPacketLossRegex = Pattern.compile(pingPacketLossPattern);
        Pattern pingPacketNumberRegex = Pattern.compile(pingPacketNumberPattern);

        if (!TextUtils.isEmpty(data)) {
            // ping output log
            Matcher commandMatcher = pingPattern.matcher(data);
            String commandMatches = "";
            // keep only last match
            while (commandMatcher.find()) {
                commandMatches = commandMatcher.group();
            }
            if (!TextUtils.isEmpty(commandMatches)) { // e.g.
                // " 35.388/35.388/35.388/0.000 "
                String time = commandMatches.trim();
                result[1] = time;
                String[] results = time.split("/");
                if (results != null && results.length > 2) {
                    // E.g. 10.1/20.2/30.3/4.0 splits into four parts and result[0] becomes 20.2.
                    result[0] = results[1];
                }

            }
            // packet loss log
            Matcher packetLossMatcher = pingPacketLossRegex.matcher(data);
            String packetLossPercentageText = "";
            // keep only last match
            while (packetLossMatcher.find()) {
                packetLossPercentageText = packetLossMatcher.group();
            }
            // E.g. from 25% packet loss the digits 25 are taken, so result[2] is 25.
            if (!TextUtils.isEmpty(packetLossPercentageText)) {
                // packet loss percentage
                Matcher packetLossPercentageMatcher = pingPacketNumberRegex
                        .matcher(packetLossPercentageText);
                String packetLossPercentage = "";
                // keep only last match
                while (packetLossPercentageMatcher.find()) {
                    packetLossPercentage = packetLossPercentageMatcher.group();
                }
                if (!TextUtils.isEmpty(packetLossPercentage)) {
                    // populate result array (result[0] should be latency)
                    result[2] = packetLossPercentage;
                }
            }
        }


        return result;
    }

    /**
     * Runs the command directly without a shell, one argv entry per vararg. It returns stdout with
     * a newline after each line; stderr is not read, and an IOException yields whatever was
     * collected.
     */
    public String executeCMD(String... cmds){

        String data = "";
        Process process = null;
        BufferedReader reader = null;
        try
        {
            process = new ProcessBuilder().command(cmds)
                    .start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                data += (line + "\n");
                line = reader.readLine();
            }

            reader.close();

        }
        catch (IOException e){
            e.printStackTrace();
        }
        return data;
    }

    public void setAPIKey(String APIKey) {
        mAPIKey = APIKey;
    }

    public void setAPIDomain(String APIDomain) {

        if(!APIDomain.toLowerCase().startsWith("http")){
            ApiClient.BASE_URL = "https://" + APIDomain;
        }
        else{
            ApiClient.BASE_URL = APIDomain;
        }
        if(!APIDomain.endsWith("/")){
            ApiClient.BASE_URL += "/";
        }

    }

    public String getVPNLog(){
        String result = "";
        if(mContext != null){

            // Reads openvpn.log from the app's cache directory; any read error is printed and
            // yields an empty string.
            String filepath = mContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";

            File logFile = new File(filepath);
            if(logFile.exists()){
                try {
                    result = getStringFromFile(filepath);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "";
                }
            }



        }

        return result;
    }

    /**
     * Line endings become \n with one after the last line too, so an empty stream gives an empty
     * string; the platform default charset is used.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Only a completed TCP connect counts as open, and the socket is closed straight away. Any
     * failure, including one while closing, returns false. The connect has no explicit timeout and
     * blocks the calling thread.
     */
    public boolean isPortOpened(String ip, int port){
        boolean success = false;
        Socket sock = null;
        try {
            sock = new Socket(ip, port);
            success = true;
        }
        catch(Throwable t) {}
        finally {
            try {
                if(sock != null){
                    sock.close();
                }
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    public void updateState() {

        // Forwards to the bound service's updateState; nothing happens while unbound.
        if(vpnServiceInternal != null){
            try {
                vpnServiceInternal.updateState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
