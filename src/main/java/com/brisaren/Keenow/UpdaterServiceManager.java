/*
 * Runs as a started Android service with two background threads built in onCreate and started from
 * onStartCommand. One thread initializes the VPN SDK, registers this service as its status
 * listener, then once a second polls SDK state and pushes byte totals and per-second rates through
 * ByteCounterNotifier. The other thread, every five minutes while coarse location permission is
 * granted, switches Wi-Fi on if needed and starts a scan. The listener and the polling thread
 * share the byte counters. Interrupting a thread, or any exception in its loop, ends it and stops
 * the service.
 */
package com.brisaren.Keenow;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.selsano.keenowvpnsdk.KeenowVPNSDK;
import com.selsano.keenowvpnsdk.OpenVPNState;
import com.selsano.keenowvpnsdk.interfaces.ConnectStatusChangedListener;

public class UpdaterServiceManager extends Service implements ConnectStatusChangedListener {
    private Thread backgroundThread;
    private Thread updateStateThread;
    public static WifiManager mainWifi;


    public static String UpdateCounters = "KeenowUpdateServiceManager_UpdateCounters";


    /**
     * Last SDK totals read by countersUpdate, which it uses as the base for the next delta;
     * mLastTick is that read's time in milliseconds.
     */
    private long mBytesIn;
    private long mBytesOut;
    private long mLastTick;

    private ByteCounterNotifier byteCounterNotifier;

    /**
     * Holds an EStatus ordinal, written by the SDK listener. countersUpdate reads the app's status,
     * KeenowPlugin.VpnStatus, as the plugin takes the SDK's one listener.
     */
    public int VpnStatus = EStatus.Disconnected.ordinal();
    public static boolean AppLoggedIn = false;
    public static boolean IsClearedNotify = true;

    @Override
    public void onStatusChanged(OpenVPNState state) {
        // A null state counts as Disconnected.
        if(state == null) {
            VpnStatus = EStatus.Disconnected.ordinal();
        } else if(state.getLevel() == OpenVPNState.LEVEL_CONNECTED) {
            VpnStatus = EStatus.Connected.ordinal();
        } else if(state.getLevel() == OpenVPNState.LEVEL_NOT_CONNECTED) {
            VpnStatus = EStatus.Disconnected.ordinal();
        }else if(state.getLevel() == OpenVPNState.LEVEL_WAITING) {
            VpnStatus = EStatus.Waiting.ordinal();
        }else {

            VpnStatus = EStatus.Connecting.ordinal();
        }

        // Zeroing here makes the first delta after a reconnect start from zero rather than from
        // stale totals.
        if (VpnStatus != EStatus.Connected.ordinal()) {
            mBytesIn = 0;
            mBytesOut = 0;
        }

    }

    public enum EStatus{
        Disconnected,
        Connecting,
        Connected,
        Waiting
    }

        @Override
        public void onCreate() {
            // The threads are only created here; onStartCommand starts them, and mainWifi is set
            // before the scan loop can read it.
            backgroundThread = new Thread(wifiScanTask);
            updateStateThread = new Thread(updateStateTask);
            mainWifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
            super.onCreate();
            mBytesIn = 0;
            mBytesOut = 0;
            mLastTick = System.currentTimeMillis();
            byteCounterNotifier = new ByteCounterNotifier(getApplicationContext());
        }


    /**
     * Rate is the change in totals times 1000 over elapsed milliseconds: totals going from 5000 to
     * 7000 bytes in 1000 ms give 2000 bytes per second.
     */
    public void countersUpdate(){

            if (KeenowPlugin.VpnStatus != EStatus.Connected.ordinal()) {
                mBytesIn = 0;
                mBytesOut = 0;
                // Zeros with a false flag tell the receiver there is no live connection.
                byteCounterNotifier.sendByteCounters(0, 0, 0, 0, false);

            } else {
                long lastIn = mBytesIn;
                long lastOut = mBytesOut;
                mBytesIn = KeenowVPNSDK.getInstance().getBytesIn();
                mBytesOut = KeenowVPNSDK.getInstance().getBytesOut();
                long curTime = System.currentTimeMillis();

                long timeDiff = curTime - mLastTick;

                long deltaIn = mBytesIn - lastIn;
                long deltaOut = mBytesOut - lastOut;

                long speedInBps = 0;
                long speedOutBps = 0;

                // mLastTick advances only in this branch, so the first rate after a disconnected
                // stretch divides by the time since the last connected sample.
                mLastTick = curTime;

                // A zero interval would divide by zero, so both speeds stay 0 then.
                if (timeDiff != 0) {
                    speedInBps = (deltaIn * 1000) / timeDiff;
                    speedOutBps = (deltaOut * 1000) / timeDiff;
                }



                byteCounterNotifier.sendByteCounters(mBytesIn, mBytesOut, speedInBps, speedOutBps, true);


            }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each loop ends on an interrupt, so a recreated service never runs them twice.
        backgroundThread.interrupt();
        updateStateThread.interrupt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each thread is started only if it is not running, so repeated start commands do not
        // launch extra loops.
        if(!backgroundThread.isAlive())
            backgroundThread.start();

        if(!updateStateThread.isAlive())
            updateStateThread.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    private Runnable updateStateTask = new Runnable() {
        @Override
        public void run() {
            KeenowVPNSDK.getInstance().initializeSDK(getApplicationContext(),"");
            // The SDK is initialized on this thread before the listener is set, so status
            // callbacks come after setup.
            KeenowVPNSDK.getInstance().setStatusChangedListener(UpdaterServiceManager.this);
            try {
                while(true){
                    KeenowVPNSDK.getInstance().updateState();
                    countersUpdate();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // Interrupting the sleep from onDestroy lands here as well, so the service stops
                // itself when the loop ends.
                e.printStackTrace();
                stopSelf();
            }
        }
    };

    private Runnable wifiScanTask =new Runnable() {
        @Override
        public void run() {
        try {
            while(true){

                    // Permission is checked on every pass, so a later grant takes effect at the
                    // next five-minute cycle.
                    if(ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED){

                        // Wi-Fi is switched on only when it is off and its state is not already
                        // enabled.
                        if(!mainWifi.isWifiEnabled() && mainWifi.getWifiState()!=WifiManager.WIFI_STATE_ENABLED){
                            mainWifi.setWifiEnabled(true);
                        }

                        mainWifi.startScan();
                    }

                // Waits 300000 ms, five minutes, between scans.
                Thread.sleep(300000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }
}
