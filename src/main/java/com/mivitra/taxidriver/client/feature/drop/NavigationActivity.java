/*
 * Shows one booking on a map for the driver: a vehicle marker, a pickup or destination marker
 * chosen by booking status, a directions polyline and an estimated time on the vehicle marker.
 * initMapAndRoute attaches the map once a location exists and, after it loads, calls displayRoute,
 * which places markers, stores the endpoints in originLatLng and destinationLatLng and asks the
 * socket for the icon and duration factor. requestRoute sends those endpoints to a directions
 * service, and directionsCallback draws the answer only if the booking status still equals
 * requestStatus. Event-bus location updates move the vehicle and refetch the route each kilometre;
 * destination updates redraw the engaged route.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.mapprovider.DirectionResponse;
import com.mivitra.taxidriver.client.core.model.VehicleMarker;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.DirectionUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.map.QUpMap;
import com.mivitra.taxidriver.library.map.QUpMarker;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Relies on DriverActivity for getLocationWithListener, callSocket, provideQUpLocationClient,
 * getMapToken, postAction, the tag field and the static isDirectionError flag that picks the
 * directions endpoint.
 */
public class NavigationActivity extends DriverActivity {
    private static final String BOOK_EXTRA = "book";
    private static final String TRACKING_LOG_EXTRA = "trackingLog";
    @Inject
    Picasso picasso;
    /**
     * Picasso keeps only a weak reference to a Target, so each pending target is held here from
     * onPrepareLoad until it loads or fails; otherwise it could be collected before its callback
     * runs.
     */
    final Set<Target> pendingTargets = new HashSet<>();
    private Book book;
    /**
     * Both wrappers get their map object through setObject right after map.addMarker. displayRoute
     * removes and rebuilds them, and every vehicle marker starts at alpha 0, so it stays hidden
     * until the icon bitmap sets alpha to 1.
     */
    private QUpMarker<Object> vehicleMarker;
    private QUpMarker<Object> destinationMarker;
    private boolean isResumed;
    private boolean trackingMode;
    /**
     * Holds -1 until the first icon response stores the server's "ft" value. Being static, it
     * outlives this activity, so later instances request the route straight from displayRoute
     * instead of waiting for the socket answer.
     */
    private static float durationFactor = -1;
    private Location lastLocation = null;
    /**
     * Metres summed from consecutive location fixes since the last route refresh. It is reset to 0
     * once it passes 1000.
     */
    private double distanceTravelled = 0;
    /**
     * Both endpoints are "lat,lon" strings. requestRoute does nothing while either is null.
     */
    private String originLatLng = null;
    private String destinationLatLng = null;
    /**
     * Chosen when the activity object is constructed, from DeviceDB's isInChina flag. It is only
     * passed as the provider argument of the server directions request.
     */
    private String mapProvider = DeviceDB.getInstance(this).isInChina()? "tencent" : "google";
    /**
     * Holds whatever map.addPolyline returned, either a Google or a Tencent polyline, so
     * clearRoutePolylines checks the type of each entry.
     */
    private ArrayList<Object> routePolylines;
    private QUpMap map;
    /**
     * Set to true only in onMapLoaded. Until then initMapAndRoute and onUpdateLocation leave
     * markers alone.
     */
    private boolean mapLoaded;
    /**
     * Both values are copied from the request in requestRoute and read by directionsCallback.
     * There is one pair per activity, so a later request overwrites the values of an earlier one
     * that is still in flight.
     */
    int requestStatus;
    boolean fitBoundsOnRoute;

    /**
     * The book is read back with getSerializableExtra in onCreate. A true trackingLog sets the
     * tracking title, hides the location button and draws the stored trip points.
     */
    public static Intent getIntent(Context context, Book book, boolean trackingLog) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra(BOOK_EXTRA, book);
        intent.putExtra(TRACKING_LOG_EXTRA, trackingLog);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.navigation_activity;
    }

    /**
     * Asks the socket for the vehicle icon and duration factor for this fleet and the stored
     * vehicle type. The answer comes back through onSocketResponse under the same
     * "getIconMapAndFactor" event name.
     */
    private synchronized void requestIconOnMap(String fleetId) {
        JSONObject jsonObject = ServiceUtils.getJSONGetIconOnMap(fleetId, OperationDB.getInstance(this).getVehicleType());
        RequestEvent requestEvent = new RequestEvent(jsonObject, "getIconMapAndFactor", this);
        requestEvent.setMode(3);
        callSocket(requestEvent);

    }

    @Override
    public void onSocketResponse(String event, Object data) {
        // A "location" event redraws everything through initMapAndRoute.
        switch (event) {
            case "getIconMapAndFactor":
                handleIconMapResponse(data);
                break;
            case "location":
                initMapAndRoute();
                break;
        }
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        try {
            Location source = getLastLocation();
            LatLng position = new LatLng(source.getLatitude(), source.getLongitude());
            map.newLatLngZoom(position, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSONObject with a numeric "ft" and a string "iconOnMap". On the first response,
     * durationFactor is still -1, and displayRoute skipped the route request for that reason, so
     * the route is requested here with bounds fitting. Afterwards ft is stored on every response;
     * for example, ft 1.5 turns a route duration of 600 into 900 in the marker title.
     */
    private void handleIconMapResponse(Object data) {
        try {
            JSONObject jsonObject = (JSONObject) data;
            if (durationFactor < 0) {
                Log.d(tag, "navigation onGetIconMapResponse ft<0 ");
                durationFactor = (float) jsonObject.getDouble("ft");
                requestRoute(true);
            }
            durationFactor = (float) jsonObject.getDouble("ft");
            Log.d(tag, "navigation ft: " + durationFactor);
            String serverUrl  = DeviceDB.getInstance(this).getImageUrl();
            // The icon path from the response is appended to DeviceDB's image base URL.
            final String url = serverUrl + jsonObject.getString("iconOnMap");
            // When the bitmap loads, it replaces the vehicle marker's icon and makes the marker
            // visible with its info window. If no vehicle marker exists yet, the bitmap is
            // dropped.
            Target loadTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    pendingTargets.remove(this);
                    if (vehicleMarker != null) {
                        try {
                            vehicleMarker.setIcon(bitmap);
                            vehicleMarker.setAlpha(1.0f);
                            vehicleMarker.showInfoWindow();
                        } catch (Exception ignore) {
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    pendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    pendingTargets.add(this);
                }
            };
            // Picasso's into() must run on the main thread, so the load is posted there whichever
            // thread delivered the socket response.
            runOnUiThread(() -> picasso.load(url)
                    .transform(new VehicleTransformation())
                    .into(loadTarget));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (map != null) {
            map.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isResumed gates onUpdateLocation, so location fixes are ignored while the activity is
        // paused.
        isResumed = true;
        if (map != null) {
            map.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        book = (Book) intent.getSerializableExtra(BOOK_EXTRA);
        trackingMode = intent.getBooleanExtra(TRACKING_LOG_EXTRA, false);
        if (trackingMode) {
            setTitle(R.string.track_log);
            findById(R.id.btnLocation).setVisibility(View.GONE);
        }
        map = (QUpMap) findById(R.id.map);
        postAction(this::initMapAndRoute);
    }
    /**
     * Does nothing without a location. A later "location" socket event calls this again. The first
     * call with a location attaches the map fragment and draws from onMapLoaded with that
     * location. Later calls redraw at once only if the map has loaded; while it is still loading,
     * the pending onMapLoaded does the drawing.
     */
    private void initMapAndRoute() {
        Location location = getLocationWithListener(this);
        if(location != null) {
            LatLng source = new LatLng(location.getLatitude(), location.getLongitude());
            if(!map.isAdded()) {
                mapLoaded = false;
                map.initialize(getSupportFragmentManager(), source);
                map.setListener(new QUpMap.Listener() {
                    @Override
                    public void onEnableClick(boolean enable) {
                    }
                    @Override
                    public void onRequest() {
                    }
                    @Override
                    public void onMapLoaded() {
                        mapLoaded = true;
                        // The default my-location layer is switched off because the vehicle marker
                        // shows the driver's position.
                        map.setMyLocationEnabled(false);
                        map.setRotateGesturesEnabled(false);
                        map.setOnMarkerClickListener();
                        displayRoute(location);
                    }
                });
            }
            if(mapLoaded) {
                displayRoute(location);
            }
        }
    }

    protected void refreshView() {
    }

    /**
     * Any old route line is cleared before centring, because this is used when there is no route
     * to draw.
     */
    private void animateCameraTo(LatLng position) {
        if(map != null) {
            Log.d(tag, "animate");
            clearRoutePolylines();
            map.newLatLngZoom(position, false);
        }
    }
    /**
     * Removes each line from the map but leaves the entries in the list. Objects of any other type
     * are skipped.
     */
    private void clearRoutePolylines() {
        if(routePolylines != null) {
            for(Object object: routePolylines) {
                if(object instanceof Polyline) {
                    ((Polyline) object).remove();
                } else if(object instanceof com.tencent.mapsdk.raster.model.Polyline) {
                    ((com.tencent.mapsdk.raster.model.Polyline) object).remove();
                }
            }
        }
    }

    @Subscribe
    public void updateBook(TripEvent event) {
        try {
            if (event.getAction() == TripEvent.ACTION_UPDATE_DESTINATION) {
                BookingLocation des = (BookingLocation) event.getObject();
                book.setDestination(des);
                if (book.getStatus() == Book.ENGAGED) {
                    Location source = getLastLocation();
                    // A vehicle marker is created only if none exists, at alpha 0 until an icon
                    // arrives.
                    if(vehicleMarker == null) {
                        vehicleMarker = new QUpMarker.Builder<>()
                                .u(0.5f)
                                .v(0.5f)
                                .alpha(0f)
                                .lat(source.getLatitude())
                                .lon(source.getLongitude())
                                .build();
                        Object marker = map.addMarker(vehicleMarker);
                        vehicleMarker.setObject(marker);
                    }
                    if(destinationMarker != null) {
                        destinationMarker.remove();
                    }
                    LatLng latLng = book.getDestination().getLatLng();
                    destinationMarker = new QUpMarker.Builder<>()
                            .resId(R.drawable.ic_des)
                            .u(0.5f)
                            .v(0.5f)
                            .lat(latLng.latitude)
                            .lon(latLng.longitude)
                            .build();
                    Object marker = map.addMarker(destinationMarker);
                    destinationMarker.setObject(marker);
                    Log.e(tag, "displayRoute updateBook");
                    originLatLng = String.valueOf(source.getLatitude()) + "," +String.valueOf(source.getLongitude());
                    destinationLatLng = book.getDestination().getLatLngString();
                    // The route runs from the last fix to the new destination, and the camera is
                    // fitted to it.
                    requestRoute(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected Location getLastLocation() {
        Location lastLocation = super.getLastLocation();
        return lastLocation == null? DeviceDB.getInstance(this).getLastKnowLocation(): lastLocation;
    }

    /**
     * Removes both markers, then rebuilds them by booking status. ENGAGED shows the vehicle to the
     * destination, DROPPED_OFF shows the whole trip from pickup to destination, CONFIRM shows only
     * the pickup, and any other status shows the vehicle to the pickup. It then draws track points
     * in tracking mode, asks for the icon, and requests the route only if durationFactor is
     * already known.
     */
    private void displayRoute(Location lastLocation) {
        try {
            if (vehicleMarker != null) {
                vehicleMarker.remove();
            }
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (book.getStatus() == Book.ENGAGED) {

                if (lastLocation != null) {
                    vehicleMarker = new QUpMarker.Builder<>()
                            .u(0.5f)
                            .v(0.5f)
                            .alpha(0f)
                            .lat(lastLocation.getLatitude())
                            .lon(lastLocation.getLongitude())
                            .build();
                    Object marker = map.addMarker(vehicleMarker);
                    vehicleMarker.setObject(marker);
                }else {
                    Log.d(tag, "6");
                    LatLng position = book.getPickup().getLatLng();
                    vehicleMarker = new QUpMarker.Builder<>()
                            .u(0.5f)
                            .v(0.5f)
                            .alpha(0f)
                            .lat(position.latitude)
                            .lon(position.longitude)
                            .build();
                    Object marker = map.addMarker(vehicleMarker);
                    vehicleMarker.setObject(marker);
                }
                // A destination counts only if its address is non-empty; coordinates alone do not.
                if(book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())) {
                    Log.d(tag, "7");
                    LatLng latLng = book.getDestination().getLatLng();
                    destinationMarker = new QUpMarker.Builder<>()
                            .resId(R.drawable.ic_des)
                            .lat(latLng.latitude)
                            .lon(latLng.longitude)
                            .build();
                    Object marker = map.addMarker(destinationMarker);
                    destinationMarker.setObject(marker);
                    // The origin comes from the vehicle marker, so it is the current fix or,
                    // without one, the pickup point.
                    originLatLng = String.valueOf(vehicleMarker.getLat()) + "," + String.valueOf(vehicleMarker.getLon());
                    destinationLatLng = book.getDestination().getLatLngString();
                } else {
                    Log.d(tag, "8");
                    // With no destination, the camera centres on the vehicle. originLatLng and
                    // destinationLatLng keep whatever values they had before.
                    animateCameraTo(new LatLng(vehicleMarker.getLat(), vehicleMarker.getLon()));
                }
            } else if (book.getStatus() == Book.DROPPED_OFF) {
                LatLng latLng = book.getDestination().getLatLng();
                destinationMarker = new QUpMarker.Builder<>()
                        .resId(trackingMode? R.drawable.ic_des: R.drawable.ic_psg)
                        .lat(latLng.latitude)
                        .lon(latLng.longitude)
                        .build();
                Object marker = map.addMarker(destinationMarker);
                destinationMarker.setObject(marker);
                LatLng position = book.getPickup().getLatLng();
                // The hidden vehicle marker sits at the pickup point, and the route covers the
                // finished trip from pickup to destination.
                vehicleMarker = new QUpMarker.Builder<>()
                        .u(0.5f)
                        .v(0.5f)
                        .alpha(0f)
                        .lat(position.latitude)
                        .lon(position.longitude)
                        .build();
                Object vMarker = map.addMarker(vehicleMarker);
                vehicleMarker.setObject(vMarker);
                originLatLng = book.getPickup().getLatLngString();
                destinationLatLng = book.getDestination().getLatLngString();
            } else if (book.getStatus() != Book.CONFIRM){
                if (lastLocation != null) {
                    Log.d(tag, "1");
                    LatLng latLng = book.getPickup().getLatLng();
                    destinationMarker = new QUpMarker.Builder<>()
                            .resId(R.drawable.ic_psg)
                            .lat(latLng.latitude)
                            .lon(latLng.longitude)
                            .build();
                    Object marker = map.addMarker(destinationMarker);
                    destinationMarker.setObject(marker);

                    Log.d(tag, "2");
                    vehicleMarker = new QUpMarker.Builder<>()
                            .u(0.5f)
                            .v(0.5f)
                            .alpha(0f)
                            .lat(lastLocation.getLatitude())
                            .lon(lastLocation.getLongitude())
                            .build();
                    Object vMarker = map.addMarker(vehicleMarker);
                    vehicleMarker.setObject(vMarker);
                    originLatLng = String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude());
                    destinationLatLng = book.getPickup().getLatLngString();
                }
            } else {
                // CONFIRM shows only the pickup marker and moves the camera there, clearing any
                // route line.
                LatLng position = book.getPickup().getLatLng();
                destinationMarker = new QUpMarker.Builder<>()
                        .resId(R.drawable.ic_psg)
                        .lat(position.latitude)
                        .lon(position.longitude)
                        .build();
                Object marker = map.addMarker(destinationMarker);
                destinationMarker.setObject(marker);
                animateCameraTo(position);
            }
            Log.e(tag, "displayRoute addMarker");

            if (trackingMode) {
                drawTrackPoints();
            }
            // request Icon on Map
            requestIconOnMap(book.getFleetId());
            // On the first display in the process, durationFactor is -1, so the route request
            // waits for handleIconMapResponse. After that, the route is requested here and the
            // icon response does not request it again.
            if (durationFactor >= 0) {
                Log.d(tag, "navigation ft: ft >= 0" + durationFactor);
                requestRoute(true);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one track marker for each waypoint stored under this book id in BookDB. A null or empty
     * list adds none. These markers are not stored in any field.
     */
    private void drawTrackPoints() {
        BookDB bookDB = BookDB.getInstance(this);
        List<com.google.maps.model.LatLng> wayPoints = bookDB.getListWayPoints1(book.getBookId()).getTripLocation();
        if ((wayPoints != null) && (!wayPoints.isEmpty())) {
            for (com.google.maps.model.LatLng latLng: wayPoints) {
                QUpMarker qUpMarker = new QUpMarker.Builder<>()
                        .resId(R.drawable.ic_track)
                        .lat(latLng.lat)
                        .lon(latLng.lng)
                        .u(0.5f)
                        .v(0.5f)
                        .build();
                map.addMarker(qUpMarker);
            }
        }
    }

    @Subscribe
    public void onUpdateLocation(Location location) {
        if ((book.getStatus() == Book.BOOKED
                || book.getStatus() == Book.ENGAGED) && isResumed && mapLoaded) {
            if(vehicleMarker != null) {
                LatLng center = map.target();
                // The camera follows only if its centre is within 0.002 degrees of the fix on both
                // axes. For example, a centre at latitude 10.000 follows a fix at 10.0015 but
                // stays put for 10.003, so a map the driver has panned away is not pulled back.
                if (Math.abs(center.latitude - location.getLatitude()) < 0.002 && Math.abs(center.longitude - location.getLongitude()) < 0.002) {
                    map.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), true);
                }
                animateVehicle(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                vehicleMarker = new QUpMarker.Builder<>()
                        .u(0.5f)
                        .v(0.5f)
                        .alpha(0f)
                        .lat(location.getLatitude())
                        .lon(location.getLongitude())
                        .build();
                Object marker = map.addMarker(vehicleMarker);
                vehicleMarker.setObject(marker);
                requestIconOnMap(book.getFleetId());
            }

            if (lastLocation != null) {
                // distanceTo gives metres from the previous fix. The first fix only sets
                // lastLocation.
                distanceTravelled = distanceTravelled + lastLocation.distanceTo(location);
            }
            lastLocation = location;
            Log.e(tag, "distance : " + distanceTravelled);
            // request the route again after every kilometre travelled
            if (distanceTravelled > 1000) {
                try {
                    // The counter is reset before the request. For example, steps of 400, 350 and
                    // 300 metres reach 1050 and trigger one refresh. The new route is drawn
                    // without refitting the camera.
                    distanceTravelled = 0;
                    if (book.getStatus() == Book.BOOKED) {
                        originLatLng = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                        destinationLatLng = book.getPickup().getLatLngString();
                        requestRoute(false);
                        Log.e(tag, "distance displayRoute: " + originLatLng + "-" + destinationLatLng);
                    } else if (book.getStatus() == Book.ENGAGED &&
                            book.getDestination() != null) {
                        originLatLng = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                        destinationLatLng = book.getDestination().getLatLngString();
                        requestRoute(false);
                        Log.e(tag, "distance displayRoute: " + originLatLng + "-" + destinationLatLng);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void animateVehicle(LatLng position) {
        // The caller has already checked that vehicleMarker is non-null. The animation works on
        // the marker's underlying map object.
        new VehicleMarker(vehicleMarker.getObject()).animate(position);
    }

    /**
     * Both directions calls report to directionsCallback. Once an earlier failure has set the
     * static isDirectionError flag, requests go to the server endpoint with the fleet id, map
     * token and mapProvider instead of directionsGG.
     */
    private void requestRoute(boolean fitBounds) {
        if (originLatLng != null &&
                destinationLatLng != null) {
            try {
                requestStatus = book.getStatus();
                fitBoundsOnRoute = fitBounds;
                if (isDirectionError) {
                    provideQUpLocationClient(true).directions(DeviceDB.getInstance(this).getFleetId(),
                            DeviceDB.getInstance(this).getTokenMap(),
                            originLatLng, destinationLatLng,
                            "android_v3_taxigroupdrivermobile", null,
                            false, mapProvider, directionsCallback);
                } else {
                    provideQUpLocationClient(false).directionsGG(originLatLng, destinationLatLng, false, directionsCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success, only an "OK" status whose request status still matches the book is drawn. The
     * vehicle title shows travelDuration multiplied by durationFactor, for BOOKED and ENGAGED
     * only, and the new red polyline replaces the old one. Any other status switches once to the
     * server endpoint, then shows a toast.
     */
    Callback<DirectionResponse> directionsCallback = new Callback<DirectionResponse>() {
        @Override
        public void success(DirectionResponse directionResponse, Response response) {
            try {
                if (directionResponse.getStatus().equals("OK")) {
                    // check book status again to display polyline on the right status, in case response
                    // comes after booking status changed
                    if (requestStatus == book.getStatus()) {
                        long travelDuration = directionResponse.getDuration();
                        Log.e("TAG", "directions22 " + directionResponse.getDistance() + " - " + travelDuration);
                        List<LatLng> path = new ArrayList<LatLng>();
                        path.addAll(DirectionUtils.decodePolyLineDirection(directionResponse.getOverview_polyline()));
                        if (durationFactor >= 0) {
                            switch (book.getStatus()) {
                                case Book.BOOKED:
                                case Book.ENGAGED:
                                    long duration = (long) (travelDuration * durationFactor);
                                    vehicleMarker.setTitle(DateUtils.getMin(duration, 0L, NavigationActivity.this));
                                    vehicleMarker.showInfoWindow();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The list is created on the first route. After that, the old lines are
                        // removed so only the newest route shows.
                        if(routePolylines == null) {
                            routePolylines = new ArrayList<>();
                        } else {
                            clearRoutePolylines();
                        }
                        PolylineOptions polylineOptions = new PolylineOptions().addAll(path);
                        polylineOptions.color(Color.parseColor("#ff3a34"));
                        polylineOptions.width(5);
                        Object polyRoute = map.addPolyline(polylineOptions);
                        routePolylines.add(polyRoute);
                        Log.d(tag, "onPostExecute polyRoute");
                        if (fitBoundsOnRoute) {
                            LatLngBounds bounds = directionResponse.getBounds();
                            // Without bounds in the response, the frame uses three path points:
                            // for a 9-point path, indices 0, 4 and 8. An empty path throws at
                            // get(0), and the outer catch ends the method with the line already
                            // added.
                            if (bounds == null) {
                                LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
                                //only show frames with 3 points: first (start), end (finish)
                                //and point in the half of list length
                                boundBuilder.include(path.get(0));
                                boundBuilder.include(path.get(path.size() / 2));
                                boundBuilder.include(path.get(path.size() - 1));

                                bounds = boundBuilder.build();
                            }
                            try {
                                // An IllegalStateException from the camera move is ignored,
                                // leaving the camera where it is while the route stays drawn.
                                map.newLatLngBounds(bounds);
                            } catch (IllegalStateException ex){ }
                        }
                    }
                } else {
                    if (!DriverActivity.isDirectionError) {
                        retryDirections();
                    } else {
                        // Display message to notify the error to users
                        Messages.showToast(NavigationActivity.this, getString(R.string.server_unavailable) + " Error Code: " + directionResponse.getStatus(), false);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Sets the static flag so this retry and every later requestRoute use the server endpoint.
        // It sends the current originLatLng and destinationLatLng, which a newer request may
        // already have replaced.
        private void retryDirections() {
            DriverActivity.isDirectionError = true;
            provideQUpLocationClient(true).directions(DeviceDB.getInstance(NavigationActivity.this).getFleetId(),
                    DeviceDB.getInstance(NavigationActivity.this).getTokenMap(),
                    originLatLng, destinationLatLng,
                    "android_v3_taxigroupdrivermobile", null,
                    false, mapProvider, directionsCallback);
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure from the Google China maps API path is retried through the server
            // endpoint. Other failures show a toast chosen by HTTP status, and 401 also fetches a
            // new map token first. A network error carries no response, so
            // getResponse().getStatus() throws and the catch shows the no-connection toast.
            if (error.getUrl().startsWith("http://maps.google.cn/maps/api/")) {
                retryDirections();
            } else {
                try {
                    switch (error.getResponse().getStatus()) {

                        case 401:
                            getMapToken();
                            Messages.showToast(NavigationActivity.this, getString(R.string.error_connection) + error.getResponse().getStatus(), false);
                            break;
                        case 500:
                            Messages.showToast(NavigationActivity.this, getString(R.string.server_unavailable) + error.getResponse().getStatus(), false);
                            break;
                        default:
                            Messages.showToast(NavigationActivity.this, getString(R.string.error_connection) + error.getResponse().getStatus(), false);
                            break;
                    }
                } catch (Exception e) {
                    Messages.showToast(NavigationActivity.this, R.string.no_connection, false);
                }
            }
        }
    };
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
