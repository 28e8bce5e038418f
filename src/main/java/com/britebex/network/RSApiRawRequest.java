package com.britebex.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.britebex.models.BritebexError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Posts form parameters to the versioned rsapi endpoint and always hands back a BritebexResponse,
 * with either a String body or a BritebexError.
 */
public class RSApiRawRequest extends Request<BritebexResponse<String>> implements BritebexRequest {
    public static final String ROOT = "rsapi/";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final Map<String, String> params;
    private final Response.Listener<BritebexResponse<String>> listener;

    public RSApiRawRequest(Server server, BritebexResponseHandler<String> responseHandler, Map<String, String> params) {
        // The handler goes to Volley as the error listener and is also kept as the success
        // listener.
        super(Method.POST, getUrl(server), responseHandler);
        this.params = params;
        this.listener = responseHandler;
        this.setRetryPolicy(BritebexRequest.RETRY_POLICY);
    }

    public static String getUrl(Server server) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(server.toString());
        sb.append("/api/");
        sb.append(ROOT);

        sb.append("3.8");

        return sb.toString();
    }

    @Override
    public Map<String, String> getParams() {
        if (params != null) {
            return params;
        } else {
            return null;
        }
    }

    @Override
    protected void deliverResponse(BritebexResponse<String> response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<BritebexResponse<String>> parseNetworkResponse(NetworkResponse networkResponse) {
        // The status is the leading number of this header, so "200 OK" gives 200.
        String code = networkResponse.headers.get("QS-response-code");
        int status = 100;
        try {
            // A missing or non-numeric header is caught here and leaves the status at 100, which
            // counts as success.
            status = Integer.parseInt(code.split(" ")[0]);
        } catch (Exception e) {
            //ignore
        }

        // Every status other than 100 becomes a BritebexError holding the body. Both branches go
        // through Response.success, so the listener gets failures inside the BritebexResponse and
        // not through Volley's error path.
        if (status != 100) {
            BritebexError error = new BritebexError(status, new String(networkResponse.data));
            return Response.success(new BritebexResponse<String>(null, error), HttpHeaderParser.parseCacheHeaders(networkResponse));
        } else {
            return Response.success(new BritebexResponse<String>(new String(networkResponse.data), null), HttpHeaderParser.parseCacheHeaders(networkResponse));
        }
    }
}
