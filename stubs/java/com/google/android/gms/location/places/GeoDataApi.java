// Stands for the legacy Places search. No Google server is reachable here, so every query fails with a network error.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public class GeoDataApi {
    private static final int NETWORK_ERROR = 7;

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, Object filter) {
        // The query, bounds and filter are ignored; the buffer is always empty.
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(NETWORK_ERROR), Collections.emptyList()));
    }
}
