/*
 * Typed result of get_server.php: a success flag plus the ServerModel list, exposed through
 * getters only.
 */
package com.pridano.network;

import com.pridano.model.ServerModel;

import java.util.List;

public class ServerResponse {

    private boolean success;

    private List<ServerModel> servers;

    public boolean isSuccess() {
        return success;
    }

    public List<ServerModel> getServers() {
        return servers;
    }
}
