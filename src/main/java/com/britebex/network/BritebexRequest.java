package com.britebex.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

/**
 * A request to the gateway.
 */
public interface BritebexRequest {

    /**
     * A payment request is sent once: a retry could charge the card twice.
     */
    RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
}
