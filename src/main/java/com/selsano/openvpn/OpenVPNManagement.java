/*
 * Accepts management connections from a VPN process over a Unix domain socket in the app's cache
 * directory, and hands each one to an OpenVPNManagementConnection on its own thread. run binds the
 * socket and then starts a background thread that calls accept in a loop while isRunning is set.
 * Each accepted connection stays in the shared connectionList until its run returns. updateState
 * and stop pass their request on to every listed connection. The socketName path is what
 * OpenVPNService gives the process, so both sides meet at the same file.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVPNManagement {
  private OpenVPNService service;
  private Context context;
  private LocalServerSocket serverSocket;
  private LocalSocket localSocket;
  /**
   * Copy-on-write, so updateState and stop can iterate while connection threads add and remove
   * entries, without a ConcurrentModificationException.
   */
  private List<OpenVPNManagementConnection> connectionList;
  private boolean isRunning;
  private AuthData authData;

  public OpenVPNManagement(Context context, OpenVPNService service, AuthData authData) {
    this.context = context;
    this.service = service;
    this.authData = authData;
    isRunning = false;
    // Created once and kept; once bound it stays bound, so a later openSocket skips the retry loop
    // and wraps the same descriptor again.
    localSocket = new LocalSocket();
    connectionList = new CopyOnWriteArrayList<>();
  }

  public void setAuthData(AuthData authData) {
    this.authData = authData;
  }

  /**
   * With no live connection there is no process to ask, so EXITING is broadcast directly instead
   * of waiting for a state reply.
   */
  public void updateState() {
    if (connectionList.size() > 0) {
      for (OpenVPNManagementConnection connection : connectionList) {
        connection.updateState();
      }
    }
    else {
      // Connections already closed
      service.sendStatusBroadcast("EXITING");
    }
  }

  /**
   * Binding is retried up to 10 times, 400 ms apart, so it waits about 4 seconds at most. The
   * bound descriptor is then wrapped as the server socket; if no attempt binds, the last error is
   * thrown.
   */
  private void openSocket() throws IOException {
    String socketName = socketName();

    int counter = 10;
    IOException error = null;
    while (counter > 0 && !localSocket.isBound()) {
      try {
        localSocket.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
      } catch (IOException e) {
        error = e;
        try {
          Thread.sleep(400);
        } catch (InterruptedException interrupted) {
        }
      }
      --counter;
    }
    if (!localSocket.isBound()) {
      throw error;
    }
    // Wrapping the bound descriptor makes accept listen on the filesystem path, not on a new
    // abstract-namespace name.
    serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
  }

  public String socketName() {
    return context.getCacheDir().getAbsolutePath() + "/msocket";
  }

  /**
   * openSocket runs on the caller's thread, so the socket is bound before this returns and the
   * process can be started right after. A bind failure is only logged, and with serverSocket still
   * null no accept thread starts.
   */
  public void run() {
    isRunning = true;

    try {
      openSocket();
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (serverSocket == null) {
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (isRunning) {
            // Blocks until a process connects; the connection gets its own thread so this loop can
            // go straight back to accept.
            final LocalSocket socket = serverSocket.accept();
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  service.sendServiceStatusBroadcast(OpenVPNService.SERVICE_STATUS_CONNECTING);
                  OpenVPNManagementConnection managementConnection = new OpenVPNManagementConnection(socket, service, authData);

                  synchronized (this) {
                    connectionList.add(managementConnection);
                  }
                  // Blocks until the peer closes the socket. Only then is the entry removed, so
                  // hasConnections stays true while lines are still being handled.
                  managementConnection.run();

                  synchronized (this) {
                    connectionList.remove(managementConnection);
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }).start();
          }

          if (serverSocket != null) {
            serverSocket.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * A connection ends when its process has closed the socket, after its last line was handled.
   */
  public boolean hasConnections() {
    return connectionList.size() > 0;
  }

  /**
   * isRunning is cleared first so the accept loop does not begin another cycle. Then each
   * connection is sent SIGINT, and the server socket is closed.
   */
  public void stop() {
    synchronized (this) {
      isRunning = false;
    }

    for (OpenVPNManagementConnection connection : connectionList) {
      synchronized (this) {
        connection.stop();
      }
    }

    if (serverSocket != null) {
      try {
        serverSocket.close();
        serverSocket = null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
