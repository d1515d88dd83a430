package com.peldavia.sdk.api;

import java.io.IOException;

/**
 * Stand-in (stubs/) for the login shared by the SDK's repository and verification clients: the
 * credentials go with every later call of the area.
 */
public class LoginConnection {
    protected final Transport transport;
    private boolean connected;

    protected LoginConnection(String server, int port, String clientID, boolean ssl, String area) {
        transport = new Transport(server, port, ssl, area, clientID);
    }

    public boolean login(String user, String password) throws IOException {
        transport.setCredentials(user, password);
        connected = Boolean.TRUE.equals(transport.call("login"));
        return connected;
    }

    public void logout() throws IOException {
        transport.call("logout");
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void dispose() {
        connected = false;
    }

    public String getLastError() {
        return transport.getLastError();
    }
}
