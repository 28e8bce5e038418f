/*
 * Declares the Retrofit endpoints for place autocomplete, place details, reverse geocoding and
 * directions; each call runs asynchronously and hands its parsed result to the Callback. The
 * methods without the GG suffix call paths under /api/mapProvider and pass fleetId, token, channel
 * and provider. The GG methods call the /place, /geocode and /directions JSON paths directly.
 */
package com.mivitra.taxidriver.client.core.mapprovider;

import com.mivitra.taxidriver.client.core.maps.PlaceDetailAutocomplete;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface QUpLocationApi {
    /*
        Places
    */
    // autocomplete address
    @GET("/api/mapProvider/place/autocomplete")
    void autocomplete(@Query("fleetId") String fleetId, @Query("token") String token, @Query("input") String input, @Query("channel") String channel, @Query("provider") String provider, Callback<PlaceDetailAutocomplete> callback);
    // detail by place ID
    @GET("/place/details/json")
    void detailGG(@Query("placeid") String placeID, @Query("language") String language, @Query("key") String key, Callback<PlaceDetailResponse> callback);
    // address from location
    @GET("/api/mapProvider/geoCoding")
    void addressFromLocation(@Query("fleetId") String fleetId, @Query("token") String token, @Query("latlng") String latlng, @Query("channel") String channel, @Query("provider") String provider, Callback<PlaceDetailResponse> callback);
    /**
     * Sends only the latlng query parameter; unlike detailGG and geocodeDetailGG, it passes no key
     * or language.
     */
    @GET("/geocode/json")
    void addressFromLocationGG(@Query("latlng") String latlng, Callback<PlaceDetailResponse> callback);

    // geocode details
    @GET("/geocode/json")
    void geocodeDetailGG(@Query("place_id") String placeID, @Query("language") String language, @Query("key") String key, Callback<PlaceDetailResponse> callback);

    /*
        Directions
    */
    @GET("/api/mapProvider/directions")
    void directions(@Query("fleetId") String fleetId, @Query("token") String token, @Query("origin") String start, @Query("destination") String end, @Query("channel") String channel, @Query("units") String units, @Query("alternatives") boolean alternatives, @Query("provider") String provider, Callback<DirectionResponse> callback);
    /**
     * When alternatives is true, several routes can come back, and DirectionResponse's
     * deserializer keeps only the shortest one.
     */
    @GET("/directions/json")
    void directionsGG(@Query("origin") String start, @Query("destination") String end, @Query("alternatives") boolean alternatives, Callback<DirectionResponse> callback);
}
