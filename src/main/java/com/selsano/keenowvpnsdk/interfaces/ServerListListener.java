/*
 * Callback that receives the fetched server list on success, or a bare failure signal.
 */
package com.selsano.keenowvpnsdk.interfaces;

import com.selsano.keenowvpnsdk.rest.model.ServerInfo;

import java.util.List;

public interface ServerListListener {

    void onSuccess(List<ServerInfo> serverListCopy);
    void onFailed();
}
