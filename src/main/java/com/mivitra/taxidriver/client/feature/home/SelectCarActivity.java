/*
 * Shows the driver's position on a map and offers buttons to pick a car or recenter on the current
 * location. When started with from equal to 1, it first marks the driver booked off locally,
 * leaves the queue, shows a message and sends a bookOff socket request. The map is set up on the
 * first available location, and its load callback places the marker. Later location events from
 * the event bus animate the marker, while socket responses either recenter the map or repeat the
 * local book-off.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;

import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.library.map.QUpMap;
import com.mivitra.taxidriver.library.map.QUpMarker;
import com.squareup.otto.Subscribe;

public class SelectCarActivity extends DriverActivity {

	private static final String EXTRA_FROM = "from";
	private QUpMap map;
	private QUpMarker<Object> driverMarker;
	private boolean mapLoaded;
	private AnimatorSet animatorSet;

	public static Intent getIntent(Context context, int from) {
		Intent intent = new Intent(context, SelectCarActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_FROM,from);
		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.home_fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// opened with from == 1 => turn off and leave the queue
		Intent intent = getIntent();
		if(intent != null){
			// -1 is returned when the extra is absent, so only an explicit value of 1 triggers the
			// book-off.
			int from = intent.getIntExtra(EXTRA_FROM,-1);
			if(from == 1){
				OperationDB.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
				OperationDB.getInstance(this).setJoinQueue(false);
				Messages.showMessage(this,R.string.car_type_do_not_setup);
				// notify to server
				callSocket(new RequestEvent("bookOff",this));
			}
		}
		map = (QUpMap) findById(R.id.map);
		postAction(() -> {
			refreshMapLocation();
		});
	}

	@OnClick(R.id.btnSelectCar)
	void onSelectCarClick() {
		// select car type
		startActivity(PlateNumberActivity.getIntent(this,1));
	}

	private void refreshMapLocation() {
		moveToCurrentLocation();
	}

	void moveToCurrentLocation()
	{
		Location location = getLastLocation();
		// With no last known location nothing happens, not even map setup.
		if(location != null){
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			if (!map.isAdded()) {
				// Cleared before initialize so the mapLoaded check below cannot move a marker
				// until onMapLoaded sets it again.
				mapLoaded = false;
				map.initialize(getSupportFragmentManager(), latLng);
				QUpMap.Listener mapListener = new QUpMap.Listener() {
					@Override
					public void onMapLoaded() {
						mapLoaded = true;
						map.setOnMarkerClickListener();
						moveDriverMarker(latLng);
					}

					@Override
					public void onEnableClick(boolean enable) {

					}

					@Override
					public void onRequest() {

					}
				};
				map.setListener(mapListener);
			}
			// On the call that starts initialization the flag is false, so the first placement
			// comes from onMapLoaded; once loaded, later calls move the marker at once.
			if (mapLoaded) {
				moveDriverMarker(latLng);
			}
		}
	}


	private void moveDriverMarker(LatLng latLng) {
		map.newLatLngZoom(latLng, false);
		if (driverMarker != null) {
			driverMarker.setPosition(latLng.latitude,latLng.longitude);
		} else {
			// The icon is picked only when the marker is created: ic_driver when the driver is
			// booked in, ic_driver_un otherwise.
			int driverResId = (OperationDB.getInstance(this).getStatusDriver() == Operation.BOOK_IN) ? R.drawable.ic_driver : R.drawable.ic_driver_un;
			driverMarker = new QUpMarker.Builder<>()
					.resId(driverResId)
					.lat(latLng.latitude)
					.lon(latLng.longitude)
					.build();
			// The map's native marker returned by addMarker is kept on the wrapper, because
			// animateMarker animates that object rather than the wrapper.
			Object object = map.addMarker(driverMarker);
			driverMarker.setObject(object);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (map!=null)
		{
			map.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map!=null)
		{
			map.onResume();
		}
	}


	@Subscribe
	public void updateCurrentLocation(Location location){
		try {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

			// This is the same creation as in moveDriverMarker, so whichever path runs first
			// builds the marker and the other reuses it.
			if (driverMarker == null) {
				int driverResId = (OperationDB.getInstance(this).getStatusDriver() == Operation.BOOK_IN) ? R.drawable.ic_driver : R.drawable.ic_driver_un;
				driverMarker = new QUpMarker.Builder<>()
						.resId(driverResId)
						.lat(latLng.latitude)
						.lon(latLng.longitude)
						.build();
				Object object = map.addMarker(driverMarker);
				driverMarker.setObject(object);
			}

			LatLng mapTarget = map.target();
			// The camera follows only when it is already within 0.002 degrees of the fix on both
			// axes. For example, a target at 10.000 and a fix at 10.0015 recenters the map, but a
			// fix at 10.003 leaves the view where it is.
			if (Math.abs(mapTarget.latitude - latLng.latitude) < 0.002 &&
					Math.abs(mapTarget.longitude - latLng.longitude) < 0.002) {
				map.newLatLngZoom(latLng, true);

			}
			animateMarker(
					driverMarker.getObject(),
					location.getLatitude(),
					location.getLongitude()
			);
		}catch (Exception e){
			// Any exception is printed and this update is dropped; the next location event tries
			// again.
			e.printStackTrace();
		}
	}

	private LatLng interpolateLatLng(float fraction, LatLng a, LatLng b) {
		// Plain linear blend: fraction 0.25 from latitude 10 to 14 gives 11, and longitude is
		// computed the same way.
		double lat = (b.latitude - a.latitude) * fraction + a.latitude;
		double lngDelta = b.longitude - a.longitude;
		double lng = lngDelta * fraction + a.longitude;
		return new LatLng(lat, lng);
	}

	private com.tencent.mapsdk.raster.model.LatLng interpolateTencentLatLng(float fraction,
							      com.tencent.mapsdk.raster.model.LatLng a,
							      com.tencent.mapsdk.raster.model.LatLng b) {
		double lat = (b.getLatitude() - a.getLatitude()) * fraction + a.getLatitude();
		double lngDelta = b.getLongitude() - a.getLongitude();
		double lng = lngDelta * fraction + a.getLongitude();
		return new com.tencent.mapsdk.raster.model.LatLng(lat, lng);
	}


	public void animateMarker(Object marker, double latitude, double longitude) {
		ObjectAnimator objectAnimator = null;
		// A Google Maps Marker gets the Google evaluator; any other object is animated as a
		// Tencent marker. Both use the "position" property.
		if(marker instanceof Marker){
			LatLng toPosition = new LatLng(latitude, longitude);
			objectAnimator = ObjectAnimator.ofObject(
					marker,
					"position",
					latLngEvaluator(),
					toPosition
			);

		} else {
			com.tencent.mapsdk.raster.model.LatLng toPosition = new com.tencent.mapsdk.raster.model.LatLng(latitude, longitude);
			objectAnimator = ObjectAnimator.ofObject(
					marker,
					"position",
					tencentLatLngEvaluator(),
					toPosition
			);
		}


		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(1000);
		animatorSet.setInterpolator(new LinearInterpolator());
		animatorSet.play(objectAnimator);

		// A running animation is cancelled first, so only one animator drives the marker and it
		// heads for the newest fix.
		if (this.animatorSet != null && this.animatorSet.isRunning()) {
			this.animatorSet.cancel();
		}
		this.animatorSet = animatorSet;
		this.animatorSet.start();
	}

	private TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> tencentLatLngEvaluator() {
		return (fraction, a, b) -> interpolateTencentLatLng(fraction, a, b);
	}

	private TypeEvaluator<com.google.android.gms.maps.model.LatLng> latLngEvaluator() {
		return (fraction, a, b) -> interpolateLatLng(fraction, a, b);
	}

	@Override
	public void onSocketResponse(String event, Object response) {
		// "location" recenters the map; "bookOff" repeats the local book-off and queue exit; other
		// events are ignored.
		switch (event){
			case "location":
				moveToCurrentLocation();
				break;
			case "bookOff":
				OperationDB.getInstance(this).updateStatusDriver(Operation.BOOK_OFF);
				OperationDB.getInstance(this).setJoinQueue(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@OnClick(R.id.btnLocation)
	void onLocationClick() {
		moveToCurrentLocation();
	}
}
