/*
 * Wraps a Retrofit RestAdapter.Builder that starts with an OkHttp-backed client and logging turned
 * off. Callers can replace the endpoint, converter, client and interceptor through chained
 * setters, then call build. Each setter throws NullPointerException on a null argument before
 * changing the builder.
 */
package com.mivitra.taxidriver.library.network;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class QUpRestAdapter {
    private RestAdapter.Builder builder;

    /**
     * These defaults stay unless a setter replaces them; setClient swaps out this OkClient.
     */
    public QUpRestAdapter() {
        builder = new RestAdapter.Builder()
                .setClient(new OkClient(new OkHttpClient()))
                .setLogLevel(RestAdapter.LogLevel.NONE);
    }

    public RestAdapter build() {
        // Uses whatever settings the builder holds at the moment of the call.
        return builder.build();
    }

    public QUpRestAdapter setEndpoint(String url) {
        if (url == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setEndpoint(url);
        return this;
    }

    public QUpRestAdapter setConverter(GsonConverter converter) {
        if (converter == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setConverter(converter);
        return this;
    }

    public QUpRestAdapter setClient(OkClient client) {
        if (client == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setClient(client);
        return this;
    }

    public QUpRestAdapter setRequestInterceptor(RequestInterceptor interceptor) {
        if (interceptor == null) {
            throw new NullPointerException("Endpoint may not be null.");
        }
        builder.setRequestInterceptor(interceptor);
        return this;
    }
}
