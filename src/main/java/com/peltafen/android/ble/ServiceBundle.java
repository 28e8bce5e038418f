/*
 * Wraps the Bundle passed to BlackBoxService as an Intent extra under BLACKBOX_SERVICE_BUNDLE_KEY,
 * holding the far-vehicle flag. The Intent constructor reads back what startService stored.
 */
package com.peltafen.android.ble;

import android.content.Intent;
import android.os.Bundle;

import com.peltafen.android.ble.constant.IConstant;

public class ServiceBundle implements IConstant {
	public static final String XN_CODE = "XN_CODE";
	public static final String FAR_VEHICLE = "FAR_VEHICLE";
	public static final String BLACKBOX_SERVICE_BUNDLE_KEY = "BLACKBOX_SERVICE_BUNDLE_KEY";


	private Bundle bundle;

	public ServiceBundle() {
		bundle = new Bundle();
	}

	public ServiceBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public ServiceBundle(Intent intent) {
		// An Intent without the extra gets an empty Bundle, so reads return defaults instead of
		// failing.
		bundle = intent.getBundleExtra(ServiceBundle.BLACKBOX_SERVICE_BUNDLE_KEY);
		if (bundle == null) {
			bundle = new Bundle();
		}
	}

	public boolean isFarVehicle() {
		// False when the flag was never set.
		return bundle.getBoolean(ServiceBundle.FAR_VEHICLE, false);
	}

	public void setFarVehicle(boolean farVehicle) {
		bundle.putBoolean(ServiceBundle.FAR_VEHICLE, farVehicle);
	}

	public Bundle getBundle() {
		return bundle;
	}

}
