/*
 * A VpnService that starts a VPN process when it receives a CONNECT intent, and remembers the
 * config and credentials so it can start again when the system restarts it with a null intent.
 * startVPN first starts OpenVPNManagement listening, then creates a fresh OpenVPNInterface, then
 * starts the process with the management socket path. Management connections call back into
 * openTUN, getReopenStatus, protect, setLastExitStatus and the broadcast methods. Status, service
 * status and byte counts go out as broadcasts limited to this package and to receivers holding
 * ACCESS_NETWORK_STATE. The binder exposes stopVPN, onRevoke and updateState to clients.
 */
package com.selsano.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class OpenVPNService extends VpnService implements IOpenVPNServiceInternal {
  public static final String SERVICE_STATUS_FAILED = "FAILED";
  public static final String SERVICE_STATUS_CONNECTING = "CONNECTING";

  public static final String CONNECT = "OPENVPN_SERVICE_CONNECT";
  public static final String BROADCAST_STATUS = "com.keenow.openvpn.VPN_STATUS";
  public static final String BROADCAST_SERVICE_STATUS = "com.keenow.openvpn.SERVICE_STATUS";
  public static final String BROADCAST_BYTECOUNT = "com.keenow.openvpn.BYTECOUNT";
  private OpenVPNManagement management;
  private OpenVPNConfig lastConfig;
  private AuthData lastAuth;
  private OpenVPNInstance openVPNInstance;
  /**
   * Replaced on each start; connections add the pushed address, routes and DNS servers to it
   * before openTUN builds the interface from it.
   */
  public OpenVPNInterface vpnInterface;
  private String lastExitStatus;

  /**
   * Each binder call is forwarded to the service method of the same name.
   */
  private IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
    @Override
    public void stopVPN() throws RemoteException {
      OpenVPNService.this.stopVPN();
    }

    @Override
    public void onRevoke() throws RemoteException {
      OpenVPNService.this.onRevoke();
    }

    @Override
    public void updateState() throws RemoteException {
      OpenVPNService.this.updateState();
    }
  };

  @Override
  public void onCreate() {
    openVPNInstance = new OpenVPNInstance(getApplicationContext(), this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Under START_STICKY a null intent means the system restarted the service, so the saved
    // parameters are reused if both exist.
    if (intent == null) {
      if (lastAuth != null && lastConfig != null) {
        // This service is restarted by Android
        // We should restart OpenVPN with last parameters
        try {
          startVPN(lastConfig, lastAuth);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return START_STICKY;
    }
    if (CONNECT.equals(intent.getAction())) {
      try {
        lastConfig = new OpenVPNConfig(intent.getStringExtra("config"));
        lastAuth = new AuthData(intent);
        startVPN(lastConfig, lastAuth);
      } catch (IOException e) {
      }
    }
    return START_STICKY;
  }

  /**
   * management is created once and reused; each call gives it this call's authData.
   */
  public void startVPN(OpenVPNConfig ovpnConfig, AuthData authData) throws IOException {
    if (management == null) {
      management = new OpenVPNManagement(getApplicationContext(), this, authData);
    }
    management.setAuthData(authData);

    if (openVPNInstance.initialized()) {
      // run binds the socket before returning, so the process finds it listening when it starts.
      management.run();
      vpnInterface = new OpenVPNInterface();
      openVPNInstance.start(ovpnConfig, management.socketName());
    }
    else {
      sendStatusBroadcast("EXITING");
    }
  }

  public String getReopenStatus() {
    // When the settings differ, the release string chooses the order, so "4.4.2" on SDK 19 gives
    // OPEN_AFTER_CLOSE and "4.4.4" gives OPEN_BEFORE_CLOSE.
    if (vpnInterface.config().equals(lastConfig)) {
      return "NOACTION";
    }
    else {
      String version = Build.VERSION.RELEASE;
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (version.startsWith("4.4.1") || version.startsWith("4.4.2"))) {
        return "OPEN_AFTER_CLOSE";
      }
      else {
        return "OPEN_BEFORE_CLOSE";
      }
    }
  }

  private void AddLocalNetworks() throws SocketException {
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while (interfaces.hasMoreElements()) {
      NetworkInterface iface = interfaces.nextElement();
      List<InterfaceAddress> addrList = iface.getInterfaceAddresses();
      for (InterfaceAddress addr : addrList) {
        if (addr.getAddress() instanceof Inet4Address) {
          if (!addr.getAddress().getHostAddress().startsWith("127.")) {
            vpnInterface.addExcludedNetwork(addr.getAddress().getHostAddress(), addr.getNetworkPrefixLength());
          }
        }
      }
    }
  }

  /**
   * A failure to list interfaces is only logged, and the tunnel is built without those exclusions.
   * Any exception from establish, or a null result when the app is not prepared, comes back as
   * null, which the connection treats as a failed TUN.
   */
  public ParcelFileDescriptor openTUN() {
    try {
      AddLocalNetworks();
    } catch (SocketException ignored) {
      ignored.printStackTrace();
    }

    Builder builder = vpnInterface.getBuilder(new Builder());

    builder.setSession("OpenVPNSession");

    ParcelFileDescriptor pfd;
    try {
      pfd = builder.establish();
    } catch (Exception e) {
      pfd = null;
    }
    return pfd;
  }

  public void sendStatusBroadcast(String status, String message) {
    Intent vpnStatus = new Intent();
    vpnStatus.setAction(BROADCAST_STATUS);
    vpnStatus.setPackage(getPackageName());
    if (message != null) {
      vpnStatus.putExtra("message", message);
    }
    vpnStatus.putExtra("status", status);
    sendBroadcast(vpnStatus, "android.permission.ACCESS_NETWORK_STATE");
  }

  public void sendStatusBroadcast(String status) {
    sendStatusBroadcast(status, null);
  }

  public void sendServiceStatusBroadcast(String state) {
    Intent vpnStatus = new Intent();
    vpnStatus.setAction(BROADCAST_SERVICE_STATUS);
    vpnStatus.setPackage(getPackageName());
    vpnStatus.putExtra("status", state);
    sendBroadcast(vpnStatus, "android.permission.ACCESS_NETWORK_STATE");
  }

  @Override
  public void onRevoke() {
    stopVPN();
    super.onRevoke();
  }

  /**
   * Without a management object there is no process to ask, so EXITING is reported at once.
   */
  @Override
  public void updateState() throws RemoteException {
    if (management != null) {
      management.updateState();
    }
    else {
      sendStatusBroadcast("EXITING");
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    String action = null;
    if (intent != null) {
      action = intent.getAction();
    }

    // Handle android.net.VpnService separately
    if (VpnService.SERVICE_INTERFACE.equals(action)) {
      return super.onBind(intent);
    }

    return mBinder;
  }

  @Override
  public void stopVPN() {
    Log.e("OpenVPN", "Trying to stop");
    openVPNInstance.stop();
    if (management != null) {
      management.stop();
    }
    sendStatusBroadcast("FINISHED");
  }

  @Override
  public IBinder asBinder() {
    return mBinder;
  }

  /**
   * Waits up to 2 seconds for the management connections to end, so that the EXITING reason of a
   * process that has exited is known.
   */
  public void awaitManagementEnd() throws InterruptedException {
    // 40 checks, 50 ms apart.
    for (int i = 0; i < 40 && management != null && management.hasConnections(); i++) {
      Thread.sleep(50);
    }
  }

  public String getLastExitStatus() {
    return lastExitStatus;
  }

  public void setLastExitStatus(String lastExitStatus) {
    this.lastExitStatus = lastExitStatus;
  }

  public void sendByteCount(long bytesin, long bytesout) {
    Intent byteCountBroadcast = new Intent();
    byteCountBroadcast.setAction(BROADCAST_BYTECOUNT);
    byteCountBroadcast.setPackage(getPackageName());
    byteCountBroadcast.putExtra("bytesIn", bytesin);
    byteCountBroadcast.putExtra("bytesOut", bytesout);
    sendBroadcast(byteCountBroadcast, "android.permission.ACCESS_NETWORK_STATE");
  }
}
