/*
 * Keeps the status and body of a failed gateway reply, both fixed when it is built.
 */
package com.britebex.models;

/**
 * An error the gateway answered with: the status and the body of the reply.
 */
public class BritebexError {

    private final int status;
    private final String body;

    public BritebexError(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
