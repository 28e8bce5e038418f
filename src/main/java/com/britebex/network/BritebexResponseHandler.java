package com.britebex.network;

import com.android.volley.Response;

/**
 * Gets a gateway request's answer, or Volley's error when the request could not be made.
 */
public interface BritebexResponseHandler<T> extends Response.Listener<BritebexResponse<T>>, Response.ErrorListener {
}
