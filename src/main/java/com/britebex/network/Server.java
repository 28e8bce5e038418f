/*
 * Wraps the host string; toString returns it unchanged, so it can be joined straight into a URL.
 */
package com.britebex.network;

/**
 * The gateway host a request goes to, e.g. "gateway.example:443".
 */
public class Server {

    private final String host;

    public Server(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return host;
    }
}
