/*
 * Pairs a result with an error, both set once in the constructor; which of them is filled is up to
 * whoever builds it.
 */
package com.britebex.network;

import com.britebex.models.BritebexError;

/**
 * What a gateway request gives back: its result, or the error when it failed.
 */
public class BritebexResponse<T> {

    private final T result;
    private final BritebexError error;

    public BritebexResponse(T result, BritebexError error) {
        this.result = result;
        this.error = error;
    }
}
