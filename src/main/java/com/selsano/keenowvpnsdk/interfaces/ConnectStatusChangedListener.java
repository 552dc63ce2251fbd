/*
 * Callback that receives the new OpenVPNState when the connection status changes.
 */
package com.selsano.keenowvpnsdk.interfaces;

import com.selsano.keenowvpnsdk.OpenVPNState;

public interface ConnectStatusChangedListener {

    void onStatusChanged(OpenVPNState state);
}
