/*
 * Speaks the line-based management protocol with one connected VPN process over a local socket.
 * run reads the socket and splits the stream into lines: lines starting with ">" go to
 * processCommand, and all other lines go to processStateCommand. Replies are written back through
 * sendCommand. TUN creation, socket protection and address, route and DNS settings are handed to
 * OpenVPNService and its vpnInterface. Hold releases and the reconnect back-off are posted to a
 * Handler on the service's main looper, so the flags are shared between that thread and the
 * reading thread.
 */
package com.selsano.openvpn;

import android.net.LocalSocket;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNManagementConnection {
  /**
   * Names are wrapped in colons so that contains(":"+name+":") matches whole names only; for
   * example "CONNECT" fails because ":CONNECT:" is absent.
   */
  private static String KNOWN_STATES = ":CONNECTING::WAIT::GET_CONFIG::TCP_CONNECT::ASSIGN_IP::ADD_ROUTES::CONNECTED::RECONNECTING::EXITING::FINISHED:";
  private static String SCOPE = "OpenVPNManagementConnection";

  private Handler handler;
  private OpenVPNService service;
  private AuthData authData;

  private LocalSocket localSocket;
  private boolean isRunning;
  private int reconnectionCount;
  private boolean wasConnected;
  private boolean keepOnHold;
  private boolean stateUpdateRequested;

  /**
   * Removes any pending copy of itself first, so a release scheduled by >HOLD and one scheduled by
   * the reconnect back-off do not both fire. Clearing keepOnHold lets the next >HOLD schedule a
   * release again.
   */
  private final Runnable holdRelease = new Runnable() {
    public void run() {
      handler.removeCallbacks(holdRelease);
      sendCommand("hold release");
      sendCommand("state on");
      sendCommand("bytecount 1");
      keepOnHold = false;
    }
  };

  public OpenVPNManagementConnection(LocalSocket localSocket, OpenVPNService service, AuthData authData) {
    this.localSocket = localSocket;
    this.handler = new Handler(service.getMainLooper());
    this.service = service;
    this.authData = authData;
    isRunning = false;
    reconnectionCount = 0;
    wasConnected = false;
    keepOnHold = false;
    stateUpdateRequested = false;
  }

  public void run() throws IOException {
    byte buffer[] = new byte[2048];

    String temp = "";
    InputStream is = localSocket.getInputStream();
    isRunning = true;
    boolean available = true;
    int count = -1;
    String data;
    while (available) {
      count = is.read(buffer);
      available = count != -1;

      if (count != -1) {
        data = new String(buffer, 0, count, "UTF-8");
        Log.d(SCOPE, data);
        // temp carries any partial line over to the next read, because a 2048-byte chunk can end
        // in the middle of a line.
        temp += data;

        while (temp.contains("\n")) {
          // A limit of 2 keeps the rest intact. For example, "a\r\nb\nc" gives ["a","b\nc"]; after
          // "a" is handled, temp is "b\nc", then "b" is handled, and "c" waits for more bytes.
          String lines[] = temp.split("\r?\n", 2);
          if (lines[0].startsWith(">")) {
            // At most three fields, so a colon in the last field survives. For example,
            // ">HOLD:Waiting for hold release:10" gives [">HOLD","Waiting for hold release","10"].
            String fields[] = lines[0].split(":", 3);
            processCommand(fields);
          }
          else {
            processStateCommand(lines[0]);
          }
          if (lines.length == 1) {
            temp = "";
          }
          else {
            temp = lines[1];
          }
        }
      }
    }

    // Reached once read returns -1, when the peer has closed its end.
    if (localSocket != null) {
      localSocket.close();
      localSocket = null;
    }
  }

  private void sendCommand(String command) {
    // A password command is logged only as "password", so the secret does not reach the log.
    Log.d("VPNManagementConnection", "Sending command "+(command.startsWith("password ") ? "password" : command));
    // After run ends, localSocket is null and commands are dropped without an error.
    if (localSocket != null) {
      try {
        OutputStream os = localSocket.getOutputStream();
        os.write((command + "\n").getBytes());
        os.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void processNeedCommand(String need, String commandKey) {
    String neededAction = null;
    String neededArg = null;
    boolean neededDone = false;

    // The greedy leading .+ makes the group the last quoted word. For example, "Need 'IFCONFIG'
    // confirmation" gives IFCONFIG; commandKey is the third field, which carries the argument.
    Pattern p = Pattern.compile(".+'(.+)'.+");
    Matcher m = p.matcher(need);
    if (!m.matches()) {
      Log.e(SCOPE, "Error match " + need);
      return;
    }

    neededAction = m.group(1);
    Log.d(SCOPE, "Requested: " + neededAction);

    switch (neededAction) {
      case "PROTECTFD":
        neededDone = true;
        // A failed protect is answered with "cancel" in place of "ok".
        if (!protectFileDescriptor()) {
          neededArg = "cancel";
        }
        break;
      case "OPENTUN":
        sendFileDescriptor();
        // sendFileDescriptor sends its own needok with the descriptor attached, so neededDone
        // stays false to avoid a second reply.
        neededDone = false;
        break;
      case "IFCONFIG":
        neededDone = true;
        service.vpnInterface.setIP(commandKey);
        break;
      case "ROUTE":
        neededDone = true;
        service.vpnInterface.addRoute(commandKey);
        break;
      case "ROUTE6":
        neededDone = true;
        service.vpnInterface.addRouteV6(commandKey);
        break;
      case "DNSSERVER":
        neededDone = true;
        service.vpnInterface.addDNS(commandKey);
        break;
      case "PERSIST_TUN_ACTION":
        neededDone = true;
        neededArg = service.getReopenStatus();
        break;
      // Unknown requests get no reply at all.
      default:
        Log.e(SCOPE, "Unknown request: " + need + " ---- " + commandKey);
        neededDone = false;
        break;
    }

    if (neededDone) {
      String result = "ok";
      if (neededArg != null) {
        result = neededArg;
      }
      sendCommand("needok "+neededAction+" "+result);
    }
  }

  private void processCommand(String[] command) {
    switch (command[0]) {
      case ">HOLD":
        if (!keepOnHold) {
          // The third field is in seconds; "10" schedules the release after 10000 ms. While
          // keepOnHold is set, the release already scheduled by the back-off is left in place.
          int reconnectInSec = Integer.parseInt(command[2]);
          handler.postDelayed(holdRelease, reconnectInSec * 1000);
        }
        break;
      case ">PASSWORD":
        // Only this exact prompt gets credentials; any other password request is ignored.
        if ("Need 'Auth' username/password".equals(command[1])) {
          sendCommand("username \"Auth\" " + authData.getAuth("USERNAME"));
          sendCommand("password \"Auth\" " + authData.getAuth("PASSWORD"));
        }
        break;
      case ">NEED-OK":
        processNeedCommand(command[1], command[2]);
        break;
      case ">STATE":
        // The field is a comma-separated record whose second value is the state name.
        processStateCommand(command[1]);
        break;
      case ">BYTECOUNT":
        processByteCount(command[1]);
        break;
      default:
        Log.e(SCOPE, "Unknown command: " + command[0]);
    }
  }

  /**
   * Reads the integer descriptor through reflection; any lookup or invoke failure returns null,
   * which callers report as an invalid descriptor.
   */
  private Integer fdToInteger(FileDescriptor fdesc) {
    try {
      Method m = FileDescriptor.class.getDeclaredMethod("getInt$");
      return (Integer) m.invoke(fdesc);
    } catch (IllegalAccessException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  private boolean protectFileDescriptor() {
    try {
      // Uses the first descriptor received with the most recent read; the process is expected to
      // send the socket along with its PROTECTFD request.
      FileDescriptor[] fds = localSocket.getAncillaryFileDescriptors();
      Integer fdint = fdToInteger(fds[0]);
      if (fdint != null) {
        // VpnService.protect keeps this socket's traffic out of the tunnel.
        return service.protect(fdint);
      }
      else {
        Log.e(SCOPE, "File descriptor is invalid");
      }
    } catch (IOException e) {
      Log.e(SCOPE, "Error while protecting file descriptor");
      e.printStackTrace();
    }
    return false;
  }

  private void sendFileDescriptor() {
    try {
      ParcelFileDescriptor pfd = service.openTUN();
      if (pfd == null) {
        service.setLastExitStatus("Failed to create TUN interface");
        // Without a TUN descriptor, the exit reason is recorded and the process is sent SIGINT; no
        // needok is sent.
        stop();
        return;
      }
      FileDescriptor[] fdList = new FileDescriptor[1];
      fdList[0] = pfd.getFileDescriptor();
      // The descriptor is attached only to the next write, so it is cleared right after the needok
      // and closed here once sent.
      localSocket.setFileDescriptorsForSend(fdList);
      sendCommand("needok OPENTUN ok");
      localSocket.setFileDescriptorsForSend(null);
      pfd.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * For example, "1024,2048" reports 1024 bytes in and 2048 bytes out.
   */
  private void processByteCount(String byteCount) {
    String data[] = byteCount.split(",");
    service.sendByteCount(Long.parseLong(data[0]), Long.parseLong(data[1]));
  }

  private void processStateCommand(String stateInformation) {
    String[] parts = stateInformation.split(",");
    // Any line that reaches here clears the pending updateState check, even one too short to hold
    // a state.
    stateUpdateRequested = false;

    if (parts.length < 2) {
      return;
    }

    if (KNOWN_STATES.contains(":"+parts[1]+":")) {
      switch (parts[1]) {
        // Only after more than 5 reconnects: on the sixth, a session that had connected is held
        // and released after 10000 ms with the count reset. A session that never connected is
        // stopped.
        case "RECONNECTING":
          reconnectionCount++;
          if (reconnectionCount > 5) {
            if (wasConnected) {
              keepOnHold = true;
              sendCommand("hold on");
              reconnectionCount = 0;
              handler.postDelayed(holdRelease, 10000);
            }
            else {
              stop();
            }
          }
          break;
        case "CONNECTED":
          wasConnected = true;
          break;
        case "EXITING":
          isRunning = false;
          // The third value is taken as the exit reason, so an EXITING record needs at least three
          // fields.
          service.setLastExitStatus(parts[2]);
          break;
      }
      service.sendStatusBroadcast(parts[1]);
    }
  }

  /**
   * Asks for the current state; if no line clears the flag within 1500 ms, the watcher thread
   * broadcasts EXITING as the service status.
   */
  public void updateState() {
    stateUpdateRequested = true;
    sendCommand("state");

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (stateUpdateRequested) {
          stateUpdateRequested = false;
          service.sendServiceStatusBroadcast("EXITING");
        }
      }
    }).start();
  }

  /**
   * SIGINT is sent only while running, so repeated calls send it at most once until run sets the
   * flag again.
   */
  public void stop() {
    if (isRunning) {
      sendCommand("signal SIGINT");
      isRunning = false;
    }
  }
}
